/*
 * Renders a carousel of five sample cards built from a bundled asset package, which the user can
 * drag left or right. The constructor reads and validates a JSON manifest, checks each PNG against
 * its SHA-256 hash and builds one ModeSelectionBorder per page; any failure surfaces as
 * IllegalStateException. Touch handling turns a horizontal drag into swipeDirection and
 * swipeProgress, and onDraw reads those two fields to place each card between fixed left, center
 * and right slots. settleAnimator and autoAdvanceRunnable share this state: while a settle
 * animation runs, scheduleAutoAdvance posts nothing, and changes in window visibility or focus
 * cancel or reschedule both.
 */
package ai.ellalin.lumaq.ui.widgets;

import app.camera.overlay.ModeSelectionBorder;

import ai.ellalin.lumaq.R;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.camera3.DispatchRunnable;

import app.postcard.CarouselAnimationEndListener;
import app.postcard.CarouselAnimationUpdateListener;
import app.gesture.CarouselCallback;
import app.postcard.CarouselListener;

import locale.LocaleUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OnboardingHomeEmbeddedSampleCarouselView extends View {

    /**
     * Regular-weight (400) sans-serif face, used for a card title while its focus is below 0.5;
     * the 600-weight face below takes over at 0.5 and above.
     */
    public static final Typeface typefaceRegular =
            Typeface.create(Typeface.create("sans-serif", Typeface.NORMAL), 400, false);
    public static final Typeface typefaceBold =
            Typeface.create(Typeface.create("sans-serif", Typeface.NORMAL), 600, false);

    /**
     * Delay before the posted callback runs; every scheduleAutoAdvance call starts it again from
     * zero.
     */
    private static final long AUTO_ADVANCE_DELAY_MS = 3_000L;
    /**
     * Duration of every settle animation started from touch, whether it commits the swipe or
     * returns the cards to rest.
     */
    private static final long DRAG_COMMIT_DURATION_MS = 300L;

    /**
     * Layout sizes in dp; onDraw centers a 393 dp design width in the view and multiplies every
     * value by density.
     */
    private static final float DESIGN_WIDTH_DP = 393f;
    private static final float CARD_HEIGHT_DP = 200f;
    private static final float CARD_RADIUS_DP = 12f;
    /**
     * Extra horizontal travel per unit of position for a card pushed past a side slot, used while
     * the absolute position lies between 1 and 1.25.
     */
    private static final float CARD_SPACING_DP = 154f;

    /**
     * Holds exactly five pages after construction, in manifest order; drawing and swiping wrap
     * indices into it with floorMod.
     */
    public final ModeSelectionBorder[] pages;

    /**
     * Shared by each card's image and outline; onDraw switches its style to STROKE for the outline
     * and then back to FILL.
     */
    public final Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Paint gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused for each card to map the page shader onto that card's bottom strip.
     */
    public final Matrix gradientMatrix = new Matrix();
    public final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint tagPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Posted after AUTO_ADVANCE_DELAY_MS, and removed on touch, when a settle animation starts, on
     * detach and while hidden.
     */
    public final DispatchRunnable autoAdvanceRunnable = new DispatchRunnable(this, 24);

    @Nullable
    public CarouselCallback manualSwipeListener;
    /**
     * Non-null while a settle animation runs; scheduleAutoAdvance posts nothing during that time.
     */
    @Nullable
    public ValueAnimator settleAnimator;

    /**
     * Index of the page in the center slot; starting at 1 puts page 0 in the left slot and page 2
     * in the right slot.
     */
    public int currentIndex = 1;
    public float touchDownX;
    /**
     * Drag progress from 0 to 1, where 1 is one full slot step (150 dp of drag).
     */
    public float swipeProgress;
    /**
     * -1 for a leftward drag, 1 for rightward, 0 at rest; multiplied by swipeProgress it shifts
     * every card's position.
     */
    public int swipeDirection;
    /**
     * Set when a release commits a swipe and cleared when the index change is applied at the next
     * touch down; cancel, detach and hide also clear it.
     */
    public boolean swipeCommitted;
    public int committedDirection;
    /**
     * Window visibility and focus are tracked here because isShown() does not report them; the
     * timer is posted only while all three conditions hold.
     */
    public boolean windowVisible = true;
    public boolean windowFocused = true;

    /**
     * Any failed manifest check ends up as an IllegalStateException that wraps the cause, so a bad
     * asset package prevents the view from being created.
     */
    public OnboardingHomeEmbeddedSampleCarouselView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        titlePaint.setTextAlign(Paint.Align.CENTER);
        tagPaint.setTextAlign(Paint.Align.CENTER);

        try {
            JSONObject manifest = new JSONObject(new String(readAssetBytes(context,
                    "onboarding_home_embedded/default/manifest.json"), StandardCharsets.UTF_8));
            // Only schema version 1 of this one package id is accepted.
            if (manifest.getInt("schemaVersion") != 1
                    || !"onboarding_home_embedded_default".equals(manifest.getString("packageId"))) {
                throw new IllegalArgumentException("invalid_onboarding_package");
            }

            String defaultLocale = manifest.getString("defaultLocale");
            JSONArray pageSpecs = manifest.getJSONArray("pages");
            // Exactly five pages are required, so the five offsets in the draw loop each map to a
            // distinct page.
            if (pageSpecs.length() != 5) throw new IllegalArgumentException("invalid_onboarding_page_count");
            // pickLocale returns a listed locale code or defaultLocale; a page without that code
            // falls back to its defaultLocale entry below.
            String locale = pickLocale(defaultLocale, manifest.getJSONArray("supportedLocales"));

            pages = new ModeSelectionBorder[pageSpecs.length()];
            Set<String> seenIds = new HashSet<>();
            for (int i = 0; i < pageSpecs.length(); i++) {
                JSONObject spec = pageSpecs.getJSONObject(i);
                String id = spec.getString("id");
                // HashSet.add returns false for an id already seen, which rejects the manifest.
                if (!seenIds.add(id)) throw new IllegalArgumentException("duplicate_onboarding_page");

                JSONObject media = spec.getJSONObject("media");
                String imagePath = media.getString("path");
                // Media must be a PNG image under the package's own media folder.
                if (!"image".equals(media.getString("type"))
                        || !"image/png".equals(media.getString("mimeType"))
                        || !imagePath.startsWith("onboarding_home_embedded/default/media/")) {
                    throw new IllegalArgumentException("invalid_onboarding_media");
                }
                byte[] imageBytes = readAssetBytes(context, imagePath);
                // sha256Hex produces lowercase hex and String.equals is case-sensitive, so the
                // manifest must store each hash in lowercase.
                if (!sha256Hex(imageBytes).equals(media.getString("sha256"))) {
                    throw new IllegalArgumentException("invalid_onboarding_media_hash");
                }
                Bitmap image = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                // decodeByteArray returns null for bytes it cannot decode.
                if (image == null) throw new IllegalArgumentException("invalid_onboarding_image");

                @DrawableRes int iconRes;
                // Icons come from app resources, chosen by page id; any id other than these five
                // fails the load.
                switch (id) {
                    case "under_fuji": iconRes = R.drawable.onboarding_filter_icon_under_fuji; break;
                    case "warm_gold": iconRes = R.drawable.onboarding_filter_icon_warm_gold; break;
                    case "street_light": iconRes = R.drawable.onboarding_filter_icon_street_light; break;
                    case "happy_instant": iconRes = R.drawable.onboarding_filter_icon_happy_instant; break;
                    case "snow_lovers": iconRes = R.drawable.icons_camera_snow; break;
                    default: throw new IllegalArgumentException("invalid_onboarding_icon_id");
                }
                Bitmap icon = BitmapFactory.decodeResource(context.getResources(), iconRes);
                if (icon == null) throw new IllegalArgumentException("invalid_onboarding_icon");

                JSONObject localizations = spec.getJSONObject("localizations");
                // optJSONObject returns null when the chosen locale has no entry, while
                // getJSONObject throws, so every page must have a defaultLocale entry.
                JSONObject localized = localizations.optJSONObject(locale);
                if (localized == null) localized = localizations.getJSONObject(defaultLocale);
                JSONArray tags = localized.getJSONArray("tags");
                // Each localization needs exactly two tags, which become the two pills on a card
                // in focus.
                if (tags.length() != 2) throw new IllegalArgumentException("invalid_onboarding_localization");

                JSONObject gradient = spec.getJSONObject("bottomGradient");
                // Color.parseColor throws IllegalArgumentException on a color string it does not
                // recognize, and the catch below wraps it.
                @ColorInt int bottomStartColor = Color.parseColor(gradient.getString("startColor"));
                @ColorInt int bottomEndColor = Color.parseColor(gradient.getString("endColor"));
                pages[i] = new ModeSelectionBorder(image, icon, bottomStartColor, bottomEndColor,
                        localized.getString("name"), tags.getString(0), tags.getString(1));
            }
            // With five pages this is always 1.
            currentIndex = Math.min(1, pages.length - 1);
            // The content description follows the title of the centered page and is updated again
            // whenever a committed swipe is applied.
            setContentDescription((String) pages[currentIndex].borderView);
        } catch (Exception ex) {
            throw new IllegalStateException("invalid_onboarding_package", ex);
        }
    }

    /**
     * Linear interpolation: a fraction of 0 gives start and 1 gives end, e.g. lerp(12, 14, 0.5) =
     * 13; fractions outside 0..1 extrapolate.
     */
    public static float lerp(float start, float end, float fraction) {
        return start + (end - start) * fraction;
    }

    @NonNull
    public static RectF lerpRect(@NonNull RectF start, @NonNull RectF end, float fraction) {
        return new RectF(lerp(start.left, end.left, fraction), lerp(start.top, end.top, fraction),
                lerp(start.right, end.right, fraction), lerp(start.bottom, end.bottom, fraction));
    }

    @NonNull
    public static RectF scaledRect(float dpLeft, float dpTop, float dpWidth, float dpHeight, float density) {
        return new RectF(
                dpLeft * density,
                dpTop * density,
                (dpLeft + dpWidth) * density,
                (dpTop + dpHeight) * density);
    }

    public void setOnManualSwipeCommittedListener(@Nullable CarouselCallback listener) {
        manualSwipeListener = listener;
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        windowVisible = getWindowVisibility() == VISIBLE;
        windowFocused = hasWindowFocus();
        scheduleAutoAdvance();
    }

    @Override
    public final void onDetachedFromWindow() {
        // Stops the timer and any settle animation; a committed swipe that has not been applied is
        // discarded, and currentIndex stays unchanged.
        removeCallbacks(autoAdvanceRunnable);
        swipeCommitted = false;
        if (settleAnimator != null) {
            settleAnimator.cancel();
            settleAnimator = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public final void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        refreshAutoAdvance();
    }

    @Override
    public final void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        windowVisible = visibility == VISIBLE;
        refreshAutoAdvance();
    }

    @Override
    public final void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        windowFocused = hasWindowFocus;
        refreshAutoAdvance();
    }

    @Override
    public final void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        // Slot boxes in design dp: the 150 by 200 center card is centered at 196 dp of the 393 dp
        // design, and the smaller side cards extend past both design edges.
        RectF centerRect = scaledRect(121f, 84f, 150f, CARD_HEIGHT_DP, density);
        RectF leftRect = scaledRect(-26f, 104f, 135f, 180f, density);
        RectF rightRect = scaledRect(283f, 104f, 135f, 180f, density);
        int drawState = canvas.save();
        // Center the fixed-width design horizontally in the view.
        canvas.translate((getWidth() - DESIGN_WIDTH_DP * density) / 2f, 0f);
        // Offsets -2 to 2 cover all five pages, so during a drag the card entering from beyond a
        // side slot is drawn as well.
        for (int offset = -2; offset <= 2; offset++) {
            // Example: dragging left by half a step gives direction -1 and progress 0.5, so offset
            // 1 gets position 0.5 and offset -1 gets -1.5, which is skipped.
            float position = offset + swipeDirection * swipeProgress;
            if (position <= -1.25f || position >= 1.25f) continue;
            // floorMod keeps wrapped indices non-negative: currentIndex 0 with offset -2 gives
            // page 3.
            int index = Math.floorMod(currentIndex + offset, pages.length);
            ModeSelectionBorder page = pages[index];
            RectF rect;
            // Between -1.25 and -1 the left slot moves further left; position -1.2 shifts it by
            // 0.2 × 154 = 30.8 dp.
            if (position < -1f) {
                rect = new RectF(leftRect);
                rect.offset((position + 1f) * CARD_SPACING_DP * density, 0f);
            } else if (position < 0f) {
                rect = lerpRect(leftRect, centerRect, position + 1f);
            } else if (position <= 1f) {
                rect = lerpRect(centerRect, rightRect, position);
            } else {
                rect = new RectF(rightRect);
                rect.offset((position - 1f) * CARD_SPACING_DP * density, 0f);
            }
            // focus is 1 at the center and 0 at or beyond a side slot, and contentAlpha runs from
            // 0.62 to 1 with it. At position 0.5, focus 0.5 gives alpha 0.81, bold text at 13 dp
            // and a baseline at 78.5 dp.
            float focus = 1f - Math.min(1f, Math.abs(position));
            float contentAlpha = 0.62f + 0.38f * focus;
            titlePaint.setColor(Color.WHITE);
            titlePaint.setAlpha(Math.round(contentAlpha * 255f));
            titlePaint.setTypeface(focus >= 0.5f ? typefaceBold : typefaceRegular);
            titlePaint.setTextSize(lerp(12f, 14f, focus) * density);
            float iconSize = 20f * density;
            float iconGap = 4f * density;
            String title = (String) page.borderView;
            Shader gradient = (LinearGradient) page.state;
            // The row is icon, 4 dp gap and title; its width is used to clamp the row's center so
            // the row stays between the view's edges in the translated coordinates.
            float contentWidth = iconSize + iconGap + titlePaint.measureText(title);
            // Keep the title row inside the view bounds.
            float contentCenterX = Math.max(-(getWidth() - DESIGN_WIDTH_DP * density) / 2f + contentWidth / 2f,
                    Math.min(rect.centerX(), getWidth() - (getWidth() - DESIGN_WIDTH_DP * density) / 2f - contentWidth / 2f));
            float contentLeft = contentCenterX - contentWidth / 2f;
            float textY = lerp(89f, 68f, focus) * density;
            Paint.FontMetrics titleMetrics = titlePaint.getFontMetrics();
            // Centers the icon on the midpoint of the text's ascent and descent rather than on the
            // baseline.
            float iconY = textY + (titleMetrics.ascent + titleMetrics.descent) / 2f - iconSize / 2f;
            iconPaint.setAlpha(Math.round(contentAlpha * 255f));
            canvas.drawBitmap((Bitmap) page.layoutMetrics, null,
                    new RectF(contentLeft, iconY, contentLeft + iconSize, iconY + iconSize), iconPaint);
            // The title paint is center-aligned, so the x given is the middle of the space after
            // the icon and the gap.
            canvas.drawText(title, contentLeft + iconSize + iconGap + titlePaint.measureText(title) / 2f, textY, titlePaint);

            // Clips to the rounded card so the image and the gradient strip share its corners; the
            // clip is restored before the outline is stroked.
            int clipState = canvas.save();
            Path clip = new Path();
            clip.addRoundRect(rect, CARD_RADIUS_DP * density, CARD_RADIUS_DP * density, Path.Direction.CW);
            canvas.clipPath(clip);
            imagePaint.setAlpha(Math.round(contentAlpha * 255f));
            canvas.drawBitmap((Bitmap) page.host, null, rect, imagePaint);

            // The strip is 48 dp tall, or the whole card height if the card is shorter.
            float gradientHeight = Math.min(48f * density, rect.height());
            float gradientTop = rect.bottom - gradientHeight;
            // Maps the shader's local y range 0..1 onto the strip and moves it to the strip's
            // top-left, so the page's shader follows the card as it moves and resizes.
            gradientMatrix.setScale(1f, gradientHeight);
            gradientMatrix.postTranslate(rect.left, gradientTop);
            gradient.setLocalMatrix(gradientMatrix);
            gradientPaint.setShader(gradient);
            gradientPaint.setAlpha(Math.round(contentAlpha * 255f));
            canvas.drawRect(rect.left, gradientTop, rect.right, rect.bottom, gradientPaint);
            // The shader belongs to the page and gets a new matrix every frame; the paint is reset
            // so no shader or faded alpha carries over to the next card.
            gradientPaint.setAlpha(255);
            gradientPaint.setShader(null);
            canvas.restoreToCount(clipState);

            // A one-dp outline at 6% white, drawn after the clip is restored so the stroke is not
            // cut in half at the card edge.
            imagePaint.setStyle(Paint.Style.STROKE);
            imagePaint.setStrokeWidth(density);
            imagePaint.setColor(Color.argb(Math.round(0.06f * 255f), 255, 255, 255));
            canvas.drawRoundRect(rect, CARD_RADIUS_DP * density, CARD_RADIUS_DP * density, imagePaint);
            // imagePaint is used again for the next card's image, so its style goes back to FILL.
            imagePaint.setStyle(Paint.Style.FILL);

            // Tags appear only while the absolute position is below 1, and they fade with focus.
            if (focus > 0f) {
                float margin = 8f * density;
                float tagY = rect.bottom - margin;
                float tagStartX = rect.left + margin;
                float nameWidth = drawTag(canvas, tagStartX, tagY, (String) page.pendingRunnable, focus, density);
                // The second tag starts one margin after the width returned for the first tag.
                drawTag(canvas, tagStartX + nameWidth + margin, tagY, (String) page.animator, focus, density);
            }
        }
        canvas.restoreToCount(drawState);
    }

    @Override
    public final boolean onTouchEvent(@NonNull MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A touch removes any pending timed callback.
                removeCallbacks(autoAdvanceRunnable);
                // A committed swipe that is still animating is applied before a new drag starts.
                if (swipeCommitted) {
                    // A negative direction (leftward drag) moves the index forward: index 4 with
                    // direction -1 becomes floorMod(5, 5) = 0.
                    currentIndex = Math.floorMod(currentIndex - committedDirection, pages.length);
                    ModeSelectionBorder newPage = pages[currentIndex];
                    setContentDescription((String) newPage.borderView);
                    swipeCommitted = false;
                    // The listener is cast to a TaggedCallbackAdapter whose target is an
                    // OnboardingHomeEmbeddedView; onSettled goes to that view's actionHandler when
                    // one is set.
                    if (manualSwipeListener != null) {
                        CarouselListener callback =
                                ((OnboardingHomeEmbeddedView) ((androidx.core.view.inputmethod.TaggedCallbackAdapter) manualSwipeListener).target).actionHandler;
                        if (callback != null) callback.onSettled();
                    }
                }
                // Any running settle is cancelled and the drag state reset, so the new drag is
                // measured from this touch point with the cards at rest.
                if (settleAnimator != null) {
                    settleAnimator.cancel();
                    settleAnimator = null;
                }
                touchDownX = event.getX();
                swipeProgress = 0f;
                swipeDirection = 0;
                return true;
            case MotionEvent.ACTION_MOVE:
                applyDragOffset(event.getX() - touchDownX);
                return true;
            case MotionEvent.ACTION_UP:
                applyDragOffset(event.getX() - touchDownX);
                int direction = swipeDirection;
                // A commit needs movement and at least 20% of a step: at density 3, 90 px of drag
                // gives 90 / 450 = 0.2, which commits.
                if (direction != 0 && swipeProgress >= 0.2f) {
                    swipeCommitted = true;
                    committedDirection = direction;
                    animateSwipe(swipeProgress, 1f, direction, DRAG_COMMIT_DURATION_MS, true);
                } else {
                    // Below the threshold the cards animate back to progress 0 and the index does
                    // not change.
                    animateSwipe(swipeProgress, 0f, direction, DRAG_COMMIT_DURATION_MS, false);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture never commits, even past the threshold.
                swipeCommitted = false;
                int cancelDirection = swipeDirection;
                animateSwipe(swipeProgress, 0f, cancelDirection, DRAG_COMMIT_DURATION_MS, false);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * If the view is not shown, its window is invisible or it lacks focus, the pending callback
     * and any settle animation are dropped; otherwise the timer restarts with a fresh delay.
     */
    public final void refreshAutoAdvance() {
        if (!isShown() || !windowVisible || !windowFocused) {
            removeCallbacks(autoAdvanceRunnable);
            swipeCommitted = false;
            if (settleAnimator != null) {
                settleAnimator.cancel();
                settleAnimator = null;
            }
            return;
        }
        scheduleAutoAdvance();
    }

    /**
     * The pending callback is always removed first, so repeated calls never stack posts.
     */
    public final void scheduleAutoAdvance() {
        removeCallbacks(autoAdvanceRunnable);
        if (isShown() && windowVisible && windowFocused && settleAnimator == null) {
            postDelayed(autoAdvanceRunnable, AUTO_ADVANCE_DELAY_MS);
        }
    }

    public final void applyDragOffset(float dragDx) {
        // Does nothing before layout, while the width is still 0.
        if (getWidth() == 0) return;
        if (dragDx == 0f) {
            swipeProgress = 0f;
            swipeDirection = 0;
            invalidate();
            return;
        }
        swipeDirection = dragDx < 0f ? -1 : 1;
        float density = getResources().getDisplayMetrics().density;
        float centerWidth = 150f * density;
        // One full step is the center card width of 150 dp; at density 3 a drag of -225 px gives
        // direction -1 and progress 0.5, and longer drags stop at 1.
        swipeProgress = Math.min(1f, Math.abs(dragDx) / centerWidth);
        invalidate();
    }

    public final void animateSwipe(float fromProgress, float toProgress, int direction, long durationMs,
            boolean commit) {
        removeCallbacks(autoAdvanceRunnable);
        if (settleAnimator != null) {
            settleAnimator.cancel();
            settleAnimator = null;
        }
        // Direction 0, from a release with no movement, is passed on as -1.
        int animationDirection = direction == 0 ? -1 : direction;
        settleAnimator = ValueAnimator.ofFloat(fromProgress, toProgress);
        settleAnimator.setDuration(durationMs);
        settleAnimator.setInterpolator(new DecelerateInterpolator());
        settleAnimator.addUpdateListener(new CarouselAnimationUpdateListener(this, animationDirection));
        settleAnimator.addListener(new CarouselAnimationEndListener(this, commit, animationDirection));
        settleAnimator.start();
    }

    public final float drawTag(@NonNull Canvas canvas, float left, float baseline, @NonNull String text,
            float focus, float density) {
        tagPaint.setTextSize(10f * density);
        Paint.FontMetrics metrics = tagPaint.getFontMetrics();
        float width = tagPaint.measureText(text) + 12f * density;
        float top = baseline - (metrics.bottom - metrics.top + 4f * density);
        // Fill alpha reaches 36 of 255 and text alpha 204 at full focus, and both scale down with
        // focus.
        tagPaint.setColor(Color.argb(Math.round(36f * focus), 255, 255, 255));
        canvas.drawRoundRect(new RectF(left, top, left + width, baseline), 4f * density, 4f * density, tagPaint);
        tagPaint.setColor(Color.argb(Math.round(focus * 204f), 255, 255, 255));
        // metrics.top is negative, so top - metrics.top places the top of the text 2 dp below the
        // pill's top edge.
        canvas.drawText(text, left + width / 2f, density * 2f + top - metrics.top, tagPaint);
        return width;
    }

    @NonNull
    public static String pickLocale(@NonNull String fallback, @NonNull JSONArray supportedLocales) {
        Locale locale = Locale.forLanguageTag(LocaleUtils.languageTag());
        String language = locale.getLanguage();
        String locale2;
        if ("zh".equals(language)) {
            String script = locale.getScript();
            String country = locale.getCountry();
            locale2 = "Hant".equals(script) || (!"Hans".equals(script) && ("TW".equals(country)
                    || "HK".equals(country) || "MO".equals(country))) ? "zh-Hant" : "zh-Hans";
        } else {
            locale2 = language;
        }
        for (int i = 0; i < supportedLocales.length(); i++) {
            if (locale2.equals(supportedLocales.optString(i))) return locale2;
        }
        return fallback;
    }

    @NonNull
    public static byte[] readAssetBytes(@NonNull Context context, @NonNull String assetPath) throws IOException {
        try (InputStream input = context.getAssets().open(assetPath);
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = input.read(buffer)) >= 0; ) output.write(buffer, 0, n);
            return output.toByteArray();
        }
    }

    @NonNull
    public static String sha256Hex(@NonNull byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte value : MessageDigest.getInstance("SHA-256").digest(data)) {
                hex.append(String.format(Locale.ROOT, "%02x", value));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException("missing_sha256", ex);
        }
    }
}
