/*
 * Fixed color palette for the main interface, stored as packed ARGB ints, with value equality,
 * hashing and toString. The only constructor takes no arguments and always sets the same eleven
 * colors. As a result every instance equals every other and shares one hash code.
 */
package app.camera6;

import android.graphics.Color;

public final class MainInterfaceAppearance {
    public final int        pageBackground;
    public final int        navigationBarBackground;
    public final int        navigationTitle;
    public final int        navigationButton;
    public final int        primaryText;
    public final int        secondaryText;
    public final int        tertiaryText;
    public final int        separator;
    public final int        contentSurface;
    public final int        selectedState;
    public final int        primaryAction;

    /**
     * Secondary text, tertiary text, separator and surface are white at falling alpha: 173, 115,
     * 26 and 20 out of 255, about 68, 45, 10 and 8 percent.
     */
    public MainInterfaceAppearance() {
        int secondaryTextColor = Color.argb(173, 255, 255, 255);
        int tertiaryTextColor = Color.argb(115, 255, 255, 255);
        int separatorColor = Color.argb(26, 255, 255, 255);
        int contentSurfaceColor = Color.argb(20, 255, 255, 255);
        // The other colors are literal packed ints. Page and navigation bar backgrounds share one
        // value, and title, button, primary text and selected state share another.
        this.pageBackground = -15592936;
        this.navigationBarBackground = -15592936;
        this.navigationTitle = -1;
        this.navigationButton = -1;
        this.primaryText = -1;
        this.secondaryText = secondaryTextColor;
        this.tertiaryText = tertiaryTextColor;
        this.separator = separatorColor;
        this.contentSurface = contentSurfaceColor;
        this.selectedState = -1;
        this.primaryAction = -31077;
    }

    /**
     * Identity returns true at once; otherwise all eleven fields must match.
     */
    public boolean equals(Object o) {
        boolean retValue = false;
        if (this != o) {
            if (o instanceof MainInterfaceAppearance) {
                MainInterfaceAppearance other = (MainInterfaceAppearance) o;
                if (this.pageBackground == other.pageBackground
                        && this.navigationBarBackground == other.navigationBarBackground
                        && this.navigationTitle == other.navigationTitle
                        && this.navigationButton == other.navigationButton
                        && this.primaryText == other.primaryText
                        && this.secondaryText == other.secondaryText
                        && this.tertiaryText == other.tertiaryText
                        && this.separator == other.separator
                        && this.contentSurface == other.contentSurface
                        && this.selectedState == other.selectedState
                        && this.primaryAction == other.primaryAction) {
                    retValue = true;
                    return retValue;
                }
            }

            retValue = false;
        } else {
            retValue = true;
        }
        return retValue;
    }

    /**
     * Integer.hashCode returns its argument, so mixing it with raw field additions still forms one
     * 31-multiplier chain; overflow simply wraps.
     */
    public int hashCode() {
        int result = Integer.hashCode(this.pageBackground);
        result = result * 31 + this.navigationBarBackground;
        result = result * 31 + this.navigationTitle;
        result = result * 31 + this.navigationButton;
        result = result * 31 + this.primaryText;
        result = result * 31 + this.secondaryText;
        result = result * 31 + this.tertiaryText;
        result = result * 31 + this.separator;
        result = result * 31 + this.contentSurface;
        result = result * 31 + this.selectedState;
        result = result * 31 + this.primaryAction;
        return result;
    }

    /**
     * Prints each field as a signed decimal int, so any color with the top alpha bit set appears
     * negative.
     */
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("MainInterfaceAppearance(pageBackground=").append(this.pageBackground);
        builder.append(", navigationBarBackground=").append(this.navigationBarBackground);
        builder.append(", navigationTitle=").append(this.navigationTitle);
        builder.append(", navigationButton=").append(this.navigationButton);
        builder.append(", primaryText=").append(this.primaryText);
        builder.append(", secondaryText=").append(this.secondaryText);
        builder.append(", tertiaryText=").append(this.tertiaryText);
        builder.append(", separator=").append(this.separator);
        builder.append(", contentSurface=").append(this.contentSurface);
        builder.append(", selectedState=").append(this.selectedState);
        builder.append(", primaryAction=").append(this.primaryAction).append(')');
        return builder.toString();
    }
}
