/*
 * Callback that receives the new checked state after a switch toggles.
 */
package app.relight.debug;

public interface SwitchListener {
    void onChanged(boolean checked);
}
