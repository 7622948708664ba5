package com.raltalor.purple.android.utils.text

import java.text.Normalizer

/** Text helpers. */
object StringUtils {

    /** The text in Unicode composed form (NFC), so that templates and values compare and render alike. */
    @JvmStatic
    fun normalize(text: String): String = Normalizer.normalize(text, Normalizer.Form.NFC)
}
