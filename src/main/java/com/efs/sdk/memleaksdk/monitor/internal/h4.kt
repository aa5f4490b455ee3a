package com.efs.sdk.memleaksdk.monitor.internal

/** The index-and-element predicate that kotlin/sequences/SequencesKt.kt's filterIndexed form takes. */
interface h4 : (Int, Any?) -> Boolean
