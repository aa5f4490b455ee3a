/*
 * Collects the camera screen's views in one place. The constructor looks up each view by resource
 * id in the given CameraCaptureActivity and stores it in a public final field, so other code can
 * read views from the holder instead of repeating lookups. The holder keeps no other state and
 * does no layout or event work itself. It must be created after the activity's content layout is
 * set, because every lookup searches the hierarchy the activity already holds.
 */
package app.camera6;

import ai.ellalin.lumaq.CameraCaptureActivity;
import ai.ellalin.lumaq.R;
import ai.ellalin.lumaq.ui.camera.CameraLutPreviewView;
import ai.ellalin.lumaq.ui.camera.ColorTemperaturePadView;
import ai.ellalin.lumaq.ui.camera.ExposureCompensationSliderView;
import ai.ellalin.lumaq.ui.camera.GridLinesView;
import ai.ellalin.lumaq.ui.camera.LevelerView;
import ai.ellalin.lumaq.ui.camera.PointOfInterestView;
import ai.ellalin.lumaq.ui.camera.ShutterGlowView;
import ai.ellalin.lumaq.ui.widgets.CameraModeNameFeedbackView;
import ai.ellalin.lumaq.ui.widgets.CameraPermissionPromptView;
import ai.ellalin.lumaq.ui.widgets.PermissionUsageNoticeView;

import android.view.TextureView;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import eightbitlab.com.blurview.BlurView;

public final class CameraViewHolder {
    /**
     * Every field is public and final, so the constructor assigns each exactly once. A field added
     * without an assignment there will not compile, and no reference can be repointed later.
     */
    public final View rootContainer;
    public final View mainControls;
    public final View moreMaterialContainer;
    public final BlurView moreMaterialBlur;
    public final FrameLayout shutterPresentationContainer;
    public final View morePanelContainer;
    public final View morePanelOutside;
    /**
     * This is only looked up: no adapter or layout manager is attached here, and a RecyclerView
     * without them shows no items.
     */
    public final RecyclerView moreRecyclerView;
    /**
     * This is a separate BlurView from moreMaterialBlur above. The holder sets no blur source or
     * radius on it, so it keeps whatever the layout gives it.
     */
    public final BlurView blurView;
    /**
     * The holder attaches no SurfaceTextureListener to this TextureView, so code that renders into
     * it must register its own after construction.
     */
    public final TextureView textureView;
    public final CameraLutPreviewView lutPreviewView;
    public final View previewCard;
    public final View previewBlackFlash;
    public final View frontScreenFlash;
    public final GridLinesView gridLines;
    public final LevelerView levelerView;
    public final PointOfInterestView pointOfInterestView;
    public final TextView pointOfInterestLockNotice;
    public final CameraModeNameFeedbackView cameraModeNameFeedback;
    public final LinearLayout zoomPanel;
    public final ImageButton frontZoomButton;
    public final LinearLayout cameraControlBar;
    public final CameraPermissionPromptView cameraPermissionPrompt;
    /**
     * This is kept as the uninflated ViewStub. Calling inflate swaps the stub out of the hierarchy
     * for the inflated layout, but this field still points at the detached stub, so a second
     * inflate call throws.
     */
    public final ViewStub cameraPermissionFallbackStub;
    public final PermissionUsageNoticeView albumPermissionUsageNotice;
    public final View captureLoadingView;
    public final ImageView captureLoadingIcon;
    public final ImageButton moreButton;
    public final ImageButton flashButton;
    /**
     * These are assigned from ids btn_reserved_import and btn_reserved2. The second field name
     * drops the digit, so search by id when matching these fields to the layout.
     */
    public final ImageButton reservedImportButton;
    public final ImageButton reservedButton;
    public final ImageButton timerButton;
    public final ImageButton shutterButton;
    public final ShutterGlowView shutterGlow;
    public final ImageButton switchButton;
    public final View galleryPreviewContainer;
    public final ImageButton galleryButton;
    public final View cameraModeButton;
    public final ImageView cameraModeIcon;
    public final View cameraModeOptionsIndicator;
    public final View colorTempButton;
    public final View focalButton;
    public final View exposureButton;
    /**
     * The child parts of the three setting buttons are looked up from the activity, not from their
     * button views. Each id must therefore be unique across the whole layout, or the first match
     * found is used.
     */
    public final ImageView colorTempButtonIcon;
    public final ImageView colorTempButtonArrow;
    public final TextView focalButtonValue;
    public final ImageView focalButtonArrow;
    public final View exposureButtonContent;
    public final ImageView exposureButtonArrow;
    public final TextView exposureButtonValue;
    /**
     * Both panels must be BlurView instances in the layout, because the lookup casts to the field
     * type and any other view class throws ClassCastException in the constructor.
     */
    public final BlurView colorTempPanel;
    public final BlurView exposurePanel;
    public final TextView colorTempValue;
    public final TextView exposurePanelValue;
    public final ColorTemperaturePadView colorTempPad;
    public final ImageButton colorTempClose;
    public final ImageButton colorTempAuto;
    public final ImageButton colorTempSun;
    public final ImageButton colorTempBulb;
    public final ImageButton exposureReset;
    public final ImageButton exposureAuto;
    public final ExposureCompensationSliderView exposureSlider;
    public final TextView countdownText;
    public final ImageView rawTagIcon;
    public final TextView jpegQualificationTag;
    /**
     * This field is declared last but assigned near the top of the constructor. Each lookup is
     * independent of the others, so the assignment order can change freely.
     */
    public final View shutterLayoutAnchor;

