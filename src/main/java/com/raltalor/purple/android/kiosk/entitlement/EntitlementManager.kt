package com.raltalor.purple.android.kiosk.entitlement

import com.raltalor.purple.android.internal.persistence.PersistentDataService
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import mu.KLogging

/**
 * The user's sign-in at the entitlement service: the session (access token and user name, kept in
 * the kiosk's preferences), its state, and the entitlement receipt the service issues for the user,
 * which the subscription server checks.
 */
class EntitlementManager(
    private val signInService: SignInService,
    private val store: PersistentDataService
) {

    enum class LoginState {
        LOGGED_OUT,
        LOGGING_IN,
        LOGGED_IN,
        LOGGED_IN_INVALID_CREDENTIALS,
        LOGGING_OUT
    }

    /**
     * A token kept from an earlier run counts as a session, so the state starts as LOGGED_IN
     * without asking the service.
     */
    private val state = BehaviorSubject.createDefault(if (hasAccessToken()) LoginState.LOGGED_IN else LoginState.LOGGED_OUT)

    /** The entitlement receipt of the signed-in user, if the service issued one. */
    @Volatile
    var receipt: String? = null
        private set

    val accessToken: String?
        get() = store.getString(KEY_TOKEN, null)

    /**
     * Never null: the subject starts with a default value and is never terminated.
     */
    val loginState: LoginState
        get() = state.value!!

    /** The current state, then each change. */
    fun observeLoginState(): Observable<LoginState> = state.hide()

    fun hasAccessToken(): Boolean = accessToken != null

    /**
     * Signed in means only that a token is stored; the state and the receipt are not looked at.
     */
    fun isLoggedIn(): Boolean = hasAccessToken()

    /** Whether the signed-in user is known, so no credentials need to be asked for. */
    fun isUserInfoAvailable(): Boolean = store.getString(KEY_USER, null) != null

    /** Takes the token the service rotated in one of its answers. */
    fun updateAccessToken(token: String) {
        store.putString(KEY_TOKEN, token)
    }

    /** Signs the user in; fails with [InvalidCredentialsException] if the service refuses them. */
    fun login(username: String, password: String): Completable = Completable.fromAction {
        // Kept so that a failed or refused sign-in puts back the state it started from, and
        // LOGGING_IN does not linger.
        val previous = loginState
        state.onNext(LoginState.LOGGING_IN)
        val token = try {
            signInService.signIn(username, password)
        } catch (e: Exception) {
            state.onNext(previous)
            throw e
        }
        // A null token is the service refusing the credentials, not an error of the call.
        if (token == null) {
            state.onNext(previous)
            throw InvalidCredentialsException()
        }
        // The session is stored before the receipt is asked for with the new token.
        store.putString(KEY_TOKEN, token)
        store.putString(KEY_USER, username)
        receipt = signInService.receipt(token)
        state.onNext(LoginState.LOGGED_IN)
    }

    /** Signs the user out at the service, off the calling thread; the local session stays until [clearSession]. */
    fun logout(): Single<LogoutResult> = Single.fromCallable {
        // The state stays LOGGING_OUT here; only clearSession moves it on to LOGGED_OUT.
        state.onNext(LoginState.LOGGING_OUT)
        // With no stored token nothing is sent, and the result is still SignedOut.
        accessToken?.let { signInService.signOut(it) }
        // The cast makes this a Single<LogoutResult> rather than a Single<SignedOut>.
        LogoutResult.SignedOut as LogoutResult
    }.subscribeOn(Schedulers.io())

    /** Forgets the session and the receipt. */
    fun clearSession(): Completable = Completable.fromAction {
        store.remove(KEY_TOKEN)
        store.remove(KEY_USER)
        receipt = null
        state.onNext(LoginState.LOGGED_OUT)
    }

    /**
     * Fetches the signed-in user's receipt again; starts at once, and the answer is the state
     * afterwards.
     */
    fun refresh(): Single<LoginState> {
        val refreshed = Single.fromCallable {
            // Without a token the receipt becomes null.
            receipt = accessToken?.let { signInService.receipt(it) }
            loginState
        }.subscribeOn(Schedulers.io()).cache()
        // Subscribed here so the refresh runs even if the caller ignores the result; failures are
        // logged, and a caller still receives them.
        refreshed.subscribe({}, { logger.warn("Entitlement refresh failed", it) })
        return refreshed
    }

    companion object : KLogging() {
        private const val KEY_TOKEN = "entitlement_access_token"
        private const val KEY_USER = "entitlement_user"
    }
}
