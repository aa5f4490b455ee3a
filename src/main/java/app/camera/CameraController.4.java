package app.camera;

import ai.ellalin.lumaq.CameraCaptureActivity;
import ai.ellalin.lumaq.diagnostics.DimensionHolder;
import android.content.Context;
import android.graphics.ColorSpace;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.RggbChannelVector;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import app.analysis.ImageBuffer;
import app.camera3.ZoomUpdateTask;
import app.lumaq.support.LumaUtils;
import app.routing.ZoomRouter;
import app.util.Logger;
import app.zoom.CameraDeviceInfo;
import app.zoom.CameraLensInfo;
import app.zoom.SettingsEntry;
import app.zoom.ZoomRequest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Holds the selected camera, its negotiated output sizes and ImageReaders, and the flags shared
 * with handler threads. Volatile fields are read from those threads.
 */
public final class CameraController {

    public static final CaptureResult.Key captureResultKey;

    /** Largest JPEG output size of the selected camera. */
    public Size jpegSize;
    /** RAW_SENSOR output size, or null when no RAW reader is configured. */
    public Size rawSize;
    /** YUV_420_888 analysis output size, or null when no YUV reader is configured. */
    public Size yuvSize;
    public CameraCharacteristics cameraCharacteristics;
    /** CONTROL_ZOOM_RATIO_RANGE of the selected camera (API 30+ only). */
    public Range zoomRatioRange;
    public ProcessingOptions cameraStateMachine;
    public volatile SessionState sessionState;
    public Handler backgroundHandler;
    public CameraCaptureSession captureSession;
    public String cameraId;
    public Handler stillCaptureHandler;
    public Size previewSize;
    public Handler analysisHandler;
    public Surface previewSurface;

    public ImageReader jpegReader;
    public ImageReader rawReader;
    public ImageReader yuvReader;

    public TextureView textureView;

    public FocalLengthTable frontCameras;
    public FocalLengthTable backCameras;

    public final CaptureState settings;
    public ImageBuffer analysisBuffer;
    public volatile boolean openInProgress;
    public volatile boolean realtimePreviewOutputEnabled;
    public volatile boolean analysisDeliveryEnabled;
    public volatile boolean analysisOutputPrepared;
    public final AtomicLong analysisGeneration;
    public final AtomicLong lastAnalysisFrame;
    public final Object cameraSetLock;
    public volatile boolean rawOutputEnabled;
    public volatile boolean jpegOutputEnabled;
    public volatile boolean rawOutputConfigured;
    public volatile boolean jpegOutputConfigured;
    public volatile boolean yuvOutputEnabled;
    public volatile boolean yuvOutputConfigured;
    public volatile int sessionGeneration;
    public final AtomicBoolean captureInFlight;
    public final AtomicBoolean precaptureInFlight;
    public final AtomicInteger captureSequence;
    /**
     * Selects the back or front camera table, and the sign used in JPEG rotation.
     */
    public boolean isBack;
    public volatile boolean sessionConfigured;
    public final CameraDeviceInfo zoomState;
    public final ZoomRouter zoomRouter;
    public boolean flashAvailable;
    public boolean flashAdvertised;
    public boolean huaweiRawInherited;
    /**
     * Taken from the selected camera, or 90 when that camera reports none. It is used with
     * physicalOrientation for JPEG rotation.
     */
    public int sensorOrientation;
    public int evIndex;
    public volatile boolean awbEnabled;
    public volatile int kelvin;
    public volatile int tint;
    public volatile String awbModeName;
    public volatile WhiteBalanceSnapshot whiteBalanceSnapshot;
    public volatile RggbChannelVector colorCorrectionGains;
    public volatile boolean autoCalibrated;
    public volatile boolean cctSupported;
    public volatile boolean awbLocked;
    public volatile boolean awbLockSupported;
    public volatile int lastAwbKelvin;
    public volatile int lastAwbTint;
    public final DimensionHolder diagnostics;
    public volatile int whiteBalanceRetries;
    public volatile String whiteBalanceReason;
    public volatile String whiteBalancePath;
    public volatile long lastWhiteBalanceTime;
    public final AtomicBoolean whiteBalanceInFlight;
    public volatile int deviceRotation;
    /** Current device rotation in degrees. */
    public int physicalOrientation;
    public boolean rawAvailable;
    public boolean rawSessionDisabled;
    public boolean zslAvailable;
    public volatile boolean zslSessionDisabled;
    public volatile boolean analysisRequested;
    public volatile boolean realtimeReconfigurationPending;
    public volatile long lastReconfigureTime;
    public final LinkedHashMap cachedRecords;
    public ColorSpace.Named colorSpaceName;
    public volatile boolean colorSpaceLocked;
    public volatile String colorSpaceDescription;
    public volatile boolean displayP3Supported;
    public final AtomicBoolean previewStopInFlight;
    public final AtomicBoolean previewRestartInFlight;
    public final AtomicInteger lifecycleGeneration;
    public final AtomicReference pendingReopen;
    public final AtomicBoolean switchReleaseInFlight;
    public volatile Set activeKeys;
    public volatile boolean rawStyleZoomRouting;
    public final CameraCaptureActivity activity;
    public final CameraCaptureActivity callbackActivity;
    public final XiaomiCameraEngine cameraConfig;

