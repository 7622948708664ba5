package com.raltalor.purple.android.utils.web

import android.net.Uri

/**
 * Tells the kinds of URI the app's web screens load: web, local file, the kiosk's storage and the
 * app's own (resources and action URLs).
 */
object UriUtils {

    /**
     * Compared in lowercase, so schemes match in any case.
     */
    private val IN_APP_SCHEMES = setOf("resource", "purple", "pkapp")

    @JvmStatic
    fun isHttpUri(uri: Uri): Boolean = uri.scheme.equals("http", true) || uri.scheme.equals("https", true)

    @JvmStatic
    fun isFileUri(uri: Uri): Boolean = uri.scheme.equals("file", true)

    @JvmStatic
    fun isStorageUri(uri: Uri): Boolean = uri.scheme.equals("storage", true)

    /**
     * scheme is null for a relative URI; null is not in the set, so that gives false.
     */
    @JvmStatic
    fun isInAppUri(uri: Uri): Boolean = uri.scheme?.lowercase() in IN_APP_SCHEMES

    /** An action URL that the app's action URL handlers take, not a page to load. */
    @JvmStatic
    fun isActionUri(uri: Uri): Boolean = isInAppUri(uri) && !uri.scheme.equals("resource", true)
}
