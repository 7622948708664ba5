package com.raltalor.purple.android.kiosk.entitlement

/** Why the login screen is shown: asked for by the user, at the app's start, or to sign in again. */
enum class LoginMode {
    MANUAL_LOGIN,
    APP_START_LOGIN,
    RELOGIN
}
