package input;

import android.view.inputmethod.InputMethodManager;

/**
 * The text-input side of an InputHostView: the input method manager and the input connection it
 * handed out last (null when none is open).
 */
public final class TextInputHost {
    public final InputMethodManager imm;
    public InputConnectionAdaptor lastInputConnection;

    public TextInputHost(InputMethodManager imm) {
        this.imm = imm;
    }
}
