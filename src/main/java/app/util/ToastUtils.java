/*
 * Shows toasts built around a custom dark, rounded text view instead of the default toast layout.
 * showToast builds the toast directly on the main thread and otherwise posts the work to the
 * static main-looper handler. All sizes are given in dp and converted with the display density.
 */
package app.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import app.camera3.SaveImagesTask;

public abstract class ToastUtils {

    public static final int BACKGROUND_COLOR = Color.argb(204, 30, 30, 36);
    public static final int TEXT_COLOR = Color.rgb(242, 242, 242);
    public static final Handler toastHandler = new Handler(Looper.getMainLooper());

    public static int dpToPx(Context context, int dp) {
        // Example: 16 dp at density 3.0 gives 48 px; the result is rounded to the nearest pixel.
        return Math.round((float) dp * context.getResources().getDisplayMetrics().density);
    }

    public static void showToast(Context context, CharSequence message, int duration) {
        // On the main thread the toast is built directly with no callback; otherwise the same
        // arguments travel in a task posted to the main handler.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showToastWithCallback(context, message, duration, null);
        } else {
            toastHandler.post(new androidx.media3.common.util.c_2(context, message, duration, 3));
        }
    }

    public static void showToastWithCallback(Context context, CharSequence message, int duration, SaveImagesTask callback) {
        // The application context is used for the view and the toast, so neither holds on to the
        // caller's context.
        Context appContext = context.getApplicationContext();

        TextView textView = new TextView(appContext);
        textView.setText(message);
        textView.setTextColor(TEXT_COLOR);
        textView.setTextSize(14.0F);
        textView.setTypeface(Typeface.DEFAULT);
        textView.setGravity(17);
        textView.setSingleLine(false);
        textView.setMaxLines(Integer.MAX_VALUE);
        textView.setIncludeFontPadding(false);

        int minWidth = dpToPx(appContext, 80);
        int screenWidth = appContext.getResources().getDisplayMetrics().widthPixels;
        // Max width leaves 64 dp of screen margin but never drops below the 80 dp minimum; on a
        // 1080 px screen at density 3.0 that is 1080 - 192 = 888 px.
        int maxWidth = Math.max(minWidth, screenWidth - dpToPx(appContext, 64));
        textView.setMinWidth(minWidth);
        textView.setMaxWidth(maxWidth);
        textView.setMinHeight(dpToPx(appContext, 46));

        textView.setPadding(
                dpToPx(appContext, 18),
                dpToPx(appContext, 12),
                dpToPx(appContext, 18),
                dpToPx(appContext, 12)
        );

        GradientDrawable background = new GradientDrawable();
        background.setColor(BACKGROUND_COLOR);
        background.setCornerRadius((float) dpToPx(appContext, 16));
        textView.setBackground(background);

        Toast toast = new Toast(appContext);
        toast.setDuration(duration);
        toast.setGravity(17, 0, 0);
        toast.setView(textView);
        toast.show();

        // Only duration 0 schedules the follow-up, 1500 ms later, carrying the toast and the
        // callback, which is null when reached through showToast.
        if (duration == 0) {
            toastHandler.postDelayed(new androidx.constraintlayout.motion.widget.a_2(toast, callback, 25), 1500L);
        }
    }

    public static void showToastResource(Context context, int resId) {
        // Resource text always uses duration 0.
        showToast(context, context.getString(resId), 0);
    }
}
