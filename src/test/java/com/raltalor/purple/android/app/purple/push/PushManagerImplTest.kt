/*
 * Tests PushManagerImpl's token registration and message delivery against a stub backend on a free
 * local port, with DefaultPushComponent supplying the messaging source. setUp makes RxJava's io
 * scheduler run work in place, starts the stub, builds the registration API with Retrofit, creates
 * the manager and hands it to the push component through a provider; tearDown stops the stub and
 * restores RxJava's schedulers. The recorder listener collects tokens and messages so each test
 * can check what reached listeners after idling the main looper. The tests cover a stored and
 * registered token, an unreachable backend, and a message that arrives before any listener is
 * registered.
 */
package com.raltalor.purple.android.app.purple.push

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import com.raltalor.purple.android.app.purple.config.AppConfigurationManager
import com.raltalor.purple.android.app.purple.metadata.MetadataManagerImpl
import com.raltalor.purple.android.app.push.PushManager
import com.raltalor.purple.android.app.push.PushMessage
import com.raltalor.purple.android.internal.persistence.PersistentDataServiceImpl
import com.raltalor.purple.stub.PushEndpoints
import com.raltalor.purple.stub.StubServer
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import java.net.ServerSocket
import java.nio.file.Paths
import javax.inject.Provider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import retrofit2.Retrofit

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PushManagerImplTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val push = DefaultPushComponent(app)
    private val preferences = PersistentDataServiceImpl(app.resources, app.getSharedPreferences("test", Context.MODE_PRIVATE))
    /**
     * Tokens reported to listeners through onPushTokenChanged, in order.
     */
    private val tokens = mutableListOf<String>()
    /**
     * Messages handed to the recorder listener.
     */
    private val messages = mutableListOf<PushMessage>()
    private val recorder = object : PushManager.PushListener {
        override fun onPushReceived(message: PushMessage) {
            messages += message
        }

        override fun onPushTokenChanged(token: String) {
            tokens += token
        }
    }
    private lateinit var stub: StubServer
    private lateinit var pushManager: PushManagerImpl

    @Before
    fun setUp() {
        // The registration call runs in place of the io scheduler, so idling the main looper runs all of it.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        // Port 0 lets the system pick a free port; the socket is closed at once and its number
        // reused for the stub.
        val port = ServerSocket(0).use { it.localPort }
        stub = StubServer.start(port, Paths.get("stubs", "data"))
        // The base URL ends with a slash, as Retrofit requires.
        val api = Retrofit.Builder().baseUrl("http://127.0.0.1:$port/").build().create(PushRegistrationAPI::class.java)
        pushManager = PushManagerImpl(PushNetworkClient(push.firebaseMessaging()), AppConfigurationManager(app), api, preferences, MetadataManagerImpl())
        // The provider returns the manager built just above, so the component reaches this test's
        // pushManager.
        push.initialize(PushComponent.Dependencies(Provider { pushManager }))
    }

    @After
    fun tearDown() {
        stub.stop()
        RxJavaPlugins.reset()
    }

    @Test
    fun newTokenIsRegisteredWithTheBackendAndStored() {
        pushManager.registerPushListener(recorder)
        pushManager.init()
        shadowOf(Looper.getMainLooper()).idle()

        val token = push.firebaseMessaging().getToken()
        // The stub backend records each token registered with it; this token is among them.
        assertTrue(PushEndpoints.REGISTERED_TOKENS.contains(token))
        // The token is stored under "registration_id" and also reported as
        // push_registration_token.
        assertEquals(token, preferences.getString("registration_id", null))
        assertEquals(mapOf("push_registration_token" to token), pushManager.getRegistrationTokenMap())
        assertEquals(listOf(token), tokens)
    }

    @Test
    fun tokenIsNotStoredWhenTheBackendCannotBeReached() {
        // Stopping the stub before init makes the registration call fail; the token is then
        // neither stored nor reported to listeners.
        stub.stop()
        pushManager.registerPushListener(recorder)
        pushManager.init()
        shadowOf(Looper.getMainLooper()).idle()

        assertNull(preferences.getString("registration_id", null))
        assertEquals(emptyList<String>(), tokens)
    }

    @Test
    fun messagesWaitForTheFirstListenerAndAreShownOnce() {
        // The message arrives before any listener is registered, so no notification is shown yet.
        push.firebaseMessaging().deliverMessage(mapOf("title" to "New issue", "message" to "Issue 5 is out"))
        shadowOf(Looper.getMainLooper()).idle()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertEquals(0, notifications.allNotifications.size)

        // Registering the first listener hands it the waiting message without any idling;
        // PurplePushListener shows it as a notification.
        pushManager.registerPushListener(PurplePushListener(NotificationStore(app)))
        pushManager.registerPushListener(recorder)

        // single() fails on zero or several notifications, so the message is shown exactly once.
        val shown = notifications.allNotifications.single()
        assertEquals("New issue", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Issue 5 is out", shown.extras.getString(Notification.EXTRA_TEXT))
        // The recorder, registered second, receives nothing: the held message went only to the
        // first listener.
        assertEquals(emptyList<PushMessage>(), messages)
    }
}