    /**
     * Expects an activity whose content layout is already set. findViewById returns null for an id
     * that is not in the current hierarchy, and that null is stored without a check, so a missing
     * view shows up later as a NullPointerException wherever the field is used.
     */
    public CameraViewHolder(CameraCaptureActivity activity) {
        rootContainer = activity.findViewById(R.id.root_container);
        mainControls = activity.findViewById(R.id.main_controls);
        moreMaterialContainer = activity.findViewById(R.id.more_material_container);
        moreMaterialBlur = activity.findViewById(R.id.more_material_blur);
        FrameLayout cameraModeOverlayLayer = activity.findViewById(R.id.camera_mode_overlay_layer);
        FrameLayout shutterForegroundLayer = activity.findViewById(R.id.shutter_foreground_layer);
        shutterPresentationContainer = activity.findViewById(R.id.shutter_presentation_container);
        shutterLayoutAnchor = activity.findViewById(R.id.shutter_layout_anchor);
        morePanelContainer = activity.findViewById(R.id.more_panel_container);
        morePanelOutside = activity.findViewById(R.id.more_panel_outside);
        moreRecyclerView = activity.findViewById(R.id.more_recycler_view);
        blurView = activity.findViewById(R.id.blur_view);
        textureView = activity.findViewById(R.id.texture_view);
        lutPreviewView = activity.findViewById(R.id.lut_preview_view);
        previewCard = activity.findViewById(R.id.preview_card);
        previewBlackFlash = activity.findViewById(R.id.preview_black_flash);
        frontScreenFlash = activity.findViewById(R.id.front_screen_flash);
        gridLines = activity.findViewById(R.id.grid_lines);
        levelerView = activity.findViewById(R.id.leveler_view);
        pointOfInterestView = activity.findViewById(R.id.point_of_interest_view);
        pointOfInterestLockNotice = activity.findViewById(R.id.point_of_interest_lock_notice);
        cameraModeNameFeedback = activity.findViewById(R.id.camera_mode_name_feedback);
        zoomPanel = activity.findViewById(R.id.zoom_panel);
        frontZoomButton = activity.findViewById(R.id.front_zoom_button);
        cameraControlBar = activity.findViewById(R.id.camera_control_bar);
        cameraPermissionPrompt = activity.findViewById(R.id.camera_permission_prompt);
        // The id names a home embedded fallback stub, while the field name leaves out the home and
        // embedded parts.
        cameraPermissionFallbackStub = activity.findViewById(R.id.camera_permission_home_embedded_fallback_stub);
        albumPermissionUsageNotice = activity.findViewById(R.id.album_permission_usage_notice);
        captureLoadingView = activity.findViewById(R.id.capture_loading_view);
        captureLoadingIcon = activity.findViewById(R.id.capture_loading_icon);
        // Button ids use a btn_ prefix while the fields use a Button suffix; shutter_button is the
        // one id without the prefix.
        moreButton = activity.findViewById(R.id.btn_more);
        flashButton = activity.findViewById(R.id.btn_flash);
        reservedImportButton = activity.findViewById(R.id.btn_reserved_import);
        reservedButton = activity.findViewById(R.id.btn_reserved2);
        timerButton = activity.findViewById(R.id.btn_timer);
        shutterButton = activity.findViewById(R.id.shutter_button);
        shutterGlow = activity.findViewById(R.id.shutter_glow);
        switchButton = activity.findViewById(R.id.btn_switch);
        galleryPreviewContainer = activity.findViewById(R.id.gallery_preview_container);
        galleryButton = activity.findViewById(R.id.btn_gallery);
        cameraModeButton = activity.findViewById(R.id.btn_camera_mode);
        cameraModeIcon = activity.findViewById(R.id.camera_mode_icon);
        cameraModeOptionsIndicator = activity.findViewById(R.id.camera_mode_options_indicator);
        colorTempButton = activity.findViewById(R.id.btn_color_temp);
        focalButton = activity.findViewById(R.id.btn_focal);
        exposureButton = activity.findViewById(R.id.btn_exposure);
        colorTempButtonIcon = activity.findViewById(R.id.color_temp_button_icon);
        colorTempButtonArrow = activity.findViewById(R.id.color_temp_button_arrow);
        focalButtonValue = activity.findViewById(R.id.focal_button_value);
        focalButtonArrow = activity.findViewById(R.id.focal_button_arrow);
        exposureButtonContent = activity.findViewById(R.id.exposure_button_content);
        exposureButtonArrow = activity.findViewById(R.id.exposure_button_arrow);
        exposureButtonValue = activity.findViewById(R.id.exposure_button_value);
        colorTempPanel = activity.findViewById(R.id.color_temp_panel);
        exposurePanel = activity.findViewById(R.id.exposure_panel);
        colorTempValue = activity.findViewById(R.id.color_temp_value);
        exposurePanelValue = activity.findViewById(R.id.exposure_panel_value);
        colorTempPad = activity.findViewById(R.id.color_temp_pad);
        colorTempClose = activity.findViewById(R.id.color_temp_close);
        colorTempAuto = activity.findViewById(R.id.color_temp_auto);
        colorTempSun = activity.findViewById(R.id.color_temp_sun);
        colorTempBulb = activity.findViewById(R.id.color_temp_bulb);
        exposureReset = activity.findViewById(R.id.exposure_reset);
        exposureAuto = activity.findViewById(R.id.exposure_auto);
        exposureSlider = activity.findViewById(R.id.exposure_slider);
        countdownText = activity.findViewById(R.id.countdown_text);
        rawTagIcon = activity.findViewById(R.id.raw_tag_icon);
        jpegQualificationTag = activity.findViewById(R.id.jpeg_qualification_tag);
    }
}
