/*
 * Effect whose sigma 7.875 and alpha 0.4 are literals rather than fields, so every instance equals
 * every other and all share one hash code.
 */
package gpu.raw;

public final class SourceOverWithBlur extends Effect {
   @Override
   public final boolean equals(Object other) {
      if (this != other) {
         if (other instanceof SourceOverWithBlur) {
            // Both comparisons are between identical literals and always yield 0.
            if (Float.compare(7.875F, 7.875F) == 0 && Float.compare(0.4F, 0.4F) == 0) {
               return true;
            }
         }

         return false;
      } else {
         return true;
      }
   }

   @Override
   public final int hashCode() {
      int sigmaHash = Float.hashCode(7.875F);
      return sigmaHash * 31 + Float.hashCode(0.4F);
   }

   @Override
   public final String toString() {
      return "SourceOverWithBlur(sigma=7.875, alpha=0.4)";
   }
}
