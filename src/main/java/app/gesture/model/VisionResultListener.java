/*
 * Callback contract through which a VisionResult is handed to its receiver.
 */
package app.gesture.model;

public interface VisionResultListener {

    void onResult(VisionResult result);
}
