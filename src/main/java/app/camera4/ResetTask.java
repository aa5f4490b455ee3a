package app.camera4;

import app.analytics.RelightMaterialQnnRunner;

import app.camera3.DeferredTask;

import app.collage.PaletteController;
import app.collage.SelectionMode;

import app.model.ModelEntry;

import app.palette.PostcardPaletteController;
import app.palette.PostcardPaletteState;

import java.util.List;

/**
 * Resets palette tracking for the generation in active and does nothing once that generation is
 * stale.
 */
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
        boolean current = processor.isCurrent(active);
        PostcardPaletteController settings = processor.settings;
        PaletteController regionTracker = processor.regionTracker;
        if (!current) {
            return;
        }

        if (deferred) {
            // Postcard mode: reset the region tracker and publish the default palette.
            regionTracker.enabled = false;
            regionTracker.regionFilter.previousSample = null;
            RelightMaterialQnnRunner themeController = regionTracker.themeController;
            ModelEntry model = (ModelEntry) themeController.model;
            // The theme model is cleared the same way in both branches, so keep the two in step.
            model.current = null;
            ((List) model.items).clear();
            model.count = 0;
            model.pending = null;
            themeController.anchor = null;
            themeController.candidate = null;
            themeController.mode = SelectionMode.AUTOMATIC;
            regionTracker.lastTheme = null;
            // callbackInvoked is set to true in postcard mode and false in subject mode.
            settings.callbackInvoked = true;
            PostcardPaletteState state = PostcardPaletteController.defaultState();
            settings.target = state;
            // The default palette is posted with no geometry or sampling revision.
            processor.mainHandler.post(
                    new DeferredTask(processor, state, active, null, null)
            );
            return;
        }

        // Subject mode: reset the postcard state and publish a fresh subject result.
        settings.callbackInvoked = false;
        settings.target = PostcardPaletteController.defaultState();
        regionTracker.regionFilter.previousSample = null;
        RelightMaterialQnnRunner themeController = regionTracker.themeController;
        ModelEntry model = (ModelEntry) themeController.model;
        model.current = null;
        ((List) model.items).clear();
        model.count = 0;
        model.pending = null;
        themeController.anchor = null;
        themeController.candidate = null;
        themeController.mode = SelectionMode.AUTOMATIC;
        regionTracker.enabled = true;
        // lastTheme keeps the rebuilt result that is also published for this generation.
        processor.onSubjectResult(regionTracker.lastTheme = themeController.buildResult(), active);
    }
}
