/*
 * Mirrors a DNG horizontally by rewriting an already loaded byte array in place, using offsets and
 * sizes collected beforehand into a MirrorPlan. The apply method works in a fixed order: it first
 * edits the CFA and black-level patterns, then the GainMap opcodes, then every pixel row in the
 * strips, and finally the orientation value. Each step checks bounds and field values before
 * writing. A failed check throws, and any edits already written stay in the array.
 */
package app.codec

/**
 * In-place edits that mirror a DNG horizontally: the CFA and black-level patterns, the GainMap
 * opcodes, the pixel strips and the orientation tag.
 */
internal data class MirrorPlan(
    val littleEndian: Boolean,
    val width: Int,
    val height: Int,
    val rowsPerStrip: Int,
    val stripOffsets: IntArray,
    val stripByteCounts: IntArray,
    val orientationEntry: DirectoryEntry,
    val orientationAfter: Int,
    val cfaPatternEntry: DirectoryEntry,
    val blackLevelEntry: DirectoryEntry?,
    val blackLevelRows: Int,
    val blackLevelColumns: Int,
    // OpcodeList entry holding GainMap opcodes, if any.
    val gainMapEntry: DirectoryEntry?,
) {
    /**
     * Every write goes through ByteUtils or direct indexing into output, so the entry offsets in
     * this plan must point into this same array.
     */
    fun apply(output: ByteArray) {
        // The CFA pattern is given a fixed 2 by 2 shape, while the black-level pattern below uses
        // its own row and column counts.
        ByteUtils.reverseRows(output, cfaPatternEntry, 2, 2)
        blackLevelEntry?.let { gains ->
            ByteUtils.reverseRows(output, gains, blackLevelRows, blackLevelColumns)
        }
        // The opcode list is always read big-endian, whatever the file's byte order.
        gainMapEntry?.let { entry ->
            val gainMapEnd = entry.dataOffset + entry.dataLength
            var gainPos = entry.dataOffset
            // The first big-endian word is the opcode count, and the cursor then moves past it to
            // the first opcode header.
            val segmentCount = ByteUtils.toIntChecked(ByteUtils.readUnsignedInt(output, gainPos, false))
            gainPos += 4
            // Each pass consumes a 16-byte header plus size parameter bytes, so gainPos always
            // lands on the next header.
            repeat(segmentCount) {
                // Opcode header: id, version, flags, parameter byte count.
                ByteUtils.checkBounds(output.size, gainPos, 16)
                val opcodeId = ByteUtils.readUnsignedInt(output, gainPos, false)
                val opcodeVersion = ByteUtils.readUnsignedInt(output, gainPos + 4, false)
                val opcodeFlags = ByteUtils.readUnsignedInt(output, gainPos + 8, false)
                val size = ByteUtils.toIntChecked(ByteUtils.readUnsignedInt(output, gainPos + 12, false))
                gainPos += 16
                // 76 is the fixed parameter block before the gain table, which starts at gainPos +
                // 76.
                require(size >= 76)
                ByteUtils.checkBounds(output.size, gainPos, size)
                // Only GainMap opcodes (id 9) are accepted.
                require(opcodeId == 9L && opcodeVersion <= 17_039_360L && opcodeFlags and 3L.inv() == 0L)
                val top = ByteUtils.toIntChecked(ByteUtils.readUnsignedInt(output, gainPos, false))
                val left = ByteUtils.toIntChecked(ByteUtils.readUnsignedInt(output, gainPos + 4, false))
                val bottom = ByteUtils.toIntChecked(ByteUtils.readUnsignedInt(output, gainPos + 8, false))
                val right = ByteUtils.toIntChecked(ByteUtils.readUnsignedInt(output, gainPos + 12, false))
                val plane = ByteUtils.toIntChecked(ByteUtils.readUnsignedInt(output, gainPos + 16, false))
                val planes = ByteUtils.toIntChecked(ByteUtils.readUnsignedInt(output, gainPos + 20, false))
                val rowPitch = ByteUtils.toIntChecked(ByteUtils.readUnsignedInt(output, gainPos + 24, false))
                val colPitch = ByteUtils.toIntChecked(ByteUtils.readUnsignedInt(output, gainPos + 28, false))
                val mapPointsV = ByteUtils.toIntChecked(ByteUtils.readUnsignedInt(output, gainPos + 32, false))
                val mapPointsH = ByteUtils.toIntChecked(ByteUtils.readUnsignedInt(output, gainPos + 36, false))
                // Only the horizontal spacing and origin are read, and the other parameter bytes
                // are left untouched.
                val mapSpacingH = ByteUtils.readDouble(gainPos + 48, output)
                val mapOriginH = ByteUtils.readDouble(gainPos + 64, output)
                val mapPlanes = ByteUtils.toIntChecked(ByteUtils.readUnsignedInt(output, gainPos + 72, false))
                require(top < bottom && left < right && right <= width)
                require(plane == 0 && planes == 1 && rowPitch > 0 && colPitch > 0)
                require(mapPointsV > 0 && mapPointsH > 0 && mapPlanes > 0)
                // For example, a 2 by 3 map with one plane needs 76 + 2*3*1*4 = 100 bytes. The
                // exact arithmetic throws instead of wrapping on overflow.
                require(size == Math.addExact(76, Math.multiplyExact(Math.multiplyExact(Math.multiplyExact(mapPointsV, mapPointsH), mapPlanes), 4)))
                // Mirror the area: the new left edge is the mirror of the last sampled column.
                val lastRight = right - 1
                // Example: with width 100, left 10, right 50 and colPitch 4, the last sampled
                // column is (49-10)/4*4+10 = 46. The new left is 100-1-46 = 53, and the new right
                // is 100-10 = 90.
                ByteUtils.writeInt(output, gainPos + 4, width - 1 - ((lastRight - left) / colPitch * colPitch + left))
                ByteUtils.writeInt(output, gainPos + 12, width - left)
                // Mirror the relative horizontal origin and write it back big-endian.
                val lastColumn = mapPointsH - 1
                // Example: with origin 0.1, five points and spacing 0.2, the result is 1 - 0.1 -
                // 4*0.2 = 0.1.
                val mirroredOrigin = (1.0 - mapOriginH - lastColumn * mapSpacingH).toRawBits()
                repeat(8) { i ->
                    output[gainPos + 64 + i] = (mirroredOrigin ushr ((7 - i) * 8)).toByte()
                }
                // Reverse the order of the map points in every row of the gain table.
                val tableStart = gainPos + 76
                val bytesPerPoint = mapPlanes * 4
                val bytesPerRow = mapPointsH * bytesPerPoint
                // A row is copied out first because reversing it in place would overwrite points
                // that have not yet been moved.
                val rowStrip = ByteArray(bytesPerRow)
                repeat(mapPointsV) { row ->
                    val rowStart = row * bytesPerRow + tableStart
                    output.copyInto(rowStrip, 0, rowStart, rowStart + bytesPerRow)
                    repeat(mapPointsH) { mirroredColumn ->
                        val requestedColumn = lastColumn - mirroredColumn
                        rowStrip.copyInto(output, mirroredColumn * bytesPerPoint + rowStart,
                            requestedColumn * bytesPerPoint,
                            (requestedColumn + 1) * bytesPerPoint)
                    }
                }
                // Skipping size bytes also steps over the gain table that was just rewritten.
                gainPos += size
            }
            // The opcodes must fill the entry exactly, with no bytes left over and none overrun.
            require(gainPos == gainMapEnd)
        }
        // Mirror each pixel row in place; samples are two bytes wide.
        val stripPixelBytes = Math.multiplyExact(width, 2)
        var remainingRows = height
        // Rows are given out strip by strip. With height 10 and rowsPerStrip 4, strips get 4, 4
        // and 2 rows, and any later strip gets 0 rows.
        stripOffsets.forEachIndexed { index, offset ->
            val rowsInStrip = minOf(rowsPerStrip, remainingRows)
            remainingRows -= rowsInStrip
            val stripBytes = Math.multiplyExact(rowsInStrip, stripPixelBytes)
            // Each strip must hold at least its full rows. Extra bytes in a strip are left alone.
            require(index < stripByteCounts.size && stripBytes <= stripByteCounts[index])
            ByteUtils.checkBounds(output.size, offset, stripBytes)
            repeat(rowsInStrip) { row ->
                val rowStart = offset + row * stripPixelBytes
                var left = rowStart
                var right = rowStart + stripPixelBytes - 2
                // Sample pairs swap from both ends inward. With width 4 (8 bytes), bytes 0-1 swap
                // with 6-7 and then 2-3 with 4-5, and the loop stops once left passes right.
                while (left < right) {
                    val b0 = output[left]
                    val b1 = output[left + 1]
                    output[left] = output[right]
                    output[left + 1] = output[right + 1]
                    output[right] = b0
                    output[right + 1] = b1
                    left += 2
                    right -= 2
                }
            }
        }
        // Write the new orientation as a 16-bit value in the file's byte order.
        val at = orientationEntry.dataOffset
        // The value must fit the two bytes written below.
        require(orientationAfter in 0..0xFFFF)
        ByteUtils.checkBounds(output.size, at, 2)
        // Little-endian puts the low byte first, and big-endian puts the high byte first.
        if (littleEndian) {
            output[at] = orientationAfter.toByte()
            output[at + 1] = (orientationAfter ushr 8).toByte()
        } else {
            output[at] = (orientationAfter ushr 8).toByte()
            output[at + 1] = orientationAfter.toByte()
        }
    }
}
