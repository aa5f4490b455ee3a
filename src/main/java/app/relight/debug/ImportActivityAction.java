/*
 * Runs one of three actions against a given import activity, chosen by mode. Mode 0 builds and
 * returns a new RelightStore for the activity instead of Unit, mode 1 finishes the activity, and
 * any other mode launches the QR scanner activity through the activity's pickerLauncher.
 */
package app.relight.debug;

import ai.ellalin.lumaq.ui.settings.LumaQRelightDebugImportActivity;
import ai.ellalin.lumaq.ui.settings.LumaQRelightDebugQrScannerActivity;

import android.content.Intent;

import app.relight.RelightStore;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ImportActivityAction implements Function0 {
    public final LumaQRelightDebugImportActivity activity;

    public final int mode;

    public ImportActivityAction(final LumaQRelightDebugImportActivity activity, final int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        final int mode = this.mode;
        final LumaQRelightDebugImportActivity lumaQRelightDebugImportActivity = this.activity;
        if (mode != 0) {
            if (mode != 1) {
                lumaQRelightDebugImportActivity.pickerLauncher.launch(
                    new Intent(lumaQRelightDebugImportActivity, LumaQRelightDebugQrScannerActivity.class));
                return Unit.INSTANCE;
            } else {
                lumaQRelightDebugImportActivity.finish();
                return Unit.INSTANCE;
            }
        } else {
            // Callers that expect Unit back must use a mode other than 0, since this branch
            // returns the store object.
            return new RelightStore(lumaQRelightDebugImportActivity);
        }
    }
}
