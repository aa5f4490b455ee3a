package app.camera;

import ai.ellalin.lumaq.diagnostics.DimensionHolder;
import android.graphics.ColorSpace;
import android.graphics.Matrix;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.RggbChannelVector;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Range;
import android.util.Rational;
import android.view.TextureView;
import androidx.media3.common.util.f_2;
import app.camera.model.CameraLensInfo;
import app.camera.model.LensSelection;
import app.camera.model.ZoomRequest;
import app.camera.model.ZoomState;
import app.camera.model.ZoomTarget;
import app.common.ValueTriple;
import app.onboarding.AlignmentBackend;
import app.onboarding.TelemetryPayloadSupplier;
import app.util.Logger;
import app.util.ThreadPools;
import diagnostics.Tracer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Main controller for camera operations.
 * Manages camera session, preview, and capture coordination.
 */
public final class CameraController {
  public static final CaptureRequest.Key VENDOR_COLOR_TEMPERATURE_KEY;
  public CameraCharacteristics cameraCharacteristics;
  public Range zoomRatioRange;
  public CameraSessionRequest activeSessionRequest;
  public HandlerThread backgroundThread;
  public CameraDevice cameraDevice;
  public int activeSessionGeneration;
  public Handler backgroundHandler;
  public CameraCaptureSession captureSession;
  public String cameraId;
  public HandlerThread stillCaptureThread;
  public CaptureRequest.Builder previewRequestBuilder;
  public Handler stillCaptureHandler;
  public HandlerThread zslBackgroundThread;
  public Handler zslBackgroundHandler;
  public ImageReader imageReader;
  public TextureView textureView;
  public LensOptics backLensOptics;
  public LensOptics frontLensOptics;
  public final WhiteBalanceTelemetry whiteBalanceTelemetry;
  public volatile boolean releasing;
  public final Object captureLock;
  /**
   * This maps a Long capture id to an Integer count of outstanding holds, guarded by captureLock.
   */
  public final LinkedHashMap pendingCaptureCounts;
  public volatile boolean previewActive;
  public volatile int captureGeneration;
  public boolean frontFacing;
  public volatile boolean sessionConfigured;
  public volatile Matrix previewTransform;
  public final ZoomState zoomState;
  public final AlignmentBackend lensRouter;
  public String flashMode;
  public int captureMode;
  public volatile boolean autoWhiteBalance;
  public volatile int manualKelvin;
  public volatile int manualTint;
  public volatile boolean oppoLensCalibrationPending;
  public volatile String oppoLensCalibrationCameraId;
  public volatile RggbChannelVector whiteBalanceGains;
  public volatile boolean manualWhiteBalanceApplied;
  public volatile boolean halAutoWhiteBalance;
  public volatile int previewFrameCount;
  public volatile int captureFrameCount;
  public volatile int pendingPrecaptureId;
  public volatile int flashState;
  public final DimensionHolder dimensionHolder;
  public final CaptureMetrics captureMetrics;
  public volatile int whiteBalanceRetryCount;
  public volatile int systemColorTemperature;
  public volatile int lastAwbState;
  public volatile boolean zslEnabled;
  public volatile String lastCaptureRoute;
  public volatile String whiteBalancePath;
  public final Object zslLock;
  public volatile int zslQueueDepth;
  public final LinkedHashMap captureStartTimes;
  public ColorSpace.Named colorSpace;
  public volatile boolean colorSpaceSupported;
  public List lensInfos;
  public final AtomicBoolean openInProgress;
  public final AtomicBoolean releaseRequested;
  /**
   * isCurrentSession compares session tokens against this value.
   */
  public final AtomicInteger sessionId;
  public volatile Set logicalCameraIds;
  public volatile Set physicalCameraIds;
  public volatile Set auxCameraIds;
  public final CaptureTracker captureTracker;

