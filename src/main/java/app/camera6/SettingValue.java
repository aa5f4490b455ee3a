/*
 * An immutable setting entry holding a float value, its label and an enabled flag; note that the
 * constructor takes the label before the value.
 */
package app.camera6;

public final class SettingValue {
    public final float value;
    public final String label;
    public final boolean enabled;

    public SettingValue(String label, float value, boolean enabled) {
        this.value = value;
        this.label = label;
        this.enabled = enabled;
    }
}
