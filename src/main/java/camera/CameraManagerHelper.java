package camera;

import ai.ellalin.lumaq.CameraCaptureActivity;
import ai.ellalin.lumaq.ui.camera.CameraLutPreviewView;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.RggbChannelVector;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.util.Range;
import android.util.Size;
import android.util.SizeF;
import android.view.Surface;

import com.xiaomi.camera.sdk.MiCamera;
import zoom.CameraDeviceInfo;
import zoom.SensorProfile;
import zoom.ZoomRequest;
import app.onboarding.AlignmentBackend;
import app.util.Logger;
import app.util.ThreadPools;
import app.camera3.ZoomUpdateTask;
import app.camera4.DrawTask;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public final class CameraManagerHelper {
    public static final CameraCharacteristics.Key characteristicsKey = CameraKeys.focalLength35mmKey();
    public PreviewRequest activeRequest;
    public CameraCharacteristics cameraCharacteristics;
    public Handler backgroundHandler;
    public CameraCaptureSession captureSession2;
    public String cameraId;
    public CaptureRequest.Builder requestBuilder;
    public volatile CaptureRequest currentRequest;
    public Handler backgroundHandler2;
    public Surface previewSurface2;
    public ImageReader rawReader;
    public ImageReader jpegReader;
    public FocalLengthTable frontCameras;
    public FocalLengthTable backCameras;
    public final CaptureState settings;
    public boolean captureStarted;
    public boolean repeatingFlag;
    public volatile boolean closing;
    public volatile boolean closing2;
    public volatile boolean busy2;
    public volatile boolean configured;
    public final AtomicLong frameCounter2;
    public final Object stateLock;
    public final LinkedHashMap metadataCache;
    public final LinkedHashSet activeRequestTags;
    public final Object cameraSetLock;
    public final LinkedHashSet frameListeners;
    public final LinkedHashSet closedCameraIds;
    public volatile boolean previewFailed;
    public volatile boolean afTriggered;
    public volatile boolean lensCalibrationActive;
    public volatile long lastCaptureTimestamp;
    public volatile boolean flashEnabled;
    public volatile boolean focusLocked2;
    public volatile int sessionGeneration;
    public volatile int captureGeneration;
    public int physicalOrientation;
    public boolean frontFacing;
    public final CameraDeviceInfo zoomState;
    public final AlignmentBackend cameraRouter;
    public volatile int aeMode;
    public boolean afLocked;
    public int captureAttempts;
    public volatile String awbSource;
    public volatile int awbTemperatureA;
    public volatile RggbChannelVector colorGains;
    public volatile int awbState;
    public final PendingState awbCalibration;
    public volatile int afMode;
    public volatile boolean awbLocked;
    public volatile String snapshotCameraId;
    public volatile String whiteBalancePath;
    public final FocusState2 afTracker;
    public final Object captureLock;
    public long frameStartNs;
    public volatile int aeMode2;
    public volatile int afMode2;
    public int awbRetryCount;
    public boolean rawSessionDisabled;
    public boolean aeAttempted;
    public volatile boolean zslSessionDisabled;
    public volatile boolean analysisDeliveryEnabled;
    public List calibrationCandidates;
    public final AtomicReference activeReopen;
    public int reopenAttempts;
    public final HashMap cameraCharacteristicsMap;
    public volatile Set activeSurfaces;
    public volatile Set supportedKeys;
    public volatile Set activeKeys;
    public volatile boolean awbLockSupported;
    public final CaptureSequenceState frameGate;
    public final StillCaptureCallback stillCaptureCallback;
    public final PreviewCaptureCallback repeatingCallback;
    public final CameraCaptureActivity activity2;
    public final XiaomiCameraEngine cameraConfig;
    public final PointOfInterestController poiController;

    public final void discoverCameras(CameraManager cameraManager) throws CameraAccessException {
        Logger.info("CameraManagerHelper", "discoverCameras:");
        // The map is rebuilt on each discovery, so entries from ids that are gone do not linger.
        this.cameraCharacteristicsMap.clear();
        ArrayList<CameraRecord> arrayList = new ArrayList<>();
        ArrayList<CameraRecord> arrayList2 = new ArrayList<>();
        ArrayList<SensorProfile> arrayList3 = new ArrayList<>();
        LinkedHashSet<String> linkedHashSet = new LinkedHashSet<>(Arrays.asList(cameraManager.getCameraIdList()));
        LinkedHashSet<String> linkedHashSet2 = new LinkedHashSet<>();
        LinkedHashSet<String> linkedHashSet3 = new LinkedHashSet<>();
        LinkedHashSet<String> linkedHashSet4 = new LinkedHashSet<>();
        HashMap hashMap = this.cameraCharacteristicsMap;
        LinkedHashSet<String> linkedHashSet5 = new LinkedHashSet<>(Arrays.asList(cameraManager.getCameraIdList()));
        // Iterate over a copy because physical ids are added to linkedHashSet5 inside the loop;
        // only ids present before the loop have their physical ids expanded here.
        for (String string : new ArrayList<String>(linkedHashSet5)) {
            CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(string);
            hashMap.put(string, cameraCharacteristics);
            Set<String> set = cameraCharacteristics.getPhysicalCameraIds();
            if (set == null || set.isEmpty()) continue;
            linkedHashSet5.addAll(set);
        }
        linkedHashSet5.addAll(new ArrayList<String>(this.cameraConfig.cameraIds));
        ArrayList<String> arrayList4 = new ArrayList<String>();
        // Probe low numeric ids that the camera list does not report.
        for (int i2 = 0; i2 <= 7; ++i2) {
            String string = Integer.toString(i2);
            if (linkedHashSet5.contains(string)) continue;
            try {
                CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(string);
                // A hidden id is kept only if it is not logical and hasLowFocalLength accepts it.
                if (CameraManagerHelper.hasPhysicalCameras(cameraCharacteristics) || !CameraManagerHelper.hasLowFocalLength(cameraCharacteristics)) continue;
                hashMap.put(string, cameraCharacteristics);
                arrayList4.add(string);
                Logger.info("CameraManagerHelper", "ZOOM_INFER hidden camera id=" + string + "; logical=" + CameraManagerHelper.hasPhysicalCameras(cameraCharacteristics));
                continue;
            } catch (CameraAccessException | RuntimeException throwable) {
                Logger.info("CameraManagerHelper", "ZOOM_INFER hidden camera unavailable id=" + string + "; reason=" + throwable.getClass().getSimpleName());
            }
        }
        linkedHashSet5.addAll(arrayList4);
        for (String string : arrayList4) {
            CameraCharacteristics cameraCharacteristics = (CameraCharacteristics)hashMap.get(string);
            if (cameraCharacteristics == null) continue;
            Set<String> set = cameraCharacteristics.getPhysicalCameraIds();
            if (set == null || set.isEmpty()) continue;
            linkedHashSet5.addAll(set);
        }
        // Hidden ids are collected separately so they can be added to the openable set at the end.
        linkedHashSet3.addAll(arrayList4);
        Logger.info("CameraManagerHelper", "ZOOM_INFER discoverIds=" + linkedHashSet5);
        for (String string2 : new ArrayList<String>(linkedHashSet5)) {
            CameraCharacteristics cameraCharacteristics;
            try {
                cameraCharacteristics = this.getCameraCharacteristics2(string2);
            } catch (CameraAccessException | IllegalArgumentException throwable) {
                Logger.log(5, "CameraManagerHelper", "discoverCameras: skip unavailable camera[" + string2 + "]", throwable);
                continue;
            }
            Integer n3 = (Integer)cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
            float[] arrf = (float[])cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
            Float f2 = (Float)cameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
            Rect rect = (Rect)cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            Rect rect2 = (Rect)cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PRE_CORRECTION_ACTIVE_ARRAY_SIZE);
            Boolean bl = (Boolean)cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            SizeF sizeF = (SizeF)cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
            float[] arrf2 = (float[])cameraCharacteristics.get(CameraCharacteristics.LENS_INTRINSIC_CALIBRATION);
            int[] arrn = (int[])cameraCharacteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
            int[] arrn2 = (int[])cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
            // CONTROL_ZOOM_RATIO_RANGE exists only from API 30, so older devices get null.
            Range<Float> range = Build.VERSION.SDK_INT < 30 ? null : (Range)cameraCharacteristics.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
            Range<Float> range2 = null;
            if (Build.VERSION.SDK_INT >= 30) {
                XiaomiCameraEngine xiaomiCameraEngine = this.cameraConfig;
                // The SAT range is queried only for the configured engine camera when the engine
                // is enabled.
                if (xiaomiCameraEngine.enabled && string2.equals(xiaomiCameraEngine.cameraId)) {
                    MiCamera miCamera = xiaomiCameraEngine.miCamera;
                    if (miCamera != null) {
                        try {
                            range2 = miCamera.getSATZoomRange(cameraCharacteristics);
                            // The range is kept only if both bounds are finite, the lower bound is
                            // above zero and the upper bound is not below the lower one. Anything
                            // else becomes null.
                            if (range2 != null && Float.isFinite((Float)range2.getLower())
                                    && Float.isFinite((Float)range2.getUpper())
                                    && !((Float)range2.getLower() <= 0.0f)
                                    && !((Float)range2.getUpper() < (Float)range2.getLower())) {
                                Logger.info("XIAOMI_CAMERA_ENGINE", "getSatZoomRange: cameraId=" + string2 + "; range=" + range2);
                            } else {
                                Logger.warn("XIAOMI_CAMERA_ENGINE", "getSatZoomRange: ignore invalid range=" + range2 + "; cameraId=" + string2);
                                range2 = null;
                            }
                        } catch (LinkageError | RuntimeException throwable) {
                            Logger.log(5, "XIAOMI_CAMERA_ENGINE", "getSatZoomRange: failed for cameraId=" + string2, throwable);
                            range2 = null;
                        }
                    }
                }
            }
            boolean bl2 = CameraManagerHelper.hasPhysicalCameras(cameraCharacteristics);
            if (bl2) {
                linkedHashSet2.add(string2);
            }
            // A camera counts as RAW-capable only if it also reports readable RAW_SENSOR output sizes.
            if (CameraManagerHelper.hasRequestCapability(cameraCharacteristics, 3)) {
                StreamConfigurationMap streamConfigurationMap = (StreamConfigurationMap)cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (streamConfigurationMap != null) {
                    try {
                        Size[] outputSizes = streamConfigurationMap.getOutputSizes(32);
                        if (outputSizes != null && outputSizes.length > 0) {
                            linkedHashSet4.add(string2);
                        }
                    } catch (IllegalArgumentException throwable) {
                        Logger.log(5, "CameraManagerHelper", "hasRawSensorOutput: RAW capability has no readable output sizes.", throwable);
                    }
                }
            }
            Logger.info("CameraManagerHelper", "discoverCameras: camera[" + string2 + "]: facing=" + n3 + "; focals=" + (arrf == null ? -1 : arrf.length) + "; maxDig=" + (Object) f2 + "; sensorRect=" + (Object) rect + "; flash=" + (Object) bl + "; physicalSize=" + (Object) sizeF + "; intrinsic=" + Arrays.toString(arrf2) + "; caps=" + (arrn == null ? -1 : arrn.length) + "; zrange=" + (Object) range + "; xiaomiSatRange=" + (Object) range2);
            if ("0".equals(string2)) {
                boolean bl3 = false;
                if (arrn2 != null) {
                    for (int n2 : arrn2) {
                        // Mode 3 is CONTROL_AE_MODE_ON_ALWAYS_FLASH. This is checked and logged
                        // for camera "0" only.
                        if (n2 != 3) continue;
                        bl3 = true;
                        break;
                    }
                }
                Logger.info("CameraManagerHelper", new StringBuilder().append("discoverCameras: camera[0]: CONTROL_AE_AVAILABLE_MODES=").append(Arrays.toString(arrn2)).append("; alwaysFlashSupported=").append(bl3).toString());
            }
            if (arrn != null && arrn.length > 0) {
                for (int i3 = 0; i3 < arrn.length; ++i3) {
                    Logger.info("CameraManagerHelper", "discoverCameras: camera[" + string2 + "]: caps[" + i3 + "]=" + arrn[i3]);
                }
            }
            // Cameras without facing, focal lengths or an active array get no table entry or
            // SensorProfile. They still stay in the logical and RAW sets recorded above.
            if (n3 == null || arrf == null || arrf.length == 0 || rect == null) continue;
            // A missing max digital zoom is treated as 1.0.
            float f3 = f2 != null ? f2.floatValue() : 1.0f;
            boolean bl4 = bl != null ? bl.booleanValue() : false;
            int n4 = rect.width();
            int n5 = rect.height();
            // Prefer the pre-correction array width, because LENS_INTRINSIC_CALIBRATION is
            // expressed in pre-correction active array coordinates. Fall back to the active array
            // width.
            int n6 = rect2 != null ? rect2.width() : rect.width();
            // NaN marks a missing physical size or intrinsic focal length for computeFocalLength.
            float f5 = sizeF != null ? sizeF.getWidth() : Float.NaN;
            float f6 = arrf2 != null && arrf2.length > 0 ? arrf2[0] : Float.NaN;
            // The result is a scale from native to 35 mm equivalent focal length. For example, a
            // 4.0 mm lens with a scale of 6.0 gives a 24.0 mm equivalent.
            float f7 = FocalLengthTable.computeFocalLength(arrf[0], f5, f6, n6);
            // A non-finite or non-positive scale drops the whole camera, all of its focal lengths
            // included.
            if (!Float.isFinite(f7) || f7 <= 0.0f) {
                Logger.warn("CameraManagerHelper", "discoverCameras: skip camera[" + string2 + "] because equivalent focal scale is unavailable");
                continue;
            }
            Logger.info("CameraManagerHelper", "ZOOM_INFER camera id=" + string2 + "; facing=" + n3 + "; logical=" + bl2 + "; physicalIds=" + (cameraCharacteristics.getPhysicalCameraIds() == null ? "[]" : cameraCharacteristics.getPhysicalCameraIds().toString()) + "; zoomRange=" + (Object) range + "; maxDigital=" + f3 + "; focals=" + Arrays.toString(arrf) + "; physicalSize=" + (Object) sizeF + "; calibrationWidth=" + n6 + "; intrinsicFocalPixels=" + f6 + "; cropFactor=" + f7);
            // The profile is flagged as back-facing only when LENS_FACING is 1.
            arrayList3.add(new SensorProfile(string2, n3 == 1, range != null ? (Float)range.getLower() : null, range != null ? (Float)range.getUpper() : null, range2 != null ? (Float)range2.getLower() : null, range2 != null ? (Float)range2.getUpper() : null, f3, arrf, f7, bl2, cameraCharacteristics.getPhysicalCameraIds().size()));
            for (int i4 = 0; i4 < arrf.length; ++i4) {
                float f8 = arrf[i4];
                float f9 = f8 * f7;
                // Only a single-focal-length camera may take its equivalent from
                // characteristicsKey. A null, non-finite, non-positive or unreadable value keeps
                // the computed one.
                if (arrf.length == 1) {
                    // A single-lens camera may report its equivalent focal length directly.
                    Float f10;
                    try {
                        f10 = (Float)cameraCharacteristics.get(characteristicsKey);
                        if (f10 == null || !Float.isFinite(f10) || !(f10 > 0.0f)) {
                            f10 = null;
                        }
                    } catch (IllegalArgumentException | ClassCastException throwable) {
                        f10 = null;
                    }
                    if (f10 != null) {
                        f9 = f10.floatValue();
                    }
                }
                Logger.info("CameraManagerHelper", "discoverCameras: camera[" + string2 + "].focal[" + i4 + "]=" + f8 + "; equiv=" + f9);
                // The third value is the focal length times the max digital zoom. For example, 4.0
                // mm with 8.0 gives 32.0.
                CameraRecord cameraRecord = new CameraRecord(f8, f9, f8 * f3, string2, n4, n5, bl4);
                // LENS_FACING 1 (back) feeds backCameras and 0 (front) feeds frontCameras. Any
                // other facing is dropped.
                if (n3 == 1) {
                    arrayList.add(cameraRecord);
                    continue;
                }
                if (n3 != 0) continue;
                arrayList2.add(cameraRecord);
            }
        }
        this.backCameras = new FocalLengthTable(arrayList);
        this.frontCameras = new FocalLengthTable(arrayList2);
        // The openable set is the reported ids plus hidden ids that passed the probe. Physical ids
        // and cameraConfig ids are left out unless the list reported them.
        LinkedHashSet<String> linkedHashSet6 = new LinkedHashSet<String>(linkedHashSet);
        linkedHashSet6.addAll(linkedHashSet3);
        // Each set is built completely before it is published as an unmodifiable view, so readers
        // of these volatile fields never see a partly filled set.
        this.activeSurfaces = Collections.unmodifiableSet(linkedHashSet6);
        this.supportedKeys = Collections.unmodifiableSet(linkedHashSet2);
        this.activeKeys = Collections.unmodifiableSet(linkedHashSet4);
        this.calibrationCandidates = Collections.unmodifiableList(arrayList3);
        Logger.info("CameraManagerHelper", "discoverCameras: Back Table: anchor=" + this.backCameras);
        Logger.info("CameraManagerHelper", "discoverCameras: Front Table: anchor=" + this.frontCameras);
        Logger.info("CameraManagerHelper", "discoverCameras: rawZoomCapabilities openable=" + this.activeSurfaces + "; logical=" + this.supportedKeys + "; raw=" + this.activeKeys);
    }

    public final void resumeRepeatingPreview(CameraCaptureSession cameraCaptureSession, int n2, String string, RawJpegCaptureCoordinator rawJpegCaptureCoordinator, int n3) {
        // A cancelled capture returns without completeRequest, unlike the closing and stale paths
        // below.
        if (!rawJpegCaptureCoordinator.isActive()) {
            Logger.info("CameraManagerHelper", "resumeRepeatingPreview: ignore cancelled still capture after " + string);
            return;
        }
        if (this.closing) {
            Logger.info("CameraManagerHelper", "resumeRepeatingPreview: keep paused after " + string);
            this.completeRequest(rawJpegCaptureCoordinator, n3);
            return;
        }
        // The generation, the session identity and the builder must all still match. Otherwise the
        // session changed after the still capture began and this resume belongs to an old session.
        if (n2 != this.sessionGeneration || cameraCaptureSession != this.captureSession2 || this.requestBuilder == null) {
            Logger.info("CameraManagerHelper", "resumeRepeatingPreview: skip stale preview resume, reason=" + string + ", generation=" + n2 + ", currentGeneration=" + this.sessionGeneration);
            this.completeRequest(rawJpegCaptureCoordinator, n3);
            return;
        }
        try {
            // A true result means cancelStillCapture has taken over the resume, so the repeating
            // request is not set here.
            if (this.cancelStillCapture(cameraCaptureSession, n2, string, rawJpegCaptureCoordinator, n3)) {
                return;
            }
            this.cancelSamsungRawFlashPrecapture(cameraCaptureSession, rawJpegCaptureCoordinator);
            this.cancelPrecaptureTrigger();
            this.requestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, false);
            String string2 = Build.MANUFACTURER;
            String string3 = Build.BRAND;
            // The Huawei zoom is reasserted only when awbLockSupported is false.
            if (!this.awbLockSupported && CameraUtils.isHuawei()) {
                boolean bl = this.applyHuaweiPreviewZoom(this.requestBuilder, true, true);
                Logger.info("CameraManagerHelper", "resumeRepeatingPreview: reassert Huawei non-RAW preview zoom, zoom=" + this.zoomState.zoom + ", applied=" + bl + ", reason=" + string);
            }
            SwipeHintController swipeHintController = this.buildAeState(this.requestBuilder);
            if (swipeHintController != null) {
                this.poiController.onFrameUpdate(swipeHintController);
            }
            CaptureRequest captureRequest = this.buildRepeatingRequest(this.requestBuilder);
            // The repeating callback is attached only for high-speed capture. Otherwise the
            // callback is null.
            CameraCaptureSession.CaptureCallback captureCallback = this.isHighSpeedCapture() ? this.repeatingCallback : null;
            cameraCaptureSession.setRepeatingRequest(captureRequest, captureCallback, this.backgroundHandler);
            // currentRequest changes only after setRepeatingRequest has succeeded.
            this.currentRequest = captureRequest;
            this.rescheduleRetry();
            rawJpegCaptureCoordinator.onPreviewResumed(n3, string);
        } catch (CameraAccessException | IllegalArgumentException | IllegalStateException throwable) {
            Logger.log(5, "CameraManagerHelper", "resumeRepeatingPreview: failed after " + string, throwable);
            rawJpegCaptureCoordinator.failDelivery(new IllegalStateException("Preview resume failed after " + string, throwable));
            this.notifyPreviewFailure(string);
        }
    }

    public final void applyNeutralWhiteBalance(CaptureRequest.Builder builder) {
        // Daylight AWB is preferred, then auto AWB, then applyWhiteBalance. Color correction mode
        // 1 is FAST.
        if (this.hasCapability(5)) {
            this.applyBaseControls(builder);
            builder.set(CaptureRequest.CONTROL_AWB_MODE, 5);
            builder.set(CaptureRequest.COLOR_CORRECTION_MODE, 1);
            this.whiteBalancePath = "neutral_daylight";
            Logger.info("CameraManagerHelper", "applyNeutralWhiteBalance: path=" + this.whiteBalancePath);
            return;
        }
        if (this.hasCapability(1)) {
            this.applyBaseControls(builder);
            builder.set(CaptureRequest.CONTROL_AWB_MODE, 1);
            builder.set(CaptureRequest.COLOR_CORRECTION_MODE, 1);
            this.whiteBalancePath = "neutral_auto";
            Logger.info("CameraManagerHelper", "applyNeutralWhiteBalance: path=" + this.whiteBalancePath);
            return;
        }
        // When neither check passes, whiteBalancePath is left to applyWhiteBalance.
        this.applyWhiteBalance(builder, 5500, 0);
    }

    public final void setZoom(float f2, boolean bl, int n2) {
        // Facing is read once, so the UI update and ZoomTask see the same value even if
        // frontFacing changes meanwhile.
        boolean bl2 = this.frontFacing;
        ZoomRequest zoomRequest = this.buildCaptureParams(3, this.zoomState.zoom, false, false);
        float f5 = zoomRequest.maxZoom;
        Float f6 = zoomRequest.extendedMaxZoom;
        Logger.info("CameraManagerHelper", "setZoom: zoomFactor=" + f2 + "; max=" + (f6 != null ? Math.max(f5, f6.floatValue()) : f5));
        // A limit of 1 rejects the zoom before any state changes.
        if (AlignmentBackend.resolveLimit(this.buildCaptureParams(3, f2, false, false)).limit == 1) {
            Logger.info("CameraManagerHelper", "setZoom: reject facing lower bound; requestBack=" + bl2 + "; zoom=" + f2);
            return;
        }
        // The capture lock is released when the new zoom no longer matches the tracked focus for
        // this session generation.
        if (!this.afTracker.matchesFocus(f2, this.sessionGeneration)) {
            this.releaseCaptureLock();
        }
        this.zoomState.zoom = f2;
        CameraCaptureActivity cameraCaptureActivity = this.activity2;
        if (cameraCaptureActivity != null) {
            float f3 = this.zoomState.zoom;
            float f4 = this.zoomState.baseZoom;
            cameraCaptureActivity.runOnUiThread(new ZoomUpdateTask(cameraCaptureActivity, bl2, f3, f4));
        }
        // Every call takes a new sequence number. It is passed to ZoomTask and, while focus still
        // matches, stored as afTracker.pendingId.
        int n3 = this.zoomState.zoomSequence.incrementAndGet();
        FocusState2 focusState2 = this.afTracker;
        int n4 = this.sessionGeneration;
        // matchesFocus is checked again under afTracker's monitor, so the check and the pendingId
        // write happen together.
        synchronized (focusState2) {
            if (focusState2.matchesFocus(f2, n4)) {
                focusState2.pendingId = n3;
            }
        }
        // The zoom work runs on a pool thread, not on the caller's thread.
        ThreadPools.executeNamed("camera.lifecycle.release", new ZoomTask(this, bl, n2, n3, bl2, f2));
    }

    public final Size getLargestRawSize() {
        CameraCharacteristics cameraCharacteristics = this.cameraCharacteristics;
        // Returns null when there are no characteristics, when the RAW session is disabled, or
        // when there is no RAW capability.
        if (cameraCharacteristics == null || this.rawSessionDisabled || !CameraManagerHelper.hasRequestCapability(cameraCharacteristics, 3)) {
            return null;
        }
        StreamConfigurationMap streamConfigurationMap = (StreamConfigurationMap)cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size[] sizeArray = streamConfigurationMap != null ? streamConfigurationMap.getOutputSizes(32) : null;
        if (sizeArray != null && sizeArray.length != 0) {
            // Picks the maximum under KeyedComparator(false). Returns null when no RAW_SENSOR
            // sizes are listed.
            return Collections.max(Arrays.asList(sizeArray), (Comparator<? super Size>)new KeyedComparator(false));
        }
        return null;
    }

    public final void updateCameraFlags(String string) {
        Object object = this.cameraSetLock;
        synchronized (object) {
            // Both flags are recomputed under cameraSetLock, so they agree with the set contents.
            // A global flag or membership of the id sets each one.
            this.previewFailed = this.afTriggered || this.frameListeners.contains(string);
            this.zslSessionDisabled = this.lensCalibrationActive || this.closedCameraIds.contains(string);
        }
    }

    public final void releaseFrame(long l2) {
        boolean release;
        Object object = this.stateLock;
        synchronized (object) {
            PreviewRequest previewRequest = this.activeRequest;
            long l3 = previewRequest != null ? previewRequest.generation : 0L;
            int n2 = (Integer)this.metadataCache.getOrDefault(l2, 0);
            boolean bl = this.activeRequestTags.contains(l2);
            // A frame is released only if its tag is positive, still tracked, not the active
            // request's generation, and has a zero count in metadataCache (an absent entry counts
            // as zero). For example, tag 7 while the active request's generation is 7 is kept.
            release = l2 > 0L && bl && l2 != l3 && n2 == 0;
            if (release) {
                this.activeRequestTags.remove(l2);
                this.metadataCache.remove(Long.valueOf(l2));
            }
        }
        // Renderer work happens after stateLock is released.
        if (!release) {
            return;
        }
        CameraCaptureActivity cameraCaptureActivity = this.activity2;
        if (cameraCaptureActivity == null) {
            return;
        }
        CameraLutPreviewView cameraLutPreviewView = cameraCaptureActivity.lutPreviewView;
        if (cameraLutPreviewView == null) {
            return;
        }
        Handler handler;
        // The handler is read under the view's lock. When there is no handler, the frame is
        // released directly on the calling thread.
        synchronized (cameraLutPreviewView.lock) {
            handler = cameraLutPreviewView.handler;
        }
        if (handler != null) {
            handler.post(new DrawTask(cameraLutPreviewView, l2, 2));
            return;
        }
        cameraLutPreviewView.renderer.releaseFrame(l2);
    }
}
