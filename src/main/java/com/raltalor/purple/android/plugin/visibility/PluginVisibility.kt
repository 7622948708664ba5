package com.raltalor.purple.android.plugin.visibility

import com.raltalor.purple.android.plugin.PluginManager

/** The reader's content came to the front: its plugins show. */
fun PluginManager.show() = setVisible(true)

/** The reader's content left the front: its plugins hide. */
fun PluginManager.hide() = setVisible(false)
