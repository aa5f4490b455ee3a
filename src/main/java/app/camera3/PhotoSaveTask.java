/*
 * Carries everything needed to finish saving one captured photo and runs the save in two steps.
 * FileUtils.deferredFinalize receives every field from context up to pendingId, in constructor
 * order. Then FileUtils.exportDeferredMirroredOriginal runs in a finally block with the processed
 * bitmap, JPEG data, EXIF map, location, pending id, session and cancellation flag. Because of
 * finally, the export step is attempted even when finalize throws, and that exception still
 * propagates to whoever runs this task.
 */
package app.camera3;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;

import app.camera6.CameraModeRuntimeState;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class PhotoSaveTask implements Runnable {
    public final Context context;
    public final CameraModeRuntimeState captureConfig;
    public final boolean useFlash;
    public final boolean useFront;
    /**
     * The byte arrays are passed on as given; this class neither copies nor null-checks them.
     */
    public final byte[] rawData;
    public final byte[] jpegData;
    public final boolean saveRawCopy;
    public final byte[] dngBytes;
    public final byte[] previewBytes;
    public final byte[] metadataBytes;
    public final LinkedHashMap exifMap;
    public final Location location;
    public final List faceRegions;
    public final List faceLandmarks;
    public final byte[] depthBytes;
    public final List exrLayers;
    public final List exrLayerNames;
    public final LinkedHashMap pipelineMetadata;
    public final Bitmap bitmap;
    public final boolean mirror;
    public final String filterId;
    public final String lutId;
    /**
     * rotationDegrees and quality are forwarded without any range check here.
     */
    public final int rotationDegrees;
    public final int quality;
    public final boolean applyLut;
    public final boolean keepOriginal;
    public final long timestamp;
    public final boolean hasLinearExr;
    public final boolean deferred;
    public final String recordId;
    /**
     * pendingId is the one identifier both steps receive; recordId goes only to the finalize step.
     */
    public final String pendingId;
    /**
     * processedBitmap, session and cancelled reach only the export step, while bitmap goes only to
     * finalize.
     */
    public final Bitmap processedBitmap;
    public final io.flutter.plugin.editing.a_2 session;
    /**
     * The flag object is shared by reference with whoever built the task, so setting it elsewhere
     * is visible to the export step.
     */
    public final AtomicBoolean cancelled;

    public PhotoSaveTask(Context context, CameraModeRuntimeState captureConfig, boolean useFlash, boolean useFront, byte[] rawData, byte[] jpegData, boolean saveRawCopy, byte[] dngBytes, byte[] previewBytes, byte[] metadataBytes, LinkedHashMap exifMap, Location location, List faceRegions, List faceLandmarks, byte[] depthBytes, List exrLayers, List exrLayerNames, LinkedHashMap pipelineMetadata, Bitmap bitmap, boolean mirror, String filterId, String lutId, int rotationDegrees, int quality, boolean applyLut, boolean keepOriginal, long timestamp, boolean hasLinearExr, boolean deferred, String recordId, String pendingId, Bitmap processedBitmap, io.flutter.plugin.editing.a_2 session, AtomicBoolean cancelled) {
        this.context = context;
        this.captureConfig = captureConfig;
        this.useFlash = useFlash;
        this.useFront = useFront;
        this.rawData = rawData;
        this.jpegData = jpegData;
        this.saveRawCopy = saveRawCopy;
        this.dngBytes = dngBytes;
        this.previewBytes = previewBytes;
        this.metadataBytes = metadataBytes;
        this.exifMap = exifMap;
        this.location = location;
        this.faceRegions = faceRegions;
        this.faceLandmarks = faceLandmarks;
        this.depthBytes = depthBytes;
        this.exrLayers = exrLayers;
        this.exrLayerNames = exrLayerNames;
        this.pipelineMetadata = pipelineMetadata;
        this.bitmap = bitmap;
        this.mirror = mirror;
        this.filterId = filterId;
        this.lutId = lutId;
        this.rotationDegrees = rotationDegrees;
        this.quality = quality;
        this.applyLut = applyLut;
        this.keepOriginal = keepOriginal;
        this.timestamp = timestamp;
        this.hasLinearExr = hasLinearExr;
        this.deferred = deferred;
        this.recordId = recordId;
        this.pendingId = pendingId;
        this.processedBitmap = processedBitmap;
        this.session = session;
        this.cancelled = cancelled;
    }

    @Override
    public final void run() {
        // Every field is copied to a local and passed straight through; run keeps no state of its
        // own.
        Context context = this.context;
        CameraModeRuntimeState captureConfig = this.captureConfig;
        boolean useFlash = this.useFlash;
        boolean useFront = this.useFront;
        byte[] rawData = this.rawData;
        byte[] jpegData = this.jpegData;
        boolean saveRawCopy = this.saveRawCopy;
        byte[] dngBytes = this.dngBytes;
        byte[] previewBytes = this.previewBytes;
        byte[] metadataBytes = this.metadataBytes;
        LinkedHashMap exifMap = this.exifMap;
        Location location = this.location;
        List faceRegions = this.faceRegions;
        List faceLandmarks = this.faceLandmarks;
        byte[] depthBytes = this.depthBytes;
        List exrLayers = this.exrLayers;
        List exrLayerNames = this.exrLayerNames;
        LinkedHashMap pipelineMetadata = this.pipelineMetadata;
        Bitmap bitmap = this.bitmap;
        boolean mirror = this.mirror;
        String filterId = this.filterId;
        String lutId = this.lutId;
        int rotationDegrees = this.rotationDegrees;
        int quality = this.quality;
        boolean applyLut = this.applyLut;
        boolean keepOriginal = this.keepOriginal;
        long timestamp = this.timestamp;
        boolean hasLinearExr = this.hasLinearExr;
        boolean deferred = this.deferred;
        String recordId = this.recordId;
        String pendingId = this.pendingId;
        Bitmap processedBitmap = this.processedBitmap;
        io.flutter.plugin.editing.a_2 session = this.session;
        AtomicBoolean cancelled = this.cancelled;
        try {
            // The argument order mirrors the field order, so a new field must be added at the same
            // position in the constructor, the local copies and this call.
            FileUtils.deferredFinalize(context, captureConfig, useFlash, useFront, rawData, jpegData, saveRawCopy, dngBytes, previewBytes, metadataBytes, exifMap, location, faceRegions, faceLandmarks, depthBytes, exrLayers, exrLayerNames, pipelineMetadata, bitmap, mirror, filterId, lutId, rotationDegrees, quality, applyLut, keepOriginal, timestamp, hasLinearExr, deferred, recordId, pendingId);
        } finally {
            FileUtils.exportDeferredMirroredOriginal(context, processedBitmap, jpegData, exifMap, location, pendingId, session, cancelled);
        }
    }
}
