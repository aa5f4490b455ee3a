/*
 * A back-press callback that stores a request code. Handling a back press only reads that code and
 * does nothing else, so while enabled it swallows back presses.
 */
package app.ui.common;

import androidx.activity.OnBackPressedCallback;

public final class BackPressedCallback extends OnBackPressedCallback {

    public final int requestCode;

    public BackPressedCallback(boolean enabled, int requestCode) {
        super(enabled);
        this.requestCode = requestCode;
    }

    private final void emptyHandler() {}

    private final void emptyAlternateHandler() {}

    @Override
    public final void handleOnBackPressed() {
        int requestCode = this.requestCode;
    }
}
