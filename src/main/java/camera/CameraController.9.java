package camera;

import ai.ellalin.lumaq.diagnostics.DimensionHolder;
import android.graphics.ColorSpace;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.ColorSpaceTransform;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.RggbChannelVector;
import android.hardware.camera2.params.SessionConfiguration;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import com.xiaomi.camera.sdk.MiCamera;
import app.imaging.ImageUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import app.util.Logger;
import app.util.ThreadPools;
import zoom.CameraDeviceInfo;
import zoom.CameraLensInfo;
import zoom.CropRegion;
import zoom.ZoomParams;
import zoom.ZoomRequest;

// Camera2 helper: calibrated white balance, flash and exposure settings, lens selection requests,
// session creation with an optional color space, and preview restart handling.
public final class CameraController {
  public SwipeHintController activeRequest;
  public volatile ImageSource creativeVisionOutput;
  public CameraCharacteristics cameraCharacteristics;
  public Range exposureRange;
  public CameraDevice cameraDevice;
  public Handler backgroundHandler;
  public CameraCaptureSession captureSession2;
  public String cameraId;
  public Size previewSize2;
  public Handler backgroundHandler2;
  public ImageReader rawReader;
  public ImageReader yuvReader;
  public TextureView textureView;
  public FocalLengthTable backCameras;
  public FocalLengthTable frontCameras;
  public volatile long lastCaptureNanos;
  public final CaptureState settings;
  public volatile boolean closing;
  public volatile boolean zslSessionDisabled;
  public volatile boolean analysisDeliveryEnabled;
  public final Object stateLock;
  public final Object cameraSetLock;
  /**
   * Holds camera ids; guarded by cameraSetLock.
   */
  public final LinkedHashSet errorListeners;
  public volatile boolean rawCaptureEnabled;
  public volatile boolean configured;
  public volatile int captureGeneration;
  public boolean frontFacing;
  public volatile boolean sessionConfigured;
  public final ZoomParams zoomState;
  public String torchModeEnabled;
  public boolean aeLocked2;
  public int sensorOrientation;
  public int awbRetryCount;
  public volatile boolean aeLocked3;
  public volatile int manualKelvin;
  public volatile int manualTint;
  public volatile ColorSpaceTransform colorTransform;
  public volatile boolean focusLocked2;
  public volatile int compensationStepUev;
  public final DimensionHolder diagnostics;
  public final PendingState awbCalibration;
  public volatile int exposureCompensation;
  public volatile boolean closing2;
  public volatile String awbSource2;
  public volatile String whiteBalancePath;
  public final Object captureLock2;
  public long frameStartNs;
  public volatile int bracketingCaptureQuality;
  public volatile int awbMode;
  public int afMode2;
  public volatile boolean saveSingleFrameCache;
  public volatile boolean focusLocked;
  public volatile boolean cvDeliveryStopped;
  public volatile boolean lutApplied;
  public final LinkedHashMap cachedRecords;
  public ColorSpace.Named colorSpaceName;
  public volatile boolean colorSpaceLocked;
  public final AtomicBoolean openInProgress;
  public final AtomicInteger lifecycleGeneration;
  public final HashMap cameraCharacteristicsMap;
  public volatile Set activeKeys;
  public volatile Set supportedKeys;
  public volatile Set activeSurfaces;
  public volatile boolean awbLocked2;
  public final CaptureSequenceState frameGate;
  public final XiaomiCameraEngine cameraConfig;

  /**
   * Only front-facing cameras can return true. FLASH_MODE SINGLE (1) or TORCH (2), or AE mode
   * ON_ALWAYS_FLASH (3), count; auto-flash AE mode does not.
   */
  public final boolean needsFlashCapture(CaptureRequest.Builder builder) {
    if (!frontFacing) {
      return false;
    }
    Integer flashMode = builder.get(CaptureRequest.FLASH_MODE);
    Integer aeMode = builder.get(CaptureRequest.CONTROL_AE_MODE);
    if (flashMode != null && (flashMode == 1 || flashMode == 2)) {
      return true;
    }
    return aeMode != null && aeMode == 3;
  }

