/*
 * Drives the kiosk activity under Robolectric against one stub server shared by the class, opens
 * its side drawer and checks the menu rows built from the stub's app resources. openMenu waits for
 * app start-up, builds the activity, adds a handler that records each action URL, opens the drawer
 * without animation and idles the main looper so the RecyclerView has laid out its rows. rows and
 * row read those laid-out children, so openMenu must run first in every test. The menu test clicks
 * rows and checks the recorded URLs and which row is activated. The search test submits queries,
 * then runs the served search page's script in Rhino through runPage, which feeds it the web view
 * bridge's answers until the page writes its result list.
 */
package com.raltalor.purple.android.app.purple.menu

import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.raltalor.purple.android.AppStart
import com.raltalor.purple.android.PurpleApplication
import com.raltalor.purple.android.app.ActionUrl
import com.raltalor.purple.android.app.ActionUrlHandler
import com.raltalor.purple.android.app.purple.StringResources
import com.raltalor.purple.android.app.purple.ViewIds
import com.raltalor.purple.android.app.purple.kiosk.PurpleKioskActivity
import com.raltalor.purple.android.app.purple.web.PurpleWebView
import com.raltalor.purple.android.kiosk.purple.PurpleKioskContext
import com.raltalor.purple.stub.StubServer
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.javascript.Context
import org.mozilla.javascript.ScriptableObject
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** The kiosk's side menu, built from the stub's app resources (stubs/data/resources/default/app_menu.json). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PurpleAppMenuManagerTest {

    /**
     * Action URLs seen by the recording handler, in the order they arrived; JUnit makes a new
     * instance for each test, so each test starts with an empty list and can compare the whole
     * list.
     */
    private val opened = mutableListOf<String>()
    private lateinit var activity: PurpleKioskActivity
    private lateinit var menuList: RecyclerView

    private fun openMenu() {
        val app = RuntimeEnvironment.getApplication() as PurpleApplication
        // Start-up is awaited before the activity is built, so the activity is created on an
        // application that has finished starting.
        AppStart.awaitStartup(app)
        activity = Robolectric.buildActivity(PurpleKioskActivity::class.java).setup().get()
        // Added after the kiosk activity's own handlers, so it is asked first; it leaves each URL to them.
        (app.kioskContext as PurpleKioskContext).actionUrlManagerProvider.get().addActionUrlHandler(object : ActionUrlHandler {
            override fun handleActionUrl(actionUrl: ActionUrl): Boolean {
                opened.add(actionUrl.toString())
                return false
            }
        })
        // The drawer opens without animation (false), so after one idle it is fully open and its
        // rows are laid out.
        activity.findViewById<DrawerLayout>(ViewIds.drawer_layout)!!.openDrawer(GravityCompat.START, false)
        shadowOf(Looper.getMainLooper()).idle()
        menuList = activity.findViewById(ViewIds.app_menu)!!
    }

    /**
     * Lists only the rows currently attached as children of the RecyclerView; rows scrolled out of
     * view are not included.
     */
    private fun rows(): List<View> = (0 until menuList.childCount).map { menuList.getChildAt(it) }

    /**
     * Picks the first row whose title view's text equals title; rows that are not ViewGroups or
     * have no title view are skipped, and first throws NoSuchElementException when no row matches.
     */
    private fun row(title: String) = rows().first { (it as? ViewGroup)?.findViewById<TextView>(ViewIds.menu_item_title)?.text == title }

    @Test
    fun opensWithItsItemsAndSelectingOneOpensItsUrlAndMarksIt() {
        openMenu()
        // mapNotNull drops rows without a title view, such as the search field used by the other
        // test, so only the four menu items remain.
        val titles = rows().mapNotNull { it.findViewById<TextView>(ViewIds.menu_item_title)?.text?.toString() }
        assertEquals(listOf("Kiosk", "Bookmarks", "Feedback", "Settings"), titles)

        row("Bookmarks").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The recording handler returns false, so the URL also reaches the kiosk's own handlers;
        // the list holds exactly this one URL.
        assertEquals(listOf("purple://app/bookmarks/open"), opened)
        assertTrue(row("Bookmarks").isActivated)

        // The screen now shown marks its own item.
        activity.appMenuManager.openUrl("purple://kiosk/open")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(row("Kiosk").isActivated)
        assertFalse(row("Bookmarks").isActivated)
    }

    /**
     * Runs the page's script in Rhino as the web view would: `_storefront` is the web view's bridge,
     * whose answers (scripts the bridge runs in the web view) are run in turn until the page has
     * written its list, which is returned.
     */
    private fun runPage(webView: PurpleWebView, url: String, page: String): String {
        val js = Context.enter()
        try {
            // Level -1 runs the script in Rhino's interpreter rather than compiling it to classes.
            js.optimizationLevel = -1
            val scope = js.initStandardObjects()
            // Wraps the Java object the web view registered under STOREFRONT_BRIDGE, so the page's
            // calls reach the same object the web view would call.
            ScriptableObject.putProperty(scope, "_storefront", Context.javaToJS(shadowOf(webView).getJavascriptInterface(PurpleWebView.STOREFRONT_BRIDGE), scope))
            // Defines the browser globals the page's script reads here: location.search built from
            // the URL's encoded query, for example "?title=Search&menu_button=true&query=summer",
            // and a document whose getElementById returns the same results object for any id.
            js.evaluateString(scope, "var location = { search: '?${Uri.parse(url).encodedQuery}' }, results = {}, document = { getElementById: function () { return results; } };", "glue", 1, null)
            // The greedy pattern takes everything from the first <script> to the last </script>,
            // across lines because of DOT_MATCHES_ALL; the !! fails the test when the page has no
            // script.
            js.evaluateString(scope, Regex("<script>(.*)</script>", RegexOption.DOT_MATCHES_ALL).find(page)!!.groupValues[1], url, 1, null)
            // The bridge answer last run, so the wait below accepts only a different one.
            var answer: String? = null
            // Repeats until results.innerHTML is non-empty; the || '' turns an unset innerHTML
            // into an empty string.
            while (Context.toString(js.evaluateString(scope, "results.innerHTML || ''", "glue", 1, null)).isEmpty()) {
                // Waits until the web view was last asked to evaluate a script that starts with
                // "PurpleBridge." and differs from the answer already run.
                AppStart.idleUntil { shadowOf(webView).lastEvaluatedJavascript.let { it != answer && it?.startsWith("PurpleBridge.") == true } }
                answer = shadowOf(webView).lastEvaluatedJavascript
                // The answer runs in the same scope, so it calls back into the page's script,
                // which may write the results or ask the bridge again.
                js.evaluateString(scope, answer, "answer", 1, null)
            }
            return Context.toString(js.evaluateString(scope, "results.innerHTML", "glue", 1, null))
        } finally {
            // Pairs with Context.enter above and runs even when an evaluation throws.
            Context.exit()
        }
    }

    @Test
    fun searchListsTheIssuesWhoseTitleHoldsTheQueryAndRefusesAShorterOne() {
        openMenu()
        val search = rows().filterIsInstance<SearchView>().single()

        // A two-letter query padded with spaces is refused: the too-short toast appears and no URL
        // is opened.
        search.setQuery(" ab ", true)
        assertEquals(activity.getString(StringResources.search_query_too_short), ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<String>(), opened)

        search.setQuery("summer", true)
        shadowOf(Looper.getMainLooper()).idle()
        // The query is passed as the query parameter of the search page's resource URL, together
        // with its title and menu_button.
        assertEquals(listOf("purple://app/resource/search.html?title=Search&menu_button=true&query=summer"), opened)
        // A submitted search clears the field.
        assertEquals("", search.query.toString())

        // The search page shows in a web screen, which the app serves from its resources.
        val webView = activity.findViewById<ViewGroup>(ViewIds.web_view_container).getChildAt(0) as PurpleWebView
        val url = shadowOf(webView).lastLoadedUrl
        assertEquals("resource://dynamic/search.html?title=Search&menu_button=true&query=summer", url)
        assertEquals("Search", activity.supportActionBar!!.title)
        val page = AppStart.serve(webView, url)!!.data.reader().readText()

        val results = runPage(webView, url, page)
        // results is the assertion message, so a failure prints the whole list; the stub issue
        // titled Summer is listed and Spring is not.
        assertTrue(results, results.contains(">Summer</a>"))
        assertFalse(results, results.contains("Spring"))
    }

    /**
     * One stub server for the class, started before the first test and stopped after the last.
     */
    companion object {
        lateinit var stub: StubServer

        @BeforeClass
        @JvmStatic
        fun startStub() {
            stub = StubServer.start()
        }

        @AfterClass
        @JvmStatic
        fun stopStub() = stub.stop()
    }
}