  public final LensSelection resolveLensSelection() {
    LensOptics backOptics = backLensOptics;
    LensOptics frontOptics = frontLensOptics;
    boolean front = this.frontFacing;
    Range range = zoomRatioRange;
    List lenses = this.lensInfos;
    Set logicalIds = this.logicalCameraIds;
    Set physicalIds = this.physicalCameraIds;
    Set auxIds = this.auxCameraIds;
    LensOptics optics;
    if (front) {
      optics = frontOptics;
    } else {
      optics = backOptics;
    }
    // Main lens: closest to a 26 mm equivalent focal length, preferring lenses that zoom below 0.9x.
    CameraLensInfo mainLens = null;
    float mainDistance = Float.MAX_VALUE;
    for (CameraLensInfo candidate : (List<CameraLensInfo>) lenses) {
      if (candidate.frontFacing == front) {
        float[] focalLengths = candidate.focalLengths;
        if (focalLengths.length != 0) {
          float distance = Float.MAX_VALUE;
          for (float focalLength : focalLengths) {
            // Distance is taken on the cropped focal length. With crop factor 6.0, a 4.3 mm lens
            // gives 25.8 mm, a distance of 0.2. The nearest of a lens's focal lengths counts.
            distance = Math.min(distance, Math.abs(focalLength * candidate.cropFactor - 26.0F));
          }
          Float candidateMinZoom = candidate.controlMinZoom;
          if (candidateMinZoom == null) {
            candidateMinZoom = candidate.minZoom;
          }
          Float mainMinZoom;
          if (mainLens != null) {
            mainMinZoom = mainLens.controlMinZoom;
            if (mainMinZoom == null) {
              mainMinZoom = mainLens.minZoom;
            }
          } else {
            mainMinZoom = null;
          }
          int candidateUltraWide;
          if (candidateMinZoom != null && candidateMinZoom < 0.9F) {
            candidateUltraWide = 1;
          } else {
            candidateUltraWide = 0;
          }
          int mainUltraWide;
          if (mainLens != null && mainMinZoom != null && mainMinZoom < 0.9F) {
            mainUltraWide = 1;
          } else {
            mainUltraWide = 0;
          }
          int tie = mainLens != null && Math.abs(distance - mainDistance) <= 0.1F ? 1 : 0;
          // A candidate replaces the current main lens when none is chosen yet, when it can zoom
          // below 0.9x and the current one cannot, or when both are in the same class and it is
          // more than 0.1 mm closer to 26 mm, or within 0.1 mm and has a higher score. A lens that
          // cannot zoom below 0.9x never displaces one that can.
          if (mainLens == null
              || candidateUltraWide != mainUltraWide && candidateUltraWide != 0
              || candidateUltraWide == mainUltraWide
                  && (distance < mainDistance - 0.1F || tie != 0 && candidate.score > mainLens.score)) {
            mainDistance = distance;
            mainLens = candidate;
          }
        }
      }
    }
    // Lens whose focal length is closest to the current optics' focal length.
    float targetFocalLength;
    CameraLensInfo focalLens;
    // Raw focal lengths are compared with the optics' focal length, without the crop factor. This
    // is skipped when optics is absent or its focal length is not positive. On a tie the earliest
    // lens is kept.
    if (optics != null && !((targetFocalLength = optics.focalLength) <= 0.0F)) {
      focalLens = null;
      float focalDistance = Float.MAX_VALUE;
      for (CameraLensInfo candidate : (List<CameraLensInfo>) lenses) {
        if (candidate.frontFacing != front) {
          continue;
        }
        float[] focalLengths = candidate.focalLengths;
        for (float focalLength : focalLengths) {
          float abs = Math.abs(focalLength - targetFocalLength);
          if (focalLens == null || abs < focalDistance) {
            focalLens = candidate;
            focalDistance = abs;
          }
        }
      }
    } else {
      focalLens = null;
    }
    Float minZoom;
    if (mainLens != null) {
      minZoom = mainLens.controlMinZoom;
      if (minZoom == null) {
        minZoom = mainLens.minZoom;
      }
    } else {
      minZoom = null;
    }
    Float maxZoom;
    if (mainLens != null) {
      maxZoom = mainLens.controlMaxZoom;
      if (maxZoom == null) {
        maxZoom = mainLens.maxZoom;
      }
    } else {
      maxZoom = null;
    }
    // The zoom range is the union of the main and focal lenses' ranges. For each lens the control
    // zoom limits are preferred over the plain ones.
    if (focalLens != null) {
      Float focalMinZoom = focalLens.controlMinZoom;
      if (focalMinZoom == null) {
        focalMinZoom = focalLens.minZoom;
      }
      if (minZoom == null) {
        minZoom = focalMinZoom;
      } else if (focalMinZoom != null) {
        minZoom = Math.min(minZoom.floatValue(), focalMinZoom.floatValue());
      }
      Float focalMaxZoom = focalLens.controlMaxZoom;
      if (focalMaxZoom == null) {
        focalMaxZoom = focalLens.maxZoom;
      }
      if (maxZoom == null) {
        maxZoom = focalMaxZoom;
      } else if (focalMaxZoom != null) {
        maxZoom = Math.max(maxZoom.floatValue(), focalMaxZoom.floatValue());
      }
    }
    // The range is null unless both bounds are known.
    Range zoomRange = minZoom != null && maxZoom != null ? new Range<>(minZoom, maxZoom) : null;
    // Default zoom prefers the focal lens, while the camera id below prefers the main lens.
    float defaultZoom =
        focalLens != null ? focalLens.defaultZoom : mainLens != null ? mainLens.defaultZoom : 1.0F;
    String selectedCameraId;
    if (mainLens != null) {
      selectedCameraId = mainLens.cameraId;
    } else if (focalLens != null) {
      selectedCameraId = focalLens.cameraId;
    } else {
      selectedCameraId = null;
    }
    boolean logicalMultiCamera;
    if (mainLens != null && mainLens.logicalMultiCamera) {
      logicalMultiCamera = true;
    } else {
      logicalMultiCamera = false;
    }
    // Focal lengths of a logical camera relative to its lens nearest 26 mm equivalent.
    float[] relativeFocalLengths;
    if (mainLens != null) {
      boolean logical = mainLens.logicalMultiCamera;
      float[] focalLengths = mainLens.focalLengths;
      if (logical && focalLengths.length > 1) {
        float baseFocalLength = 0.0F;
        float baseDistance = Float.MAX_VALUE;
        for (float focalLength : focalLengths) {
          float abs = Math.abs(mainLens.cropFactor * focalLength - 26.0F);
          // The first entry is always taken as the starting base.
          if (baseFocalLength <= 0.0F || abs < baseDistance) {
            baseDistance = abs;
            baseFocalLength = focalLength;
          }
        }
        if (baseFocalLength <= 0.0F) {
          relativeFocalLengths = new float[0];
        } else {
          // Example: focal lengths 2.2, 5.6 and 15 mm, with 5.6 mm nearest 26 mm after cropping,
          // give 0.39, 1.0 and 2.68.
          relativeFocalLengths = new float[focalLengths.length];
          for (int index = 0; index < focalLengths.length; index++) {
            relativeFocalLengths[index] = focalLengths[index] / baseFocalLength;
          }
        }
      } else {
        relativeFocalLengths = new float[0];
      }
    } else {
      relativeFocalLengths = new float[0];
    }
    // This takes the first front-facing lens whose control zoom limits are both finite, with the
    // minimum positive and the maximum not below it. It does not depend on the current facing.
    // Unlike the ranges above, plain minZoom and maxZoom are not used as a fallback. With no
    // match, all three values are null.
    Iterator iterator = lenses.iterator();
    ValueTriple frontZoomRange;
    while (true) {
      if (!iterator.hasNext()) {
        frontZoomRange = new ValueTriple((Object) null, (Object) null, (Object) null);
        break;
      }
      CameraLensInfo candidate = (CameraLensInfo) iterator.next();
      Float candidateMinZoom = candidate.controlMinZoom;
      Float candidateMaxZoom = candidate.controlMaxZoom;
      if (candidate.frontFacing
          && candidateMinZoom != null
          && candidateMaxZoom != null
          && Float.isFinite(candidateMinZoom)
          && Float.isFinite(candidateMaxZoom)
          && candidateMinZoom > 0.0F
          && candidateMaxZoom >= candidateMinZoom) {
        frontZoomRange = new ValueTriple(candidate.cameraId, candidateMinZoom, candidateMaxZoom);
        break;
      }
    }
    float opticsFocalLength;
    float opticsZoomRatio;
    if (optics != null && (opticsFocalLength = optics.focalLength) > 0.0F) {
      // Example: a 26 mm equivalent over a 4.3 mm focal length gives about 6.05.
      opticsZoomRatio = optics.equivalentFocalLength / opticsFocalLength;
    } else {
      opticsZoomRatio = 1.0F;
    }
    if (range != null) {
      Math.max(opticsZoomRatio, ((Float) range.getUpper()).floatValue());
    }
    LensSelection selection =
        new LensSelection(
            backOptics,
            frontOptics,
            zoomRange,
            selectedCameraId,
            defaultZoom,
            logicalMultiCamera,
            relativeFocalLengths,
            logicalIds,
            physicalIds,
            auxIds,
            (String) frontZoomRange.first,
            (Float) frontZoomRange.second,
            (Float) frontZoomRange.third);
    // The selection is also stored in zoomState as a side effect.
    zoomState.lensSelection = selection;
    return selection;
  }

