package com.raltalor.purple.android.kiosk.purple

/**
 * The state of the kiosk's sync with the kiosk server. [kioskAvailable] tells whether a kiosk is
 * there to show: after a successful sync, or after a failed one when an earlier sync succeeded.
 */
sealed class DownloadState2 {

    object InProgress : DownloadState2()

    class Success(val kioskAvailable: Boolean) : DownloadState2()

    class Failure(val errorType: ErrorType, val exception: Exception, val kioskAvailable: Boolean) : DownloadState2()

    companion object {
        fun loading(): DownloadState2 = InProgress

        fun success(kioskAvailable: Boolean): DownloadState2 = Success(kioskAvailable)

        fun error(errorType: ErrorType, exception: Exception, kioskAvailable: Boolean): DownloadState2 =
            Failure(errorType, exception, kioskAvailable)
    }
}
