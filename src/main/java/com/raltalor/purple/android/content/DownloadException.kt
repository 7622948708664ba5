package com.raltalor.purple.android.content

/**
 * A content package download that failed for a reason its listeners act on; the [cause] says which
 * (e.g. [PaymentRequiredException], [ForbiddenException], [NotEnoughFreeSpaceException]).
 */
class DownloadException(cause: Throwable) : Exception(cause.message, cause)
