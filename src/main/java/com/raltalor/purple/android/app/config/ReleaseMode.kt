package com.raltalor.purple.android.app.config

/**
 * Build flavour the app runs as; read from the app's configuration.
 */
enum class ReleaseMode {
    RELEASE,
    TEST
}
