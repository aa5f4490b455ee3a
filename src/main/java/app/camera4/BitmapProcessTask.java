/*
 * A background job that turns one camera bitmap into a palette result for a star-collage
 * controller, then recycles the bitmap and reports completion. Subject requests run a bitmap
 * palette analysis and feed the controller's region tracker. Postcard requests copy a band of
 * rows, extract a palette from it, and post a DeferredTask to the main handler when the controller
 * still matches the request. The request's generation and revision numbers are checked against the
 * controller before and after the slow work, so results from outdated requests are dropped.
 */
package app.camera4;

import android.graphics.Bitmap;

import app.camera3.DeferredTask;

import app.collage.StarCollagePaletteAnalysis;
import app.collage.PaletteAnalyzer;
import app.collage.StarCollageThemeState;

import app.palette.ColorMatchType;
import app.palette.PaletteExtractor;
import app.palette.PostcardPaletteRecommendation;
import app.palette.PostcardPaletteState;
import app.palette.PostcardSamplingRegion;

import kotlin.ranges.IntProgression;

public final class BitmapProcessTask implements Runnable {

    public final StarCollageController processor;
    public final ReservedSample request;
    public final Bitmap bitmap;
    public final double receivedAtMillis;

    public BitmapProcessTask(
            StarCollageController processor,
            ReservedSample request,
            Bitmap bitmap,
            double receivedAtMillis) {
        this.processor = processor;
        this.request = request;
        this.bitmap = bitmap;
        this.receivedAtMillis = receivedAtMillis;
    }

    @Override
    public final void run() {
        StarCollageController processor = this.processor;
        ReservedSample request = this.request;
        Bitmap bitmap = this.bitmap;
        double receivedAtMillis = this.receivedAtMillis;
        try {
            // A request whose generation is no longer current is abandoned before any work is
            // done, but the finally block still recycles the bitmap and completes the request.
            if (!processor.isCurrent(request.generation)) {
                return;
            }

            if (!request.postcard) {
                StarCollagePaletteAnalysis snapshot = PaletteAnalyzer.INSTANCE.analyzeBitmap(
                        bitmap,
                        request.subjectRegion
                );
                // The check is repeated after the analysis because the generation can change while
                // the analysis runs.
                if (!processor.isCurrent(request.generation)) {
                    return;
                }
                StarCollageThemeState state = processor.regionTracker.analyze(snapshot, receivedAtMillis);
                if (state != null) {
                    processor.onSubjectResult(state, request.generation);
                }
                return;
            }

            PostcardPaletteRecommendation recommendation;
            try {
                IntProgression range;
                // Postcard sampling requires both sides to be at most 640 px. A larger bitmap, a
                // missing region or any runtime failure during extraction falls back to the
                // default palette with a FALLBACK match type.
                if (bitmap.getWidth() > 640 || bitmap.getHeight() > 640) {
                    throw new IllegalArgumentException("Failed requirement.");
                }

                PostcardSamplingRegion postcardRegion = request.postcardRegion;
                if (postcardRegion == null) {
                    throw new IllegalArgumentException("Required value was null.");
                }

                range = postcardRegion.toIndexRange(bitmap.getHeight());
                int startRow = range.getFirst();
                // The row count includes both ends of the range, so rows 100..199 give 100 rows,
                // and only that band is copied at the bitmap's width per row.
                int rowCount = (range.getLast() - range.getFirst()) + 1;
                int[] pixels = new int[bitmap.getWidth() * rowCount];
                bitmap.getPixels(
                        pixels,
                        0,
                        bitmap.getWidth(),
                        0,
                        startRow,
                        bitmap.getWidth(),
                        rowCount
                );
                recommendation = PaletteExtractor.extractPalette(
                        pixels,
                        bitmap.getWidth(),
                        rowCount
                );
            } catch (RuntimeException ignored) {
                recommendation = new PostcardPaletteRecommendation(
                        PaletteExtractor.DEFAULT_PALETTE,
                        ColorMatchType.FALLBACK
                );
            }

            PostcardPaletteState selected;
            // The selection is made under the controller lock, and only while the controller is
            // active, in postcard mode, and its generation, geometry revision and sampling
            // revision all still equal the request's. Otherwise selected stays null and nothing is
            // posted.
            synchronized (processor.lock) {
                selected = processor.active
                        && processor.postcard
                        && processor.generation == request.generation
                        && processor.regionRevision == request.postcardGeometryRevision
                        && processor.revision == request.postcardSamplingSourceRevision
                        ? processor.settings.selectCards(
                                recommendation.cards,
                                recommendation.source
                        )
                        : null;
            }
            if (selected != null) {
                long generation = request.generation;
                Long geometryRevision = request.postcardGeometryRevision;
                Long samplingRevision = request.postcardSamplingSourceRevision;
                processor.mainHandler.post(
                        new DeferredTask(
                                processor,
                                selected,
                                generation,
                                geometryRevision,
                                samplingRevision
                        )
                );
            }
        } finally {
            // Recycling and completion run on every path, including the early returns, so the
            // bitmap is released once the task ends.
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            processor.completeRequest(
                    request.generation,
                    request.postcardSamplingSourceRevision
            );
        }
    }
}
