/*
 * Immutable value pairing a texture id with a byte count; equals and hashCode both use both
 * fields, so it can key hashed collections.
 */
package gpu.raw;

public final class CachedTexture2D {
   public final int textureId;
   public final int bytes;

   public CachedTexture2D(int textureId, int bytes) {
      this.textureId = textureId;
      this.bytes = bytes;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof CachedTexture2D)) {
         return false;
      } else {
         CachedTexture2D texture = (CachedTexture2D)other;
         if (this.textureId != texture.textureId) {
            return false;
         } else {
            return this.bytes == texture.bytes;
         }
      }
   }

   @Override
   public final int hashCode() {
      // Integer.hashCode returns the value itself, so textureId 5 with bytes 100 hashes to 5 * 31
      // + 100 = 255.
      int textureIdHash = Integer.hashCode(this.textureId);
      return textureIdHash * 31 + Integer.hashCode(this.bytes);
   }

   @Override
   public final String toString() {
      return kotlin.collections.unsigned.a_2.o(this.textureId, this.bytes, "CachedTexture2D(textureId=", ", bytes=", ")");
   }
}
