/*
 * Holds one settings activity reference in a final field set at construction.
 */
package app.relight.debug;

import ai.ellalin.lumaq.ui.settings.LumaQSettingsActivity;

public final class ActivityHolder {
    public final LumaQSettingsActivity activity;

    public ActivityHolder(LumaQSettingsActivity activity) {
        this.activity = activity;
    }
}
