package app.camera;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.RggbChannelVector;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.util.Size;
import android.util.SizeF;
import ai.ellalin.lumaq.diagnostics.DimensionHolder;
import app.device.CameraDeviceInfo;
import app.device.CameraLensInfo;
import app.util.Logger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Builds Camera2 request settings for one controller; the static helpers use only their arguments
 * and touch no instance state.
 */
public final class CameraController {
    public CaptureConfig activeRequest;
    public CameraCharacteristics cameraCharacteristics;
    public String cameraId;
    public Handler backgroundHandler2;
    public ImageReader jpegReader;
    public ImageReader rawReader;
    public ImageReader yuvReader;
    public volatile CaptureMetadata activeCaptureState;
    public FocalLengthTable backCameras;
    public final CaptureState settings;
    public volatile boolean aeLockRequested;
    public volatile boolean closing;
    public final AtomicLong frameCounter;
    public final AtomicLong frameCounter2;
    public final LinkedHashMap metadataCache;
    public boolean frontFacing;
    public final CameraDeviceInfo zoomState;
    public String flashMode2;
    public boolean aeLocked;
    public boolean aeAttempts;
    public volatile boolean aeLocked3;
    public volatile boolean awaitingReset;
    public volatile RggbChannelVector colorGains;
    public final DimensionHolder diagnostics;
    public final PendingState awbCalibration;
    public volatile int aeMode2;
    public volatile boolean ready;
    public volatile String awbSource2;
    public volatile int captureGeneration;
    public final AtomicBoolean busy;

    /**
     * Returns the EV bracket offsets for a capture. The result is {0} unless stillCapture is true
     * and the mode is "hdr_bracket". Entries that fail to parse are skipped, and if none remain
     * the result is {0}. Example: "2, 0, x, -2, 0" gives {0, 2, -2}. A single zero goes first and
     * duplicate zeros are dropped; non-zero offsets, duplicates included, keep their input order.
     */
    public static int[] collectMeteringRegions(LinkedHashMap config, boolean stillCapture) {
        if (!stillCapture) {
            return new int[]{0};
        }
        if (!"hdr_bracket".equals((String) config.get("ev_bracket_mode"))) {
            return new int[]{0};
        }
        String raw = (String) config.get("ev_bracket_offsets");
        int[] parsed;
        if (raw == null || raw.trim().isEmpty()) {
            parsed = new int[]{0};
        } else {
            String[] parts = raw.split(",");
            ArrayList list = new ArrayList();
            for (String part : parts) {
                try {
                    list.add(Integer.valueOf(Integer.parseInt(part.trim())));
                } catch (NumberFormatException exception) {
                    Logger.log(5, "CameraManagerHelper", "parseEvOffsets: skip invalid EV offset=" + part, exception);
                }
            }
            if (list.isEmpty()) {
                parsed = new int[]{0};
            } else {
                int[] isoHandlers = new int[list.size()];
                for (int i1 = 0; i1 < list.size(); i1++) {
                    isoHandlers[i1] = ((Integer) list.get(i1)).intValue();
                }
                parsed = isoHandlers;
            }
        }
        ArrayList evOffsets = new ArrayList();
        // The zero offset, if present, goes first; the non-zero offsets follow in their given order.
        int length = parsed.length;
        for (int i = 0; i < length; i++) {
            if (parsed[i] == 0) {
                evOffsets.add(0);
                break;
            }
        }
        for (int offset : parsed) {
            if (offset != 0) {
                evOffsets.add(offset);
            }
        }
        if (evOffsets.isEmpty()) {
            evOffsets.add(0);
        }
        int[] isoHandlers = new int[evOffsets.size()];
        for (int i = 0; i < evOffsets.size(); i++) {
            isoHandlers[i] = ((Integer) evOffsets.get(i)).intValue();
        }
        return isoHandlers;
    }

