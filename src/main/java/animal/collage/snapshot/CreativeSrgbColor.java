/*
 * Immutable sRGB color with four int channels. It is compared and hashed channel by channel and
 * printed in a fixed field order.
 */
package animal.collage.snapshot;

import app.camera.Strings;
import app.platform.ComposeNodeHelper;

/**
 * Non-linear sRGB color in unpremultiplied 0..255 channels.
 */
public final class CreativeSrgbColor {

    public final int red;
    public final int green;
    public final int blue;
    public final int alpha;

    /**
     * Channels are stored exactly as given, and the constructor does not clamp them to 0..255.
     */
    public CreativeSrgbColor(int red, int green, int blue, int alpha) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CreativeSrgbColor)) {
            return false;
        }
        CreativeSrgbColor other = (CreativeSrgbColor) o;
        // All four channels must match, so a color that differs only in alpha is not equal.
        if (red != other.red) {
            return false;
        }
        if (green != other.green) {
            return false;
        }
        if (blue != other.blue) {
            return false;
        }
        return alpha == other.alpha;
    }

    @Override
    public final int hashCode() {
        // The hash starts from red times 31, threads green and then blue through a shared helper
        // with factor 31, and finally adds alpha, so equal colors always hash alike.
        int result = Integer.hashCode(red) * 31;
        result = ComposeNodeHelper.combineHash(green, result, 31);
        result = ComposeNodeHelper.combineHash(blue, result, 31);
        return Integer.hashCode(alpha) + result;
    }

    @Override
    public final String toString() {
        return Strings.buildIntPair(red, green, "CreativeSrgbColor(red=", ", green=", ", blue=").append(blue)
                .append(", alpha=").append(alpha).append(")").toString();
    }
}
