/*
 * Immutable value holding a card's top and height, a group height, a notes viewport height and a
 * flag for notes overflow. Equality, hashing and the text form all cover the same five fields, so
 * a layout rebuilt from identical numbers compares equal to the earlier one.
 */
package app.postcard;

public final class AppUpdateLayout {
   public final int cardTop;
   public final int cardHeight;
   public final int groupHeight;
   public final int notesViewportHeight;
   public final boolean notesOverflow;

   public AppUpdateLayout(int cardTop, int cardHeight, int groupHeight, int notesViewportHeight, boolean notesOverflow) {
      this.cardTop = cardTop;
      this.cardHeight = cardHeight;
      this.groupHeight = groupHeight;
      this.notesViewportHeight = notesViewportHeight;
      this.notesOverflow = notesOverflow;
   }

   public String toString() {
      return (new StringBuilder()).append("AppUpdateLayout(cardTop=").append(this.cardTop).append(", cardHeight=").append(this.cardHeight).append(", groupHeight=").append(this.groupHeight).append(", notesViewportHeight=").append(this.notesViewportHeight).append(", notesOverflow=").append(this.notesOverflow).append(")").toString();
   }

   public int hashCode() {
      // Folds the fields in declaration order with the usual multiplier of 31; int overflow simply
      // wraps, which keeps the result valid as a hash.
      int result = Integer.hashCode(this.cardTop);
      result = result * 31 + Integer.hashCode(this.cardHeight);
      result = result * 31 + Integer.hashCode(this.groupHeight);
      result = result * 31 + Integer.hashCode(this.notesViewportHeight);
      result = result * 31 + Boolean.hashCode(this.notesOverflow);
      return result;
   }

   /**
    * Checks fields one at a time and returns false at the first mismatch; null or any other type
    * is never equal because instanceof fails for them.
    */
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof AppUpdateLayout)) {
         return false;
      } else {
         AppUpdateLayout that = (AppUpdateLayout)other;
         if (this.cardTop != that.cardTop) {
            return false;
         } else if (this.cardHeight != that.cardHeight) {
            return false;
         } else if (this.groupHeight != that.groupHeight) {
            return false;
         } else if (this.notesViewportHeight != that.notesViewportHeight) {
            return false;
         } else {
            return this.notesOverflow == that.notesOverflow;
         }
      }
   }
}
