/*
 * Immutable integer rectangle given by left, top, right and bottom edges, with value equality. The
 * constructor does no ordering check, so right < left is stored as given.
 */
package app.postcard;

public final class PostcardPhotoLayerCrop {
   public final int left;
   public final int top;
   public final int right;
   public final int bottom;

   public PostcardPhotoLayerCrop(int left, int top, int right, int bottom) {
      this.left = left;
      this.top = top;
      this.right = right;
      this.bottom = bottom;
   }

   public String toString() {
      return (new StringBuilder()).append("PostcardPhotoLayerCrop(left=").append(this.left).append(", top=").append(this.top).append(", right=").append(this.right).append(", bottom=").append(this.bottom).append(")").toString();
   }

   public int hashCode() {
      // Folds the edges in order with the multiplier 31. For example, (0, 0, 10, 20) gives
      // ((0·31+0)·31+10)·31+20 = 330.
      int result = Integer.hashCode(this.left);
      result = result * 31 + Integer.hashCode(this.top);
      result = result * 31 + Integer.hashCode(this.right);
      result = result * 31 + Integer.hashCode(this.bottom);
      return result;
   }

   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof PostcardPhotoLayerCrop)) {
         return false;
      } else {
         PostcardPhotoLayerCrop that = (PostcardPhotoLayerCrop)other;
         // Checks the edges in order and returns false at the first one that differs.
         if (this.left != that.left) {
            return false;
         } else if (this.top != that.top) {
            return false;
         } else if (this.right != that.right) {
            return false;
         } else {
            return this.bottom == that.bottom;
         }
      }
   }
}
