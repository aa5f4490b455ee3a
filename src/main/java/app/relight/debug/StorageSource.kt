/*
 * Holds a size and where it came from, kind 0 for a byte array and 1 for a file, with the length
 * fixed at construction.
 */
package app.relight.debug

import java.io.File
import java.io.Serializable

class StorageSource(val length: Long) {
    var kind: Int = 0
    var source: Serializable? = null

    constructor(bytes: ByteArray) : this(bytes.size.toLong()) {
        kind = 0
        this.source = bytes
    }

    constructor(file: File) : this(file.length()) {
        kind = 1
        this.source = file
    }
}
