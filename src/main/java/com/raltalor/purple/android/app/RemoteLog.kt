package com.raltalor.purple.android.app

import mu.KLogging

/**
 * The app's remote log: messages kept with the app's error reports. There is no report service
 * in this build, so they go to the app's log.
 */
class RemoteLog {
    companion object : KLogging() {
        /**
         * Logged at warn level with a [remote] prefix so these lines can be picked out.
         */
        fun log(message: String) = logger.warn { "[remote] $message" }
    }
}