    public static void applyStillCaptureSettings(CaptureRequest.Builder builder, boolean saveRaw, boolean applyEvCompensation, boolean usePreviewIntent, Map pipelineProvenance) {
        // Quality 95 applies to every branch; the still-capture branch sets the same value again.
        builder.set(CaptureRequest.JPEG_QUALITY, Byte.valueOf((byte) 95));
        pipelineProvenance.put("processed_photo_jpeg_quality", Integer.toString(95));
        // EV compensation takes precedence over usePreviewIntent. Both set intent 1 (PREVIEW) and
        // leave the ZSL key unset. Intent 2 below is STILL_CAPTURE.
        if (applyEvCompensation) {
            builder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, 1);
            pipelineProvenance.put("capture_request_template", "preview");
            pipelineProvenance.put("processed_photo_capture_intent", "preview");
            pipelineProvenance.put("processed_photo_zsl_hint", "default");
            pipelineProvenance.put("processed_photo_zsl_reason", "honor_nonzero_ev_keep_preview_3a");
            pipelineProvenance.put("honor_nonzero_ev_preview_compatibility", "true");
            pipelineProvenance.put("huawei_nonraw_preview_framing_compatibility", "false");
        } else if (usePreviewIntent) {
            builder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, 1);
            pipelineProvenance.put("capture_request_template", "preview");
            pipelineProvenance.put("processed_photo_capture_intent", "preview");
            pipelineProvenance.put("processed_photo_zsl_hint", "default");
            pipelineProvenance.put("processed_photo_zsl_reason", "huawei_nonraw_preserve_preview_framing");
            pipelineProvenance.put("honor_nonzero_ev_preview_compatibility", "false");
            pipelineProvenance.put("huawei_nonraw_preview_framing_compatibility", "true");
        } else {
            pipelineProvenance.put("capture_request_template", "still_capture");
            pipelineProvenance.put("honor_nonzero_ev_preview_compatibility", "false");
            pipelineProvenance.put("huawei_nonraw_preview_framing_compatibility", "false");
            builder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, 2);
            builder.set(CaptureRequest.JPEG_QUALITY, Byte.valueOf((byte) 95));
            pipelineProvenance.put("processed_photo_capture_intent", "still_capture");
            pipelineProvenance.put("processed_photo_jpeg_quality", Integer.toString(95));
            // This flag is read back from the provenance map, so the caller must store it before
            // calling. A missing value parses as false, and ZSL is then disabled.
            boolean honorFlashTemplateZsl = Boolean.parseBoolean((String) pipelineProvenance.get("honor_nonraw_flash_template_zsl"));
            if (saveRaw || honorFlashTemplateZsl) {
                // With RAW, or with the flash probe, ZSL keeps whatever value the builder already
                // holds, and that value is recorded.
                pipelineProvenance.put("processed_photo_zsl_hint", toDisplayString(builder.get(CaptureRequest.CONTROL_ENABLE_ZSL)));
                pipelineProvenance.put("processed_photo_zsl_reason", saveRaw ? "raw_carrier" : "honor_flash_template_default_probe");
            } else {
                builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, false);
                pipelineProvenance.put("processed_photo_zsl_hint", "false");
                pipelineProvenance.put("processed_photo_zsl_reason", "jpeg_only_source_parity_disable_hal_zsl");
            }
        }
    }

    /**
     * True only for a back-facing camera with JPEG and SurfaceTexture outputs whose smallest focal
     * length, multiplied by the scale from computeFocalLength, is below 22. Example: focal lengths
     * {4.0, 6.0} with scale 5.0 give a minimum of 20, so the result is true.
     */
    public static boolean hasLowFocalLength(CameraCharacteristics c) {
        float[] focalLengths = c.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
        Rect activeArraySize = c.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        Rect pre = c.get(CameraCharacteristics.SENSOR_INFO_PRE_CORRECTION_ACTIVE_ARRAY_SIZE);
        SizeF size = c.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        float[] intrinsics = c.get(CameraCharacteristics.LENS_INTRINSIC_CALIBRATION);
        Integer facing = c.get(CameraCharacteristics.LENS_FACING);
        boolean isBack = facing != null && facing.intValue() == 1;
        StreamConfigurationMap map = c.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

        if (!isBack || map == null) return false;
        Size[] jpeg = map.getOutputSizes(ImageFormat.JPEG);
        if (jpeg == null || jpeg.length <= 0) return false;
        Size[] preview = map.getOutputSizes(SurfaceTexture.class);
        if (preview == null || preview.length <= 0 || focalLengths == null || focalLengths.length == 0 || activeArraySize == null) return false;

        // Uses the pre-correction array when present and falls back to the active array. A missing
        // physical size or intrinsic calibration is passed as NaN.
        Rect base = pre != null ? pre : activeArraySize;
        float sensorWidth = size != null ? size.getWidth() : Float.NaN;
        float intrinsicValue = intrinsics != null && intrinsics.length > 0 ? intrinsics[0] : Float.NaN;
        float scale = FocalLengthTable.computeFocalLength(focalLengths[0], sensorWidth, intrinsicValue, base.width());
        if (!Float.isFinite(scale) || scale <= 0.0f) return false;
        if (focalLengths.length == 0) return false;
        if (!Float.isFinite(scale) || scale <= 0.0f || !Float.isFinite(22.0f)) return false;
        float minimum = Float.MAX_VALUE;
        for (float focal : focalLengths) {
            // A single non-finite or non-positive focal length makes the whole camera report
            // false.
            if (!Float.isFinite(focal) || focal <= 0.0f) return false;
            float resultMm = focal * scale;
            if (!Float.isFinite(resultMm) || resultMm <= 0.0f) return false;
            minimum = Math.min(minimum, resultMm);
        }
        return minimum < 22.0f;
    }

    /**
     * AE mode 1 is ON and FLASH_MODE 2 is TORCH, so the flash stays lit while auto-exposure keeps
     * running.
     */
    public static void applyTorchMode(CaptureRequest.Builder builder) {
        builder.set(CaptureRequest.CONTROL_AE_MODE, 1);
        builder.set(CaptureRequest.FLASH_MODE, 2);
    }

    public final void applyFlashSettings(CaptureRequest.Builder builder, boolean previewPrecapture, boolean forceSingleShotOnFlash) {
        // The flash setting applies only while aeLocked is true; otherwise every path below
        // behaves as "off". When aeLocked is true, flashMode2 must be non-null or the hashCode
        // call throws.
        String effectiveFlash = this.aeLocked ? this.flashMode2 : "off";
        Logger.info("CameraManagerHelper", "applyFlash: " + effectiveFlash + "; stillCapture=" + previewPrecapture);
        char c = 65535;
        int hash = effectiveFlash.hashCode();
        // This is a string switch: "auto" maps to 0, "off" to 1 and "on" to 2. Any other value
        // keeps 65535 and is handled the same as "off".
        if (hash != 3551) {
            if (hash != 109935) {
                if (hash == 3005871 && effectiveFlash.equals("auto")) {
                    c = 0;
                }
            } else if (effectiveFlash.equals("off")) {
                c = 1;
            }
        } else if (effectiveFlash.equals("on")) {
            c = 2;
        }
        if (c != 0) {
            if (c != 1) {
                if (c == 2) {
                    boolean supportsAeFlashMode = supportsAeMode(3);
                    // 3 is CONTROL_AE_MODE_ON_ALWAYS_FLASH; look it up on the active lens camera.
                    boolean supportsAeFlashModeExplicit = false;
                    // The per-lens AE mode lookup runs only when aeAttempts is set. A failed
                    // lookup is logged and counted as unsupported, so the code falls through to
                    // the later branches instead of throwing.
                    if (this.aeAttempts) {
                        CameraLensInfo activeLens = this.zoomState.lensInfo;
                        String lensCameraId = activeLens != null ? activeLens.cameraId : null;
                        if (lensCameraId != null) {
                            try {
                                int[] aeModes = getCameraCharacteristics2(lensCameraId).get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
                                if (aeModes != null) {
                                    for (int aeMode : aeModes) {
                                        if (aeMode == 3) {
                                            supportsAeFlashModeExplicit = true;
                                            break;
                                        }
                                    }
                                }
                            } catch (CameraAccessException | IllegalArgumentException | IllegalStateException exception) {
                                Logger.log(5, "CameraManagerHelper", "supportsAeModeForCamera: failed for camera=".concat(lensCameraId), exception);
                            }
                        }
                    }
                    String mfr = Build.MANUFACTURER;
                    String brand = Build.BRAND;
                    boolean flashEnabled = this.aeLocked && "on".equals(this.flashMode2);
                    boolean supportsForcedAeFlashSupport = supportsAeFlashMode || supportsAeFlashModeExplicit;
                    // The vendor branches are tried in order and the first match wins. The Samsung
                    // branch applies only to the precapture request.
                    if (this.frontFacing && flashEnabled && supportsForcedAeFlashSupport && CameraUtils.isHuawei()) {
                        applyFlashOffAe(builder);
                    } else if (this.frontFacing && flashEnabled && ("honor".equalsIgnoreCase(mfr) || "honor".equalsIgnoreCase(brand)) && cameraCharacteristics != null && supportsAeMode(3)) {
                        applyFlashOffAe(builder);
                    } else if (previewPrecapture && this.frontFacing && flashEnabled && ("samsung".equalsIgnoreCase(mfr) || "samsung".equalsIgnoreCase(brand)) && supportsAeMode(3)) {
                        applyFlashOffAe(builder);
                    } else {
                        if (previewPrecapture) {
                            CameraLensInfo lensInfo = this.zoomState.lensInfo;
                            boolean frontFacingForEligibility = this.frontFacing;
                            boolean flashOnForEligibility = "on".equals(this.flashMode2);
                            boolean flashIdMatchesExplicit = lensInfo != null && lensInfo.hasFlashUnit(this.cameraId);
                            boolean optionalFlashUnit = lensInfo != null && lensInfo.hasFlashOptional(this.cameraId);
                            boolean useForcedFlash = false;
                            // Forced single-shot flash needs all of these: front-facing, the
                            // caller's flag, flash "on", a flash unit that is not optional for
                            // this camera, and cameraId listed in flashIds.
                            boolean flashUnitAvailable = frontFacingForEligibility && forceSingleShotOnFlash && flashOnForEligibility && flashIdMatchesExplicit && !optionalFlashUnit && (lensInfo != null && this.cameraId != null && lensInfo.flashIds.contains(this.cameraId));
                            boolean aeLockedForSingleFlash = this.aeLocked;
                            boolean aeSupportsFlashForSingleFlash = supportsAeMode(3);
                            if (flashUnitAvailable && aeLockedForSingleFlash && aeSupportsFlashForSingleFlash) {
                                useForcedFlash = true;
                            }
                            if (useForcedFlash) {
                                applyFlashOffAe(builder);
                                return;
                            }
                        }
                        // FLASH_MODE 1 is SINGLE and is set only for the precapture request;
                        // otherwise it is 0 (OFF).
                        if (previewPrecapture) {
                            builder.set(CaptureRequest.CONTROL_AE_MODE, 1);
                            builder.set(CaptureRequest.FLASH_MODE, 1);
                        } else {
                            builder.set(CaptureRequest.CONTROL_AE_MODE, 1);
                            builder.set(CaptureRequest.FLASH_MODE, 0);
                        }
                    }
                } else {
                    builder.set(CaptureRequest.CONTROL_AE_MODE, 1);
                    builder.set(CaptureRequest.FLASH_MODE, 0);
                }
            } else {
                builder.set(CaptureRequest.CONTROL_AE_MODE, 1);
                builder.set(CaptureRequest.FLASH_MODE, 0);
            }
        } else {
            // AE mode 2 is ON_AUTO_FLASH, so AE decides whether the flash fires; FLASH_MODE itself
            // stays OFF.
            builder.set(CaptureRequest.CONTROL_AE_MODE, 2);
            builder.set(CaptureRequest.FLASH_MODE, 0);
        }
    }

    /**
     * Only the JPEG and RAW readers are trimmed; the YUV reader keeps its buffers. An exception
     * from the JPEG reader skips both the RAW reader and the success log.
     */
    public final void discardStillBuffers(String context) {
        try {
            if (jpegReader != null) {
                jpegReader.discardFreeBuffers();
            }
            if (rawReader != null) {
                rawReader.discardFreeBuffers();
            }
            Logger.info("CameraManagerHelper", "discardStillCaptureFreeBuffers: reason=" + context);
        } catch (IllegalStateException exception) {
            Logger.log(5, "CameraManagerHelper", "discardStillCaptureFreeBuffers: failed, reason=" + context, exception);
        }
    }

    /**
     * The checks run in order, and the first one that fails sets awb_lock_reason. On any failure
     * the builder is left unchanged.
     */
    public final void applyAwbLock(CaptureRequest.Builder builder, Map effects) {
        if (!aeLocked3) {
            effects.put("awb_lock_applied", "false");
            effects.put("awb_lock_reason", "manual_white_balance");
            return;
        }
        CameraParams snapshot = getActiveSnapshot();
        if (snapshot == null) {
            effects.put("awb_lock_applied", "false");
            effects.put("awb_lock_reason", "missing_auto_snapshot");
            return;
        }
        if (!hasCapability(0) || !supportsColorCorrectionMode(0)) {
            effects.put("awb_lock_applied", "false");
            effects.put("awb_lock_reason", "unsupported_transform_matrix");
            return;
        }
        // AWB mode 0 is OFF and color-correction mode 0 is TRANSFORM_MATRIX, so the snapshot's
        // gains and transform are applied as given.
        builder.set(CaptureRequest.CONTROL_AWB_MODE, 0);
        builder.set(CaptureRequest.COLOR_CORRECTION_MODE, 0);
        builder.set(CaptureRequest.COLOR_CORRECTION_GAINS, snapshot.gains);
        builder.set(CaptureRequest.COLOR_CORRECTION_TRANSFORM, snapshot.transform);
        effects.put("awb_lock_applied", "true");
        effects.put("awb_lock_gains", toDisplayString(snapshot.gains));
        effects.put("awb_lock_transform", toDisplayString(snapshot.transform));
    }

}
