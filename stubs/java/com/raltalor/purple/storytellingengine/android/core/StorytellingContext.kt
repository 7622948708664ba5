// Stand-in for the storytelling engine's content context (the engine is not available here):
// only what the promo screen uses, written from its calls.
package com.raltalor.purple.storytellingengine.android.core

/** The content package (id and version) that storytelling pages are shown from. */
class StorytellingContext(val contentId: String, val contentVersion: Int)
