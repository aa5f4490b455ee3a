/*
 * Wraps the Android Camera2 API with a vendor extension layer: it opens cameras, creates capture
 * sessions whose session parameters carry a vendor session-operation tag, and writes vendor
 * feature tags onto capture request builders. Two pieces of instance state drive the rest.
 * openCamera records the camera ID, and createCaptureSession records the session mode. The apply
 * and query methods read both, so those two calls should come first. Most methods return early
 * unless isSdkEnable reports that the extension wrapper built in the constructor is usable. Many
 * also gate on an extension library version that is read by reflection and cached statically. Size
 * queries use a default container when that version is 41 or lower.
 */
package com.xiaomi.camera.sdk;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.RequiresPermission;

import com.xiaomi.camera.sdk.bean.BeautyConfig;
import com.xiaomi.camera.sdk.bean.MiHFpsInfo;
import com.xiaomi.camera.sdk.bean.Mode;
import com.xiaomi.camera.sdk.device.DeviceManager;
import com.xiaomi.extensions.MiCameraDeviceWrapper;
import com.xiaomi.extensions.MiCustomFpsRange;
import com.xiaomi.extensions.vendortag.CameraCharacteristicsVendorTags;
import com.xiaomi.extensions.vendortag.CaptureRequestVendorTags;
import com.xiaomi.extensions.vendortag.CaptureResultVendorTags;
import com.xiaomi.extensions.vendortag.VendorTagHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * xiaomi camera utils
 */
@RequiresApi(api = Build.VERSION_CODES.P)
public class MiCamera {
    /**
     * Values of the same kind as mMode's initial value. PREVIEW (0) is below the 65290 threshold
     * that createCaptureSession and applySessionParams require, so no session tags are written
     * until a larger mode is recorded.
     */
    public static final int PREVIEW = 0;
    public static final int START_RECORDING = 1;
    public static final int STOP_RECORDING = 2;

    private static final String TAG = "MiCamera";

    /**
     * Integer codes in the same numeric space as getYUVFormat's result. YUV_FORMAT_UNKNOWN equals
     * the -1 that getYUVFormat returns on every failure path.
     */
    public static final int YUV_FORMAT_NV12 = 1;
    public static final int YUV_FORMAT_NV21 = 2;
    public static final int YUV_FORMAT_UNKNOWN = -1;

    /**
     * Static cache for getLibExtensionsVersion, shared by all instances. Only a positive value
     * counts as cached, so a lookup that yields 0 is repeated by reflection on every call.
     */
    private static int mLibExtensionVersion;
    /**
     * Static, so it is shared across all instances. applyUltraHDR only stores 1 or 0 here. The
     * value reaches a request only when applySessionParams next runs with a mode of 65290 or more.
     */
    private static int mUltraHDREnabled;

    private CameraManager mCameraManager;
    /**
     * Stays null if the constructor caught an exception before building it. isSdkEnable checks it
     * for null, which is what keeps the guarded methods away from a null wrapper.
     */
    private MiCameraDeviceWrapper mCameraDevices;
    /**
     * Assigned only when the extension version is 41 or lower. Only the size getters read it, and
     * only on that same branch, because both use the same cached version.
     */
    private DefaultSizeContainer mDefaultSizeContainer;

    public Context mContext;

    /**
     * Set only by openCamera. The single-argument algorithm queries, getFacing calls and log lines
     * use it as "the current camera", so it is null until openCamera runs.
     */
    private String mCameraID;
    /**
     * The session operation recorded by createCaptureSession when the mode passed is 65290 or
     * more. Smaller modes leave the previous value in place.
     */
    private int mMode = PREVIEW;

