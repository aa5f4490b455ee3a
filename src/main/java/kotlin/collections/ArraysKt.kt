/*
 * Top-level wrappers that each forward to one Kotlin standard array call: fill, joinTo and
 * joinToString, maxWithOrNull, plus, range sorts, binarySearch and copyInto. Several pin arguments
 * such as a start index of 0 or fixed brackets. The JVM class is named ArraysExtKt instead of the
 * default ArraysKt, which the standard library already uses for this package.
 */
@file:JvmName("ArraysExtKt")
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE")

package kotlin.collections

import app.filter.ComparatorFn
import kotlinx.coroutines.internal.Symbol

// Functions taking a mask use each set bit to make the matching parameter fall back to its default value.

fun A(array: LongArray, value: Long) {
    array.fill(value)
}

fun B(array: Array<Any?>, symbol: Symbol) {
    array.fill(symbol)
}

fun C(array: BooleanArray) {
    array.fill(false)
}

/**
 * The separator keeps its default ", ", so [1, 2] appends "<1, 2>" to the builder.
 */
fun D(array: Array<Any?>, builder: StringBuilder, transform: (Any?) -> CharSequence) {
    array.joinTo(builder, prefix = "<", postfix = ">", transform = transform)
}

/**
 * Mask bits 1, 2, 4, 8 and 32 select separator, prefix, postfix, limit and transform, and a clear
 * bit needs a non-null argument or !! throws. For example, mask 46 with separator "-" turns [1, 2]
 * into "1-2".
 */
fun E(
    array: ByteArray,
    separator: String?,
    prefix: String?,
    postfix: String?,
    limit: Int,
    transform: ((Byte) -> CharSequence)?,
    mask: Int
): String = array.joinToString(
    separator = if ((mask and 1) != 0) ", " else separator!!,
    prefix = if ((mask and 2) != 0) "" else prefix!!,
    postfix = if ((mask and 4) != 0) "" else postfix!!,
    limit = if ((mask and 8) != 0) -1 else limit,
    transform = if ((mask and 32) != 0) null else transform
)

/**
 * The separator has no space: [1.0, 2.5] gives "1.0,2.5".
 */
fun F(array: FloatArray): String = array.joinToString(",")

/**
 * With bit 8 clear the limit is 0, so a non-empty array gives prefix + "..." + postfix. With mask
 * 15, [1, 2, 3] gives "1, 2, 3".
 */
fun G(array: IntArray, separator: String?, prefix: String?, postfix: String?, mask: Int): String =
    array.joinToString(
        separator = if ((mask and 1) != 0) ", " else separator!!,
        prefix = if ((mask and 2) != 0) "" else prefix!!,
        postfix = if ((mask and 4) != 0) "" else postfix!!,
        limit = if ((mask and 8) != 0) -1 else 0
    )

/**
 * [1, 2] gives "[1, 2]".
 */
fun H(array: LongArray): String = array.joinToString(prefix = "[", postfix = "]")

/**
 * Returns null for an empty array, and among equal maxima the first is kept.
 */
fun I(array: Array<Any?>, comparator: ComparatorFn): Any? = array.maxWithOrNull(comparator)

// Appends the set itself as a single element.
fun J(set: Set<*>, array: Array<Any?>): Array<Any?> = array.plus(set as Any?)

/**
 * K to N sort only indices 0 until toIndex in ascending order: [3, 1, 2] with toIndex 2 becomes
 * [1, 3, 2]. A toIndex above the size throws.
 */
fun K(array: DoubleArray, toIndex: Int) {
    array.sort(0, toIndex)
}

fun L(array: FloatArray, toIndex: Int) {
    array.sort(0, toIndex)
}

fun M(array: IntArray, toIndex: Int) {
    array.sort(0, toIndex)
}

fun N(array: LongArray, toIndex: Int) {
    array.sort(0, toIndex)
}

/**
 * O to R sort the same prefix in descending order: [1, 3, 2] with toIndex 2 becomes [3, 1, 2].
 */
fun O(array: DoubleArray, toIndex: Int) {
    array.sortDescending(0, toIndex)
}

fun P(array: FloatArray, toIndex: Int) {
    array.sortDescending(0, toIndex)
}

fun Q(array: IntArray, toIndex: Int) {
    array.sortDescending(0, toIndex)
}

