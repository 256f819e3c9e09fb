package com.garrovia.debug

import org.slf4j.LoggerFactory

/**
 * Traces AI backend requests and responses; each message is one line at debug level.
 */
object AiHttpDebugLog {
    /**
     * Nothing appears unless the "garrovia/ai-http" logger is enabled at debug level.
     */
    private val logger = LoggerFactory.getLogger("garrovia/ai-http")

    fun log(message: String) {
        logger.debug(message)
    }
}
