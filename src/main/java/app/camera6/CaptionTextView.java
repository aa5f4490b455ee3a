/*
 * An AppCompatTextView subclass with only the Context constructor, so it can be built in code but
 * not inflated from an XML layout; drawing goes through the superclass.
 */
package app.camera6;

import android.content.Context;
import android.graphics.Canvas;

import androidx.appcompat.widget.AppCompatTextView;

public final class CaptionTextView extends AppCompatTextView {
    public CaptionTextView(Context context) {
        super(context);
    }

    @Override // androidx.appcompat.widget.AppCompatTextView, android.widget.TextView, android.view.View
    public final void onDraw(Canvas canvas) {
        getText();
        super.onDraw(canvas);
    }
}
