/*
 * Supplies a one-entry trace attribute map chosen by kind. Kind 0 turns a vendor code into its
 * "vendor" name, kind 1 turns a settings value into "setting_target", and any other kind reports
 * the value as "count".
 */
package app.push;

import ai.ellalin.lumaq.ui.settings.LumaQSettingsActivity;

import diagnostics.AbTestEvent;

import java.util.Collections;
import java.util.function.Supplier;

public final class TrackingPayload implements Supplier<Object> {
    public final int kind;
    public final int value;

    public TrackingPayload(int value, int kind) {
        this.kind = kind;
        this.value = value;
    }

    /**
     * This constructor always gives kind 1 and does not keep the activity.
     */
    public TrackingPayload(LumaQSettingsActivity activity, int value) {
        this.kind = 1;
        this.value = value;
    }

    @Override
    public Object get() {
        int kind = this.kind;
        if (kind == 0) {
            int v = this.value;
            String vendor;
            // Codes 1 to 4 map to vendor names and 5 maps to an empty name; any other code makes
            // throw null raise a NullPointerException.
            if (v == 1) {
                vendor = "xiaomi";
            } else if (v == 2) {
                vendor = "oppo";
            } else if (v == 3) {
                vendor = "vivo";
            } else if (v == 4) {
                vendor = "honor";
            } else if (v != 5) {
                throw null;
            } else {
                vendor = "";
            }
            return Collections.singletonMap("vendor", vendor);
        }
        if (kind == 1) {
            int v = this.value;
            AbTestEvent event = LumaQSettingsActivity.albumSaveConfig;
            // Only 1 maps to "save_to_album"; any other value, such as 0, gives "keep_original".
            String target = v == 1 ? "save_to_album" : "keep_original";
            return Collections.singletonMap("setting_target", target);
        }
        int v = this.value;
        return Collections.singletonMap("count", v);
    }
}
