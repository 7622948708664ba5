/*
 * Turns a bitmap into PNG bytes held in memory.
 */
package com.raltalor.purple.android.util.graphics

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

/**
 * Encodes bitmaps as PNG bytes.
 */
object BitmapEncoder {

    fun encode(bitmap: Bitmap): ByteArray {
        val output = ByteArrayOutputStream()
        // PNG is lossless, so the quality 100 is ignored.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
        return output.toByteArray()
    }
}
