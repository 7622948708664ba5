package com.raltalor.purple.android.content.manager

import android.content.Context
import com.raltalor.purple.android.content.ContentManager

/**
 * The app's [ContentManager]: one per process.
 */
class ContentManagerImpl private constructor(private val context: Context) : ContentManager {

    companion object {
        @Volatile
        private var instance: ContentManagerImpl? = null

        @JvmStatic
        fun getInstance(context: Context): ContentManagerImpl =
            instance ?: synchronized(this) {
                instance ?: ContentManagerImpl(context.applicationContext).also { instance = it }
            }
    }
}
