/*
 * Immutable snapshot of a postcard's geometry, holding four groups of values. The outer block is a
 * rectangle. The photo has its own bounds plus a translation. The text has a center point, a
 * maximum width and a rotation. The handle has a center point. containsPoint hit-tests against the
 * block rectangle only, while equality, hashing and the text form cover all sixteen fields.
 */
package app.postcard;

public final class PostcardGeometry {
   /**
    * The block edges form the only rectangle containsPoint uses; points passed to it must share
    * this coordinate space.
    */
   public final float blockLeft;
   public final float blockTop;
   public final float blockRight;
   public final float blockBottom;
   public final float photoLeft;
   public final float photoTop;
   public final float photoRight;
   public final float photoBottom;
   /**
    * The translation is stored apart from the photo bounds, and nothing in this class adds one to
    * the other.
    */
   public final float photoTranslationX;
   public final float photoTranslationY;
   public final float textCenterX;
   public final float textCenterY;
   public final float textMaxWidth;
   public final float textRotationDegrees;
   /**
    * The handle center plays no part in containsPoint, so a handle lying outside the block is not
    * hit by that test.
    */
   public final float handleCenterX;
   public final float handleCenterY;

   public PostcardGeometry(float blockLeft, float blockTop, float blockRight, float blockBottom, float photoLeft, float photoTop, float photoRight, float photoBottom, float photoTranslationX, float photoTranslationY, float textCenterX, float textCenterY, float textMaxWidth, float textRotationDegrees, float handleCenterX, float handleCenterY) {
      this.blockLeft = blockLeft;
      this.blockTop = blockTop;
      this.blockRight = blockRight;
      this.blockBottom = blockBottom;
      this.photoLeft = photoLeft;
      this.photoTop = photoTop;
      this.photoRight = photoRight;
      this.photoBottom = photoBottom;
      this.photoTranslationX = photoTranslationX;
      this.photoTranslationY = photoTranslationY;
      this.textCenterX = textCenterX;
      this.textCenterY = textCenterY;
      this.textMaxWidth = textMaxWidth;
      this.textRotationDegrees = textRotationDegrees;
      this.handleCenterX = handleCenterX;
      this.handleCenterY = handleCenterY;
   }

   /**
    * All four edges are inclusive. With a block from (10, 20) to (110, 220), the point (110, 220)
    * returns true and (110.5, 50) returns false. If left exceeds right or top exceeds bottom, no
    * point passes and the result is false; a NaN coordinate fails every comparison and also gives
    * false.
    */
   public final boolean containsPoint(float x, float y) {
      return x <= this.blockRight && this.blockLeft <= x && y <= this.blockBottom && this.blockTop <= y;
   }

   public String toString() {
      return (new StringBuilder()).append("PostcardGeometry(blockLeft=").append(this.blockLeft).append(", blockTop=").append(this.blockTop).append(", blockRight=").append(this.blockRight).append(", blockBottom=").append(this.blockBottom).append(", photoLeft=").append(this.photoLeft).append(", photoTop=").append(this.photoTop).append(", photoRight=").append(this.photoRight).append(", photoBottom=").append(this.photoBottom).append(", photoTranslationX=").append(this.photoTranslationX).append(", photoTranslationY=").append(this.photoTranslationY).append(", textCenterX=").append(this.textCenterX).append(", textCenterY=").append(this.textCenterY).append(", textMaxWidth=").append(this.textMaxWidth).append(", textRotationDegrees=").append(this.textRotationDegrees).append(", handleCenterX=").append(this.handleCenterX).append(", handleCenterY=").append(this.handleCenterY).append(")").toString();
   }

   public int hashCode() {
      // Folds all sixteen floats in field order with the multiplier 31. Because Float.hashCode
      // uses the float's bits, NaN hashes consistently and 0.0f and -0.0f differ, matching
      // Float.compare in equals.
      int result = Float.hashCode(this.blockLeft);
      result = result * 31 + Float.hashCode(this.blockTop);
      result = result * 31 + Float.hashCode(this.blockRight);
      result = result * 31 + Float.hashCode(this.blockBottom);
      result = result * 31 + Float.hashCode(this.photoLeft);
      result = result * 31 + Float.hashCode(this.photoTop);
      result = result * 31 + Float.hashCode(this.photoRight);
      result = result * 31 + Float.hashCode(this.photoBottom);
      result = result * 31 + Float.hashCode(this.photoTranslationX);
      result = result * 31 + Float.hashCode(this.photoTranslationY);
      result = result * 31 + Float.hashCode(this.textCenterX);
      result = result * 31 + Float.hashCode(this.textCenterY);
      result = result * 31 + Float.hashCode(this.textMaxWidth);
      result = result * 31 + Float.hashCode(this.textRotationDegrees);
      result = result * 31 + Float.hashCode(this.handleCenterX);
      result = result * 31 + Float.hashCode(this.handleCenterY);
      return result;
   }

   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof PostcardGeometry)) {
         return false;
      } else {
         PostcardGeometry that = (PostcardGeometry)other;
         // Float.compare is used rather than == so that equal objects always hash alike, including
         // NaN fields.
         if (Float.compare(this.blockLeft, that.blockLeft) != 0) {
            return false;
         } else if (Float.compare(this.blockTop, that.blockTop) != 0) {
            return false;
         } else if (Float.compare(this.blockRight, that.blockRight) != 0) {
            return false;
         } else if (Float.compare(this.blockBottom, that.blockBottom) != 0) {
            return false;
         } else if (Float.compare(this.photoLeft, that.photoLeft) != 0) {
            return false;
         } else if (Float.compare(this.photoTop, that.photoTop) != 0) {
            return false;
         } else if (Float.compare(this.photoRight, that.photoRight) != 0) {
            return false;
         } else if (Float.compare(this.photoBottom, that.photoBottom) != 0) {
            return false;
         } else if (Float.compare(this.photoTranslationX, that.photoTranslationX) != 0) {
            return false;
         } else if (Float.compare(this.photoTranslationY, that.photoTranslationY) != 0) {
            return false;
         } else if (Float.compare(this.textCenterX, that.textCenterX) != 0) {
            return false;
         } else if (Float.compare(this.textCenterY, that.textCenterY) != 0) {
            return false;
         } else if (Float.compare(this.textMaxWidth, that.textMaxWidth) != 0) {
            return false;
         } else if (Float.compare(this.textRotationDegrees, that.textRotationDegrees) != 0) {
            return false;
         } else if (Float.compare(this.handleCenterX, that.handleCenterX) != 0) {
            return false;
         } else {
            // This is the final field, so reaching it means the other fifteen all matched.
            return Float.compare(this.handleCenterY, that.handleCenterY) == 0;
         }
      }
   }
}
