/*
 * Turns window insets into view padding that is added to a base padding fixed at construction,
 * keeping content clear of system bars and display cutouts. Each call recomputes from the base
 * values, so repeated inset dispatches do not stack padding.
 */
package app.relight.debug;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class InsetsPaddingListener implements OnApplyWindowInsetsListener {
   public final int paddingLeft;
   public final int paddingTop;
   public final int paddingRight;
   public final int paddingBottom;

   public InsetsPaddingListener(int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
      this.paddingLeft = paddingLeft;
      this.paddingTop = paddingTop;
      this.paddingRight = paddingRight;
      this.paddingBottom = paddingBottom;
   }

   // Pads the view by its base padding plus the larger of system bar and cutout insets per side.
   @Override
   public final WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
      Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
      Insets cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
      // Each side takes the larger inset, not the sum: a 24 px status bar and an 80 px cutout on
      // top give 80.
      int left = Math.max(systemBars.left, cutout.left);
      int top = Math.max(systemBars.top, cutout.top);
      int right = Math.max(systemBars.right, cutout.right);
      int bottom = Math.max(systemBars.bottom, cutout.bottom);
      v.setPadding(this.paddingLeft + left, this.paddingTop + top, this.paddingRight + right, this.paddingBottom + bottom);
      // The insets are returned unchanged rather than consumed.
      return insets;
   }
}
