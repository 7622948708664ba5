package com.raltalor.purple.android.app

import java.util.concurrent.ConcurrentHashMap

/**
 * Loaded fonts by name, so each font is read from the assets once.
 */
class FontCache<T : Any> {

    /**
     * A concurrent map, so fonts can be read and added from several threads.
     */
    private val fonts = ConcurrentHashMap<String, T>()

    fun contains(name: String): Boolean = fonts.containsKey(name)

    fun put(name: String, font: T) {
        fonts[name] = font
    }

    operator fun get(name: String): T? = fonts[name]
}
