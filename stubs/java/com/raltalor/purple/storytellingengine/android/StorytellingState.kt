// Stand-in for the storytelling engine's StorytellingState (the engine cannot be had here): only the
// members the reader calls, written from its callers.
package com.raltalor.purple.storytellingengine.android

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException

/** A page reader's position as named long and string values, kept as bytes (soft bookmarks, bookmarks). */
class StorytellingState {

    private val values = LinkedHashMap<String, Any>()

    fun putLong(key: String, value: Long) {
        values[key] = value
    }

    fun putString(key: String, value: String) {
        values[key] = value
    }

    fun getLong(key: String, defaultValue: Long): Long = values[key] as? Long ?: defaultValue

    fun getString(key: String, defaultValue: String?): String? = values[key] as? String ?: defaultValue

    fun contains(key: String): Boolean = values.containsKey(key)

    /** The values as bytes, read back by [fromByteArray]. */
    val serializedState: ByteArray
        get() {
            val bytes = ByteArrayOutputStream()
            DataOutputStream(bytes).use { out ->
                out.writeInt(values.size)
                for ((key, value) in values) {
                    out.writeUTF(key)
                    when (value) {
                        is Long -> { out.writeByte('L'.code); out.writeLong(value) }
                        else -> { out.writeByte('S'.code); out.writeUTF(value as String) }
                    }
                }
            }
            return bytes.toByteArray()
        }

    companion object {
        @JvmStatic
        @Throws(IOException::class)
        fun fromByteArray(bytes: ByteArray?): StorytellingState {
            bytes ?: throw IOException("No storytelling state")
            val state = StorytellingState()
            DataInputStream(ByteArrayInputStream(bytes)).use { input ->
                repeat(input.readInt()) {
                    val key = input.readUTF()
                    when (input.readByte().toInt().toChar()) {
                        'L' -> state.putLong(key, input.readLong())
                        'S' -> state.putString(key, input.readUTF())
                        else -> throw IOException("Unreadable storytelling state")
                    }
                }
            }
            return state
        }
    }
}
