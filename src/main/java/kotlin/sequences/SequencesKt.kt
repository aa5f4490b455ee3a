/*
 * One-line Sequence extensions that delegate to the standard filtering, flat-mapping, generating,
 * minimum and joining operations.
 */
@file:JvmName("SequencesExtKt")

package kotlin.sequences

import com.efs.sdk.memleaksdk.monitor.internal.g4
import com.efs.sdk.memleaksdk.monitor.internal.h4
import app.filter.ComparatorFn
import app.image.DispatchingRefFunction
import kotlinx.serialization.descriptors.a_2
import kotlin.text.b_2

/**
 * Each predicate result is cast to Boolean, so a non-Boolean result throws ClassCastException.
 */
fun <T> Sequence<T>.r(predicate: DispatchingRefFunction): Sequence<T> =
    filterNot { predicate(it) as Boolean }

fun <T> Sequence<T>.q(predicate: h4): Sequence<T> =
    filterIndexed(predicate)

fun <T> Sequence<T>.s(transform: a_2<Sequence<Any?>>): Sequence<Any?> =
    flatMap(transform)

/**
 * The receiver is the first element, and the sequence ends at the first null returned by next.
 */
fun b_2.t(next: (b_2) -> b_2?): Sequence<b_2> =
    generateSequence(this, next)

/**
 * Returns null for an empty sequence.
 */
fun <T> Sequence<T>.v(comparator: ComparatorFn): T? =
    minWithOrNull(comparator = comparator)

// The mask follows Kotlin's default-argument convention: bit 0 selects the default separator, bit 5 the default transform.
fun <T> Sequence<T>.u(
    separator: String?,
    transform: g4?,
    mask: Int,
): String =
    joinToString(
        separator = if ((mask and 1) != 0 || separator == null) ", " else separator,
        transform = if ((mask and 32) != 0) null else transform,
    )
