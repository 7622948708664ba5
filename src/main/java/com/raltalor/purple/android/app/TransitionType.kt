package com.raltalor.purple.android.app

/**
 * How a screen change is animated.
 */
enum class TransitionType {
    FADE
}
