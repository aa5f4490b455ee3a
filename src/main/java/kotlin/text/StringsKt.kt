/*
 * One-line String and CharSequence extensions that delegate to the standard substring, split,
 * search, compare, replace and padding functions. Several of them fix a delimiter, prefix or
 * fallback value in place.
 */
@file:JvmName("StringsExtKt")
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE")

package kotlin.text

import androidx.compose.runtime.external.kotlinx.collections.immutable.PersistentCollection
import androidx.compose.ui.text.AnnotatedString

/**
 * U, T, O and P return the whole string when the delimiter is missing.
 */
fun String.U(delimiter: String): String = substringBefore(delimiter = delimiter)

fun String.T(delimiter: Char): String = substringBefore(delimiter = delimiter)

/**
 * V and W return the whole string when it has no dot; for archive.tar.gz they give archive.tar.
 */
fun String.V(): String = substringBeforeLast(delimiter = '.')

fun String.W(): String = substringBeforeLast(delimiter = ".")

/**
 * Unlike V, a string without a dot yields an empty string here; archive.tar.gz gives gz.
 */
fun String.Q(): String = substringAfterLast(delimiter = '.', missingDelimiterValue = "")

fun String.R(): String = substringAfterLast(delimiter = "/")

/**
 * A string with no equals sign yields an empty string rather than itself.
 */
fun String.S(): String = substringBefore(delimiter = '=', missingDelimiterValue = "")

fun String.O(): String = substringAfter(delimiter = '$')

fun String.P(delimiter: String): String = substringAfter(delimiter = delimiter)

fun String.E(times: Int): String = repeat(times)

// Bit 2 of the mask selects the default limit, as in Kotlin's default-argument calls.
fun String.K(
    chars: CharArray,
    limit: Int,
    mask: Int,
): List<String> = split(*chars, limit = if ((mask and 4) != 0) 0 else limit)

// Bit 2 of the mask selects the default limit, as in Kotlin's default-argument calls.
fun CharSequence.J(
    delimiters: Array<String>,
    limit: Int,
    mask: Int,
): List<String> = split(*delimiters, limit = if ((mask and 4) != 0) 0 else limit)

/**
 * Parses hexadecimal without a prefix: ff gives 255, while 0x1f gives null because x is not a hex
 * digit.
 */
fun String.Y(): Long? = toLongOrNull(radix = 16)

/**
 * Strings already at least length long come back unchanged; z(4, "1a") gives 001a.
 */
fun z(
    length: Int,
    string: String,
): String = string.padStart(length = length, padChar = '0')

/**
 * Quotes are removed only when the string both starts and ends with one.
 */
fun String.D(): String = removeSurrounding(delimiter = "\"")

fun String.B(prefix: String): String = removePrefix(prefix = prefix)

fun String.C(suffix: String): String = removeSuffix(suffix = suffix)

fun String.Z(): String = trimMargin()

fun String.F(
    oldChar: Char,
    newChar: Char,
): String = replace(oldChar = oldChar, newChar = newChar)

fun String.G(
    oldValue: String,
    newValue: String,
): String = replace(oldValue = oldValue, newValue = newValue)

/**
 * Only the first occurrence is replaced, wherever it sits, so c#ui.Text becomes
 * androidx.compose.ui.Text.
 */
fun String.H(): String = replaceFirst(oldValue = "c#", newValue = "androidx.compose.")

/**
 * The cast selects the CharSequence overload, which accepts the AnnotatedString replacement and
 * returns a CharSequence.
 */
fun String.I(
    startIndex: Int,
    endIndex: Int,
    replacement: AnnotatedString,
): CharSequence = (this as CharSequence).replaceRange(startIndex = startIndex, endIndex = endIndex, replacement = replacement)

fun String.m(other: String): Int = compareTo(other = other, ignoreCase = true)

fun String.u(other: String): Boolean = equals(other = other, ignoreCase = true)

fun String.n(substring: String): Boolean = contains(other = substring, ignoreCase = true)

fun String.M(prefix: Char): Boolean = startsWith(char = prefix)

infix fun String.L(prefix: String): Boolean = startsWith(prefix = prefix, ignoreCase = true)

infix fun String.N(prefix: String): Boolean = startsWith(prefix = prefix)

fun String.q(suffix: String): Boolean = endsWith(suffix = suffix, ignoreCase = true)

fun String.t(suffix: String): Boolean = endsWith(suffix = suffix)

fun CharSequence.r(): Boolean = endsWith(suffix = ".xml")

infix fun CharSequence.s(suffix: Char): Boolean = endsWith(char = suffix)

fun CharSequence.o(char: Char): Boolean = contains(char = char)

fun CharSequence.p(other: String): Boolean = contains(other = other)

/**
 * Adds each character, in order, to the given builder.
 */
fun CharSequence.X(destination: PersistentCollection.Builder<Char>) {
    toCollection(destination = destination)
}

// Bit 1 of the mask selects the default start index, as in Kotlin's default-argument calls.
fun CharSequence.v(
    char: Char,
    startIndex: Int,
    mask: Int,
): Int = indexOf(char = char, startIndex = if ((mask and 2) != 0) 0 else startIndex)

// Bit 1 of the mask selects the default start index, as in Kotlin's default-argument calls.
fun String.w(
    startIndex: Int,
    mask: Int,
    sequence: CharSequence,
): Int = sequence.indexOf(string = this, startIndex = if ((mask and 2) != 0) 0 else startIndex)

infix fun CharSequence.x(char: Char): Int = lastIndexOf(char = char)

fun String.y(substring: String): Int = lastIndexOf(string = substring)

/**
 * Checks whether length characters of string from thisOffset match the start of Infinity, ignoring
 * case, so A(1, 3, "-inf") is true; regions out of range give false.
 */
fun A(
    thisOffset: Int,
    length: Int,
    string: String,
): Boolean =
    string.regionMatches(
        thisOffset = thisOffset,
        other = "Infinity",
        otherOffset = 0,
        length = length,
        ignoreCase = true,
    )
