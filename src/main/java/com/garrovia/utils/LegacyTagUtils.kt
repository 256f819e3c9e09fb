package com.garrovia.utils

object LegacyTagUtils {
    /**
     * Codes match in either case (§A as §a); a § before any other character stays in the text.
     */
    private val legacyCode = Regex("§([0-9a-fk-or])", RegexOption.IGNORE_CASE)
    /**
     * Every code the regex accepts has an entry after lowercasing, so getValue never misses.
     */
    private val tagsByCode = mapOf(
        '0' to "black", '1' to "dark_blue", '2' to "dark_green", '3' to "dark_aqua",
        '4' to "dark_red", '5' to "dark_purple", '6' to "gold", '7' to "gray",
        '8' to "dark_gray", '9' to "blue", 'a' to "green", 'b' to "aqua",
        'c' to "red", 'd' to "light_purple", 'e' to "yellow", 'f' to "white",
        'k' to "obfuscated", 'l' to "bold", 'm' to "strikethrough", 'n' to "underlined",
        'o' to "italic", 'r' to "reset",
    )

    /**
     * Turns section-sign codes (§a, §l, §r …) into their MiniMessage tags, or drops them when
     * [strip] is true. Other text, including unknown codes, is kept.
     */
    fun replaceLegacyTags(text: String, strip: Boolean): String =
        legacyCode.replace(text) { match ->
            if (strip) "" else "<" + tagsByCode.getValue(match.groupValues[1].lowercase()[0]) + ">"
        }
}
