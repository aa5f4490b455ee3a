/*
 * A Callable that reads a star-collage controller's current result according to its mode. Mode 0
 * builds a theme result from the region tracker, and any other mode returns the postcard state.
 * Either mode returns null when its tracker or callback flag is off.
 */
package app.camera4;

import app.collage.PaletteController;

import app.palette.ColorMatchType;
import app.palette.PaletteExtractor;
import app.palette.PostcardPaletteState;

import java.util.concurrent.Callable;

import kotlin.collections.CollectionsKt;

public final class ResultCallable implements Callable {
    public final int mode;
    public final StarCollageController processor;

    public ResultCallable(StarCollageController processor, int mode) {
        this.mode = mode;
        this.processor = processor;
    }

    @Override
    public final Object call() {
        switch (this.mode) {
            case 0: {
                StarCollageController self = this.processor;
                PaletteController tracker = self.regionTracker;
                return tracker.enabled ? tracker.themeController.buildResult() : null;
            }

            default: {
                StarCollageController self;
                PostcardPaletteState state;
                self = this.processor;
                if (!self.settings.callbackInvoked) {
                    state = null;
                } else {
                    // Under the lock, this returns the last sample or, if there is none, a
                    // default-palette state whose chosen color is the palette's first entry with a
                    // FALLBACK match. It also bumps the generation and clears ready and inFlight,
                    // so postcard work still in flight then fails the generation check in
                    // BitmapProcessTask.
                    synchronized (self.lock) {
                        state = self.lastSample;
                        if (state == null) {
                            state = new PostcardPaletteState(
                                    PaletteExtractor.DEFAULT_PALETTE,
                                    ((Number) CollectionsKt.first(
                                            PaletteExtractor.DEFAULT_PALETTE
                                    )).intValue(),
                                    false,
                                    ColorMatchType.FALLBACK
                            );
                        }
                        self.generation += 1L;
                        self.ready = false;
                        self.inFlight = false;
                    }
                }
                return state;
            }
        }
    }
}