    /**
     * Picks the camera for the current zoom level and facing, negotiates JPEG/RAW/preview/YUV
     * sizes and swaps in freshly created ImageReaders.
     */
    public final boolean setupCameraOutputs(int width, int height, int generation) {
        // Every failure path calls reportSetupFailure and returns false. True is returned only
        // after the readers have been swapped and the camera state published.
        LogStrings.logFlag(LogStrings.pairPrefix(width, height, "setupCameraOutputs: w=", "; h=", "; back="),
                isBack, "CameraManagerHelper");

        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);

        try {
            // Camera records are loaded lazily, on the first call or whenever either facing table
            // is missing.
            if (frontCameras == null || backCameras == null) {
                loadCameraRecords(manager);
            }

            final CameraLensInfo cameraLensInfo = loadLensInfo();
            final FocalLengthTable optimalCameras;

            optimalCameras = isBack ? backCameras : frontCameras;

            // A missing or empty table for the current facing aborts setup before any reader is
            // created.
            if (optimalCameras == null || optimalCameras.records.isEmpty()) {
                Logger.warn("CameraManagerHelper", "setupCameraOutputs: No suitable camera found for facing " + (isBack ? "BACK" : "FRONT"));
                reportSetupFailure("No suitable camera found");
                return false;
            }

            float currentZoom = zoomState.zoomLevel;
            final ZoomRequest zoomRequest = buildZoomRequest(1, currentZoom, false, false);

            final SettingsEntry selection = ZoomRouter.resolve(zoomRequest);
            final SettingsEntry nestedEntry = (SettingsEntry) selection.value;
            // If the router yields no record, the first record of the facing's table is used. The
            // table was checked non-empty above, so get(0) cannot fail.
            FocalLengthRecord selectedItem = nestedEntry != null ? (FocalLengthRecord) nestedEntry.value : null;
            if (selectedItem == null) {
                selectedItem = (FocalLengthRecord) optimalCameras.records.get(0);
                Logger.warn("CameraManagerHelper", "setupCameraOutputs: getRecordByFocalValue returned null, fallback to " + selectedItem.cameraId);
            }

            final String activeCameraId = selectedItem.cameraId;
            prepareCamera(activeCameraId);
            final CameraCharacteristics activeCameraCharacteristics = getCameraCharacteristics(activeCameraId);
            final StreamConfigurationMap map = activeCameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            ArrayList<Size> sdkCaptureSizes = cameraConfig.getCaptureSizes(activeCameraId);
            ArrayList<Size> sdkPreviewSizes = cameraConfig.getPreviewSizes(activeCameraId);
            // SDK sizes are used only when both the capture and preview lists are non-empty. A
            // half-filled pair is ignored and the Camera2 stream map is used instead.
            boolean sdkSizesComplete = !sdkCaptureSizes.isEmpty() && !sdkPreviewSizes.isEmpty();
            if (!sdkSizesComplete && (!sdkCaptureSizes.isEmpty() || !sdkPreviewSizes.isEmpty())) {
                Logger.warn("CameraManagerHelper", "XIAOMI_CAMERA_ENGINE setupCameraOutputs: incomplete SDK sizes; use Camera2 stream map. camera=" + activeCameraId);
            }
            Integer sensorOrientationValue = activeCameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            // Falls back to 90 degrees when the characteristics carry no SENSOR_ORIENTATION. This
            // value drives preview sizing, the analysis listener and later JPEG rotation.
            final int selectedSensorOrientation = sensorOrientationValue != null ? sensorOrientationValue : 90;
            Logger.info("CameraManagerHelper", "setupCameraOutputs: selected camera=" + activeCameraId + " (orientation=" + selectedSensorOrientation + ") for zoomLevel=" + currentZoom + " (route=" + selection.route() + ")");

            // Setup fails here only when neither source of sizes is usable. A complete SDK pair is
            // enough even without a stream map.
            if (map == null && !sdkSizesComplete) {
                Logger.warn("CameraManagerHelper", "setupCameraOutputs: null config map, quit.");
                reportSetupFailure("null config map");
                return false;
            }

            final Size[] jpegOutputSizes = sdkSizesComplete
                    ? sdkCaptureSizes.toArray(new Size[0])
                    : (map != null ? map.getOutputSizes(ImageFormat.JPEG) : null);

            if (jpegOutputSizes == null || jpegOutputSizes.length == 0) {
                Logger.warn("CameraManagerHelper", "setupCameraOutputs: no JPEG output sizes for camera=" + activeCameraId);
                reportSetupFailure("No JPEG output sizes");
                return false;
            }

            final Size[] previewOutputSizes = sdkSizesComplete
                    ? sdkPreviewSizes.toArray(new Size[0])
                    : (map != null ? map.getOutputSizes(SurfaceTexture.class) : null);

            if (previewOutputSizes == null || previewOutputSizes.length == 0) {
                Logger.warn("CameraManagerHelper", "setupCameraOutputs: no preview output sizes for camera=" + activeCameraId);
                reportSetupFailure("No preview output sizes");
                return false;
            }

            // jpegOutputSizes was checked non-empty above, so Collections.max cannot throw
            // NoSuchElementException.
            final Size largestPicture = Collections.max(Arrays.asList(jpegOutputSizes), new KeyedComparator(0));
            final boolean physicalRawCapabilityReported = map != null
                    && hasRequestCapability(activeCameraCharacteristics, CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_RAW);
            final boolean rawCapabilityReported = CameraUtils.isStableAndNotBlocked(rawOutputEnabled, physicalRawCapabilityReported, rawSessionDisabled);
            final Size[] rawOutputSizes = rawCapabilityReported ? map.getOutputSizes(ImageFormat.RAW_SENSOR) : null;
            final boolean yuvEnabled = CameraUtils.needsRetry(realtimePreviewOutputEnabled, analysisRequested, zslSessionDisabled,
                    isRealtimePreviewSurfaceAvailable(), analysisDeliveryEnabled || analysisOutputPrepared || analysisRequested);
            yuvOutputEnabled = yuvEnabled;
            final Size[] analysisOutputSizes = map != null && yuvEnabled
                    ? map.getOutputSizes(ImageFormat.YUV_420_888) : null;
            Logger.info("CameraManagerHelper", "setupCameraOutputs: streamConfig camera=" + activeCameraId
                    + ", requestedTexture=" + width + "x" + height
                    + ", jpegSizes=" + describeSizes(Arrays.asList(jpegOutputSizes))
                    + ", previewSizes=" + describeSizes(Arrays.asList(previewOutputSizes))
                    + ", rawSupported=" + rawCapabilityReported
                    + ", rawOutputEnabled=" + rawOutputEnabled
                    + ", jpegOutputEnabled=" + jpegOutputEnabled
                    + ", rawSizes=" + (rawOutputSizes == null ? "null" : describeSizes(Arrays.asList(rawOutputSizes)))
                    + ", yuvSizes=" + (analysisOutputSizes == null ? "null" : describeSizes(Arrays.asList(analysisOutputSizes)))
                    + ", realtimePreviewOutputEnabled=" + realtimePreviewOutputEnabled
                    + ", cameraAnalysisFrameDeliveryEnabled=" + analysisDeliveryEnabled
                    + ", cameraAnalysisOutputPrepared=" + analysisOutputPrepared
                    + ", realtimePreviewSurfaceAvailable=" + isRealtimePreviewSurfaceAvailable()
                    + ", zslSessionDisabled=" + zslSessionDisabled
                    + ", zslPreviewAnalysisEnabled=false");

            final Size optimalRawSize;
            final ImageReader newRawReader;
            if (rawOutputSizes != null && rawOutputSizes.length > 0) {
                // Guarded by the length check, so max always has at least one element.
                optimalRawSize = Collections.max(Arrays.asList(rawOutputSizes), new KeyedComparator(0));
                // The RAW reader holds up to 3 images. No listener is attached here; only the
                // handler is given.
                newRawReader = ImageReader.newInstance(optimalRawSize.getWidth(), optimalRawSize.getHeight(), ImageFormat.RAW_SENSOR, 3);
                newRawReader.setOnImageAvailableListener(null, stillCaptureHandler);
            } else {
                if (rawCapabilityReported) {
                    Logger.warn("CameraManagerHelper", "setupCameraOutputs: RAW capability exists but RAW_SENSOR sizes are empty.");
                }
                optimalRawSize = null;
                newRawReader = null;
            }

            // CONTROL_ZOOM_RATIO_RANGE exists from API 30 on.
            final Range<Float> cameraZoomRange = Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                    ? null : activeCameraCharacteristics.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
            // This is null before API 30 or when the key is absent, and is passed on to the scale
            // factor computation as null.
            final Float maxZoomRatio = cameraZoomRange != null ? cameraZoomRange.getUpper() : null;
            final float opticalSmallSizeScaleRatio = LumaUtils.computeScaleFactor(optimalCameras, maxZoomRatio, buildDeviceInfo(cameraLensInfo), activeCameraId);

            final boolean advertisedFlash = selectedItem.flashSupported;
            // The home record is looked up only for the back facing. For the front facing, both
            // logicalHome and separate ultra-wide routing are therefore false.
            final FocalLengthRecord homeRecord = isBack ? cameraLensInfo.homeRecord(optimalCameras) : null;
            final boolean logicalHome = homeRecord != null && homeRecord.flashSupported;
            final boolean separateUltraWidePhysicalRouting = selection.route() != null
                    && selection.route().kind == 6
                    && homeRecord != null
                    && !activeCameraId.equals(homeRecord.cameraId);
            final String manufacturer = Build.MANUFACTURER;
            final String brand = Build.BRAND;
            final boolean rawPhysicalRouting = selection.route() != null && selection.route().kind == 2;
            final boolean flashEffective = CameraUtils.allowsHuaweiOverride(
                    isBack, rawPhysicalRouting, separateUltraWidePhysicalRouting, advertisedFlash, logicalHome);
            // True when flash is treated as available even though the selected camera itself does
            // not advertise it.
            final boolean rawFlashInherited = flashEffective && !advertisedFlash;
            Logger.info("CameraManagerHelper", "setupCameraOutputs: flashCapability camera="
                    + activeCameraId + ", advertised=" + advertisedFlash
                    + ", logicalHome=" + logicalHome
                    + ", rawPhysicalRouting=" + rawPhysicalRouting
                    + ", separateUltraWidePhysicalRouting=" + separateUltraWidePhysicalRouting
                    + ", huaweiRawInherited=" + rawFlashInherited
                    + ", effective=" + flashEffective);

            final Size nativePreviewAspectRatio = computeAspectRatio(largestPicture.getWidth(), largestPicture.getHeight());
            final Size textureAspectRatio = computeAspectRatio(width, height);
            final Size preferredPreviewAspectRatio = choosePreviewAspectRatio(textureAspectRatio, selectedSensorOrientation, nativePreviewAspectRatio);
            // Texture dimensions mapped into the sensor's orientation.
            final int[] sensorOrientedTexture = CameraUtils.orientedSize(width, height, selectedSensorOrientation);

            Logger.info("CameraManagerHelper", "setupCameraOutputs: selecting preview, requestedTexture="
                    + width + "x" + height
                    + ", targetPreview=" + sensorOrientedTexture[0] + "x" + sensorOrientedTexture[1]
                    + ", largestJpeg=" + largestPicture
                    + ", textureAspectRatio=" + textureAspectRatio
                    + ", nativePreviewAspectRatio=" + nativePreviewAspectRatio
                    + ", preferredPreviewAspectRatio=" + preferredPreviewAspectRatio
                    + ", sensorOrientation=" + selectedSensorOrientation
                    + ", textureState=" + describeTextureView(textureView));

            // Compared against the sensor-oriented texture size, so that portrait textures match
            // landscape sensor sizes.
            Size optimalPreviewSize = chooseOptimalSize(previewOutputSizes,
                    sensorOrientedTexture[0], sensorOrientedTexture[1], preferredPreviewAspectRatio);

            // Camera "3" on the back facing may use a 3840x2880 preview when the zoom profile asks for it.
            if (buildDeviceInfo(cameraLensInfo).prefersFullResolutionPreview() && isBack
                    && !rawStyleZoomRouting && "3".equals(activeCameraId)) {
                // The full-resolution preview replaces the chosen size only if exactly 3840x2880
                // is listed. Otherwise the chooseOptimalSize result is kept.
                for (Size s : previewOutputSizes) {
                    if (s.getWidth() == 3840 && s.getHeight() == 2880) {
                        optimalPreviewSize = s;
                        break;
                    }
                }
            }

            Size maxRealtimeFrameSize = chooseAnalysisSize(analysisOutputSizes, optimalPreviewSize);

            // The buffer is built before the reader, because the catch below needs it to exist so
            // that it can close it.
            ImageBuffer nextAnalysisBuffer = new ImageBuffer(analysisModeFor(maxRealtimeFrameSize));
            ImageReader newYuvReader = null;
            if (maxRealtimeFrameSize != null) {
                try {
                    newYuvReader = ImageReader.newInstance(
                            maxRealtimeFrameSize.getWidth(), maxRealtimeFrameSize.getHeight(),
                            ImageFormat.YUV_420_888, 3);
                    Logger.info("CameraManagerHelper", "setupCameraOutputs: YUV reader size=" + maxRealtimeFrameSize
                            + ", maxImages=3, zslAnalysis=false");
                    // The background thread is started only after the YUV reader has been created.
                    startZslBackgroundThread();
                    final boolean applyMainCameraBrightnessFix = isFacingEligible(isBack);
                    // A new analysis generation is taken before the listener is attached, so the
                    // listener carries a value that no earlier reader's listener holds.
                    final long sessionFrameCounter = analysisGeneration.incrementAndGet();
                    // Reset before the new reader can deliver a frame, so no frame index from the
                    // previous reader carries over.
                    lastAnalysisFrame.set(-1L);
                    newYuvReader.setOnImageAvailableListener(new RealtimeFrameListener(this, selectedSensorOrientation,
                            applyMainCameraBrightnessFix, sessionFrameCounter, generation), analysisHandler);
                } catch (IllegalArgumentException | IllegalStateException e) {
                    Logger.warn("CameraManagerHelper", "setupCameraOutputs: create realtime preview/ZSL YUV reader failed.", e);
                    // The buffer built for the failed size is closed before it is replaced.
                    // Setting the size to null also makes yuvSize publish as null below.
                    nextAnalysisBuffer.close();
                    nextAnalysisBuffer = new ImageBuffer(6);
                    reportAnalysisUnavailable("yuv_reader_create_failed");
                    maxRealtimeFrameSize = null;
                    newYuvReader = null;
                }
            } else if (yuvEnabled) {
                reportAnalysisUnavailable("yuv_output_size_unavailable");
            }

            ImageReader newJpegReader = null;
            if (jpegOutputEnabled) {
                // The JPEG reader holds up to 2 images. When JPEG output is disabled it stays
                // null, and the old reader is still closed below.
                newJpegReader = ImageReader.newInstance(largestPicture.getWidth(), largestPicture.getHeight(), ImageFormat.JPEG, 2);
                newJpegReader.setOnImageAvailableListener(null, stillCaptureHandler);
            }

            // Publish the new readers first, then close the old ones.
            final ImageReader oldJpeg = jpegReader;
            final ImageReader oldRaw = rawReader;
            final ImageReader oldYuv = yuvReader;
            final ImageBuffer oldAnalysisBuffer = analysisBuffer;

            jpegReader = newJpegReader;
            rawReader = newRawReader;
            yuvReader = newYuvReader;
            analysisBuffer = nextAnalysisBuffer;
            // These record which outputs the readers just built actually cover, so later changes
            // to the enabled flags can be told apart from what is configured.
            rawOutputConfigured = rawOutputEnabled;
            jpegOutputConfigured = jpegOutputEnabled;
            // Each old reader is closed in its own try, so a failing close is logged and does not
            // stop the others from closing or abort setup.
            if (oldJpeg != null) {
                try {
                    oldJpeg.close();
                } catch (Exception e) {
                    Logger.warn("CameraManagerHelper", "setupCameraOutputs: close old JPEG reader failed.", e);
                }
            }
            if (oldRaw != null) {
                try {
                    oldRaw.close();
                } catch (Exception e) {
                    Logger.warn("CameraManagerHelper", "setupCameraOutputs: close old RAW reader failed.", e);
                }
            }
            if (oldYuv != null) {
                try {
                    oldYuv.close();
                } catch (Exception e) {
                    Logger.warn("CameraManagerHelper", "setupCameraOutputs: close old YUV reader failed.", e);
                }
            }
            if (oldAnalysisBuffer != null) oldAnalysisBuffer.close();

            // This must run before cameraId is overwritten below, because it compares the previous
            // id with the new one. On a switch, AWB capability flags are cleared and the last AWB
            // result goes back to 5500 K with zero tint.
            if (shouldResetWhiteBalance(this.cameraId, activeCameraId)) {
                autoCalibrated = false;
                cctSupported = false;
                awbLocked = false;
                awbLockSupported = false;
                lastAwbKelvin = 5500;
                lastAwbTint = 0;
            }
            // Assigned only after the white balance check above has read the old value.
            this.cameraId = activeCameraId;
            onCameraIdApplied(activeCameraId);
            this.sensorOrientation = selectedSensorOrientation;
            zoomState.setScaleFactor(opticalSmallSizeScaleRatio);
            this.flashAvailable = flashEffective;
            this.flashAdvertised = advertisedFlash;
            this.huaweiRawInherited = rawFlashInherited;
            this.previewSize = optimalPreviewSize;
            this.jpegSize = largestPicture;
            this.rawSize = optimalRawSize;
            this.yuvSize = maxRealtimeFrameSize;
            // RAW counts as available only when a reader was actually created, not merely when RAW
            // is reported.
            this.rawAvailable = (newRawReader != null);
            // Always false after this method runs.
            this.zslAvailable = false;
            this.cameraCharacteristics = activeCameraCharacteristics;
            this.zoomRatioRange = cameraZoomRange;
            loadLensInfo();

            this.cameraStateMachine = CameraUtils.readCapabilities(activeCameraCharacteristics);
            colorSpaceLocked = false;
            colorSpaceName = displayColorSpace(activeCameraCharacteristics);
            colorSpaceDescription = describeColorSpaces(activeCameraCharacteristics);
            this.displayP3Supported = supportsDisplayP3(activeCameraCharacteristics);
            // Cleared under the map's own monitor on every rebuild of the outputs.
            synchronized (cachedRecords) {
                this.cachedRecords.clear();
            }

            final CameraCaptureActivity callback = this.callbackActivity;
            // The zoom update is posted to the UI thread, but the flash update runs on the calling
            // thread.
            if (callback != null) {
                float zoomLevel = zoomState.zoomLevel;
                float maxFocal = zoomState.maxFocal;
                callback.runOnUiThread(new ZoomUpdateTask(callback, isBack, zoomLevel, maxFocal));
                this.callbackActivity.updateFlashAvailability(flashAvailable);
            }

            Logger.info("CameraManagerHelper", "setupCameraOutputs: maxFocal=" + zoomState.maxFocal
                    + ", camera=" + this.cameraId
                    + ", sensorOrientation=" + this.sensorOrientation
                    + ", requestedTexture=" + width + "x" + height
                    + ", jpeg=" + largestPicture
                    + ", jpegOutputEnabled=" + jpegOutputEnabled
                    + ", preview=" + optimalPreviewSize
                    + ", yuv=" + maxRealtimeFrameSize
                    + ", realtimePreviewOutputEnabled=" + realtimePreviewOutputEnabled
                    + ", textureAspectRatio=" + textureAspectRatio
                    + ", previewNativeAspectRatio=" + nativePreviewAspectRatio
                    + ", preferredPreviewAspectRatio=" + preferredPreviewAspectRatio
                    + ", rawAvailable=" + rawAvailable
                    + ", zslAvailable=" + zslAvailable
                    + ", rawSize=" + rawSize
                    + ", yuvSize=" + yuvSize
                    + ", rawSessionDisabled=" + rawSessionDisabled
                    + ", zslPreviewAnalysisEnabled=false");
        } catch (CameraAccessException | IllegalArgumentException | IllegalStateException e) {
            Logger.error("CameraManagerHelper", "setupCameraOutputs: " + e.getMessage(), e);
            reportSetupFailure("Camera setup failed: " + e.getMessage());
            return false;
        }
        return true;
    }

    /** Upper bound of the lens zoom range, or 1.0 when unknown. */
    public final float getMaxZoomRatio() {
        final CameraLensInfo lensInfo = zoomState.lensInfo;
        final Range zoomRange = lensInfo != null ? lensInfo.zoomRange : null;
        // Returns 1.0 when either lensInfo or its range is null.
        return zoomRange == null ? 1.0f : (Float) zoomRange.getUpper();
    }

    /** One-line summary of the camera state for logs. */
    public final String describeState() {
        return "cameraId=" + cameraId
                + ", isBack=" + isBack
                + ", previewSize=" + previewSize
                + ", texture=" + describeTextureView(textureView)
                + ", lifecycleGeneration=" + lifecycleGeneration.get()
                + ", sessionGeneration=" + sessionGeneration
                + ", isOpening=" + openInProgress
                + ", sessionConfigured=" + sessionConfigured
                + ", previewRestartInFlight=" + previewRestartInFlight.get()
                + ", switchReleaseInFlight=" + switchReleaseInFlight.get()
                + ", rawStyleZoomRouting=" + rawStyleZoomRouting
                + ", realtimePreviewOutput=" + realtimePreviewOutputEnabled
                + ", realtimeReconfigurationPending=" + realtimeReconfigurationPending
                + ", pendingReopen=" + describeRequest((CameraSession) pendingReopen.get())
                + ", awbEnabled=" + awbEnabled
                + ", kelvin=" + kelvin
                + ", tint=" + tint
                + ", evIndex=" + evIndex
                + ", wbPath=" + whiteBalancePath;
    }

    /** Rotation to write into captured JPEGs, from sensor orientation and device rotation. */
    public final int getJpegOrientation() {
        // The result stays in 0..359 when both orientations are in that range.
        int jpegOrientation;
        if (isBack) {
            // Java's % keeps the sign of the left operand, so 360 is added first to keep the
            // result in 0..359 for inputs in that range. Example: sensor 90, device 270 gives (90
            // - 270 + 360) % 360 = 180.
            jpegOrientation = (sensorOrientation - physicalOrientation + 360) % 360;
        } else {
            // Front sensors are mirrored, so the device rotation is added rather than subtracted.
            // Example: sensor 270, device 90 gives 360 % 360 = 0.
            jpegOrientation = (sensorOrientation + physicalOrientation) % 360;
        }
        Logger.info("CameraManagerHelper", "getJpegOrientation: sensor=" + sensorOrientation
                + ", physical=" + physicalOrientation
                + " -> " + jpegOrientation);
        return jpegOrientation;
    }
}
