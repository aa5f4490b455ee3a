/*
 * Asks the given color space profiles which color spaces they support for image format 256.
 */
package app.camera;

import android.hardware.camera2.params.ColorSpaceProfiles;

import java.util.Set;

public abstract class ColorSpaces2 {
    public static Set supportedColorSpaces(ColorSpaceProfiles profiles) {
        return profiles.getSupportedColorSpaces(256);
    }
}