  /**
   * Flags are compared before they are stored. A restart is requested only when raw or JPEG output
   * actually changed; true means a restart was requested, though it may be deferred.
   */
  public final boolean updateStillCaptureOutputs(String reason, boolean rawEnabled, boolean jpegEnabled) {
    boolean stateChanged = rawCaptureEnabled != rawEnabled;
    boolean jpegChanged = configured != jpegEnabled;
    rawCaptureEnabled = rawEnabled;
    configured = jpegEnabled;
    Logger.info("CameraManagerHelper", "updateStillCaptureOutputs: raw=" + rawEnabled
            + ", jpeg=" + jpegEnabled
            + ", rawChanged=" + stateChanged
            + ", jpegChanged=" + jpegChanged
            + ", sessionConfigured=" + sessionConfigured
            + ", reason=" + reason);
    if (!stateChanged && !jpegChanged) {
      return false;
    }
    restartPreviewForStillCaptureOutputs(reason);
    return true;
  }

  /**
   * Returns false without touching the builder when there is no snapshot or a capability check
   * fails. AWB OFF and TRANSFORM_MATRIX mode are required for the manual gains and transform to
   * take effect.
   */
  public final boolean applyAeMode(CaptureRequest.Builder builder, int kelvin, int tint) {
    CameraParams snapshot = getActiveSnapshot();
    if (snapshot == null || !hasCapability(0) || !supportsColorCorrectionMode(0)) {
      return false;
    }
    RggbChannelVector gains = calibratedWhiteBalanceGains(snapshot, kelvin, tint);
    // The keys below are set after the base controls, so their values are the last ones written
    // for these keys.
    applyBaseControls(builder);
    builder.set(CaptureRequest.CONTROL_AWB_MODE, 0);
    builder.set(CaptureRequest.COLOR_CORRECTION_MODE, 0);
    builder.set(CaptureRequest.COLOR_CORRECTION_GAINS, gains);
    builder.set(CaptureRequest.COLOR_CORRECTION_TRANSFORM, snapshot.colorTransform);
    whiteBalancePath = "calibrated_auto_snapshot";
    Logger.info("CameraManagerHelper", "applyCalibratedAutoSnapshotWhiteBalance: path=" + whiteBalancePath
            + ", kelvin=" + kelvin + ", tint=" + tint + ", gains=" + gains
            + ", transformApplied=true");
    return true;
  }

