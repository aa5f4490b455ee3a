package com.efs.sdk.memleaksdk.monitor.internal

/** The element transform that kotlin/sequences/SequencesKt.kt's joinToString form takes. */
interface g4 : (Any?) -> CharSequence
