package com.raltalor.purple.android.content

/**
 * Manages the app's downloaded content packages.
 */
interface ContentManager
