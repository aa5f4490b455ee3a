package com.google.android.material.color.utilities

import java.io.File
import java.util.function.Function

/**
 * Small stream and sort keys of the analytics log cache: kind 15 streams a file's records
 * (flatMap), kind 16 sorts log files by name.
 */
class n_2<T, R>(@JvmField val kind: Int) : Function<T, R> {

    @Suppress("UNCHECKED_CAST")
    override fun apply(value: T): R = when (kind) {
        15 -> (value as Collection<*>).stream()
        16 -> (value as File).name
        else -> throw IllegalArgumentException("n_2: unknown kind $kind")
    } as R
}
