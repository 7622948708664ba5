package com.raltalor.purple.android.content

/** The install state of a content package. */
enum class PackageInstallState {
    UNKNOWN
}
