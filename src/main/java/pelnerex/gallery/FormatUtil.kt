/*
 * Small helpers for message formatting, mode labels, error logging and integer code arithmetic.
 */
package pelnerex.gallery

import com.vivo.push.util.t_2

object FormatUtil {

    // message is the description used for the result's null check
    fun formatMessage(
        args: Array<Any?>,
        count: Int,
        format: String,
        message: String
    ): String {
        // copyOf keeps the first count arguments, or pads with nulls when count exceeds args.size.
        val copy = args.copyOf(count)
        return String.format(format, *copy)
    }

    fun modeName(mode: Int): String {
        return when (mode) {
            1 -> "FILTERED"
            2 -> "BASE_PREVIEW"
            else -> "null"
        }
    }

    fun logError(e: Exception, sb: StringBuilder, loggerTag: String) {
        sb.append(e.message)
        t_2.a(loggerTag, sb.toString())
    }

    /**
     * Boolean.hashCode is 1231 for true and 1237 for false, so code 2, multiplier 3 and isList
     * true give (1231 + 2) * 3 = 3699.
     */
    fun combineFlag(code: Int, multiplier: Int, isList: Boolean): Int =
        (isList.hashCode() + code) * multiplier

    fun combineCode(multiplier: Int, code: Int, isList: Int, scale: Int): Int =
        (multiplier * code + isList) * scale
}
