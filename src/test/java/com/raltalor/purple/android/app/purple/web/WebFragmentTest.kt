/*
 * Each test waits for app startup, opens the kiosk activity and shows a WebViewFragment for the
 * stub's page in it. The companion runs a single stub server for the whole class. The helpers
 * reach the inner WebFragment through the host's child fragment manager, and its web view as the
 * container's first child. Every interaction idles the main looper before dialogs or fragments are
 * read. The tests call the chrome client the screen installed directly, acting as the engine
 * would.
 */
package com.raltalor.purple.android.app.purple.web

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.widget.EditText
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.raltalor.purple.android.AppStart
import com.raltalor.purple.android.PurpleApplication
import com.raltalor.purple.android.app.purple.InAppBrowserActivity
import com.raltalor.purple.android.app.purple.R
import com.raltalor.purple.android.app.purple.ViewIds
import com.raltalor.purple.android.app.purple.WebViewFragment
import com.raltalor.purple.android.app.purple.kiosk.PurpleKioskActivity
import com.raltalor.purple.android.kiosk.purple.PurpleKioskContext
import com.raltalor.purple.android.kiosk.purple.PurpleKioskFragment
import com.raltalor.purple.stub.StubServer
import java.net.URL
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The web screen in the kiosk: a page from the stub server loads, its title shows, leaving the
 * screen goes back through the activity, and the page's alert, confirm and prompt get their answers.
 */
@RunWith(RobolectricTestRunner::class)
class WebFragmentTest {

    private lateinit var activity: AppCompatActivity
    private lateinit var pageUrl: String

    @Before
    fun showWebScreen() {
        val app = RuntimeEnvironment.getApplication() as PurpleApplication
        // Blocks until startup is done, before the activity or the kiosk context is used.
        AppStart.awaitStartup(app)
        activity = Robolectric.buildActivity(PurpleKioskActivity::class.java).setup().get()
        // The stub page under the app's configured base URL. The load assertion compares against
        // it.
        pageUrl = app.getString(R.string.purple_base_url) + "web/page.html"
        // Shown through the kiosk context as the app shows screens. The idle that follows lets the
        // fragment transaction run.
        app.kioskContext.showFragment(WebViewFragment.newInstance("purple://test/web", pageUrl, null, true, false, true, true))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun loadsTheStubPageAndShowsItsTitle() {
        val webView = webFragment().webView()
        // lastLoadedUrl records the load even though nothing is rendered.
        assertEquals(pageUrl, shadowOf(webView).lastLoadedUrl)
        // Robolectric's WebView loads nothing: the page is fetched as the engine would and its
        // title handed to the chrome client the screen installed.
        val page = URL(pageUrl).readText()
        // Takes the text of the first title element. The !! fails if the page has none.
        val title = Regex("<title>(.*)</title>").find(page)!!.groupValues[1]
        shadowOf(webView).webChromeClient.onReceivedTitle(webView, title)
        // The screen puts the received title on the activity's action bar.
        assertEquals("Purple test page", activity.supportActionBar!!.title)
    }

    @Test
    fun homeLeavesTheScreenThroughTheActivity() {
        webFragment().dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        // Once the screen is dismissed, the container holds the kiosk fragment again.
        assertTrue(activity.supportFragmentManager.findFragmentById(ViewIds.fragment_container) is PurpleKioskFragment)
    }

    @Test
    fun theModalScreenShowsItsTitleAndItsHomeControlClosesIt() {
        val app = RuntimeEnvironment.getApplication() as PurpleApplication
        // An action URL asking for modal display, a title and a menu button. handleActionUrl
        // returns true when it handles the URL.
        assertTrue((app.kioskContext as PurpleKioskContext).actionUrlManagerProvider.get().handleActionUrl("purple://app/resource/help.html?display_mode=modal&title=Help&menu_button=true"))
        // The activity only records the start, so the recorded intent is replayed into a real
        // InAppBrowserActivity.
        val intent = shadowOf(activity).nextStartedActivity
        val browser = Robolectric.buildActivity(InAppBrowserActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Help", browser.supportActionBar!!.title)
        // The home-as-up flag must be set among the action bar's display options.
        assertTrue(browser.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
        // Clicking home must finish the browser activity.
        shadowOf(browser).clickMenuItem(android.R.id.home)
        assertTrue(browser.isFinishing)
    }

    @Test
    fun javascriptDialogsReturnTheAnswerToThePage() {
        val webView = webFragment().webView()
        val chrome = shadowOf(webView).webChromeClient
        val answered = mutableListOf<JsResult>()
        // Each confirmed result is passed to this receiver, so answered lists the confirmed
        // results in order.
        val page = JsResult.ResultReceiver { answered += it }

        val alert = JsResult(page)
        // Returning true means the screen handles the alert itself.
        assertTrue(chrome.onJsAlert(webView, pageUrl, "Hello from the page", alert))
        val alertDialog = latestDialog()
        // An alert shows only the positive button.
        assertEquals(View.GONE, alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        click(alertDialog, DialogInterface.BUTTON_POSITIVE)

        val confirm = JsResult(page)
        chrome.onJsConfirm(webView, pageUrl, "Go on?", confirm)
        // The negative button cancels the confirm.
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE)
        assertTrue(shadowOf(confirm).wasCancelled())

        val prompt = JsPromptResult(page)
        chrome.onJsPrompt(webView, pageUrl, "Your name?", "Reader", prompt)
        val promptDialog = latestDialog()
        // The prompt's input is found by walking the dialog's view tree, and it starts with the
        // default value the page gave.
        val input = findEditText(promptDialog.window!!.decorView)!!
        assertEquals("Reader", input.text.toString())
        input.setText("Ann")
        click(promptDialog, DialogInterface.BUTTON_POSITIVE)

        // Robolectric's JsResult.cancel() only records the cancel; confirming answers the page.
        assertEquals(listOf(alert, prompt), answered)
        // Both the alert and the prompt were confirmed with true.
        assertTrue(alert.result && prompt.result)
        assertEquals("Ann", prompt.stringResult)
    }

    /**
     * Idles first, so the dialog the chrome client posted is showing.
     */
    private fun latestDialog(): AlertDialog {
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun click(dialog: AlertDialog, button: Int) {
        dialog.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Depth-first search that returns the first EditText, or null when there is none.
     */
    private fun findEditText(view: View): EditText? = view as? EditText
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findEditText(group.getChildAt(it)) } }

    /** The page's web view, which the screen puts into its container. */
    fun WebFragment.webView(): PurpleWebView =
        requireView().findViewById<ViewGroup>(ViewIds.web_view_container).getChildAt(0) as PurpleWebView

    fun webFragment(): WebFragment {
        // The kiosk container holds the host fragment, and the host nests the WebFragment in its
        // own container.
        val host = activity.supportFragmentManager.findFragmentById(ViewIds.fragment_container) as WebViewFragment
        return host.childFragmentManager.findFragmentById(ViewIds.web_fragment_container) as WebFragment
    }

    companion object {
        private lateinit var stub: StubServer

        @BeforeClass
        @JvmStatic
        fun startStub() {
            // Started once for the class and stopped after its last test.
            stub = StubServer.start()
        }

        @AfterClass
        @JvmStatic
        fun stopStub() = stub.stop()

    }
}
