/*
 * Holds one shared float constant, 19, used as an icon size; the abstract class only carries this
 * constant.
 */
package app.relight.debug;


public abstract class DimensionDefaults {
    public static final float iconSize = 19f;
}
