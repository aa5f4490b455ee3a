/*
 * Reads length-prefixed byte fields from a byte array and moves position past each one; readBytes
 * uses readVarint for the length prefix.
 */
package analytics.sls;

import app.view.bridge.BridgeValue;

import java.io.Serializable;
import java.util.Arrays;

public final class ByteReader {

   public Serializable data;
   public int position;

   public ByteReader(int position, BridgeValue[] values) {
      this.position = position;
      this.data = values;
   }

   // reads a varint length followed by that many bytes
   public byte[] readBytes() {
      int length = this.readVarint();
      // Rejects negative lengths and lengths running past the array end; a five-byte prefix can
      // set the int's sign bit and come out negative.
      if (length >= 0 && length <= ((byte[])this.data).length - this.position) {
         byte[] bytes = Arrays.copyOfRange((byte[])this.data, this.position, this.position + length);
         this.position += length;
         return bytes;
      } else {
         throw new IllegalArgumentException();
      }
   }

   public int readVarint() {
      int value = 0;
      // Seven bits per byte, low bits first, at most five bytes: bytes 0x96 0x01 give 22 + (1 <<
      // 7) = 150. A sixth continuation byte throws, and reading past the array throws
      // ArrayIndexOutOfBoundsException.
      for(int shift = 0; shift < 35; shift += 7) {
         byte current = ((byte[])this.data)[this.position++];
         value |= (current & 127) << shift;
         if ((current & 128) == 0) {
            return value;
         }
      }

      throw new IllegalArgumentException();
   }

   public ByteReader(byte[] data) {
      this.data = data;
   }

   public ByteReader() {
   }
}
