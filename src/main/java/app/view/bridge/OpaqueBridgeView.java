package app.view.bridge;

import android.content.Context;
import android.view.TextureView;

/** The texture an overlay engine draws its frames into (setOpaque(false) lets the camera show through). */
public class OpaqueBridgeView extends TextureView {
    public OpaqueBridgeView(Context context) {
        super(context);
    }
}
