/*
 * deepEquals and deepHash recurse through nested values: byte, int, long and double arrays by
 * content, object arrays and lists element by element in order, maps by their entries in any
 * order, and anything else through equals and hashCode.
 */
package pigeon

/** Value equality and hashing of generated bridge messages, by content for arrays, lists and maps. */
object PigeonUtils {
    fun deepEquals(a: Any?, b: Any?): Boolean {
        if (a is ByteArray && b is ByteArray) return a.contentEquals(b)
        if (a is IntArray && b is IntArray) return a.contentEquals(b)
        if (a is LongArray && b is LongArray) return a.contentEquals(b)
        if (a is DoubleArray && b is DoubleArray) return a.contentEquals(b)
        if (a is Array<*> && b is Array<*>) {
            // Sizes are compared first, then each position recursively, so two arrays holding
            // separate ByteArrays with the same bytes are equal.
            return a.size == b.size && a.indices.all { deepEquals(a[it], b[it]) }
        }
        if (a is List<*> && b is List<*>) {
            return a.size == b.size && a.indices.all { deepEquals(a[it], b[it]) }
        }
        if (a is Map<*, *> && b is Map<*, *>) {
            // Keys are matched through b's containsKey, so by their own equals; a null value
            // matches only where b really holds the key.
            return a.size == b.size && a.all { (key, value) -> b.containsKey(key) && deepEquals(value, b[key]) }
        }
        // Nulls, other types and mismatched kinds, such as an array against a list, fall through
        // to ==, which calls equals.
        return a == b
    }

    /**
     * Sequences fold from 1 with multiplier 31: hashes 2 then 3 give 31·(31·1+2)+3 = 1026; null
     * gives 0.
     */
    fun deepHash(value: Any?): Int = when (value) {
        is ByteArray -> value.contentHashCode()
        is IntArray -> value.contentHashCode()
        is LongArray -> value.contentHashCode()
        is DoubleArray -> value.contentHashCode()
        is Array<*> -> value.fold(1) { result, item -> 31 * result + deepHash(item) }
        is List<*> -> value.fold(1) { result, item -> 31 * result + deepHash(item) }
        // Entry order does not matter, as with Map.hashCode.
        is Map<*, *> -> value.entries.sumOf { (key, item) -> deepHash(key) xor deepHash(item) }
        else -> value?.hashCode() ?: 0
    }
}
