package com.raltalor.purple.android.kiosk.purple

/** Why a kiosk sync failed. */
enum class ErrorType {
    /**
     * Any failure other than a missing connection.
     */
    OTHER,
    /** The device had no connection. */
    NO_CONNECTION
}
