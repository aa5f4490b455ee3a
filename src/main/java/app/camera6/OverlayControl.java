/*
 * Minimal overlay contract: implementers report whether they are showing and can hide themselves.
 */
package app.camera6;

public interface OverlayControl {
    public boolean isShowing();
    public void hide();
}
