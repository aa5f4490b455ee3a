package input;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The view that hosts text input: key events the input connection does not take are sent back
 * through its root view (RelightSyncHelper.dispatchKeyToInput).
 */
public class InputHostView extends FrameLayout {
    public final TextInputHost textInput;

    public InputHostView(Context context, TextInputHost textInput) {
        super(context);
        this.textInput = textInput;
    }
}
