/*
 * Stateless helpers for Compose code: string builders that append values and often return the
 * builder's whole text, inspector property setters, hash-combining steps, and small layout,
 * composer and drawing calls. The StringBuilder arguments are changed in place, so repeated calls
 * on one builder add up.
 */
package app.image

import androidx.compose.runtime.Composer
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawContext
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.platform.InspectorInfo
import androidx.compose.ui.platform.ValueElementSequence
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.CoroutineScope

/** Shared helpers for Compose and string building. */
object ComposeUtils {
    /**
     * Stores v under key in map, then returns inspector.properties, which need not be the same
     * sequence as map.
     */
    fun addBooleanProperty(v: Boolean, map: ValueElementSequence, key: String, inspector: InspectorInfo): ValueElementSequence {
        map[key] = v
        return inspector.properties
    }

    fun addDpProperty(v: Dp, map: ValueElementSequence, key: String, inspector: InspectorInfo): ValueElementSequence {
        map[key] = v
        return inspector.properties
    }

    /**
     * Returns the whole builder's text, not just the added part: a builder holding "a=" with b
     * true and suffix ")" gives "a=true)".
     */
    fun appendBooleanString(builder: StringBuilder, b: Boolean, suffix: String): String {
        builder.append(b)
        builder.append(suffix)
        return builder.toString()
    }

    fun appendChar(prefix: String, c: Char): String = StringBuilder(prefix).append(c).toString()

    fun appendCharChecked(builder: StringBuilder, value: Char, suffix: String): String {
        builder.append(value)
        return builder.toString()
    }

    /**
     * Reinterprets the Long bits as the ULong that Compose Color wraps, so no bits change; nothing
     * is returned.
     */
    fun appendColorString(value: Long, suffix: String, builder: StringBuilder) {
        builder.append(Color(value.toULong()).toString())
        builder.append(suffix)
    }

    fun appendDpValue(builder: StringBuilder, suffix: String, v: Float) {
        builder.append(Dp(v).toString())
        builder.append(suffix)
    }

    fun appendFloatChar(builder: StringBuilder, value: Float, c: Char): String {
        builder.append(value)
        builder.append(c)
        return builder.toString()
    }

    fun appendIntChar(prefix: String, value: Int, c: Char): String = StringBuilder(prefix).append(value).append(c).toString()

    fun appendLongChar(builder: StringBuilder, value: Long, c: Char): String {
        builder.append(value)
        builder.append(c)
        return builder.toString()
    }

    fun appendObjectString(builder: StringBuilder, value: Any?, suffix: String): String {
        builder.append(value)
        builder.append(suffix)
        return builder.toString()
    }

    /**
     * Java callers see this as a static method named appendAndClose.
     */
    @JvmStatic
    @JvmName("appendAndClose")
    fun appendStringChar(builder: StringBuilder, text: String, c: Char): String {
        builder.append(text)
        builder.append(c)
        return builder.toString()
    }

    fun checkedFunction2Builder(receiver: CharSequence, receiverName: String, fn: Function2<*, *, *>, fnName: String, start: CharSequence): StringBuilder = StringBuilder().append(start)

    fun checkedFunctionBuilder(receiver: CharSequence, receiverName: String, fn: Function1<*, *>, fnName: String, start: CharSequence): StringBuilder = StringBuilder().append(start)

    fun checkedSuffixBuilder(receiver: CharSequence, receiverName: String, other: CharSequence, otherName: String, start: CharSequence): StringBuilder = StringBuilder().append(start)

    /**
     * One step of a running hash: with prev 0, pos 31 and a color hash h, the result is 31h;
     * overflow wraps as Int arithmetic does.
     */
    fun combineColorHash(prev: Int, pos: Int, color: Long): Int = (prev + Color(color.toULong()).hashCode()) * pos

    fun combineDpHash(value: Float, prev: Int, pos: Int): Int = (prev + Dp(value).hashCode()) * pos

    /**
     * The block runs before endNode, so it executes while the current node is still open.
     */
    fun invokeAndEndNode(composer: Composer, key: Int, block: (Composer, Int) -> Unit) {
        block(composer, key)
        composer.endNode()
    }

    fun invokeWithSum(a: Int, b: Int, suffix: (Any?) -> Unit) {
        suffix(a + b)
    }

    /**
     * Returns current plus the caller's width, not the measured placeable's width: current 10 and
     * width 5 give 15.
     */
    fun measureAndAdd(measurable: Measurable, constraints: Constraints, placeables: ArrayList<Placeable>, current: Int, width: Int): Int {
        placeables.add(measurable.measure(constraints))
        return current + width
    }

    /**
     * Unsigned multiplication wraps modulo 2^64, so the returned bits equal the low 64 bits of the
     * signed product.
     */
    fun multiplyULong(v: Long, w: Long): Long = (v.toULong() * w.toULong()).toLong()

    /**
     * Appends prefix after value: value "a" and prefix 1 give "a1".
     */
    fun prefixedString(prefix: Any?, value: String): String = StringBuilder(value).append(prefix).toString()

    fun prefixedText(prefix: Any?, s: String): String = StringBuilder(s).append(prefix).toString().toString()

    /**
     * Restores the canvas's saved state before resetting size, so an earlier save on the same
     * canvas is expected.
     */
    fun restoreCanvasSize(ctx: DrawContext, sizeSnapshot: Size) {
        ctx.canvas.restore()
        ctx.size = sizeSnapshot
    }

    /**
     * Returning Nothing lets callers use this call where any type is expected.
     */
    fun throwUnsupported(): Nothing {
        throw UnsupportedOperationException()
    }

    /**
     * Integer division truncates toward zero: constraint 100, height 40, divisor 2 give 30, while
     * height 100 with constraint 40 gives -30.
     */
    fun verticalOffset(placeable: Placeable, constraint: Int, divisor: Int): Int = (constraint - placeable.height) / divisor
}
