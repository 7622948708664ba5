package com.raltalor.purple.android.kiosk.purple.model

/**
 * How the reader's table of contents shows: a small popup, or a large one.
 */
enum class TocStyle {
    SMALL,
    LARGE
}
