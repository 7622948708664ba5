package com.raltalor.purple.android.content

/** The content server does not have the requested package (HTTP 4xx such as 404). */
class InvalidRequestException(message: String) : Exception(message)
