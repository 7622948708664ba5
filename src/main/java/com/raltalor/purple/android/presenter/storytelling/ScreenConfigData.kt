package com.raltalor.purple.android.presenter.storytelling

/**
 * A page's custom data (JSON) as the reader reads it: the metrics tracked when the page is shown.
 */
class ScreenConfigData(val metrics: Map<String, Number>? = null)
