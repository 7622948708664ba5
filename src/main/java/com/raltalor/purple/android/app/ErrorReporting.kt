package com.raltalor.purple.android.app

import org.slf4j.LoggerFactory

/**
 * Reports errors that the app handles but that should still be seen, such as a failed resources
 * update.
 */
class ErrorReporting {

    companion object {

        private val LOG = LoggerFactory.getLogger(ErrorReporting::class.java)

        /**
         * Logs at error level, with the exception's stack trace alongside the message.
         */
        fun logError(message: String, exception: Exception) {
            LOG.error(message, exception)
        }
    }
}