  /**
   * Attempt order: with an analysis surface, a vendor session and then a Camera2
   * SessionConfiguration; without one, a vendor session, then an API 34+ color-space session, then
   * the plain surface-list call. Vendor failures never propagate; they fall through to the next
   * Camera2 call.
   */
  public final void createSessionWithOptionalColorSpace(ArrayList outputs, CaptureRequest.Builder builder, Surface primarySurface, Surface analysisSurface, SessionStateCallback callback) throws CameraAccessException {
    XiaomiCameraEngine capture = cameraConfig;
    capture.applyCommonParameters(builder, cameraId);
    // A locked color space means no explicit color space is requested; the session uses the
    // default.
    ColorSpace.Named preferredColorSpace = colorSpaceLocked ? null : colorSpaceName;
    ArrayList<OutputConfiguration> configurations = null;
    boolean sharedOutput = analysisSurface != null;
    // && binds tighter than ||, so configurations are built whenever an analysis surface exists,
    // or on API 34+ with a color space and a handler. The API 34 branch below repeats that second
    // condition, so it never sees a null list.
    if (sharedOutput || Build.VERSION.SDK_INT >= 34 && preferredColorSpace != null && backgroundHandler != null) {
      configurations = new ArrayList<>();
      for (Object surfaceObject : outputs) {
        Surface surface = (Surface) surfaceObject;
        // The analysis surface gets no output of its own; it is attached to the primary output's
        // configuration through surface sharing.
        if (surface == analysisSurface) {
          continue;
        }
        OutputConfiguration configuration = new OutputConfiguration(surface);
        // The analysis surface shares the primary preview output.
        if (sharedOutput && surface == primarySurface) {
          configuration.enableSurfaceSharing();
          configuration.addSurface(analysisSurface);
        }
        configurations.add(configuration);
      }
    }
    // Shared output without a handler skips this block. The vendor and API 34 paths both need the
    // handler, so that case ends in createCaptureSessionByOutputConfigurations.
    if (sharedOutput && backgroundHandler != null) {
      SessionConfiguration sessionConfig = new SessionConfiguration(SessionConfiguration.SESSION_REGULAR, configurations, new HandlerExecutor(backgroundHandler), callback);
      if (Build.VERSION.SDK_INT >= 34 && preferredColorSpace != null) {
        sessionConfig.setColorSpace(preferredColorSpace);
      }
      String requestedCameraId = cameraId;
      if (requestedCameraId != null) {
        CameraDevice device = cameraDevice;
        if (device != null && capture.isCameraAvailable(requestedCameraId)) {
          MiCamera sdk = capture.sdk;
          if (sdk != null) {
            try {
              sdk.createCaptureSession(65290, device, 1, sessionConfig);
              Logger.info("XIAOMI_CAMERA_ENGINE", "createCaptureSession: cameraId=" + requestedCameraId + "; sessionConfiguration=true");
              Logger.info("CameraManagerHelper", "XIAOMI_CAMERA_ENGINE createSessionWithOptionalColorSpace: shared vendor session");
              return;
            } catch (CameraAccessException | LinkageError | RuntimeException e) {
              Logger.log(5, "XIAOMI_CAMERA_ENGINE", "createCaptureSession: configured vendor path failed; use Camera2 fallback. cameraId=".concat(requestedCameraId), e);
            }
          }
        }
      }
      // Reached when the camera id or device is missing, the vendor camera is unavailable, the SDK
      // is absent, or the vendor call threw.
      SessionConfiguration sessionConfig2 = new SessionConfiguration(SessionConfiguration.SESSION_REGULAR, configurations, new HandlerExecutor(backgroundHandler), callback);
      if (Build.VERSION.SDK_INT >= 34 && preferredColorSpace != null) {
        sessionConfig2.setColorSpace(preferredColorSpace);
      }
      Logger.info("CameraManagerHelper", "createSessionWithOptionalColorSpace: colorSpace=" + preferredColorSpace + ", sharedRealtimePreviewOutput=true");
      cameraDevice.createCaptureSession(sessionConfig2);
      return;
    }
    String requestedCameraId = cameraId;
    if (requestedCameraId != null) {
      CameraDevice device = cameraDevice;
      Handler handler = backgroundHandler;
      if (device != null && handler != null && capture.isCameraAvailable(requestedCameraId)) {
        MiCamera sdk = capture.sdk;
        if (sdk != null) {
          try {
            sdk.createCaptureSession(65290, device, builder, outputs, new androidx.compose.ui.text.input.b_2(handler, 2), callback);
            Logger.info("XIAOMI_CAMERA_ENGINE", "createCaptureSession: cameraId=" + requestedCameraId + "; surfaces=" + outputs.size());
            Logger.info("CameraManagerHelper", "XIAOMI_CAMERA_ENGINE createSessionWithOptionalColorSpace: vendor session");
            return;
          } catch (CameraAccessException | LinkageError | RuntimeException e) {
            Logger.log(5, "XIAOMI_CAMERA_ENGINE", "createCaptureSession: vendor path failed; use Camera2 fallback. cameraId=".concat(requestedCameraId), e);
          }
        }
      }
    }
    if (Build.VERSION.SDK_INT >= 34 && preferredColorSpace != null && backgroundHandler != null) {
      SessionConfiguration sessionConfig = new SessionConfiguration(SessionConfiguration.SESSION_REGULAR, configurations, new HandlerExecutor(backgroundHandler), callback);
      sessionConfig.setColorSpace(preferredColorSpace);
      Logger.info("CameraManagerHelper", "createSessionWithOptionalColorSpace: colorSpace=" + preferredColorSpace);
      cameraDevice.createCaptureSession(sessionConfig);
      return;
    }
    if (sharedOutput) {
      Logger.info("CameraManagerHelper", "createSessionWithOptionalColorSpace: colorSpace=default, sharedRealtimePreviewOutput=true");
      cameraDevice.createCaptureSessionByOutputConfigurations(configurations, callback, backgroundHandler);
    } else {
      Logger.info("CameraManagerHelper", "createSessionWithOptionalColorSpace: colorSpace=default");
      cameraDevice.createCaptureSession(outputs, callback, backgroundHandler);
    }
  }