fun R(array: LongArray, toIndex: Int) {
    array.sortDescending(0, toIndex)
}

/**
 * The comparator comes first here, unlike the array-first wrappers around it.
 */
fun S(comparator: Comparator<Any?>, toIndex: Int, array: Array<Any?>) {
    array.sortWith(comparator, 0, toIndex)
}

/**
 * Gives fewer than three floats when the array is shorter.
 */
fun T(array: FloatArray): List<Float> = array.take(3)

/**
 * Needs an ascending array. A miss returns -(insertion point) - 1, so searching 3 in [1, 2, 4]
 * gives -3.
 */
fun j(array: FloatArray, element: Float): Int = array.binarySearch(element)

/**
 * k to p copy source indices startIndex until endIndex to destination starting at
 * destinationOffset. Out-of-range indices throw.
 */
fun k(source: CharArray, destination: CharArray, destinationOffset: Int, startIndex: Int, endIndex: Int) {
    source.copyInto(destination, destinationOffset, startIndex, endIndex)
}

fun l(source: DoubleArray, destination: DoubleArray, destinationOffset: Int, startIndex: Int, endIndex: Int) {
    source.copyInto(destination, destinationOffset, startIndex, endIndex)
}

fun m(source: FloatArray, destination: FloatArray, destinationOffset: Int, startIndex: Int, endIndex: Int) {
    source.copyInto(destination, destinationOffset, startIndex, endIndex)
}

fun n(source: IntArray, destination: IntArray, destinationOffset: Int, startIndex: Int, endIndex: Int) {
    source.copyInto(destination, destinationOffset, startIndex, endIndex)
}

fun o(source: LongArray, destination: LongArray, destinationOffset: Int, startIndex: Int, endIndex: Int) {
    source.copyInto(destination, destinationOffset, startIndex, endIndex)
}

fun p(source: ShortArray, destination: ShortArray, destinationOffset: Int, startIndex: Int, endIndex: Int) {
    source.copyInto(destination, destinationOffset, startIndex, endIndex)
}

/**
 * q, r and s copy the whole source, and q takes the offset first.
 */
fun q(destinationOffset: Int, source: DoubleArray, destination: DoubleArray) {
    source.copyInto(destination, destinationOffset)
}

fun r(source: ByteArray, destination: ByteArray, destinationOffset: Int) {
    source.copyInto(destination, destinationOffset)
}

fun s(source: LongArray, destination: LongArray, destinationOffset: Int) {
    source.copyInto(destination, destinationOffset)
}

/**
 * t, u and v always start at source index 0. Bit 2 forces offset 0 and bit 8 copies to the
 * source's end. Mask 10 copies all of source to the start of destination, which is returned.
 */
fun t(source: FloatArray, destination: FloatArray, destinationOffset: Int, endIndex: Int, mask: Int): FloatArray =
    source.copyInto(
        destination,
        if ((mask and 2) != 0) 0 else destinationOffset,
        0,
        if ((mask and 8) != 0) source.size else endIndex
    )

fun u(source: IntArray, destination: IntArray, destinationOffset: Int, endIndex: Int, mask: Int): IntArray =
    source.copyInto(
        destination,
        if ((mask and 2) != 0) 0 else destinationOffset,
        0,
        if ((mask and 8) != 0) source.size else endIndex
    )

fun v(source: Array<Any?>, destination: Array<Any?>, destinationOffset: Int, endIndex: Int, mask: Int): Array<Any?> =
    source.copyInto(
        destination,
        if ((mask and 2) != 0) 0 else destinationOffset,
        0,
        if ((mask and 8) != 0) source.size else endIndex
    )

fun w(array: Array<Any?>, fromIndex: Int, toIndex: Int) {
    array.fill(null, fromIndex, toIndex)
}

/**
 * Clears only indices 0 until toIndex.
 */
fun x(array: BooleanArray, toIndex: Int) {
    array.fill(false, 0, toIndex)
}

fun y(array: FloatArray) {
    array.fill(0.0f)
}

/**
 * Bit 4 fills the whole array, so [0, 0, 0] with value 7, toIndex 1 and mask 0 becomes [7, 0, 0].
 */
fun z(array: IntArray, value: Int, toIndex: Int, mask: Int) {
    array.fill(value, 0, if ((mask and 4) != 0) array.size else toIndex)
}