  /**
   * A session counts as stale once release starts, once its id is no longer current, or while the
   * device, session, request builder or configuration is missing.
   */
  public final boolean isSessionStale(int session) {
    return releasing
        || !isCurrentSession(session)
        || releaseRequested.get()
        || cameraDevice == null
        || captureSession == null
        || previewRequestBuilder == null
        || !sessionConfigured;
  }

  /**
   * Nothing is written when the step is unknown or either part of it is not positive.
   */
  public final void putExposureCompensation(Map data, int sign) {
    Rational step = getExposureCompensationStep();
    if (step != null) {
      int stepNumerator = step.getNumerator();
      int stepDenominator = step.getDenominator();
      String valueText;
      if (stepNumerator > 0 && stepDenominator > 0) {
        // Long arithmetic keeps the product from overflowing int, and sign scales the step. Step
        // 1/3 with sign -2 gives "-2/3". Step 1/2 with sign 2 reduces to "1/1". Sign 0 gives
        // "0/1".
        long numerator = (long) sign * stepNumerator;
        long denominator = stepDenominator;
        // Greatest common divisor of the exposure bias fraction.
        long gcd = Math.abs(numerator);
        long remainder;
        for (long divisor = denominator; divisor != 0L; divisor = remainder) {
          remainder = gcd % divisor;
          gcd = divisor;
        }
        if (gcd == 0L) {
          gcd = 1L;
        }
        valueText = numerator / gcd + "/" + denominator / gcd;
      } else {
        valueText = null;
      }
      if (valueText != null) {
        data.put("exposure_compensation_step", step.getNumerator() + "/" + step.getDenominator());
        data.put("exposure_bias_value", valueText);
        return;
      }
    }
  }

