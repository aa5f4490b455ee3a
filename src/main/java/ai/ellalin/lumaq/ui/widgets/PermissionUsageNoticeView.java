/*
 * Builds a fixed-width notice card: a bold, centered white title above a softer 80%-white body, on
 * a dark rounded panel with a faint border. The card starts GONE and is neither clickable nor
 * focusable, so callers fill titleView and bodyView and change the visibility themselves.
 * onMeasure forces the width to 300 dp whatever the parent allows.
 */
package ai.ellalin.lumaq.ui.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class PermissionUsageNoticeView extends LinearLayout {

    @NonNull
    public final TextView titleView;

    @NonNull
    public final TextView bodyView;

    public PermissionUsageNoticeView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs, 0);
        setOrientation(VERTICAL);
        // All dp values go through dpToPx, so padding, corner radius, stroke and margins follow
        // screen density.
        int padding = dpToPx(14);
        setPadding(padding, padding, padding, padding);

        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setColor(Color.rgb(51, 51, 51));
        background.setCornerRadius(dpToPx(16));
        background.setStroke(dpToPx(1), Color.argb(20, 255, 255, 255));
        setBackground(background);
        setClickable(false);
        setFocusable(false);
        setVisibility(GONE);

        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
        titleView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        titleView.setIncludeFontPadding(false);
        addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        bodyView = new TextView(context);
        bodyView.setTextColor(Color.argb(204, 255, 255, 255));
        bodyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        bodyView.setIncludeFontPadding(false);
        bodyView.setLineSpacing(dpToPx(4), 1f);
        LayoutParams body = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        body.topMargin = dpToPx(8);
        addView(bodyView, body);
    }

    /**
     * Rounds to whole pixels; 14 dp at density 2.75 is 38.5, which rounds to 39.
     */
    public final int dpToPx(int dp) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                getResources().getDisplayMetrics()));
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is always exactly 300 dp and ignores the parent's constraint, while the height
        // spec passes through unchanged.
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(dpToPx(300), MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