    @RequiresPermission(android.Manifest.permission.CAMERA)
    public MiCamera(Context context) {
        // The context is kept for the extension wrapper, the default size container and the
        // fold-state lookup in applySessionParams.
        this.mContext = context;
        mCameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            // get mivi version
            CameraCharacteristics cameraCharacteristics = mCameraManager.getCameraCharacteristics("0");
            String miviVersion = VendorTagHelper.getValueSafely(cameraCharacteristics, CameraCharacteristicsVendorTags.MIVI_VERSION);
            Log.d(TAG, "MiCamera: MIVI VERSION > " + miviVersion);
            // create device instance
            mCameraDevices = new MiCameraDeviceWrapper(mContext);
            // create default size container
            if (getLibExtensionsVersion() <= 41) {
                mDefaultSizeContainer = new DefaultSizeContainer(mContext);
            }
        } catch (CameraAccessException cameraAccessException) {
            cameraAccessException.printStackTrace();
        } catch (NoClassDefFoundError noClassDefFoundError) {
            Log.e(TAG, "MiCamera: sdk is not supported in this devices");
        }
    }

    /**
     * Writes the per-request session tags and is called at the start of most apply methods, so
     * every request they touch carries the current mode. Example: with mMode 0, only the log line
     * runs and no tag is set. With mMode 65291, the session operation 65291 is written, along with
     * the stored UltraHDR flag and, on a flip device, the mirror tag taken from the display fold
     * state.
     */
    private void applySessionParams(@NonNull CaptureRequest.Builder builder) {
        Log.d(TAG, "applySessionParams: sessionOperation > " + mMode);
        if (mMode >= 65290) {
            if(DeviceManager.isFlipDevice()) {
                VendorTagHelper.setValueSafely(builder, CaptureRequestVendorTags.PREVIEW_MIRROR, DeviceManager.getDisplayFoldState(mContext));
            }
            VendorTagHelper.setValueSafely(builder, CaptureRequestVendorTags.UHDR_ENABLED, mUltraHDREnabled);
            VendorTagHelper.setValueSafely(builder, CaptureRequestVendorTags.SESSION_OPERATION, mMode);
        } else {
            Log.i(TAG, "applySessionParams: don't set session operation with unsupported mode > " + mMode);
        }
    }

    /**
     * Returns the lens facing of the given camera. It falls back to LENS_FACING_BACK both when the
     * characteristic is missing and when CameraAccessException is thrown, so callers treat any
     * unknown camera as rear-facing.
     */
    private int getFacing(String id) {
        try {
            CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(id);
            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
            if (facing != null) {
                return facing;
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return CameraCharacteristics.LENS_FACING_BACK;
    }

    /**
     * Finds the extension library's build version by reflection. It tries the vendor extensions
     * BuildConfig first, then the androidx camera extensions impl BuildConfig, and reads the
     * static VERSION_CODE field of whichever class loads. It returns 0 when neither class exists
     * or the field is missing. A positive result is stored in mLibExtensionVersion so later calls
     * skip reflection.
     */
    private static int getLibExtensionsVersion() {
        if (mLibExtensionVersion > 0) {
            return mLibExtensionVersion;
        }
        Class<?> clazz = null;
        Field versionCode = null;
        try {
            try {
                clazz = Class.forName("com.xiaomi.extensions.BuildConfig");
            } catch (ClassNotFoundException e) {
                Log.i(TAG, "getLibExtensionsVersion: can not find class：com.xiaomi.extensions.BuildConfig");
            }
            if (clazz == null) {
                try {
                    clazz = Class.forName("androidx.camera.extensions.impl.BuildConfig");
                } catch (ClassNotFoundException classNotFoundException) {
                    Log.i(TAG, "getLibExtensionsVersion: can not find class: androidx.camera.extensions.impl.BuildConfig");
                }
            }
            if (clazz == null) {
                Log.w(TAG, "getLibExtensionsVersion: can not find class : BuildConfig");
                return 0;
            }
            // NoSuchFieldException leaves versionCode null, which the next block turns into a
            // return of 0.
            versionCode = clazz.getDeclaredField("VERSION_CODE");
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        try {
            if (versionCode == null) {
                Log.w(TAG, "getLibExtensionsVersion: can not find Field VERSION_CODE");
                return 0;
            }
            versionCode.setAccessible(true);
            // For a static field, Field.getInt ignores its object argument, so the value comes
            // from the class that was found, not from the class passed here.
            mLibExtensionVersion = versionCode.getInt(BuildConfig.class);
            Log.i(TAG, "getLibExtensionsVersion: > " + mLibExtensionVersion);
        } catch (IllegalAccessException illegalAccessException) {
            illegalAccessException.printStackTrace();
        }
        return mLibExtensionVersion;
    }

    public static int getMultiCameraOperation() {
        return MultiCameraCapabilities.getMultiCameraOperation();
    }

    /**
     * Reads the vendor minimum-focus-distance tag from a capture result when the extension version
     * is above 61. It returns -1 when the version is too low or the tag is absent, so -1 acts as
     * the "unknown" marker for callers.
     */
    public static Float getSATMinFocusDistance(CaptureResult captureResult) {
        if (getLibExtensionsVersion() > 61) {
            Float value = VendorTagHelper.getValueQuietly(captureResult, CaptureResultVendorTags.SAT_MIN_FOCUS_DISTANCE);
            if (value != null) {
                return value;
            }
        }
        return -1F;
    }

    private boolean isCurrentModeIgnoreParam() {
        // no mode ignores params at present
        return false;
    }

    /**
     * An exact match on one mode value. applyMFNR uses it to skip all of its MFNR changes in that
     * mode.
     */
    private boolean isHDMode() {
        return this.mMode == 65291;
    }

    /**
     * Interprets the detected tag as a Byte and treats any non-zero value as true. Missing tags
     * and versions of 40 or lower give false.
     */
    public static boolean isHDRDetected(CaptureResult captureResult) {
        if (getLibExtensionsVersion() > 40) {
            Byte value = VendorTagHelper.getValueQuietly(captureResult, CaptureResultVendorTags.HDR_DETECTED);
            if (value != null && value != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike isHDRDetected, this reads the HDR mode tag as an Integer and reports whether HDR was
     * applied to the frame. Any non-zero value counts as true.
     */
    public static boolean isHDREffected(CaptureResult captureResult) {
        if (getLibExtensionsVersion() > 40) {
            Integer value = VendorTagHelper.getValueQuietly(captureResult, CaptureResultVendorTags.HDR_MODE);
            if (value != null && value != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * update frame control params
     * @param builder capture request builder
     * @param beautyConfig beauty config
     */
    public void applyBeauty(CaptureRequest.Builder builder, BeautyConfig beautyConfig) {
        if (!isSdkEnable()) {
            Log.w(TAG, "applyBeauty: return because sdk is disable");
            return;
        }
        // The session parameters are written before the null check below, so a null beautyConfig
        // still stamps the session operation onto the builder.
        applySessionParams(builder);
        if (beautyConfig == null) {
            Log.w(TAG, "applyBeauty: but beautyConfig is null");
            return;
        }
        if (isCurrentModeIgnoreParam()) {
            Log.w(TAG, "applyBeauty: return because CurrentModeIngoreMetaData " + mMode);
            return;
        }
        int smoothSkin = beautyConfig.getSkinSmooth();
        int slimFaceRatio = beautyConfig.getFaceSlimRatio();
        // If algorithm key 2 is unsupported for the current mode and camera, both values become 0
        // and are still written. The tags are then actively set to off rather than left at
        // whatever the builder held.
        if (!isAlgoSupported(2)) {
            Log.w(TAG, "applyBeauty: fail because currentMode is not support | mode > " + mMode + " | cameraId " + mCameraID);
            smoothSkin = 0;
            slimFaceRatio = 0;
        }
        Log.d(TAG, "applyBeauty: smoothSkin " + smoothSkin + " | slimFaceRatio " + slimFaceRatio);
        VendorTagHelper.setValueSafely(builder, CaptureRequestVendorTags.BEAUTY_SKIN_SMOOTH, smoothSkin);
        VendorTagHelper.setValueSafely(builder, CaptureRequestVendorTags.BEAUTY_SLIM_FACE_RATIO, slimFaceRatio);
    }

    /**
     * update frame control params
     * @param builder capture request builder
     * @param value bokeh fNumber value
     */
    public void applyBokehFNumber(CaptureRequest.Builder builder, String value) {
        // Versions 41 and lower return here before the SDK check, so neither session parameters
        // nor the f-number tag are written.
        if (getLibExtensionsVersion() <= 41) {
            Log.w(TAG, "applyBokehFNumber: but current rom is not supported, current version is " +  getLibExtensionsVersion());
            return;
        }
        if (!isSdkEnable()) {
            Log.w(TAG, "applyBokehFNumber: return because sdk is disable");
            return;
        }
        applySessionParams(builder);
        if (isCurrentModeIgnoreParam()) {
            Log.w(TAG, "applyBokehFNumber: return because currentModeIngoreMetaData mode is on");
            return;
        }
        Log.d(TAG, "applyBokehFNumber: fNumber > " + value);
        // The string is written unchanged. No check ties it to the list from getFNubmer.
        VendorTagHelper.setValueSafely(builder, CaptureRequestVendorTags.BOKEH_F_NUMBER, value);
    }

    /**
     * @deprecated
     * update frame control params
     * @param builder capture request builder
     * @param value bokeh fNumber value
     */
    @Deprecated
    public void applyBokehFNumble(CaptureRequest.Builder builder, String value) {
        applyBokehFNumber(builder, value);
    }

    /**
     * update frame control params
     * @param builder capture request builder
     * @param enable value of enable bokeh
     */
    public void applyBokehFront(CaptureRequest.Builder builder, boolean enable) {
        if (!isSdkEnable()) {
            Log.w(TAG, "applyBokeh: return because sdk is disable");
            return;
        }
        applySessionParams(builder);
        if (isCurrentModeIgnoreParam()) {
            Log.w(TAG, "applyBokeh: return because currentModeIngoreMetaData mode is on");
            return;
        }
        // When algorithm key 4 is unsupported, the tag is written as 0, so bokeh is explicitly
        // turned off for this request.
        if (!isAlgoSupported(4)) {
            Log.w(TAG, "applyBokeh: fail because currentMode is not support | mode > " + mMode + " | cameraId " + mCameraID);
            enable = false;
        }
        Log.d(TAG, "applyBokeh: enableBokeh > " + enable);
        VendorTagHelper.setValueSafely(builder, CaptureRequestVendorTags.BOKEH_ENABLE, enable ? 1 : 0);
    }

    /**
     * update frame control params
     * @param builder capture request builder
     */
    public void applyCommonParam(CaptureRequest.Builder builder) {
        if (!isSdkEnable()) {
            Log.w(TAG, "applyCommonParam: return because sdk is disable");
            return;
        }
        // Used when a request needs only the session operation, UltraHDR and mirror tags and no
        // feature tag.
        applySessionParams(builder);
    }

    /**
     * update frame control params
     * @param builder capture request builder
     * @param enable value of enable depurple
     */
    public void applyDepurpleParam(CaptureRequest.Builder builder, boolean enable) {
        // Unlike most apply methods, this one writes only its own tag and does not call
        // applySessionParams.
        if (!isSdkEnable()) {
            Log.w(TAG, "applyDepurpleParam: return because sdk is disable");
            return;
        }
        if (isCurrentModeIgnoreParam()) {
            Log.w(TAG, "applyDepurpleParam: return because CurrentModeIngoreMetaData " + mMode);
            return;
        }
        if (!isAlgoSupported(64)) {
            Log.w(TAG, "applyDepurpleParam: fail because currentMode is not support | mode > " + mMode + " | cameraId " + mCameraID);
            enable = false;
        }
        Log.d(TAG, "applyDepurpleParam: " + " > " + enable);
        // The vendor tag is given a byte, not an int, so the value is boxed as Byte.
        VendorTagHelper.setValueSafely(builder, CaptureRequestVendorTags.DEPURPLE_ENBALE, enable ? (byte) 1 : (byte) 0);
    }

    /**
     * update frame control params
     * @param builder capture request builder
     * @param orientation device orientation
     */
    public void applyDeviceOrientation(CaptureRequest.Builder builder, int orientation) {
        // Versions 41 and lower return here before the SDK check, as in the other version-gated
        // apply methods.
        if (getLibExtensionsVersion() <= 41) {
            Log.w(TAG, "applyDeviceOrientation: but current rom is not supported, current version is " +  getLibExtensionsVersion());
            return;
        }
        if (!isSdkEnable()) {
            Log.w(TAG, "applyDeviceOrientation: return because sdk is disable");
            return;
        }
        applySessionParams(builder);
        if (isCurrentModeIgnoreParam()) {
            Log.w(TAG, "applyDeviceOrientation: return because currentModeIngoreMetaData mode is on");
            return;
        }
        Log.d(TAG, "applyDeviceOrientation: orientation > " + orientation);
        VendorTagHelper.setValueSafely(builder, CaptureRequestVendorTags.DEVICE_ORIENTATION, orientation);
    }

    /**
     * update frame control params
     * @param builder capture request builder
     * @param enable value of enable hdr
     */
    public void applyHDR(CaptureRequest.Builder builder, boolean enable) {
        if (!isSdkEnable()) {
            Log.w(TAG, "applyHdr: return because sdk is disable");
            return;
        }
        applySessionParams(builder);
        if (isCurrentModeIgnoreParam()) {
            Log.w(TAG, "applyHdr: return because CurrentModeIngoreMetaData " + mMode);
            return;
        }
        if (!isAlgoSupported(1)) {
            Log.w(TAG, "applyHdr: fail because currentMode is not support | mode > " + mMode + " | cameraId " + mCameraID);
            enable = false;
        }
        Log.d(TAG, "applyHdr: hdr enbale > " + enable);
        // Turning ZSL off here interacts with applyMFNR, which turns it on. If both run on one
        // builder with features enabled, whichever runs last decides CONTROL_ENABLE_ZSL.
        if (enable) {
            // if HDR enbale is true, need set controlEnableZsl false
            builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, false);
        }
        // Written as 0 when HDR is disabled or unsupported. In that case CONTROL_ENABLE_ZSL is
        // left as it was.
        VendorTagHelper.setValueSafely(builder, CaptureRequestVendorTags.HDR_MODE, enable ? 1 : 0);
    }

    /**
     * update frame control params
     * @param builder capture request builder
     * @param enable value of enable mfnr
     */
    public void applyMFNR(CaptureRequest.Builder builder, boolean enable) {
        if (!isSdkEnable()) {
            Log.w(TAG, "applyMFNR: return because sdk is disable");
            return;
        }
        applySessionParams(builder);
        // In the mode matched by isHDMode, the method returns before the MFNR tag or ZSL is
        // touched, though applySessionParams has already run.
        if (isCurrentModeIgnoreParam() || isHDMode()) {
            Log.w(TAG, "applyMFNR: return because currentModeIngoreMetaData " + " or HD mode is on");
            return;
        }
        if (!isAlgoSupported(32)) {
            Log.w(TAG, "applyMFNR: fail because currentMode is not support | mode > " + mMode + " | cameraId " + mCameraID);
            enable = false;
        }
        Log.d(TAG, "applyMFNR: MFNR enbale > " + enable);
        // Setting ZSL true here can undo the false set by applyHDR or applyNightMode on the same
        // builder, depending on call order.
        if (enable) {
            builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, Boolean.TRUE);
        }
        VendorTagHelper.setValueSafely(builder, CaptureRequestVendorTags.MFNR_ENBALE, enable ? 1 : 0);
    }

    /**
     * update frame control params
     * @param builder capture request builder
     * @param enable value of enable night mode; if true, controlEnableZsl is set false
     */
    public void applyNightMode(CaptureRequest.Builder builder, boolean enable) {
        if (!isSdkEnable()) {
            Log.w(TAG, "applyNightMode: return because sdk is disable");
            return;
        }
        applySessionParams(builder);
        if (isCurrentModeIgnoreParam()) {
            Log.w(TAG, "applyNightMode: return because CurrentModeIngoreMetaData " + mMode);
            return;
        }
        if (!isAlgoSupported(8)) {
            Log.w(TAG, "applyNightMode: fail because currentMode is not support | mode > " + mMode + " | cameraId " + mCameraID);
            enable = false;
        }
        // Night mode also forces ZSL off, so the same last-caller-wins ordering with applyMFNR
        // applies.
        if (enable) {
            Log.d(TAG, "applyNightMode: " + " > " + enable);
            builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, Boolean.FALSE);
        }
        VendorTagHelper.setValueSafely(builder, CaptureRequestVendorTags.NIGHT_ENABLE, enable ? 1 : 0);
    }

    /**
     * set the ultraHDR state applied with the session params
     * @param enable value of enable ultraHDR
     */
    public void applyUltraHDR(boolean enable) {
        // No builder is touched here. The flag is stored in the static field and shared by all
        // instances, so a later applySessionParams on any instance writes it.
        if (!isSdkEnable()) {
            Log.w(TAG, "applyUltraHDR: return because sdk is disable");
            return;
        }
        mUltraHDREnabled = enable ? 1 : 0;
        Log.d(TAG, "applyUltraHDR: UltraHDR enbale > " + enable);
    }

    /**
     * update frame control params
     * @param builder capture request builder
     * @param value value of videoBokehVideoRearParam
     */
    public void applyVideoBokeh(CaptureRequest.Builder builder, float value) {
        // The version and SDK checks come before the session parameters step, and this method
        // never calls applySessionParams.
        if (getLibExtensionsVersion() <= 41) {
            Log.w(TAG, "applyVideoBokeh: but current rom is not supported, current version is " +  getLibExtensionsVersion());
            return;
        }
        if (!isSdkEnable()) {
            Log.w(TAG, "applyVideoBokeh: return because sdk is disable");
            return;
        }
        if (isCurrentModeIgnoreParam()) {
            Log.w(TAG, "applyVideoBokeh: return because CurrentModeIngoreMetaData " + mMode);
            return;
        }
        // The on/off flag comes from the value alone: any positive value enables and 0 disables.
        // Example: 50 gives enable 1, while 0 gives enable 0 and the tags are written as off.
        int enable = value > 0 ? 1 : 0;
        // Values below 0 or above 100 return without writing any tag. The bounds 0 and 100
        // themselves pass this check.
        if (value < 0.0f || value > 100.0f) {
            Log.w(TAG, "applyVideoBokeh: value must be in (0,100)");
            return;
        }
        Log.d(TAG, "applyVideoBokeh: value > " + value);
        // The branch depends on the facing of the camera from openCamera, and an unknown camera
        // counts as rear. Example with value 50.7 on a rear camera: the enable tag is 6 and the
        // rear parameter is the int 50. On a front camera, the parameter keeps the float 50.7.
        if (getFacing(this.mCameraID) != CameraCharacteristics.LENS_FACING_FRONT) {
            VendorTagHelper.setValueSafely(builder, CaptureRequestVendorTags.VIDEO_BOKEH_REAR_ENBALE, enable != 0 ? 6 : 0);
            VendorTagHelper.setValueSafely(builder, CaptureRequestVendorTags.VIDEO_BOKEH_REAR_PARAM, (int)value);
        } else {
            VendorTagHelper.setValueSafely(builder, CaptureRequestVendorTags.VIDEO_BOKEH_FRONT_ENBALE, enable != 0 ? 6 : 0);
            VendorTagHelper.setValueSafely(builder, CaptureRequestVendorTags.VIDEO_BOKEH_FRONT_PARAM, value);
        }
    }

    /**
     * update frame control params
     * @param builder capture request builder
     * @param enable text of enabling videoHdr10
     */
    public void applyVideoHDR10(CaptureRequest.Builder builder, boolean enable) {
        if (getLibExtensionsVersion() <= 41) {
            Log.w(TAG, "applyVideoHDR10: but current rom is not supported, current version is " +  getLibExtensionsVersion());
            return;
        }
        if (!isSdkEnable()) {
            Log.w(TAG, "applyVideoHDR10: return because sdk is disable");
            return;
        }
        if (isCurrentModeIgnoreParam()) {
            Log.w(TAG, "applyVideoHDR10: return because CurrentModeIngoreMetaData " + mMode);
            return;
        }
        Log.d(TAG, "applyVideoHDR10: value > " + enable);
        // With a byte operand and the int constant 0, the Java conditional has type byte. The tag
        // therefore receives a Byte of 2 or 0.
        VendorTagHelper.setValueSafely(builder, CaptureRequestVendorTags.HDR_VIDEO_MODE, enable ? (byte) 2 : 0);
    }

    /**
     * update frame control params
     * @param builder capture request builder
     * @param enable value of enable videoStabilization
     */
    public void applyVideoStabilization(CaptureRequest.Builder builder, boolean enable) {
        if (!isSdkEnable()) {
            Log.w(TAG, "applyVideoStabilization: return because sdk is disable");
            return;
        }
        // Writes session tags first. The standard stabilization key is then set below rather than
        // a vendor tag.
        applySessionParams(builder);
        if (isCurrentModeIgnoreParam()) {
            Log.w(TAG, "applyVideoStabilization: return because CurrentModeIngoreMetaData " + mMode);
            return;
        }
        // If algorithm key 16 is unsupported, stabilization is forced OFF rather than left
        // unchanged.
        if (!isAlgoSupported(16)) {
            Log.w(TAG, "applyVideoStabilization: fail because currentMode is not support | mode > " + mMode + " | cameraId " + mCameraID);
            enable = false;
        }
        Log.d(TAG, "applyVideoStabilization: " + " > " + enable);
        builder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
                enable ? CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON
                        : CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF);
    }

    /**
     * update frame control params
     * @param builder capture request builder
     * @param status value of enabling videoStabilization
     */
    public void applyVideoStabilizationV3(CaptureRequest.Builder builder, int status) {
        if (getLibExtensionsVersion() <= 41) {
            Log.w(TAG, "applyVideoStabilizationV3: but current rom is not supported, current version is " +  getLibExtensionsVersion());
            return;
        }
        if (!isSdkEnable()) {
            Log.w(TAG, "applyVideoStabilizationV3: return because sdk is disable");
            return;
        }
        if (isCurrentModeIgnoreParam()) {
            Log.w(TAG, "applyVideoStabilizationV3: return because CurrentModeIngoreMetaData " + mMode);
            return;
        }
        Log.d(TAG, "applyVideoStabilizationV3: status > " + status);
        // The status is written without an algorithm-support check. Only the version and SDK
        // checks guard it.
        VendorTagHelper.setValueSafely(builder, CaptureRequestVendorTags.VIDEO_CONTROL_EISV3, status);
    }

    /**
     * Creates a new capture session.
     * Before get xiaomi vendor tag, need set sessionType and operationType.
     *
     * @param mode the sessionOperation, see {@link Mode}
     * @param cameraDevice the CameraDevice has been opened
     * @param builder capture request builder
     * @param outputs A new set of Surfaces to be used for the session
     * @param executor The executor which should be used to invoke the callback.
     * @param callback A callback object to receive updates about the state of the session.
     * @throws CameraAccessException {@link CameraAccessException}
     */
    @RequiresApi(api = Build.VERSION_CODES.P)
    public void createCaptureSession(int mode,
                                     CameraDevice cameraDevice,
                                     CaptureRequest.Builder builder,
                                     @NonNull List<Surface> outputs,
                                     @NonNull Executor executor,
                                     @NonNull CameraCaptureSession.StateCallback callback)
            throws CameraAccessException {

        // Each Surface is wrapped in its own OutputConfiguration, and the session type is fixed to
        // SESSION_REGULAR in this overload.
        if (cameraDevice == null)
            throw new IllegalArgumentException("cameraDevice can not be null!");

        List<OutputConfiguration> configurations = new ArrayList<>();

        for (Surface output : outputs) {
            configurations.add(new OutputConfiguration(output));
        }

        Log.d(TAG, "createCaptureSession: sessionOperation " + mode);
        // Modes below 65290 do not replace the stored mode, so the session is built with whatever
        // mode was recorded earlier (PREVIEW at first).
        if(mode >= 65290){
            this.mMode = mode;
        }

        SessionConfiguration configuration = new SessionConfiguration(
                SessionConfiguration.SESSION_REGULAR, configurations, executor, callback);

        // builder.build() takes a snapshot of every key already on the caller's builder, including
        // tags from earlier apply calls. Those become the session parameters, and later edits to
        // the builder do not change them.
        if (isSdkEnable()) {
            applySessionParams(builder);
            configuration.setSessionParameters(builder.build());
        }

        cameraDevice.createCaptureSession(configuration);
    }

    /**
     * Creates a new capture session.
     * Before get xiaomi vendor tag, need to set sessionOperation and sessionParameters.
     *
     * @param mode the sessionOperation, see {@link Mode}
     * @param cameraDevice the CameraDevice has been opened
     * @param templateType the returned {@link CaptureRequest.Builder}'s template type for set some
     *                     params, such as {@link CaptureRequest#CONTROL_AE_MODE}, see
     *                     {@link CameraDevice#TEMPLATE_PREVIEW} and others
     * @param sessionType Exactly one of Either {@link SessionConfiguration#SESSION_REGULAR} or
     *                    {@link SessionConfiguration#SESSION_HIGH_SPEED} must be specified
     * @param outputs A new set of Surfaces to be used for the session.
     * @param executor the executor which should be used to invoke the callback
     * @param callback A callback object to receive updates about the state of the session
     * @throws CameraAccessException {@link CameraAccessException}
     */
    @RequiresApi(api = Build.VERSION_CODES.P)
    public void createCaptureSession(int mode,
                                     @NonNull CameraDevice cameraDevice,
                                     int templateType,
                                     int sessionType,
                                     @NonNull List<Surface> outputs,
                                     @NonNull Executor executor,
                                     CameraCaptureSession.StateCallback callback)
            throws CameraAccessException {

        // This overload builds its own request builder from the template. That builder carries
        // only the session tags, and the caller chooses the session type.
        if (cameraDevice == null)
            throw new IllegalArgumentException("cameraDevice can not be null!");

        CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(templateType);

        List<OutputConfiguration> configurations = new ArrayList<>();
        for (Surface output : outputs) {
            configurations.add(new OutputConfiguration(output));
        }

        Log.d(TAG, "createCaptureSession: sessionOperation " + mode);
        if(mode >= 65290){
            this.mMode = mode;
        }
        SessionConfiguration configuration = new SessionConfiguration(
                sessionType, configurations, executor, callback);

        // When the SDK is disabled, the session is created with no session parameters at all.
        if (isSdkEnable()) {
            applySessionParams(builder);
            configuration.setSessionParameters(builder.build());
        }

        cameraDevice.createCaptureSession(configuration);
    }

    /**
     * Creates a new capture session.
     * Before get xiaomi vendor tag, need to set sessionOperation and sessionParameters.
     *
     * @param mode the sessionOperation, see {@link Mode}
     * @param cameraDevice the CameraDevice has been opened
     * @param templateType the returned {@link CaptureRequest.Builder}'s template type for set some
     *                     params, such as {@link CaptureRequest#CONTROL_AE_MODE}, see
     *                     {@link CameraDevice#TEMPLATE_PREVIEW} and others
     * @param sessionConfiguration A SessionConfiguration instance.
     * @throws CameraAccessException {@link CameraAccessException}
     */
    public void createCaptureSession(int mode,
                                     @NonNull CameraDevice cameraDevice,
                                     int templateType,
                                     SessionConfiguration sessionConfiguration)
            throws CameraAccessException {

        // Uses the caller's SessionConfiguration as given. When the SDK is enabled, its session
        // parameters are replaced by the freshly built request.
        CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(templateType);

        Log.d(TAG, "createCaptureSession: sessionOperation " + mode);
        if(mode >= 65290){
            this.mMode = mode;
        }

        if (isSdkEnable()) {
            applySessionParams(builder);
            sessionConfiguration.setSessionParameters(builder.build());
        }

        cameraDevice.createCaptureSession(sessionConfiguration);
    }

    /**
     * get camera id by camera type
     * @param type LensType
     * @return camera id
     */
    @Nullable
    public String getCameraIdByType(int type) {
        if (!isSdkEnable()) {
            Log.w(TAG, "getCameraIdByType: return null because sdk is unable");
            return null;
        }

        if (getLibExtensionsVersion() > 50) {
            return mCameraDevices.getCameraIdByType(type);
        } else {
            Log.e(TAG, "getCameraIdByType: use getCameraLensType in the older extensions version");
            try {
                String[] cameraIdList = mCameraManager.getCameraIdList();
                for (String cameraId : cameraIdList) {
                    int lensType = getCameraLensType(cameraId);
                    if (lensType == type) {
                        return cameraId;
                    }
                }
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * get camera lens type
     * @param id camera id
     * @return camera lens type, -1 if sdk is disable
     */
    public int getCameraLensType(String id) {
        if (!isSdkEnable()) {
            Log.w(TAG, "getCameraLensType: return -1 because sdk is unable");
            return -1;
        }
        // Returns -1 when disabled; otherwise the wrapper's answer is passed through unchanged.
        return mCameraDevices.getCameraLensType(id);
    }

    /**
     * The source of the sizes switches at version 41: newer versions ask the extension wrapper,
     * and older ones ask the default container built in the constructor.
     */
    public List<Size> getCaptureSize(int format, String cameraId) {
        if (getLibExtensionsVersion() > 41) {
            return mCameraDevices.getCaptureSize(format, cameraId);
        } else {
            return mDefaultSizeContainer.getCaptureSize(format, cameraId);
        }
    }

    public List<Size> getContinuousYUVSize(int subTag, String cameraId) {
        if (getLibExtensionsVersion() > 41) {
            return mCameraDevices.getContinueYuvSize(subTag, cameraId);
        } else {
            return mDefaultSizeContainer.getContinueYuvSize(subTag, cameraId);
        }
    }

    /**
     * A fixed list of 25 f-number strings in ascending order. Arrays.asList gives a fixed-size
     * list, so callers cannot add to or remove from it.
     */
    public List<String> getFNubmer() {
        return Arrays.asList("1.0", "1.1", "1.2", "1.4", "1.6", "1.8", "2", "2.2", "2.5", "2.8", "3.2", "3.5", "4", "4.5", "5.0", "5.6", "6.3", "7.1", "8", "9", "10", "11", "13", "14", "16");
    }

    public List<Size> getPreviewSize(int format, String cameraId) {
        if (getLibExtensionsVersion() > 41) {
            return mCameraDevices.getPreviewSize(format, cameraId);
        } else {
            return mDefaultSizeContainer.getPreviewSize(format, cameraId);
        }
    }

    /**
     * Takes the first two floats of the zoom tag as lower and upper bounds. Example: {1.0, 5.0}
     * becomes the range [1.0, 5.0]. It returns null when disabled, when the characteristics are
     * null, or when fewer than two values exist.
     */
    public Range<Float> getSATZoomRange(CameraCharacteristics cameraCharacteristics) {
        if (!isSdkEnable()) {
            Log.w(TAG, "getSATZoomRange: return because sdk is disable");
            return null;
        }
        if (cameraCharacteristics == null) {
            Log.w(TAG, "getSATZoomRange: return because CameraCharacteristics is null");
            return null;
        }
        Log.d(TAG, "getSATZoomRange: " + "sessionOperation > " + this.mMode + " | cameraID > " + this.mCameraID);
        float[] arr = VendorTagHelper.getValueSafely(cameraCharacteristics, CameraCharacteristicsVendorTags.SAT_ZOOM_RATIO_RANGE);
        if (arr == null || arr.length < 2) {
            return null;
        }
        return new Range<>(arr[0], arr[1]);
    }

    /**
     * Uses the stored mode and camera ID, so the result depends on earlier createCaptureSession
     * and openCamera calls.
     */
    public List<Integer> getSupportedAlgoList() {
        return getSupportedAlgoList(mMode, mCameraID);
    }

    /**
     * get supported hfps ranges
     * @param cameraId camera id
     * @return supported hfps ranges
     */
    public List<MiHFpsInfo> getSupportedHFpsRange(String cameraId) {
        if (!isSdkEnable()) {
            Log.w(TAG, "getSupportedHFpsRange: return empty list because sdk is disable");
            return new ArrayList<>();
        }
        List<MiCustomFpsRange> hFpsRanges = mCameraDevices.getHFpsRanges(cameraId);
        if (hFpsRanges == null) {
            return null;
        } else {
            List<MiHFpsInfo> result = new ArrayList<>();
            for (MiCustomFpsRange fpsRange : hFpsRanges) {
                if (fpsRange != null) {
                    result.add(new MiHFpsInfo(fpsRange.getWidth(), fpsRange.getHeight(), fpsRange.getFpsMax()));
                }
            }
            return result;
        }
    }

    /**
     * Reads every public field of Mode by reflection as an int and keeps the modes that
     * isModeSupported(int) accepts on at least one camera. A field that cannot be accessed is
     * logged and skipped.
     */
    public List<Integer> getSupportedModeList() {
        List<Integer> result = new ArrayList<>();
        Field[] fields = Mode.class.getFields();
        for (Field field : fields) {
            try {
                int mode = field.getInt(Mode.class);
                if (isModeSupported(mode)) {
                    result.add(mode);
                }
            } catch (IllegalAccessException e) {
                Log.w(TAG, "getSupportedModeList: ", e);
            }
        }
        return result;
    }

    public Range<Float> getVideoSATZoomRange(CameraCharacteristics cameraCharacteristics) {
        if (!isSdkEnable()) {
            Log.w(TAG, "getVideoSATZoomRange: return because sdk is disable");
            return null;
        }
        if (cameraCharacteristics == null) {
            Log.w(TAG, "getVideoSATZoomRange: return because CameraCharacteristics is null");
            return null;
        }
        Log.d(TAG, "getVideoSATZoomRange: " + "sessionOperation > " + this.mMode + " | cameraID > " + this.mCameraID);
        // The tag is chosen by the facing of the stored camera. The front tag needs at least four
        // values and builds its range from element 3 as the lower bound and element 2 as the
        // upper. The rear tag uses elements 0 and 1.
        if (getFacing(this.mCameraID) == CameraCharacteristics.LENS_FACING_FRONT) {
            float[] arr = VendorTagHelper.getValueSafely(cameraCharacteristics, CameraCharacteristicsVendorTags.VIDEO_FRONT_SAT_ZOOM_RANGE);
            if (arr == null || arr.length < 4) {
                return null;
            }
            return new Range<>(arr[3], arr[2]);
        } else {
            float[] arr = VendorTagHelper.getValueSafely(cameraCharacteristics, CameraCharacteristicsVendorTags.VIDEO_SAT_ZOOM_RANGE);
            if (arr == null || arr.length < 2) {
                return null;
            }
            return new Range<>(arr[0], arr[1]);
        }
    }

    public List<Size> getVideoSize(int format, String cameraId) {
        if (getLibExtensionsVersion() > 41) {
            return mCameraDevices.getVideoSize(format, cameraId);
        } else {
            return mDefaultSizeContainer.getVideoSize(format, cameraId);
        }
    }

    /**
     * Returns -1 when the SDK is disabled, the characteristics are null, the version is 57 or
     * lower, or the tag is missing. Otherwise it returns the tag's raw integer.
     */
    public int getYUVFormat(CameraCharacteristics cameraCharacteristics) {
        if (!isSdkEnable()) {
            Log.w(TAG, "getYUVFormat: return because sdk is disable");
            return -1;
        }
        if (cameraCharacteristics == null) {
            Log.w(TAG, "getYUVFormat: return because CameraCharacteristics is null");
            return -1;
        }
        if (getLibExtensionsVersion() <= 57) {
            Log.w(TAG, "getYUVFormat: return because LibExtensionsVersion");
            return -1;
        }
        Integer yuvFormat = VendorTagHelper.getValueSafely(cameraCharacteristics, CameraCharacteristicsVendorTags.XIAOMI_YUV_FORMAT);
        Log.d(TAG, "getYUVFormat: " + yuvFormat);
        if (yuvFormat == null) {
            return -1;
        }
        return yuvFormat;
    }

    /**
     * Reports no conflict when the SDK is disabled. Otherwise the wrapper's answer for the given
     * mode is returned.
     */
    public boolean isAlgoConflict(int mode, int algoA, int algoB) {
        if (!isSdkEnable()) {
            return false;
        }
        return mCameraDevices.isAlgoConflict(mode, algoA, algoB);
    }

    /**
     * Uses the stored mode and camera ID, which is how the apply methods decide whether to force a
     * feature off.
     */
    public boolean isAlgoSupported(int algoKey) {
        return isAlgoSupported(mMode, mCameraID, algoKey);
    }

    /**
     * Versions 41 and lower always report false, whatever the mode and camera.
     */
    public boolean isModeSupported(int mode, String cameraId) {
        if (getLibExtensionsVersion() > 41) {
            return mCameraDevices.isModeSupported(mode, cameraId);
        }
        return false;
    }

    /**
     * @return whether the sdk is available on this device
     */
    public boolean isSdkEnable() {
        // False when the constructor failed to build the wrapper. Otherwise the wrapper's own
        // algorithm-enable flag decides.
        return mCameraDevices != null && mCameraDevices.isAlgoEnable();
    }

    @RequiresPermission(android.Manifest.permission.CAMERA)
    public void openCamera(@NonNull String cameraId,
                           @NonNull CameraDevice.StateCallback callback,
                           @Nullable Handler handler)
            throws CameraAccessException {
        // The ID is stored before opening, so it is recorded even if openCamera then throws.
        this.mCameraID = cameraId;
        mCameraManager.openCamera(cameraId, callback, handler);
    }

    /**
     * Returns an empty list rather than null when the SDK is disabled.
     */
    public List<Integer> getSupportedAlgoList(int mode, String cameraId) {
        if (!isSdkEnable()) {
            return new ArrayList<>();
        }
        return mCameraDevices.getSupportedAlgoList(mode, cameraId);
    }

    public boolean isAlgoSupported(int mode, String cameraId, int algoKey) {
        if (!isSdkEnable()) {
            return false;
        }
        return mCameraDevices.isAlgoSupported(mode, cameraId, algoKey);
    }

    /**
     * Delegates with the stored mode. The three-argument overload repeats the same SDK check.
     */
    public boolean isAlgoConflict(int algoA, int algoB) {
        if (!isSdkEnable()) {
            return false;
        }
        return isAlgoConflict(mMode, algoA, algoB);
    }

    /**
     * Reports true as soon as any camera in the device list supports the mode. It returns false if
     * none does or if listing cameras throws.
     */
    public boolean isModeSupported(int mode) {
        try {
            String[] cameraIdList = mCameraManager.getCameraIdList();
            for (String cameraId : cameraIdList) {
                if (isModeSupported(mode, cameraId)) {
                    return true;
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return false;
    }
}
