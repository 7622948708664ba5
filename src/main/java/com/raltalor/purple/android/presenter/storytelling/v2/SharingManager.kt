package com.raltalor.purple.android.presenter.storytelling.v2

import com.raltalor.purple.android.app.config.ConfigurationManager

/**
 * Builds what the reader shares: texts and links of pages and issues.
 */
class SharingManager(private val configurationManager: ConfigurationManager)
