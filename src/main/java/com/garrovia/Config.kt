package com.garrovia

/**
 * User settings, read on every overlay.
 */
object Config {
    /**
     * When false, overlays pass unchanged and nothing is translated.
     */
    @Volatile
    var enabled: Boolean = true
}
