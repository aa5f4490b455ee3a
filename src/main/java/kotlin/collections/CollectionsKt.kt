/*
 * Top-level wrappers over standard collection calls: bulk add and remove, binary searches, joins,
 * min and max, and single-element access. Each forwards to one call and may pin an argument.
 * Suppressing visibility errors lets j reach the standard library's internal
 * collectionSizeOrDefault.
 */
@file:JvmName("CollectionsExtKt")
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE")

package kotlin.collections

import android.net.Uri
import androidx.compose.foundation.text.selection.b_2
import androidx.compose.runtime.external.kotlinx.collections.immutable.PersistentSet
import java.util.EnumSet
import java.util.TreeSet
import kotlin.sequences.Sequence

// Functions taking a mask use each set bit to make the matching parameter fall back to its default value.

fun A(list: ArrayList<Double>): DoubleArray = list.toDoubleArray()

/**
 * The transform sees each adjacent pair in sorted order, so {1, 2, 3} yields [1, 2] then [2, 3].
 * The built list is not returned.
 */
fun <T> B(set: TreeSet<T>, transform: (List<T>) -> Any?) {
    set.windowed(2, transform = transform)
}

fun <T> c(collection: MutableCollection<in T>, elements: Iterable<T>) {
    collection.addAll(elements)
}

fun <T> d(collection: MutableCollection<in T>, elements: Sequence<T>) {
    collection.addAll(elements)
}

fun <T> e(collection: MutableCollection<in T>, elements: Array<out T>) {
    collection.addAll(elements)
}

/**
 * An empty list averages to NaN.
 */
fun f(list: ArrayList<Float>): Double = list.average()

/**
 * Searches only indices 0 until toIndex, and the comparison must ascend along the list.
 */
fun <T> g(list: List<T>, toIndex: Int, comparison: (T) -> Int): Int = list.binarySearch(0, toIndex, comparison)

fun h(list: List<Int?>, element: Int?): Int = list.binarySearch(element)

fun <T> i(list: List<T>, comparison: (T) -> Int): Int = list.binarySearch(comparison = comparison)

/**
 * Returns the real size for a Collection, otherwise 10.
 */
fun <T> j(iterable: Iterable<T>): Int = iterable.collectionSizeOrDefault(10)

fun <T> k(list: List<T>): List<T> = list.dropLast(1)

fun <E : Enum<E>> l(set: EnumSet<E>, other: HashSet<E>): Set<E> = set.intersect(other)

/**
 * Mask bits 2, 16 and 64 select separator, limit and transform. With bit 16 clear the limit is 0,
 * so non-empty input appends only "...".
 */
fun m(
    iterable: Iterable<Any?>,
    builder: StringBuilder,
    separator: String?,
    transform: ((Any?) -> CharSequence)?,
    mask: Int
): Appendable = iterable.joinTo(
    builder,
    separator = if ((mask and 2) != 0) ", " else separator!!,
    limit = if ((mask and 16) != 0) -1 else 0,
    transform = if ((mask and 64) != 0) null else transform
)

/**
 * Same bit layout as the array join G, plus bit 32 for transform.
 */
fun n(
    iterable: Iterable<Any?>,
    separator: String?,
    prefix: String?,
    postfix: String?,
    transform: ((Any?) -> CharSequence)?,
    mask: Int
): String = iterable.joinToString(
    separator = if ((mask and 1) != 0) ", " else separator!!,
    prefix = if ((mask and 2) != 0) "" else prefix!!,
    postfix = if ((mask and 4) != 0) "" else postfix!!,
    limit = if ((mask and 8) != 0) -1 else 0,
    transform = if ((mask and 32) != 0) null else transform
)

fun o(uri: Uri?): List<Uri> = listOfNotNull(uri)

/**
 * Null when empty, and the first of equal maxima wins.
 */
fun p(iterable: Iterable<Any?>, comparator: b_2): Any? = iterable.maxWithOrNull(comparator)

fun <T : Comparable<T>> q(list: ArrayList<T>): T? = list.minOrNull()

/**
 * Drops every element equal to the given one.
 */
fun r(iterable: Iterable<Any?>, element: Function<*>): List<Any?> = iterable.minus(element)

fun <T> s(collection: MutableCollection<in T>, elements: Iterable<T>) {
    collection.removeAll(elements)
}

fun <T> t(collection: MutableCollection<in T>, elements: Sequence<T>) {
    collection.removeAll(elements)
}

fun <T> u(collection: MutableCollection<in T>, elements: Array<out T>) {
    collection.removeAll(elements)
}

fun <T> v(list: MutableList<T>, predicate: (T) -> Boolean) {
    list.removeAll(predicate)
}

/**
 * Throws NoSuchElementException on an empty list.
 */
fun <T> w(list: MutableList<T>) {
    list.removeFirst()
}

/**
 * Keeps only builder elements that also appear in elements.
 */
fun <E> x(builder: PersistentSet.Builder<E>, elements: Iterable<E>) {
    builder.retainAll(elements)
}

/**
 * Throws unless the collection holds exactly one element.
 */
fun <T> y(collection: Collection<T>): T = collection.single()

/**
 * Returns up to the last ten elements in their original order.
 */
fun <T> z(list: List<T>): List<T> = list.takeLast(10)
