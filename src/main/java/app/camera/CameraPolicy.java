/*
 * Static helpers for a camera2 pipeline: they downscale a YUV_420_888 frame to an ARGB bitmap,
 * fold capability arrays into a ProcessingOptions, map orientations and metering rectangles, judge
 * autofocus retries and reorder AWB gains. Device-specific branches rest on two checks of the
 * Build manufacturer, brand, model and device strings. Those two checks are shared by the
 * override, crop, calibration and color-temperature decisions, so changing either check shifts all
 * of them. No method keeps state between calls; the only shared data are the two delay tables.
 */
package app.camera;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.os.Build;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

/**
 * Centralizes camera decisions and image helpers.
 */
public abstract class CameraPolicy {
    /**
     * Three ascending warm-up delays; public and static, so every caller reads the same array.
     */
    public static final long[] warmupDelaysMs = {300L, 800L, 1500L};
    /**
     * Five retry delays that double from 250 up to 2000 and then hold at 2000 for the last entry.
     */
    public static final long[] retryDelaysMs = {250L, 500L, 1000L, 2000L, 2000L};

    /**
     * Downscales so the longer side is at most 640, takes the nearest source pixel for each output
     * pixel, and converts it to opaque ARGB; any other format or plane count throws
     * IllegalArgumentException.
     */
    public static Bitmap yuvToBitmap(Image image) {
        if (image.getFormat() != ImageFormat.YUV_420_888) {
            throw new IllegalArgumentException("Unsupported analysis image");
        }
        Image.Plane[] planes = image.getPlanes();
        if (planes.length != 3) {
            throw new IllegalArgumentException("YUV analysis image must have three planes");
        }

        int sourceWidth = image.getWidth();
        int sourceHeight = image.getHeight();
        // Example: 1920x1080 gives scale 1/3 and a 640x360 bitmap; frames already within 640 keep
        // scale 1, so they are never upscaled.
        float scale = Math.min(1f, (float) 640 / Math.max(sourceWidth, sourceHeight));
        int width = Math.max(1, Math.round(sourceWidth * scale));
        int height = Math.max(1, Math.round(sourceHeight * scale));
        // multiplyExact throws ArithmeticException if width times height overflows int, rather
        // than allocating a wrapped size.
        int[] colors = new int[Math.multiplyExact(width, height)];

        Image.Plane yPlane = planes[0];
        Image.Plane uPlane = planes[1];
        Image.Plane vPlane = planes[2];
        // Duplicates give independent positions over the same bytes; reads use absolute indices
        // from each plane's starting position, so the image's own buffers keep their positions.
        ByteBuffer yBuffer = yPlane.getBuffer().duplicate();
        ByteBuffer uBuffer = uPlane.getBuffer().duplicate();
        ByteBuffer vBuffer = vPlane.getBuffer().duplicate();
        int yStart = yBuffer.position();
        int uStart = uBuffer.position();
        int vStart = vBuffer.position();

        for (int y = 0; y < height; y++) {
            // Samples at pixel centres: for 1080 rows into 360, output row 0 maps to
            // (0.5*1080/360) = 1; the min keeps the last row in range.
            int sourceY = Math.min(sourceHeight - 1, (int) ((y + 0.5f) * sourceHeight / height));
            int yRow = yStart + sourceY * yPlane.getRowStride();
            // Chroma is subsampled by two on both axes, so one U and one V sample cover a 2x2 luma
            // block; row and column are halved before the plane strides are applied.
            int uvRow = sourceY / 2;
            int uRow = uStart + uvRow * uPlane.getRowStride();
            int vRow = vStart + uvRow * vPlane.getRowStride();
            for (int x = 0; x < width; x++) {
                int sourceX = Math.min(sourceWidth - 1, (int) ((x + 0.5f) * sourceWidth / width));
                // The pixel stride is honoured, so planar and interleaved chroma layouts both
                // index correctly.
                int luma = readUnsignedByte(yBuffer, yRow + sourceX * yPlane.getPixelStride());
                int uvColumn = sourceX / 2;
                int cb = readUnsignedByte(uBuffer, uRow + uvColumn * uPlane.getPixelStride()) - 128;
                int cr = readUnsignedByte(vBuffer, vRow + uvColumn * vPlane.getPixelStride()) - 128;

                // Fixed-point limited-range conversion with coefficients scaled by 256; adding 128
                // rounds before the shift. Example: luma 235 with cb = cr = 0 gives c = 65262, and
                // each channel is (65262+128)>>8 = 255, white; luma 16 gives 0, black.
                int c = Math.max(0, luma - 16) * 298;
                int red = (c + 409 * cr + 128) >> 8;
                int green = (c - 100 * cb - 208 * cr + 128) >> 8;
                int blue = (c + 516 * cb + 128) >> 8;
                // Each channel is clamped to 0..255 because strong chroma pushes the sums outside
                // that range.
                colors[y * width + x] = 0xff000000
                        | (Math.max(0, Math.min(255, red)) << 16)
                        | (Math.max(0, Math.min(255, green)) << 8)
                        | Math.max(0, Math.min(255, blue));
            }
        }
        return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Clamps the index into [position, limit-1], so an index past the end reads the last byte
     * instead of throwing: with position 0 and limit 100, index 150 reads byte 99. An empty
     * remaining range has no byte to fall back to, hence the exception.
     */
    public static int readUnsignedByte(ByteBuffer buffer, int absoluteIndex) {
        if (!buffer.hasRemaining()) {
            throw new IllegalArgumentException("YUV plane buffer is empty");
        }
        int safeIndex = Math.max(buffer.position(),
                Math.min(absoluteIndex, buffer.limit() - 1));
        return buffer.get(safeIndex) & 0xff;
    }

    // Full readout always allows the override; otherwise it needs non-RAW
    // preview or analysis output on a zoomed logical camera of a Huawei device.
    public static boolean allowsHuaweiOverride(boolean bothNonRaw, boolean preview,
                                               boolean analysis, boolean fullReadout,
                                               boolean zoomedLogical) {
        boolean huawei = isHuawei();
        return fullReadout || (bothNonRaw && (preview || analysis) &&
                zoomedLogical && huawei);
    }

    /**
     * Returns the inputs in their given order unless the device check passes, all four factors are
     * finite and positive, and either governed is set or the ungoverned ratio tests pass; only
     * then is the profile built with both flags true and the measured factors reordered.
     */
    public static LensProfile resolveCropResult(
            float expected,
            float frameHorizontal,
            float frameVertical,
            float outputHorizontal,
            boolean governed) {
        boolean adlEnabled = false;
        String manufacturer = Build.MANUFACTURER;
        String brand = Build.BRAND;
        if (!isHuawei()) {
            return new LensProfile(expected, adlEnabled, false,
                    frameHorizontal, frameVertical, outputHorizontal);
        }
        float[] renderedFactors = new float[]{
                expected,
                frameHorizontal,
                frameVertical,
                outputHorizontal
        };
        for (float factor : renderedFactors) {
            // A NaN, infinite, zero or negative factor would make the ratio tests below divide by
            // zero or yield NaN, so this returns early, with the flag taken from governed.
            if (!Float.isFinite(factor) || factor <= 0f) {
                return new LensProfile(expected, governed, false,
                        frameHorizontal, frameVertical, outputHorizontal);
            }
        }

        // Without governance, compensation needs the last two factors to agree
        // within 12 % and the middle two to differ by at least 1.6x.
        if (!governed) {
            // Example: frameVertical 1.0 and outputHorizontal 1.1 differ by 0.1/1.1 ≈ 0.09, within
            // 0.12; with frameHorizontal 2.0 the middle ratio is 2.0, past 1.6, so compensation
            // applies.
            boolean axesAgree =
                    Math.abs(frameVertical - outputHorizontal)
                            / Math.max(frameVertical, outputHorizontal) <= 0.12f;
            boolean frameMoved =
                    Math.max(frameHorizontal, frameVertical)
                            / Math.min(frameHorizontal, frameVertical) >= 1.6f;
            if (!axesAgree || !frameMoved) {
                return new LensProfile(expected, adlEnabled, false,
                        frameHorizontal, frameVertical, outputHorizontal);
            }
        }
        // Compensated: the three measured factors are rotated.
        return new LensProfile(expected, true,
                true, frameVertical, outputHorizontal, frameHorizontal);
    }

    public static boolean isHuawei() {
        String manufacturer = Build.MANUFACTURER;
        String brand = Build.BRAND;
        return manufacturer != null && "huawei".equalsIgnoreCase(manufacturer.trim())
                || brand != null && "huawei".equalsIgnoreCase(brand.trim());
    }

    public static int[] orientedSize(int width, int height, int orientation) {
        // Only exactly 90 and 270 swap; other values, including -90 or 450, keep width then
        // height.
        return orientation == 90 || orientation == 270
                ? new int[]{height, width}
                : new int[]{width, height};
    }

    /**
     * A missing, null or blank reason falls back to raw_unavailable; the value is trimmed before
     * prefixing, so " timeout " becomes raw_runtime_timeout. A non-String value in the map fails
     * the cast with ClassCastException.
     */
    public static String buildRuntimeReason(Map map) {
        String value = (String) map.get("raw_runtime_processed_jpeg_fallback_reason");
        if (value == null || value.trim().isEmpty()) {
            value = "raw_unavailable";
        }
        return "raw_runtime_" + value.trim();
    }

    /**
     * Each mode flag is true only when the matching array lists that mode; an absent array makes
     * its flags false through containsMode, while the raw arrays are passed along as read.
     */
    public static ProcessingOptions readCapabilities(
            CameraCharacteristics characteristics
    ) {
        int[] edgeModes = characteristics.get(
                CameraCharacteristics.EDGE_AVAILABLE_EDGE_MODES);
        int[] noiseModes = characteristics.get(
                CameraCharacteristics
                        .NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES);
        int[] toneMapModes = characteristics.get(
                CameraCharacteristics.TONEMAP_AVAILABLE_TONE_MAP_MODES);
        int[] shadingModes = characteristics.get(
                CameraCharacteristics.SHADING_AVAILABLE_MODES);
        boolean postRawSensitivityBoost = false;
        // The boost flag comes from the request keys the camera accepts, not from a mode array;
        // the loop stops at the first match.
        List<CaptureRequest.Key<?>> keys = characteristics
                .getAvailableCaptureRequestKeys();
        if (keys != null) {
            for (CaptureRequest.Key<?> key : keys) {
                if (CaptureRequest.CONTROL_POST_RAW_SENSITIVITY_BOOST
                        .equals(key)) {
                    postRawSensitivityBoost = true;
                    break;
                }
            }
        }
        return new ProcessingOptions(
                containsMode(edgeModes, CaptureRequest.EDGE_MODE_OFF),
                containsMode(
                        noiseModes,
                        CaptureRequest.NOISE_REDUCTION_MODE_OFF
                ),
                containsMode(toneMapModes, CaptureRequest.TONEMAP_MODE_CONTRAST_CURVE),
                containsMode(toneMapModes, CaptureRequest.TONEMAP_MODE_FAST),
                containsMode(shadingModes, CaptureRequest.SHADING_MODE_FAST),
                postRawSensitivityBoost,
                edgeModes,
                noiseModes,
                toneMapModes,
                shadingModes
        );
    }

    /**
     * A null or empty array yields false.
     */
    public static boolean containsMode(int[] modes, int mode) {
        if (modes != null) {
            for (int candidate : modes) {
                if (candidate == mode) {
                    return true;
                }
            }
        }
        return false;
    }

    public static int dngOrientationCode(int orientation, boolean mirrored) {
        // Brings any int, negatives included, into 0..359: -90 becomes 270 and 450 becomes 90.
        int normalized = ((orientation % 360) + 360) % 360;
        if (normalized % 90 != 0) {
            throw new IllegalArgumentException("DNG orientation must be a right angle: "
                    + orientation);
        }
        // The results are TIFF/EXIF orientation tag values 1 to 8; each right angle has a plain
        // and a mirrored value, for example 90 gives 6, or 5 when mirrored.
        switch (normalized) {
            case 0:
                return mirrored ? 2 : 1;
            case 90:
                return mirrored ? 5 : 6;
            case 180:
                return mirrored ? 4 : 3;
            case 270:
                return mirrored ? 7 : 8;
            default:
                throw new IllegalStateException("Unreachable normalized orientation");
        }
    }

    public static boolean isOppoColorTempMatch(int temp, int tint,
                                               boolean awbAvailable,
                                               boolean awbAuto, boolean awbLock) {
        // All conditions must hold: the device check passes, AWB is available, auto and unlocked,
        // temp is within 50 of 5500 inclusive, and tint is between -1 and 1.
        return isOppoOp61Device() && awbAvailable && awbAuto &&
                !awbLock && Math.abs(temp - 5500) <= 50 && Math.abs(tint) <= 1;
    }

    public static boolean isOppoOp61Device() {
        // Null Build fields become empty strings and every field is trimmed, so a missing field
        // simply fails its comparison; a match needs the manufacturer or the brand plus the exact
        // model and device strings, all compared ignoring case.
        String manufacturer = Build.MANUFACTURER == null
                ? "" : Build.MANUFACTURER.trim();
        String brand = Build.BRAND == null ? "" : Build.BRAND.trim();
        String model = Build.MODEL == null ? "" : Build.MODEL.trim();
        String device = Build.DEVICE == null ? "" : Build.DEVICE.trim();
        return ("oppo".equalsIgnoreCase(manufacturer)
                || "oppo".equalsIgnoreCase(brand))
                && "PMA110".equalsIgnoreCase(model)
                && "OP61BDL1".equalsIgnoreCase(device);
    }

    /**
     * Builds a square region, a tenth of the shorter side, centred on a normalized
     * point and kept inside the given rectangle.
     */
    public static Quad computeMeteringRect(Offset2F normalizedPoint, Quad activeRect) {
        // The Quad fields are used as left, top, right and bottom.
        int width = activeRect.third - activeRect.first;
        int height = activeRect.fourth - activeRect.second;
        int size = Math.max(1, Math.round(
                Math.max(0f, 0.1f) * Math.min(width, height)));
        // Caps the square at the shorter side so it fits; the outer max keeps it at least one
        // pixel.
        size = Math.max(1, Math.min(size, Math.min(width, height)));

        float clampedX = Math.max(0f, Math.min(1f, normalizedPoint.x));
        float clampedY = Math.max(0f, Math.min(1f, normalizedPoint.y));
        // The point is clamped into 0..1 first, so out-of-range input lands on the rectangle's
        // edge.
        int x = activeRect.first + Math.round(clampedX * width);
        int y = activeRect.second + Math.round(clampedY * height);
        // Centres the square on the point, then pushes it back inside. Example: rect
        // (0,0,4000,3000) gives size 300; point (1,1) maps to (4000,3000), and the square is
        // shifted to (3700,2700,4000,3000).
        int left = Math.max(activeRect.first,
                Math.min(activeRect.third - size, x - size / 2));
        int top = Math.max(activeRect.second,
                Math.min(activeRect.fourth - size, y - size / 2));
        return new Quad(left, top, left + size, top + size);
    }

    public static boolean isAnyEnabled(boolean aeOn, boolean afOn,
                                       boolean focusOn) {
        return aeOn || afOn || focusOn;
    }
    public static boolean isStableAndNotBlocked(boolean hasSnapshot, boolean stable,
                                                boolean timedOut) {
        return hasSnapshot && stable && !timedOut;
    }

    public static boolean needsRetry(boolean afTriggered, boolean afFailedOrTimedOut,
                                     boolean stable,
                                     boolean attempted, boolean timedOut) {
        // A stable result never needs a retry; otherwise a retry is needed after a failed or
        // timed-out focus, an overall timeout, or a triggered focus not yet attempted.
        return !stable && (afFailedOrTimedOut
                || timedOut || (afTriggered && !attempted));
    }

    /**
     * Huawei HALs may report the AWB gains packed as R, B, G, G instead of R, G even, G odd, B: the
     * two greens then sit in the last two places. The packing counts as detected once known, or
     * when the last two values match while the middle two do not; the gains are then put back in
     * RGGB order.
     */
    public static NormalizedGains unpackRawMetadata(float red, float second, float third, float fourth, boolean packingKnown) {
        // Values within 1e-3 count as equal. Example: (2.0, 1.8, 1.0, 1.0, false) has equal last
        // two and differing middle two, so it is treated as packed and returns (2.0, 1.0, 1.0,
        // 1.8) with both flags true; four equal values are not packed and pass through with both
        // flags false.
        boolean packed = packingKnown
                || Math.abs(third - fourth) < 1.0e-3f && Math.abs(second - third) >= 1.0e-3f;
        if (!packed) {
            return new NormalizedGains(red, second, third, fourth, false, false);
        }
        return new NormalizedGains(red, third, fourth, second, true, true);
    }

    /**
     * Kelvin and tint can be calibrated from the reported gains on Huawei devices.
     */
    public static boolean supportsCctCalibration() {
        return isHuawei();
    }
}
