package logging

import mu.KLogger
import mu.KLogging

/**
 * A companion that posts its class's messages to the log (the class's message "bus").
 */
open class BusCompanion : KLogging() {

    fun bus(): Bus = Bus(logger)

    /** Posts messages to a logger. */
    class Bus(private val logger: KLogger) {
        fun post(message: () -> Any?) {
            logger.info(message)
        }
    }
}
