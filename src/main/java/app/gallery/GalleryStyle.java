package app.gallery;

import android.graphics.Color;

/**
 * Shared constants for gallery preview.
 */
public abstract class GalleryStyle {

    /**
     * Dark grey, used by buildPreviewOptions as the thumbnail border colour.
     */
    public static final int PANEL_COLOR = Color.rgb(0x2A, 0x2A, 0x2A);
}
