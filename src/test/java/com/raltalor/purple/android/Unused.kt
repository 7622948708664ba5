package com.raltalor.purple.android

import java.lang.reflect.Proxy

/** A stand-in for the members of [T] that a test's fake does not reach: each call fails. */
inline fun <reified T> unused(): T =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, _ -> error("unused: ${m.name}") } as T
