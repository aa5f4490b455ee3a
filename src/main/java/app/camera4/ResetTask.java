/*
 * A runnable that resets a star-collage controller's palette state for a given active generation
 * and publishes a fresh result. Nothing happens unless that generation is still current. The
 * deferred flag selects postcard mode or subject mode. Postcard mode disables the region tracker
 * and posts the default postcard palette through a DeferredTask on the main handler. Subject mode
 * restores the default postcard state, re-enables the tracker and publishes a rebuilt theme result
 * directly.
 */
package app.camera4;

import app.camera3.DeferredTask;

import app.collage.PaletteController;
import app.collage.SelectionMode;
import app.collage.ThemeController;

import app.tracking.PaletteTracker;

import app.palette.PostcardPaletteController;
import app.palette.PostcardPaletteState;

import java.util.List;

public final class ResetTask implements Runnable {

    public final StarCollageController processor;
    public final long active;
    public final boolean deferred;

    public ResetTask(StarCollageController processor, long active, boolean deferred) {
        this.processor = processor;
        this.active = active;
        this.deferred = deferred;
    }

    @Override
    public final void run() {
        StarCollageController processor = this.processor;
        long active = this.active;
        // Currency is checked before any state is touched, so a stale task leaves everything as it
        // was.
        boolean current = processor.isCurrent(active);
        PostcardPaletteController settings = processor.settings;
        PaletteController regionTracker = processor.regionTracker;
        if (!current) {
            return;
        }

        if (deferred) {
            // Postcard mode: reset the region tracker and publish the default palette.
            regionTracker.enabled = false;
            regionTracker.sampleGate.b_4 = null;
            // Both branches clear the same tracker fields (baseline, top-three list, change
            // streak, last timestamp, snapshot and active theme) and set selection back to
            // AUTOMATIC.
            ThemeController themeController = regionTracker.themeController;
            PaletteTracker model = themeController.tracker;
            model.baseline = null;
            ((List) model.topThree).clear();
            model.changeStreak = 0;
            model.lastTimestamp = null;
            themeController.snapshot = null;
            themeController.activeTheme = null;
            themeController.selectionMode = SelectionMode.AUTOMATIC;
            regionTracker.lastResult = null;
            // ResultCallable's non-zero mode returns a state only while callbackInvoked is true,
            // so postcard mode sets the flag and subject mode clears it.
            settings.callbackInvoked = true;
            PostcardPaletteState state = PostcardPaletteController.defaultState();
            settings.target = state;
            processor.mainHandler.post(
                    new DeferredTask(processor, state, active, null, null)
            );
            return;
        }

        // Subject mode: reset the postcard state and publish a fresh subject result.
        settings.callbackInvoked = false;
        settings.target = PostcardPaletteController.defaultState();
        regionTracker.sampleGate.b_4 = null;
        ThemeController themeController = regionTracker.themeController;
        PaletteTracker model = themeController.tracker;
        model.baseline = null;
        ((List) model.topThree).clear();
        model.changeStreak = 0;
        model.lastTimestamp = null;
        themeController.snapshot = null;
        themeController.activeTheme = null;
        themeController.selectionMode = SelectionMode.AUTOMATIC;
        regionTracker.enabled = true;
        // lastResult keeps the rebuilt result that is also published for this generation.
        processor.onSubjectResult(regionTracker.lastResult = themeController.buildResult(), active);
    }
}
