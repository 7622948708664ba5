package com.raltalor.purple.android.kiosk.purple.ga.event.login

/** Posted on the event bus when the user has signed in to the entitlement service. */
class LoginSuccessEvent
