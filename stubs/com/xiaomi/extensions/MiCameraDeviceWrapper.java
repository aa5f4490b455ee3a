// Stand-in for the Xiaomi camera extensions' MiCameraDeviceWrapper: what the device's Xiaomi
// camera extensions offer. Other devices have none, so it reports its algorithms disabled and
// offers no camera, size, frame rate, mode or algorithm.
package com.xiaomi.extensions;

import android.content.Context;
import android.util.Size;

import java.util.ArrayList;
import java.util.List;

public class MiCameraDeviceWrapper {
    public MiCameraDeviceWrapper(Context context) {
    }

    public boolean isAlgoEnable() {
        return false;
    }

    /** The id of the camera with this lens type, or null. */
    public String getCameraIdByType(int type) {
        return null;
    }

    /** -1: unknown lens type. */
    public int getCameraLensType(String cameraId) {
        return -1;
    }

    public List<Size> getPreviewSize(int format, String cameraId) {
        return new ArrayList<>();
    }

    public List<Size> getCaptureSize(int format, String cameraId) {
        return new ArrayList<>();
    }

    public List<Size> getVideoSize(int format, String cameraId) {
        return new ArrayList<>();
    }

    public List<Size> getContinueYuvSize(int subTag, String cameraId) {
        return new ArrayList<>();
    }

    public List<MiCustomFpsRange> getHFpsRanges(String cameraId) {
        return new ArrayList<>();
    }

    public boolean isModeSupported(int mode, String cameraId) {
        return false;
    }

    public List<Integer> getSupportedAlgoList(int mode, String cameraId) {
        return new ArrayList<>();
    }

    public boolean isAlgoSupported(int mode, String cameraId, int algoKey) {
        return false;
    }

    public boolean isAlgoConflict(int mode, int algoA, int algoB) {
        return false;
    }
}
