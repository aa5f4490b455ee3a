package kotlin.text

/** One link of a chain that SequencesExtKt.t walks, from a first link to the next ones. */
class b_2