  public final boolean isHonorFlashOffQuirk() {
    // This applies only in a non-zero capture mode with flash "off". It matches either the
    // manufacturer or the brand, case-insensitively.
    if (captureMode != 0 && "off".equals(flashMode)) {
      return "honor".equalsIgnoreCase(Build.MANUFACTURER) || "honor".equalsIgnoreCase(Build.BRAND);
    }
    return false;
  }

  public final boolean isAwbLockSupported() {
    CameraCharacteristics characteristics = cameraCharacteristics;
    if (characteristics == null) return false;
    Boolean available = characteristics.get(CameraCharacteristics.CONTROL_AWB_LOCK_AVAILABLE);
    return Boolean.TRUE.equals(available);
  }

  public final boolean supportsAWBMode(int mode) {
    CameraCharacteristics characteristics = cameraCharacteristics;
    if (characteristics != null) {
      int[] availableAwbModes =
          characteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES);
      if (availableAwbModes != null) {
        for (int availableMode : availableAwbModes) {
          if (availableMode == mode) {
            return true;
          }
        }
      }
    }
    return false;
  }

  public final boolean isReadyToCapture() {
    return cameraDevice != null && cameraId != null;
  }

  public final void reportRequestRoute(boolean localWhiteBalancePathChanged, boolean warmState) {
    // whiteBalancePath must be non-null, because it is dereferenced before the try block.
    String route = this.whiteBalancePath;
    boolean autoRoute = route.contains("auto");
    int previewCorrection = 0;
    int halOwned;
    // The request counts as HAL-owned for any route containing "auto", any "neutral_" route and
    // the two named native neutral routes.
    if (!autoRoute
        && !route.startsWith("neutral_")
        && !"vivo_s50_front_native_neutral".equals(route)
        && !"oppo_find_x9_ultra_native_neutral".equals(route)) {
      halOwned = 0;
    } else {
      halOwned = 1;
    }
    String manufacturer = Build.MANUFACTURER;
    String brand = Build.BRAND;
    boolean huawei = DeviceQuirks.isHuawei();
    String requestedAwbState;
    if (!autoWhiteBalance && !halAutoWhiteBalance) {
      // The Huawei locked route is tested before halOwned because its name contains "auto", which
      // would otherwise report it as continuous_auto.
      if (route.startsWith("huawei_native_locked_auto")) {
        requestedAwbState = "locked_auto";
      } else if (halOwned != 0) {
        requestedAwbState = "continuous_auto";
      } else {
        requestedAwbState = "manual";
      }
    } else {
      requestedAwbState = "continuous_auto";
    }
    WhiteBalanceTelemetry telemetry = whiteBalanceTelemetry;
    boolean front = this.frontFacing;
    String whiteBalanceMode;
    if (autoWhiteBalance) {
      whiteBalanceMode = "auto";
    } else {
      whiteBalanceMode = "locked";
    }
    String requestContext;
    if (localWhiteBalancePathChanged) {
      requestContext = "preview";
    } else {
      requestContext = "capture";
    }
    int kelvin = this.manualKelvin;
    int tint = this.manualTint;
    int snapshotAvailable;
    if (getWhiteBalanceSnapshot() != null) {
      snapshotAvailable = 1;
    } else {
      snapshotAvailable = 0;
    }
    int cctSupported = supportsColorTemperature() ? 1 : 0;
    String gainsLayout;
    if (halOwned != 0) {
      gainsLayout = "hal_owned";
    } else if (huawei) {
      gainsLayout = "huawei_normalized_rggb";
    } else {
      gainsLayout = "rggb";
    }
    if (localWhiteBalancePathChanged && huawei && !autoWhiteBalance) {
      previewCorrection = 1;
    }
    // Any failure while building or sending the report is swallowed, so the caller never sees it.
    try {
      if (!WhiteBalanceTelemetry.WHITE_BALANCE_MODES.contains(whiteBalanceMode)) {
        whiteBalanceMode = "locked";
      }
      if (!WhiteBalanceTelemetry.REQUEST_ROUTES.contains(route)) {
        route = "unknown";
      }
      if (!WhiteBalanceTelemetry.REQUEST_CONTEXTS.contains(requestContext)) {
        requestContext = "preview";
      }
      if (!WhiteBalanceTelemetry.AWB_STATES.contains(requestedAwbState)) {
        requestedAwbState = "unknown";
      }
      if (!WhiteBalanceTelemetry.GAINS_LAYOUTS.contains(gainsLayout)) {
        gainsLayout = "unknown";
      }
      int clampedKelvin = Math.min(9800, Math.max(1800, kelvin));
      int clampedTint = Math.min(50, Math.max(-50, tint));
      // Preview reports are only sent when this key changes.
      int reportKey =
          ((((((((((527 + WhiteBalanceTelemetry.cameraRole(front).hashCode()) * 31
                                                      + whiteBalanceMode.hashCode())
                                                  * 31
                                              + route.hashCode())
                                          * 31
                                      + (clampedKelvin < 4500
                                              ? "cold"
                                              : clampedKelvin > 6500 ? "warm" : "neutral")
                                          .hashCode())
                                  * 31
                              + (clampedTint < -5
                                      ? "negative"
                                      : clampedTint > 5 ? "positive" : "neutral")
                                  .hashCode())
                          * 31
                      + requestedAwbState.hashCode())
                  * 31
                  + snapshotAvailable)
              * 31
              + cctSupported)
              * 31
              + gainsLayout.hashCode())
              * 31
              + previewCorrection)
              * 31
              + (warmState ? 1 : 0);
      // Only preview reports are deduplicated, and only against the last preview key. Capture
      // reports are sent every time.
      if ("preview".equals(requestContext)) {
        synchronized (telemetry) {
          if (telemetry.hasLastPreviewKey && reportKey == telemetry.lastPreviewKey) {
            return;
          }
          telemetry.lastPreviewKey = reportKey;
          telemetry.hasLastPreviewKey = true;
        }
      }
      Map map = new LinkedHashMap<>();
      map.put("camera_role", WhiteBalanceTelemetry.cameraRole(front));
      map.put("white_balance_mode", whiteBalanceMode);
      map.put("request_route", route);
      map.put("request_context", requestContext);
      map.put("kelvin", clampedKelvin);
      map.put("tint", clampedTint);
      map.put("requested_awb_state", requestedAwbState);
      map.put("snapshot_available", snapshotAvailable != 0);
      map.put("cct_supported", cctSupported != 0);
      map.put("gains_layout", gainsLayout);
      map.put("preview_correction", previewCorrection != 0);
      // warmState sends a plain event. Otherwise the event is recorded as failed with
      // "request_rejected".
      if (warmState) {
        Tracer.emit(WhiteBalanceTelemetry.EVENT, new TelemetryPayloadSupplier(map, 5));
        return;
      }
      Tracer.begin(WhiteBalanceTelemetry.EVENT, new TelemetryPayloadSupplier(map, 5))
          .fail("request_rejected");
    } catch (Throwable throwable) {}
  }

  public final boolean supportsColorTemperature() {
    // This requires API 36, a reported color temperature range and color correction mode 3.
    if (Build.VERSION.SDK_INT >= 36) {
      CameraCharacteristics characteristics = cameraCharacteristics;
      if (characteristics != null
          && characteristics.get(CameraCharacteristics.COLOR_CORRECTION_COLOR_TEMPERATURE_RANGE)
              != null
          && supportsColorCorrectionMode(3)) {
        return true;
      }
    }
    return false;
  }

  public final void notifyPreviewFailure(String reason) {
    TextureView texture = this.textureView;
    ThreadPools.executeNamed("camera.lifecycle.release", new f_2(this, 6, texture, reason));
  }

  public final boolean shouldUseHighIso(boolean raw) {
    float zoom = zoomState.zoomRatio;
    float requestZoom = zoomState.zoomRatio;
    // The target is resolved for the current zoom ratio. Whatever the zoom, RAW is required for a
    // true result.
    ZoomRequest request = buildZoomRequest(3, requestZoom, false, false);
    ZoomTarget target = (ZoomTarget) AlignmentBackend.resolve(request).target;
    int highMagnification = target != null && target.highMagnification ? 1 : 0;
    return raw && (zoom >= 5.0F || highMagnification != 0);
  }

  public final boolean supportsColorCorrectionMode(int mode) {
    if (cameraCharacteristics == null) return false;
    if (Build.VERSION.SDK_INT < 36) {
      // Below API 36 the available-modes key cannot be read, so only the transform-matrix mode is
      // reported as supported.
      return mode == CaptureRequest.COLOR_CORRECTION_MODE_TRANSFORM_MATRIX;
    }
    int[] modes =
        cameraCharacteristics.get(CameraCharacteristics.COLOR_CORRECTION_AVAILABLE_MODES);
    if (modes == null) return false;
    for (int availableMode : modes) if (availableMode == mode) return true;
    return false;
  }

  public final void forceReopenAfterFlashStuck(
      CameraSessionRequest request, int generation, AtomicBoolean handled, String status) {
    // The flag makes this run at most once per flag, even if several callbacks report the stuck
    // flash.
    if (!handled.compareAndSet(false, true)) {
      return;
    }
    Logger.warn(
        "CameraManagerHelper",
        "Samsung Flip5 flash remains active; force Camera2 reopen, status=".concat(status));
    request.cancel(status);
    reopenCamera(request, generation);
    notifyPreviewFailure("samsung_flip5_flash_off_".concat(status));
  }

  /**
   * baseEv is clamped to the device's AE compensation range. It is returned unchanged when there
   * is no open device or camera id, or the range cannot be read.
   */
  public final int compensateExposure(int baseEv) {
    CameraDevice device = this.cameraDevice;
    Range range = null;
    if (device != null) {
      String id = cameraId;
      if (id != null) {
        try {
          range =
              getCameraCharacteristics(id).get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        } catch (Exception exception) {
          Logger.error(
              "CameraManagerHelper",
              "getNullableExposureCompensationRange: " + exception.getMessage(),
              exception);
        }
      }
    }
    if (range == null) {
      return baseEv;
    }
    return clamp(baseEv, (Integer) range.getLower(), (Integer) range.getUpper());
  }

  public final boolean isCurrentSession(int session) {
    return sessionId.get() == session;
  }

  public final void clearSystemCctRequestControls(CaptureRequest.Builder builder) {
    builder.set(CaptureRequest.COLOR_CORRECTION_GAINS, null);
    builder.set(CaptureRequest.COLOR_CORRECTION_TRANSFORM, null);
    if (supportsColorTemperature()) {
      builder.set(CaptureRequest.COLOR_CORRECTION_COLOR_TEMPERATURE, null);
      builder.set(CaptureRequest.COLOR_CORRECTION_COLOR_TINT, null);
      // The reset to 5500 happens only when the system CCT keys exist and were cleared.
      systemColorTemperature = 5500;
      Logger.info(
          "CameraManagerHelper", "clearSystemCctRequestControls: removed manual system CCT keys.");
    }
    // The vendor key is cleared only when the device lists it. A failure to clear it is logged and
    // ignored.
    if (!isCaptureRequestKeySupported("com.oplus.manualWB.color_temperature")) {
      return;
    }
    try {
      builder.set(VENDOR_COLOR_TEMPERATURE_KEY, null);
      return;
    } catch (IllegalArgumentException | IllegalStateException exception) {
      Logger.log(
          5,
          "CameraManagerHelper",
          "clearVendorColorTemperatureRequestControl failed.",
          exception);
      return;
    }
  }

  public final boolean isRawFlashPrecaptureCurrent(
      CameraCaptureSession session,
      CameraCaptureSession callbackSession,
      CameraSessionRequest request,
      int generation,
      String phase,
      Map details) {
    boolean active = request.isActive();
    int currentGeneration = captureGeneration;
    CameraCaptureSession currentSession = this.captureSession;
    boolean current;
    // The callback is current only if the request is still active and the generation, callback
    // session and live session all match. Otherwise the phase is recorded in details.
    if (active
        && generation == currentGeneration
        && session == callbackSession
        && session == currentSession) {
      current = true;
    } else {
      current = false;
    }
    if (!current) {
      details.put("raw_flash_precapture_stale_phase", phase);
    }
    return current;
  }

  /**
   * Closes the camera, then stops the still-capture, ZSL and background threads, joining each one
   * unless it is the calling thread.
   */
  public final void stopAllThreads() {
    Logger.info("CameraManagerHelper", "release:");
    // The camera is closed before any handler thread stops. The threads then stop in order: still
    // capture, ZSL, background.
    closeCameraTerminal();
    HandlerThread stillThread;
    synchronized (this) {
      stillThread = stillCaptureThread;
      Logger.info(
          "CameraManagerHelper",
          "stopStillCaptureThread: "
              + stillThread
              + ", waitForExit=true, caller="
              + Thread.currentThread().getName());
      // The fields are cleared under the lock before quitting, so later readers get no handler for
      // a thread that is shutting down.
      stillCaptureThread = null;
      stillCaptureHandler = null;
    }
    if (stillThread != null) {
      stillThread.quitSafely();
      // A thread joining itself would block forever, so it is only asked to quit.
      if (Thread.currentThread() == stillThread) {
        Logger.info(
            "CameraManagerHelper",
            "stopStillCaptureThread: requested stop without waiting, thread=" + stillThread);
      } else {
        try {
          stillThread.join();
          Logger.info("CameraManagerHelper", "stopStillCaptureThread: joined thread=" + stillThread);
        } catch (InterruptedException exception) {
          // Restoring the interrupt flag keeps the interrupt visible to callers after the join is
          // abandoned.
          Thread.currentThread().interrupt();
          Logger.log(
              5,
              "CameraManagerHelper",
              "stopStillCaptureThread: " + exception.getMessage(),
              exception);
        }
      }
    }
    HandlerThread zslThread;
    synchronized (this) {
      zslThread = zslBackgroundThread;
      Logger.info(
          "CameraManagerHelper",
          "stopZslBackgroundThread: "
              + zslThread
              + ", waitForExit=true, caller="
              + Thread.currentThread().getName());
      zslBackgroundThread = null;
      zslBackgroundHandler = null;
    }
    if (zslThread != null) {
      zslThread.quitSafely();
      if (Thread.currentThread() == zslThread) {
        Logger.info(
            "CameraManagerHelper",
            "stopZslBackgroundThread: requested stop without waiting, thread=" + zslThread);
      } else {
        try {
          zslThread.join();
          Logger.info("CameraManagerHelper", "stopZslBackgroundThread: joined thread=" + zslThread);
        } catch (InterruptedException exception) {
          Thread.currentThread().interrupt();
          Logger.log(
              5,
              "CameraManagerHelper",
              "stopZslBackgroundThread: " + exception.getMessage(),
              exception);
        }
      }
    }
    HandlerThread bgThread;
    synchronized (this) {
      bgThread = backgroundThread;
      Logger.info(
          "CameraManagerHelper",
          "stopBackgroundThread: thread="
              + bgThread
              + ", waitForExit=true, caller="
              + Thread.currentThread().getName());
      backgroundThread = null;
      backgroundHandler = null;
    }
    if (bgThread != null) {
      bgThread.quitSafely();
      if (Thread.currentThread() == bgThread) {
        Logger.info(
            "CameraManagerHelper",
            "stopBackgroundThread: requested stop without waiting, thread=" + bgThread);
      } else {
        try {
          bgThread.join();
          Logger.info("CameraManagerHelper", "stopBackgroundThread: joined thread=" + bgThread);
        } catch (InterruptedException exception) {
          Thread.currentThread().interrupt();
          Logger.log(
              5,
              "CameraManagerHelper",
              "stopBackgroundThread: " + exception.getMessage(),
              exception);
        }
      }
    }
  }

  public final void clearOppoFindX9UltraLensCalibrationPending(String reason) {
    if (oppoLensCalibrationPending || oppoLensCalibrationCameraId != null) {
      LogMessages.appendAndLog(
          LogMessages.builder(
              "clearOppoFindX9UltraLensCalibrationPending: reason=", reason, ", camera="),
          oppoLensCalibrationCameraId,
          "CameraManagerHelper");
    }
    // Both values are cleared on every call. The log line is written only when something was
    // pending.
    oppoLensCalibrationPending = false;
    oppoLensCalibrationCameraId = null;
  }

  public final boolean shouldUseSensitivityBoost(boolean raw) {
    return raw && zoomState.zoomRatio >= 5.0F;
  }

  public final void releaseCapture(long captureId) {
    synchronized (captureLock) {
      // Each capture id keeps a reference count. At one or below, including an unknown id, the
      // entry is removed rather than stored as zero.
      int count = (Integer) pendingCaptureCounts.getOrDefault(captureId, 0);
      if (count <= 1) {
        pendingCaptureCounts.remove(Long.valueOf(captureId));
      } else {
        pendingCaptureCounts.put(captureId, count - 1);
      }
    }
    // onCaptureReleased runs outside captureLock on every call, whether or not the id was pending.
    onCaptureReleased(captureId);
  }
}
