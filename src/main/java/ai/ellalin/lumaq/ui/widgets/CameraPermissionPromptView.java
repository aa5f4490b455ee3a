/*
 * Builds a camera-permission prompt as a stack of native views inside one FrameLayout: a full-size
 * camera illustration, a half-transparent black overlay, a hidden rounded border, and a hidden
 * white card holding a title, a message and a tappable authorize row. The constructor creates
 * every child and leaves the whole view GONE, so a caller must make it visible.
 * setPermissionContentVisible then switches between a full-bleed image and a framed layout in
 * which the image and the border share margins and height and the card is shown. Sizes come from
 * two helpers: dpToPx scales by screen density, and scaleToScreenWidth scales against a
 * 393-pixel-wide design.
 */
package ai.ellalin.lumaq.ui.widgets;

import ai.ellalin.lumaq.R;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.camera.creative.OverlayOutlineProvider;

/**
 * Camera permission prompt: a placeholder camera illustration, a permission
 * notice, and a clickable authorize button, built directly as native Android
 * views. The authorize action is wired through
 * {@link #setOnAuthorizeClickListener(OnClickListener)}.
 */
public final class CameraPermissionPromptView extends FrameLayout {

  /**
   * Passed as the defStyleAttr argument of the FrameLayout constructor; 0 means no default style
   * attribute is looked up.
   */
  public static final int DEFAULT_FLAGS = 0;

  /**
   * Each child is created once in the constructor and exposed as a public final field, so callers
   * can reach it but never replace it.
   */
  public final ImageView cameraImage;
  public final View dimOverlay;
  public final View borderFrame;
  public final LinearLayout contentLayout;
  public final FrameLayout authorizeButton;

  public CameraPermissionPromptView(
      @NonNull Context context, @Nullable AttributeSet attrs) {
    // The order of the addView calls sets the drawing order: image at the back, then the dim
    // overlay, then the border, with the card on top.
    super(context, attrs, DEFAULT_FLAGS);

    cameraImage = new ImageView(context);
    cameraImage.setImageResource(R.drawable.camera_unavailable);
    cameraImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
    cameraImage.setContentDescription(null);
    cameraImage.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    // The outline provider is attached here, but it only clips once
    // setPermissionContentVisible(true) turns on clipToOutline.
    cameraImage.setOutlineProvider(new OverlayOutlineProvider(this, 2));
    addView(
        cameraImage,
        new LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

    dimOverlay = new View(context);
    dimOverlay.setBackgroundColor(Color.BLACK);
    // Black at alpha 0.5 darkens the image beneath it by half.
    dimOverlay.setAlpha(0.5f);
    dimOverlay.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    addView(
        dimOverlay,
        new LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

    borderFrame = new View(context);
    GradientDrawable borderBackground = new GradientDrawable();
    borderBackground.setShape(GradientDrawable.RECTANGLE);
    borderBackground.setColor(Color.TRANSPARENT);
    borderBackground.setCornerRadius(dpToPx(16));
    // A stroke alpha of 13 out of 255 gives a white hairline at about 5% opacity.
    borderBackground.setStroke(dpToPx(1), Color.argb(13, 255, 255, 255));
    borderFrame.setBackground(borderBackground);
    borderFrame.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    // Stays hidden until setPermissionContentVisible(true) sizes it over the framed image.
    borderFrame.setVisibility(GONE);
    addView(
        borderFrame,
        new LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

    contentLayout = new LinearLayout(context);
    contentLayout.setOrientation(LinearLayout.VERTICAL);
    contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
    // The insets follow screen width. For example, on a 786px-wide screen the base of 24 becomes
    // 48px.
    int horizontalInset = scaleToScreenWidth(24);
    contentLayout.setPadding(
        horizontalInset,
        scaleToScreenWidth(24),
        horizontalInset,
        scaleToScreenWidth(16));
    int cornerRadius = scaleToScreenWidth(12);
    GradientDrawable contentBackground = new GradientDrawable();
    contentBackground.setShape(GradientDrawable.RECTANGLE);
    contentBackground.setColor(Color.WHITE);
    contentBackground.setCornerRadius(cornerRadius);
    contentLayout.setBackground(contentBackground);
    contentLayout.setVisibility(GONE);
    // Gravity.TOP with a width-scaled top margin pins the card near the top, over the image.
    LayoutParams contentParams =
        new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP);
    contentParams.leftMargin = scaleToScreenWidth(16);
    contentParams.topMargin = scaleToScreenWidth(64);
    contentParams.rightMargin = scaleToScreenWidth(16);
    addView(contentLayout, contentParams);

    TextView titleView = new TextView(context);
    titleView.setText(R.string.camera_permission_usage_notice_title);
    titleView.setTextColor(Color.rgb(26, 26, 26));
    // Sizes are given in raw pixels from scaleToScreenWidth, so the text follows screen width
    // rather than the system font-scale setting.
    titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleToScreenWidth(16));
    titleView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    titleView.setTextScaleX(0.96f);
    titleView.setGravity(Gravity.CENTER);
    titleView.setIncludeFontPadding(false);
    titleView.setMaxLines(1);
    contentLayout.addView(titleView, new LinearLayout.LayoutParams(
        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

    TextView messageView = new TextView(context);
    messageView.setText(R.string.camera_permission_usage_notice_message);
    messageView.setTextColor(Color.rgb(89, 89, 89));
    messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleToScreenWidth(15));
    messageView.setGravity(Gravity.START);
    messageView.setIncludeFontPadding(false);
    messageView.setLineSpacing(scaleToScreenWidth(5), 1.0f);
    LinearLayout.LayoutParams messageParams =
        new LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    messageParams.topMargin = scaleToScreenWidth(14);
    contentLayout.addView(messageView, messageParams);

    authorizeButton = new FrameLayout(context);
    // The container is the click target, and its content description repeats the visible label so
    // accessibility services announce the row itself.
    authorizeButton.setClickable(true);
    authorizeButton.setFocusable(true);
    authorizeButton.setContentDescription(
        context.getString(R.string.camera_permission_prompt_authorize));
    int buttonColor = Color.rgb(243, 243, 243);
    int buttonRadius = scaleToScreenWidth(12);
    GradientDrawable buttonBackground = new GradientDrawable();
    buttonBackground.setShape(GradientDrawable.RECTANGLE);
    buttonBackground.setColor(buttonColor);
    buttonBackground.setCornerRadius(buttonRadius);
    authorizeButton.setBackground(buttonBackground);
    LinearLayout.LayoutParams buttonParams =
        new LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT, scaleToScreenWidth(48));
    buttonParams.leftMargin = scaleToScreenWidth(8);
    buttonParams.topMargin = scaleToScreenWidth(18);
    buttonParams.rightMargin = scaleToScreenWidth(8);
    contentLayout.addView(authorizeButton, buttonParams);

    TextView buttonTextView = new TextView(context);
    buttonTextView.setText(R.string.camera_permission_prompt_authorize);
    buttonTextView.setTextColor(Color.rgb(56, 120, 254));
    buttonTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleToScreenWidth(16));
    buttonTextView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    buttonTextView.setGravity(Gravity.CENTER);
    buttonTextView.setIncludeFontPadding(false);
    authorizeButton.addView(
        buttonTextView,
        new LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT));

