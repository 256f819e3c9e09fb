/*
 * Stand-in for the Minecraft client (not served by any registry, and not rebuilt here): only the
 * members that Garrovia calls, under their intermediary names, so its code can run outside the game.
 * Texts keep content, style and siblings; the GUI graphics record what is drawn instead of drawing.
 */
package net.minecraft

import org.joml.Matrix3x2fStack
import org.joml.Vector2f

/** Text. */
interface class_2561 {
    val content: String
    val style: class_2583
    val siblings: List<class_2561>

    /** The plain string: the content, then each sibling's. */
    fun getString(): String = content + siblings.joinToString("") { it.getString() }

    companion object {
        /** An empty text. */
        fun method_43473(): class_5250 = class_5250("")

        /** A literal text. */
        fun method_43470(text: String): class_5250 = class_5250(text)
    }
}

/** Mutable text. */
class class_5250(override val content: String) : class_2561 {
    override var style: class_2583 = class_2583.field_24360
        private set
    override val siblings = mutableListOf<class_2561>()

    /** Appends a sibling. */
    fun method_10852(text: class_2561): class_5250 = apply { siblings += text }

    /** Sets the style. */
    fun method_10862(style: class_2583): class_5250 = apply { this.style = style }
}

/** Style: colour (RGB) and font. */
data class class_2583(val color: Int? = null, val font: class_11719? = null) {
    /** With a colour. */
    fun method_36139(rgb: Int): class_2583 = copy(color = rgb)

    /** With a font. */
    fun method_27704(font: class_11719?): class_2583 = copy(font = font)

    companion object {
        /** The empty style. */
        val field_24360 = class_2583()
    }
}

/** Font description. */
interface class_11719 {
    /** A font from a resource. */
    data class class_11721(val id: class_2960) : class_11719
}

/** Identifier. */
data class class_2960(val namespace: String, val path: String) {
    override fun toString(): String = "$namespace:$path"

    companion object {
        /** Parses "namespace:path"; the namespace is minecraft when none is given. */
        fun method_60654(id: String): class_2960 = class_2960(id.substringBefore(':', "minecraft"), id.substringAfter(':'))
    }
}

/** The client. */
class class_310 {
    /** Text renderer. */
    val field_1772 = class_327()

    /** Options. */
    val field_1690 = class_315()

    companion object {
        private val instance = class_310()

        fun method_1551(): class_310 = instance
    }
}

/** Options. */
class class_315 {
    /** The language code. */
    @Volatile
    var field_1883: String = "en_us"
}

/** Text renderer: every character advances [ADVANCE] pixels. */
class class_327 {
    /** Width of a text. */
    fun method_27525(text: class_2561): Int = text.getString().let { it.codePointCount(0, it.length) } * ADVANCE

    companion object {
        /**
         * The game's font gives each glyph its own width; this stub makes every character equally
         * wide.
         */
        const val ADVANCE = 6
    }
}

/** Render tick counter, handed to HUD elements. */
class class_9779

/** GUI graphics of a [width] x [height] scaled screen: each drawn text is kept in [drawn]. */
class class_332(private val width: Int = 480, private val height: Int = 270) {
    private val pose = Matrix3x2fStack(8)
    val drawn = mutableListOf<Drawn>()

    /** A text as drawn, at its position after the pose's translation. */
    data class Drawn(val text: class_2561, val x: Int, val y: Int)

    /** Starts a new layer; nothing to do without a renderer. */
    fun method_71048() {}

    /** The pose. */
    fun method_51448(): Matrix3x2fStack = pose

    fun method_51421(): Int = width

    fun method_51443(): Int = height

    /** Draws a text. */
    fun method_51439(font: class_327, text: class_2561, x: Int, y: Int, color: Int, shadow: Boolean) {
        // Colour and shadow are ignored in this stub; the game's graphics draw the text in that
        // colour, with a shadow when asked.
        val at = pose.transformPosition(x.toFloat(), y.toFloat(), Vector2f())
        drawn += Drawn(text, at.x.toInt(), at.y.toInt())
    }
}
