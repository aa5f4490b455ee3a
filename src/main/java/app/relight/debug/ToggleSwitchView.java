/*
 * Image view acting as an on/off switch: each click flips checked, swaps the drawable and the
 * selected state, then reports the new state to an optional listener.
 */
package app.relight.debug;

import ai.ellalin.lumaq.R;

import android.content.Context;
import android.widget.ImageView;

public final class ToggleSwitchView extends ImageView {
    public boolean checked;
    public SwitchListener listener;

    public final void setChecked(final boolean checked) {
        this.checked = checked;
        this.setSelected(checked);
        this.setImageResource(this.checked ? R.drawable.setting_switch_selected : R.drawable.setting_switch_nonselected);
    }

    @Override
    public final boolean performClick() {
        // The super call runs first, so any click listener and accessibility event fire before the
        // state flips; true is returned even with no listener.
        super.performClick();
        this.setChecked(!this.checked);
        final SwitchListener listener = this.listener;
        if (listener != null) {
            listener.onChanged(this.checked);
        }
        return true;
    }

    public ToggleSwitchView(final Context context) {
        super(context);
    }
}
