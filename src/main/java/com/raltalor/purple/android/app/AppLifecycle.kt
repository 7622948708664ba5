package com.raltalor.purple.android.app

interface AppLifecycle