    // The root takes neither clicks nor focus, so taps reach authorizeButton. Being GONE, the root
    // takes no layout space until a caller shows it.
    setClickable(false);
    setFocusable(false);
    setVisibility(GONE);
  }

  public void setOnAuthorizeClickListener(@Nullable OnClickListener listener) {
    // Passing null clears the listener.
    authorizeButton.setOnClickListener(listener);
  }

  /**
   * False restores the image to fill the parent without clipping and hides the border and the
   * card. True frames the image below a fixed top margin and shows the card.
   */
  public void setPermissionContentVisible(boolean visible) {
    if (!visible) {
      cameraImage.setLayoutParams(
          new LayoutParams(
              LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
      cameraImage.setClipToOutline(false);
      borderFrame.setVisibility(GONE);
      cameraImage.invalidateOutline();
    } else {
      // Example at 1080px width and density 2.75: the margin is 44px, the width is 992 and the
      // height is round(992 * 4 / 3) = 1323.
      int margin = dpToPx(16);
      // Math.max keeps the width at 0 when the display is narrower than both margins together.
      int width = Math.max(0, getResources().getDisplayMetrics().widthPixels - margin * 2);
      // 3:4 portrait preview area
      int height = Math.round(width * 4f / 3f);
      // The height comes from the display width, while the drawn width is MATCH_PARENT minus the
      // margins, so the 3:4 ratio holds when the parent spans the full display.
      LayoutParams imageParams =
          new LayoutParams(LayoutParams.MATCH_PARENT, height, Gravity.TOP);
      imageParams.leftMargin = margin;
      imageParams.rightMargin = margin;

      imageParams.topMargin = dpToPx(126);

      cameraImage.setLayoutParams(imageParams);
      cameraImage.setClipToOutline(true);

      // The border uses the same margins, height and gravity as the image, so its rounded stroke
      // sits exactly over it.
      LayoutParams borderParams =
          new LayoutParams(LayoutParams.MATCH_PARENT, height, Gravity.TOP);
      borderParams.leftMargin = margin;
      borderParams.rightMargin = margin;

      borderParams.topMargin = dpToPx(126);

      borderFrame.setLayoutParams(borderParams);
      borderFrame.setVisibility(VISIBLE);
      // Both branches call invalidateOutline after changing layout or clipping, so the outline
      // provider recomputes the clip shape.
      cameraImage.invalidateOutline();
    }
    // Only the card follows the flag; the root view's own visibility is left unchanged.
    contentLayout.setVisibility(visible ? VISIBLE : GONE);
  }

  /** Scales a size designed for a 393px-wide screen to the current screen width. */
  public final int scaleToScreenWidth(int basePixels) {
    // Example: at 1080px width the factor is 1080 / 393 ≈ 2.748, so a base of 16 gives 44px.
    return Math.round((getResources().getDisplayMetrics().widthPixels / 393f) * basePixels);
  }

  public final int dpToPx(int dpValue) {
    float density = getResources().getDisplayMetrics().density;
    // Rounds to the nearest pixel, so 16dp at density 2.75 gives 44px.
    return Math.round(dpValue * density);
  }
}
