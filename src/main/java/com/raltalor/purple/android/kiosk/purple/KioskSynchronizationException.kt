package com.raltalor.purple.android.kiosk.purple

/** A kiosk synchronization into the catalog database failed. */
class KioskSynchronizationException(cause: Throwable) : RuntimeException(cause)