  public final boolean isCalibratedSnapshotAllowed(boolean activeRequested) {
    return computeCaptureMode(activeRequested) != 1 && !shouldSkipCalibratedSnapshot();
  }

  /**
   * Release runs on the named lifecycle pool, off the calling thread.
   */
  public final void releaseCameraAsync(String reason, boolean resumePreview) {
    ThreadPools.executeNamed("camera.lifecycle.release", new CameraCreativeHostApiV3Delegate(0, this, resumePreview, reason));
  }

  /**
   * Unlike applyAeMode, nothing is checked here and the profile may be null. The transform falls
   * back to the controller's own field; when both are null the transform key is left unchanged.
   */
  public final void applyWhiteBalance(CaptureRequest.Builder builder, int kelvin, int tint) {
    whiteBalancePath = "calibrated_gains";
    Logger.info("CameraManagerHelper", "applyWhiteBalance: path=" + whiteBalancePath
            + ", kelvin=" + kelvin + ", tint=" + tint
            + ", cctSupported=" + supportsColorTemperature());
    builder.set(CaptureRequest.CONTROL_AWB_MODE, 0);
    builder.set(CaptureRequest.COLOR_CORRECTION_MODE, 0);
    CameraParams profile = getActiveSnapshot();
    builder.set(CaptureRequest.COLOR_CORRECTION_GAINS, calibratedWhiteBalanceGains(profile, kelvin, tint));
    ColorSpaceTransform transform = profile != null ? profile.colorTransform : colorTransform;
    if (transform != null) {
      builder.set(CaptureRequest.COLOR_CORRECTION_TRANSFORM, transform);
    }
  }

