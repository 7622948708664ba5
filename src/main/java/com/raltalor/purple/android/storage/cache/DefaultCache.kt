package com.raltalor.purple.android.storage.cache

/**
 * The app's in-memory cache.
 */
class DefaultCache
