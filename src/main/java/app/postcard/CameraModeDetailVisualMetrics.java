/*
 * Immutable bundle of sizes for a camera-mode detail view: three text sizes held as floats and
 * four button, inset and reduction sizes held as ints. Equality, hashing and the text form all
 * cover the same seven fields.
 */
package app.postcard;

public final class CameraModeDetailVisualMetrics {
   public final float titleTextSizeSp;
   public final float descriptionTextSizeSp;
   public final int actionButtonHeightDp;
   public final int actionButtonCornerRadiusDp;
   public final float actionTextSizeSp;
   public final int closeVisualInsetDp;
   public final int actionBottomReductionDp;

   /**
    * Parameter order differs from field order and alternates int and float. Swapping two int
    * arguments compiles silently. For example, new CameraModeDetailVisualMetrics(48, 20f, 12, 14f,
    * 8, 16f, 4) yields button height 48, title 20, corner radius 12, description 14, close inset
    * 8, action text 16 and bottom reduction 4.
    */
   public CameraModeDetailVisualMetrics(int actionButtonHeightDp, float titleTextSizeSp, int actionButtonCornerRadiusDp, float descriptionTextSizeSp, int closeVisualInsetDp, float actionTextSizeSp, int actionBottomReductionDp) {
      this.titleTextSizeSp = titleTextSizeSp;
      this.descriptionTextSizeSp = descriptionTextSizeSp;
      this.actionButtonHeightDp = actionButtonHeightDp;
      this.actionButtonCornerRadiusDp = actionButtonCornerRadiusDp;
      this.actionTextSizeSp = actionTextSizeSp;
      this.closeVisualInsetDp = closeVisualInsetDp;
      this.actionBottomReductionDp = actionBottomReductionDp;
   }

   public String toString() {
      return (new StringBuilder()).append("CameraModeDetailVisualMetrics(titleTextSizeSp=").append(this.titleTextSizeSp).append(", descriptionTextSizeSp=").append(this.descriptionTextSizeSp).append(", actionButtonHeightDp=").append(this.actionButtonHeightDp).append(", actionButtonCornerRadiusDp=").append(this.actionButtonCornerRadiusDp).append(", actionTextSizeSp=").append(this.actionTextSizeSp).append(", closeVisualInsetDp=").append(this.closeVisualInsetDp).append(", actionBottomReductionDp=").append(this.actionBottomReductionDp).append(")").toString();
   }

   public int hashCode() {
      // The hash follows field order, not constructor order, starting from titleTextSizeSp.
      // Float.hashCode works on the float's bits, so it agrees with the Float.compare checks in
      // equals.
      int result = Float.hashCode(this.titleTextSizeSp);
      result = result * 31 + Float.hashCode(this.descriptionTextSizeSp);
      result = result * 31 + Integer.hashCode(this.actionButtonHeightDp);
      result = result * 31 + Integer.hashCode(this.actionButtonCornerRadiusDp);
      result = result * 31 + Float.hashCode(this.actionTextSizeSp);
      result = result * 31 + Integer.hashCode(this.closeVisualInsetDp);
      result = result * 31 + Integer.hashCode(this.actionBottomReductionDp);
      return result;
   }

   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof CameraModeDetailVisualMetrics)) {
         return false;
      } else {
         CameraModeDetailVisualMetrics that = (CameraModeDetailVisualMetrics)other;
         // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f, matching
         // Float.hashCode; plain == would do neither.
         if (Float.compare(this.titleTextSizeSp, that.titleTextSizeSp) != 0) {
            return false;
         } else if (Float.compare(this.descriptionTextSizeSp, that.descriptionTextSizeSp) != 0) {
            return false;
         } else if (this.actionButtonHeightDp != that.actionButtonHeightDp) {
            return false;
         } else if (this.actionButtonCornerRadiusDp != that.actionButtonCornerRadiusDp) {
            return false;
         } else if (Float.compare(this.actionTextSizeSp, that.actionTextSizeSp) != 0) {
            return false;
         } else if (this.closeVisualInsetDp != that.closeVisualInsetDp) {
            return false;
         } else {
            // This is the final field, so reaching it means the six before it all matched.
            return this.actionBottomReductionDp == that.actionBottomReductionDp;
         }
      }
   }
}
