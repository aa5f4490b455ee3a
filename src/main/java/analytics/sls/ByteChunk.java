/*
 * Pairs a byte array with an int size and a mutable closed flag; only the flag can change after
 * construction.
 */
package analytics.sls;

public final class ByteChunk {

   public final byte[] data;
   public final int size;
   public boolean closed;

   public ByteChunk(byte[] data, int size) {
      this.data = data;
      this.size = size;
   }
}
