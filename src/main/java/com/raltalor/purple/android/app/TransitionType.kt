package com.raltalor.purple.android.app

/**
 * How a screen change is animated.
 */
enum class TransitionType {
    /**
     * fromValue ignores case, so both "fade" and "FADE" give this value.
     */
    FADE;

    companion object {
        /** The transition of this name (case ignored); IllegalArgumentException for an unknown one. */
        @JvmStatic
        fun fromValue(value: String): TransitionType =
            values().firstOrNull { it.name.equals(value, ignoreCase = true) }
                ?: throw IllegalArgumentException("Unknown transition type: $value")
    }
}
