/*
 * Static helpers that read and write integers and doubles in byte arrays, and that reorder
 * fixed-size values inside a buffer that a DirectoryEntry describes. Each read method calls
 * checkBounds before it indexes the array. reverseRows takes the byte width of one value from
 * formatSizes, keyed by the entry's type.
 */
package app.codec;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public abstract class ByteUtils {
    /**
     * Maps an entry type code to the byte width of one value. reverseRows looks it up with
     * getValue, which throws for a type code absent from this map.
     */
    public static final Map formatSizes = MapsKt.mapOf(new Pair(1, 1L), new Pair(2, 1L), new Pair(3, 2L), new Pair(4, 4L), new Pair(5, 8L), new Pair(7, 1L), new Pair(9, 4L), new Pair(10, 8L), new Pair(11, 4L), new Pair(12, 8L), new Pair(13, 4L));
    public static final Map formatFactors = MapsKt.mapOf(new Pair(2, 1), new Pair(4, 3), new Pair(5, 8), new Pair(7, 6));

    public static final double[] IDENTITY = {1.0d, 0.0d, 0.0d, 0.0d, 0.0d, 0.0d};
    public static final long[] DEFAULT_FLAGS = {1, 4, 0, 0};

    /**
     * Throws unless offset i2 and length i3 are non-negative and fit in size i. The test is
     * written as i2 <= i - i3 so that a large offset plus length cannot overflow; for example,
     * size 10 passes offset 8 with length 2 but fails offset 9.
     */
    public static final void checkBounds(int i, int i2, int i3) {
        boolean z = i2 >= 0 && i3 >= 0 && i2 <= i - i3;
        if (!z) {
            throw new IllegalArgumentException("Failed requirement.");
        }
    }

    public static final int toIntChecked(long j) {
        // Accepts only 0 through Integer.MAX_VALUE, so a negative or larger long throws instead of
        // wrapping.
        boolean z = j >= 0 && j < 2147483648L;
        if (z) {
            return (int) j;
        }
        throw new IllegalArgumentException("Failed requirement.");
    }

    /**
     * Writes a non-negative int big-endian, most significant byte first, starting at index i. Only
     * the array's own index check limits the range.
     */
    public static final void writeInt(byte[] bArr, int i, int i2) {
        boolean z = i2 >= 0;
        if (!z) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        for (int i3 = 0; i3 < 4; i3++) {
            bArr[i + i3] = (byte) (i2 >>> ((3 - i3) * 8));
        }
    }

    /**
     * Mirrors each of i rows of i2 elements in place, swapping element k with element i2-1-k byte
     * by byte, and requires count to equal i*i2. For width 3, elements 0 and 2 swap and element 1
     * stays put.
     */
    public static final void reverseRows(byte[] bArr, DirectoryEntry directoryEntry, int i, int i2) {
        boolean z = directoryEntry.count == ((long) (i * i2));
        if (!z) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        int longValue = (int) ((Number) MapsKt.getValue(formatSizes, Integer.valueOf(directoryEntry.type))).longValue();
        for (int i3 = 0; i3 < i; i3++) {
            int i4 = 0;
            for (int i5 = i2 - 1; i4 < i5; i5--) {
                int i6 = (((i3 * i2) + i4) * longValue) + directoryEntry.dataOffset;
                int i7 = (((i3 * i2) + i5) * longValue) + directoryEntry.dataOffset;
                for (int i8 = 0; i8 < longValue; i8++) {
                    byte b = bArr[i6 + i8];
                    bArr[i6 + i8] = bArr[i7 + i8];
                    bArr[i7 + i8] = b;
                }
                i4++;
            }
        }
    }

    /**
     * When z is true the first byte is the low byte. For bytes 0x12 0x34, z false gives 0x1234 and
     * z true gives 0x3412.
     */
    public static final int readUnsignedShort(byte[] bArr, int i, boolean z) {
        int i2;
        checkBounds(bArr.length, i, 2);
        int i3 = bArr[i] & 255;
        int i4 = bArr[i + 1] & 255;
        if (z) {
            i2 = i3;
            i3 = i4;
        } else {
            i2 = i4;
        }
        return (i3 << 8) | i2;
    }

    /**
     * Assembles 8 bytes big-endian into raw IEEE 754 bits. Note that the offset comes before the
     * array here, unlike the other readers.
     */
    public static final double readDouble(int i, byte[] bArr) {
        checkBounds(bArr.length, i, 8);
        long j = 0;
        for (int i2 = 0; i2 < 8; i2++) {
            j = (j << 8) | (bArr[i + i2] & 255);
        }
        return Double.longBitsToDouble(j);
    }

    /**
     * Returns a long so that values up to 2^32-1 stay positive. z true reads little-endian;
     * otherwise bytes are shifted in big-endian.
     */
    public static final long readUnsignedInt(byte[] bArr, int i, boolean z) {
        checkBounds(bArr.length, i, 4);
        long j = 0;
        if (z) {
            for (int i2 = 0; i2 < 4; i2++) {
                j |= (bArr[i + i2] & 255L) << (i2 * 8);
            }
        } else {
            for (int i3 = 0; i3 < 4; i3++) {
                j = (j << 8) | (bArr[i + i3] & 255);
            }
        }
        return j;
    }
}
