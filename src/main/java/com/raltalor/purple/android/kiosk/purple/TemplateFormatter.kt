package com.raltalor.purple.android.kiosk.purple

import com.samskivert.mustache.Mustache
import java.text.DateFormat
import java.util.Date
import java.util.Locale

/** Formats the values of the info card's description template: dates in the medium date style, the rest as text. */
class TemplateFormatter : Mustache.Formatter {
    /**
     * The default locale is read on each call, so a changed device language shows at the next
     * render.
     */
    override fun format(value: Any): String = when (value) {
        is Date -> DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(value)
        else -> value.toString()
    }
}
