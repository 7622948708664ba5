/*
 * Walks the entitlement login flow in a started PurpleKioskActivity. The login action URL shows
 * EntitlementLoginFragment, and a submit with only a user name brings up an error dialog. A full
 * sign-in sends POST /entitlement/login and leaves the entitlement manager logged in, and signing
 * out from the same screen sends the logout request. In between, the test checks that
 * EntitlementAuthInterceptor adds the current access token to a plain OkHttp request and stores
 * the token that the response returns.
 */
package com.raltalor.purple.android.kiosk.purple.entitlement

import com.raltalor.purple.android.AppStart.Companion.screenshot
import com.raltalor.purple.android.AppStart.Companion.idleUntil
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.raltalor.purple.android.AppStart
import com.raltalor.purple.android.PurpleApplication
import com.raltalor.purple.android.app.purple.ViewIds
import com.raltalor.purple.android.app.purple.kiosk.PurpleKioskActivity
import com.raltalor.purple.android.kiosk.purple.PurpleKioskContext
import com.raltalor.purple.stub.StubServer
import java.io.File
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.BeforeClass
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** The login screen in the kiosk activity, opened by its action URL, signing in and out through the sign-in stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EntitlementLoginTest {

    private lateinit var kiosk: PurpleKioskContext
    private lateinit var activity: PurpleKioskActivity

    @Before
    fun start() {
        val app = RuntimeEnvironment.getApplication() as PurpleApplication
        AppStart.awaitStartup(app)
        kiosk = app.kioskContext as PurpleKioskContext
        activity = Robolectric.buildActivity(PurpleKioskActivity::class.java).setup().get()
    }

    /** Opens the login screen by its action URL, as the shipped configuration enables entitlement. */
    private fun showLoginScreen(): View {
        // The assertion fails if no handler takes the login URL; the returned view belongs to
        // whatever fragment is in the container once the login fragment is shown.
        assertTrue(kiosk.actionUrlManager.handleActionUrl("purple://kiosk/entitlement/login/open"))
        idleUntil { activity.supportFragmentManager.findFragmentById(ViewIds.fragment_container) is EntitlementLoginFragment }
        return activity.supportFragmentManager.findFragmentById(ViewIds.fragment_container)!!.requireView()
    }

    /**
     * ShadowDialog keeps the most recently created dialog, so this returns the one just shown; the
     * cast fails if it is not an AlertDialog.
     */
    private fun openDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun theLoginUrlOpensTheScreenWhereAnEmptyPasswordIsRefusedThenTheUserSignsInWithATokenOnRequestsAndSignsOut() {
        val screen = showLoginScreen()
        screenshot(activity.window.decorView, "target/entitlement-login.png")
        assertEquals("Sign in to read your issues", screen.findViewById<TextView>(ViewIds.title).text.toString())

        screen.findViewById<EditText>(ViewIds.username).setText("reader")
        screen.findViewById<Button>(ViewIds.submit_button).performClick()
        // Only the user name is filled in, so the submit is refused and an error dialog is
        // awaited.
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("The user name or password is wrong.", openDialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertFalse(kiosk.entitlementManager.isLoggedIn())
        // The dialog is dismissed with its positive button before the password is typed.
        openDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        screen.findViewById<EditText>(ViewIds.password).setText("secret")
        screen.findViewById<Button>(ViewIds.submit_button).performClick()
        // A successful sign-in replaces the login fragment, so the wait ends when the container
        // holds anything else.
        idleUntil { activity.supportFragmentManager.findFragmentById(ViewIds.fragment_container) !is EntitlementLoginFragment }
        assertTrue(kiosk.entitlementManager.isLoggedIn())
        assertTrue("POST /entitlement/login" in AppStart.stub.requests())

        val token = kiosk.entitlementManager.accessToken
        val authorizations = mutableListOf<String?>()
        // The echo route records the incoming Authorization header and answers with a new one, so
        // one call checks both directions of the interceptor.
        AppStart.stub.route("/echo") { exchange ->
            authorizations += exchange.requestHeaders.getFirst("Authorization")
            exchange.responseHeaders.set("Authorization", "Token rotated")
            StubServer.send(exchange, 200, "text/plain", ByteArray(0))
        }
        // The interceptor is given a function returning the manager; the call runs synchronously
        // and its response is closed.
        OkHttpClient.Builder().addInterceptor(EntitlementAuthInterceptor { kiosk.entitlementManager }).build()
            .newCall(Request.Builder().url("http://127.0.0.1:${StubServer.DEFAULT_PORT}/echo").build()).execute().close()
        // The header uses the Token scheme with the token held before the call.
        assertEquals(listOf("Token $token"), authorizations)
        // After the response, the manager holds the value from the response header without its
        // scheme prefix.
        assertEquals("rotated", kiosk.entitlementManager.accessToken)
        // The sign-in grants no entitlement: a paid issue stays locked.
        assertFalse(kiosk.purchaseManager.isEntitlementValid(kiosk.kioskManager.getIssue("dn-2024-03").blockingGet()))

        // While signed in, the same URL shows the screen's signed-in state, whose submit button
        // signs out after a confirmation dialog.
        val signedIn = showLoginScreen()
        assertEquals("You are signed in", signedIn.findViewById<TextView>(ViewIds.title).text.toString())
        signedIn.findViewById<Button>(ViewIds.submit_button).performClick()
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        openDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The password field becoming visible again marks the screen's return to the signed-out
        // form.
        idleUntil { signedIn.findViewById<EditText>(ViewIds.password).visibility == View.VISIBLE }
        assertFalse(kiosk.entitlementManager.isLoggedIn())
        assertTrue("POST /entitlement/logout" in AppStart.stub.requests())
    }

    companion object {
        @BeforeClass @JvmStatic fun startStub() = AppStart.startStub()
        @AfterClass @JvmStatic fun stopStub() = AppStart.stopStub()
    }
}
