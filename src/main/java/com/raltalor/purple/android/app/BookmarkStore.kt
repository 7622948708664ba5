package com.raltalor.purple.android.app

/**
 * Keeps the reading position ("soft bookmark") of each issue.
 */
interface BookmarkStore