  public final ZoomRequest buildCaptureParams(int focalLength35mm, float zoomRatio, boolean applyCapturePostWork, boolean noiseSuppressionEnabled) {
    CameraLensInfo cameraConfiguration = zoomState.lensInfo;
    // Lens info is built lazily on first use.
    if (cameraConfiguration == null) {
      buildCaptureSettings();
      cameraConfiguration = zoomState.lensInfo;
    }
    FocalLengthTable records = frontFacing ? frontCameras : backCameras;
    // A missing table becomes an empty one, so the request never carries a null table.
    FocalLengthTable table = records == null ? new FocalLengthTable(Collections.EMPTY_LIST) : records;
    Range exposure = exposureRange;
    CameraCharacteristics characteristics = cameraCharacteristics;
    Rect activeArraySize = characteristics != null ? characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE) : null;
    Rect captureCropRect = null;
    if (applyCapturePostWork) {
      Size previewSize = previewSize2;
      // Center-crop the active array to the preview aspect ratio when they differ noticeably.
      if (activeArraySize != null && previewSize != null && activeArraySize.width() > 0 && activeArraySize.height() > 0
              && previewSize.getWidth() > 0 && previewSize.getHeight() > 0
              && !aspectRatioMatches(new Size(activeArraySize.width(), activeArraySize.height()), previewSize)) {
        // Worked example: a 4000x3000 array with 1920x1080 preview gives height
        // round(1080*4000/1920) = 2250, rect (0,375)-(4000,2625). With 1080x1920 preview the
        // height would be 7111, so height is clamped to 3000 and width becomes
        // round(1080*3000/1920) = 1688.
        int cropWidth = activeArraySize.width();
        int cropHeight = Math.round((float) (previewSize.getHeight() * cropWidth) / previewSize.getWidth());
        if (cropHeight > activeArraySize.height()) {
          cropHeight = activeArraySize.height();
          cropWidth = Math.round((float) (previewSize.getWidth() * cropHeight) / previewSize.getHeight());
        }
        cropWidth = Math.max(1, Math.min(cropWidth, activeArraySize.width()));
        cropHeight = Math.max(1, Math.min(cropHeight, activeArraySize.height()));
        // No crop is made when both axes are within 4 px of the full array; the crop rect then
        // stays null.
        if (activeArraySize.width() - cropWidth > 4 || activeArraySize.height() - cropHeight > 4) {
          int left = (activeArraySize.width() - cropWidth) / 2 + activeArraySize.left;
          int top = (activeArraySize.height() - cropHeight) / 2 + activeArraySize.top;
          captureCropRect = new Rect(left, top, cropWidth + left, cropHeight + top);
        }
      }
    }
    CameraCharacteristics currentCharacteristics = cameraCharacteristics;
    boolean logicalMultiCamera = currentCharacteristics != null && hasPhysicalCameras(currentCharacteristics);
    ZoomRequest request = new ZoomRequest(focalLength35mm, zoomRatio, frontFacing, table, cameraConfiguration, buildDeviceInfo(cameraConfiguration));
    request.cameraId = cameraId;
    boolean awbLockRequested = awbLocked2;
    boolean torchOn = "on".equals(torchModeEnabled);
    boolean aeLocked = aeLocked2;
    request.awbLockRequested = awbLockRequested;
    request.torchOn = torchOn;
    request.aeLocked = aeLocked;
    request.awbLockActive = awbLocked2;
    request.primaryLensId = zoomState.primaryLensId;
    request.fallbackLensId = zoomState.fallbackLensId;
    request.noiseSuppressionEnabled = noiseSuppressionEnabled;
    CropRegion captureCropRegion = toCropRect(captureCropRect);
    request.applyCapturePostWork = applyCapturePostWork;
    request.captureCropRegion = captureCropRegion;
    Float exposureLower = exposure != null ? (Float) exposure.getLower() : null;
    Float exposureUpper = exposure != null ? (Float) exposure.getUpper() : null;
    CropRegion activeArrayRegion = toCropRect(activeArraySize);
    request.exposureRangeLower = exposureLower;
    request.exposureRangeUpper = exposureUpper;
    request.logicalMultiCamera = logicalMultiCamera;
    request.activeArrayRegion = activeArrayRegion;
    float sensorWidthMm = zoomState.sensorWidthMm;
    float sensorHeightMm = zoomState.sensorHeightMm;
    ZoomParams params = zoomState;
    CropRegion sensorRegion = params.sensorRegion;
    request.sensorWidthMm = sensorWidthMm;
    request.sensorHeightMm = sensorHeightMm;
    request.sensorRegion = sensorRegion;
    request.physicalIds = params.physicalIds;
    return new ZoomRequest(request);
  }

  /**
   * A null camera id is never tracked. The set is read under cameraSetLock.
   */
  public final boolean isCameraTracked() {
    String activeCameraId = cameraId;
    if (activeCameraId == null) {
      return false;
    }
    synchronized (cameraSetLock) {
      return errorListeners.contains(activeCameraId);
    }
  }

  /**
   * A non-finite or non-positive zoom becomes 1.0. When a dedicated lens record is found, the
   * logical zoom is held at 1.0 or more: a zoom of 0.6 routes with 1.0.
   */
  public final RawZoomCaptureRoute resolveFlashZoomParams(float zoomRatio) {
    ZoomRequest request = buildCaptureParams(5, zoomRatio, false, false);
    float safeZoom = request.zoomRatio;
    if (!Float.isFinite(safeZoom) || !(safeZoom > 0.0f)) {
      safeZoom = 1.0f;
    }
    FocalLengthRecord huaweiSelection = ImageUtils.findHuaweiLens(request);
    if (huaweiSelection != null) {
      float flashLogicalZoom = Math.max(1.0f, safeZoom);
      return new RawZoomCaptureRoute(
              safeZoom,
              1.0f,
              flashLogicalZoom,
              flashLogicalZoom,
              huaweiSelection.cameraId,
              true,
              "huawei_raw_flash_logical_provider");
    }
    return ImageUtils.buildLensSelection(request);
  }

  /**
   * True only when aeLocked3 is clear, there is no snapshot for the active camera, manual white
   * balance is exactly 5500 with tint 0, and capability 1 is present.
   */
  public final boolean isDaylightWhiteBalanceNeeded() {
    if (!aeLocked3) {
      boolean ultraWideZoom = isUltraWideZoomDevice();
      boolean snapshotActive = isSnapshotForActiveCamera();
      int kelvin = manualKelvin;
      int tint = manualTint;
      if (ultraWideZoom && !snapshotActive && kelvin == 5500 && tint == 0 && hasCapability(1)) {
        return true;
      }
    }
    return false;
  }

  public final CameraDeviceInfo buildDeviceInfo(CameraLensInfo deviceConfig) {
    int deviceApiLevel = Build.VERSION.SDK_INT;
    String lensId = deviceConfig.lensId;
    Float focalLength = deviceConfig.focalLength;
    Float aperture = deviceConfig.aperture;
    boolean multiLensRear = cameraConfig.isMultiLensRearCamera(cameraId, cameraCharacteristics);
    return new CameraDeviceInfo(deviceApiLevel, lensId, focalLength, aperture, multiLensRear);
  }

  /**
   * A null camera id becomes "". Matching devices get one suffix for zoom strictly between 0 and
   * 1, and the other for NaN, zero, negative or 1 and above.
   */
  public final String resolveCameraIdForDevice(float zoomRatio) {
    boolean multiLensRear = cameraConfig.isMultiLensRearCamera(cameraId, cameraCharacteristics);
    String resolvedCameraId = cameraId == null ? "" : cameraId;
    boolean isXiaomiDevice = ImageUtils.isXiaomiDevice(
            Build.MANUFACTURER,
            Build.BRAND,
            Build.MODEL,
            Build.DEVICE,
            multiLensRear);
    if (!isXiaomiDevice) {
      return resolvedCameraId;
    }
    return resolvedCameraId.concat(Float.isFinite(zoomRatio) && zoomRatio > 0f && zoomRatio < 1f
            ? "#xiaomi15_ultra_wide"
            : "#xiaomi15_wide");
  }

  /**
   * Requires front-facing, API 30+ (when CONTROL_ZOOM_RATIO_RANGE appeared), a manufacturer or
   * brand match, exactly one focal length, and a zoom range reaching below 1x.
   */
  public final boolean isUltraWideZoomDevice() {
    if (!frontFacing
            || Build.VERSION.SDK_INT < 30
            || !isHonorDevice(Build.MANUFACTURER) && !isHonorDevice(Build.BRAND)
            || cameraCharacteristics == null) {
      return false;
    }
    float[] physicalFocals = cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
    // Only a single reported focal length qualifies.
    if (physicalFocals == null || physicalFocals.length != 1) {
      return false;
    }
    Range<Float> zoomRatioRange = cameraCharacteristics.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
    return zoomRatioRange != null && zoomRatioRange.getLower() < 1f;
  }

  /**
   * Returns 0 when no request is active; read under stateLock.
   */
  public final long getLastTimestamp() {
    synchronized (stateLock) {
      SwipeHintController request = activeRequest;
      return request == null ? 0L : request.timestamp;
    }
  }

  /**
   * Skips when the device qualifies but daylight balance is not forced, and no calibrated snapshot
   * balance is in effect.
   */
  public final boolean shouldSkipCalibratedSnapshot() {
    return !aeLocked3 && isUltraWideZoomDevice() && !isDaylightWhiteBalanceNeeded()
            && (getActiveSnapshot() == null || !"calibrated_auto_snapshot".equals(whiteBalancePath));
  }

  /**
   * The view is stored before any early return, so a skipped or coalesced request still leaves the
   * latest view for the next restart.
   */
  public final void restartPreviewAsync(TextureView root, String reason, boolean force) {
    textureView = root;
    Logger.info("CameraManagerHelper", "restartPreviewAsync: request reason=" + reason + ", resumePausedPreview=" + force
        + ", " + describeState() + ", lifecycleGeneration=" + lifecycleGeneration.get()
            + ", sessionGeneration=" + captureGeneration + ", restartInFlight=" + openInProgress.get());
    if (!force && closing) {
      Logger.info("CameraManagerHelper", "restartPreviewAsync: skip paused zoom restart, reason=".concat(reason));
      return;
    }
    // A forced restart clears the paused flag so the preview can resume.
    if (force) {
      closing = false;
    }
    // Only one restart runs at a time. Requests arriving while one is in flight are dropped, not
    // queued.
    if (!openInProgress.compareAndSet(false, true)) {
      Logger.info("CameraManagerHelper", "restartPreviewAsync: coalesce reason=".concat(reason));
      return;
    }
    // Both generations go to the task so it can tell whether a newer lifecycle has replaced the
    // one it was started for.
    int previousGeneration = lifecycleGeneration.get();
    int generation = lifecycleGeneration.incrementAndGet();
    Logger.info("CameraManagerHelper", "restartPreviewAsync: accepted generation=" + generation
            + ", reason=" + reason
            + ", previousCameraId=" + cameraId
            + ", sessionGeneration=" + captureGeneration);
    ThreadPools.executeNamed("camera.lifecycle.release", new CallbackTask(this, root, previousGeneration, generation, reason));
  }

  public final boolean isXiaomi15Device() {
    return ImageUtils.isXiaomiDevice(
            Build.MANUFACTURER, Build.BRAND, Build.MODEL, Build.DEVICE,
            cameraConfig.isMultiLensRearCamera(cameraId, cameraCharacteristics));
  }

  /**
   * AE compensation is ignored while AE is off, so a missing or OFF AE mode is first restored
   * through applyFlashSettings.
   */
  public final void applyExposureCompensation(CaptureRequest.Builder builder) {
    if (builder == null) return;
    Integer aeMode = builder.get(CaptureRequest.CONTROL_AE_MODE);
    if (aeMode == null || aeMode == 0) {
      Logger.warn("CameraManagerHelper", "ensureAutoExposureEnabled: AE mode is " + aeMode
              + ", restoring auto AE before EV compensation.");
      applyFlashSettings(builder, false, false);
    }

    // The request takes the index in steps, not EV. The ev value is for the log only: with a 1/3
    // step and index 2 it logs about 0.667 while the key gets 2.
    float ev = getExposureCompensationStep() * awbRetryCount;
    Logger.info("CameraManagerHelper", "applyExposureCompensation: index=" + awbRetryCount + ", ev=" + ev);
    builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, awbRetryCount);
  }

  /**
   * Drains every queued raw image and closes each one, so the reader's image slots are free again.
   * A null reader discards nothing.
   */
  public final void discardPendingRawImages(String reason) {
    int discardedCount = 0;
    while (true) {
      Image image = null;
      try {
        ImageReader reader = rawReader;
        if (reader != null) {
          image = reader.acquireNextImage();
        }
        if (image == null) {
          break;
        }
        discardedCount++;
        image.close();
      } catch (IllegalStateException e) {
        Logger.log(5, "CameraManagerHelper", "discardPendingRawImages: failed, reason=" + reason, e);
        if (image != null) {
          image.close();
        }
        break;
      } catch (Throwable e) {
        if (image != null) {
          image.close();
        }
        throw e;
      }
    }
    if (discardedCount > 0) {
      Logger.info("CameraManagerHelper", "discardPendingRawImages: discarded=" + discardedCount + ", reason=" + reason);
    }
  }

  /**
   * While aeLocked3 is set, zoom is allowed only once the frame gate reports it is ready to
   * finish.
   */
  public final boolean canUseZoom() {
    return isUltraWideZoomDevice() && (!aeLocked3 || frameGate.isReadyToFinish());
  }

  /**
   * Defers when closing, when a restart is in flight, or when focusLocked is set. In that case
   * cvDeliveryStopped is left true to record the pending change.
   */
  public final void restartPreviewForStillCaptureOutputs(String reason) {
    if (closing || openInProgress.get() || focusLocked) {
      cvDeliveryStopped = true;
      Logger.info("CameraManagerHelper", "restartPreviewForStillCaptureOutputs: defer reason=".concat(reason));
      return;
    }
    TextureView view = textureView;
    // This return leaves no pending marker: without a configured session and an available view
    // there is nothing to restart.
    if (!sessionConfigured || view == null || !view.isAvailable() || closing) {
      return;
    }

    cvDeliveryStopped = false;
    lutApplied = false;
    // Set before scheduling so a second call defers until the flag is cleared.
    focusLocked = true;
    int generation = lifecycleGeneration.get();
    ThreadPools.executeNamed("camera.lifecycle.release", new ControllerTask(this, generation, reason, 0));
  }
}
