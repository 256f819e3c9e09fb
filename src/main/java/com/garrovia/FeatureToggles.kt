package com.garrovia

/**
 * Compile-time switches for optional rendering features.
 */
object FeatureToggles {
    /**
     * `<garrovia-right>` inline tag (tooltip right-align).
     */
    const val TOOLTIP_RIGHT_ALIGN = true

    /**
     * `<garrovia-font-fallback>` block wrapper for glyphs that need a fallback font.
     */
    const val FONT_GLYPH_FALLBACK = true
}
