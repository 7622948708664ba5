package com.raltalor.purple.android.content

/** The content server denied access to a package (HTTP 403). */
class ForbiddenException(message: String) : Exception(message)
