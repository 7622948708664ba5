package com.raltalor.purple.android.ui.lang

/** Makes a `when` used as a statement exhaustive: the compiler then checks every branch is there. */
val <T> T.exhaustive: T
    get() = this
