/*
 * Answers size queries from the camera's own StreamConfigurationMap, read again on each call
 * through the CameraManager taken from the context. Each getter picks one output target
 * (SurfaceTexture, JPEG, MediaRecorder or YUV_420_888) and does not consult its mode or sub-tag
 * argument. An unknown or unreachable camera, a missing map or a format the map lacks each give a
 * new empty list, never null.
 */
package com.xiaomi.camera.sdk;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaRecorder;
import android.util.Log;
import android.util.Size;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Output sizes for extensions up to version 41, which cannot report sizes per mode: the sizes the
 * camera's stream configuration offers for each kind of output, whatever the mode.
 */
public class DefaultSizeContainer {
    private static final String TAG = "DefaultSizeContainer";

    private final CameraManager mCameraManager;

    public DefaultSizeContainer(Context context) {
        mCameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    /** Preview surface (SurfaceTexture) sizes. */
    public List<Size> getPreviewSize(int mode, String cameraId) {
        StreamConfigurationMap map = getStreamConfigurationMap(cameraId);
        return map == null ? new ArrayList<>() : toList(map.getOutputSizes(SurfaceTexture.class));
    }

    /** JPEG still capture sizes. */
    public List<Size> getCaptureSize(int mode, String cameraId) {
        StreamConfigurationMap map = getStreamConfigurationMap(cameraId);
        return map == null ? new ArrayList<>() : toList(map.getOutputSizes(ImageFormat.JPEG));
    }

    /** Video recording (MediaRecorder) sizes. */
    public List<Size> getVideoSize(int mode, String cameraId) {
        StreamConfigurationMap map = getStreamConfigurationMap(cameraId);
        return map == null ? new ArrayList<>() : toList(map.getOutputSizes(MediaRecorder.class));
    }

    /** Sizes of a continuous YUV_420_888 stream. */
    public List<Size> getContinueYuvSize(int subTag, String cameraId) {
        StreamConfigurationMap map = getStreamConfigurationMap(cameraId);
        return map == null ? new ArrayList<>() : toList(map.getOutputSizes(ImageFormat.YUV_420_888));
    }

    private StreamConfigurationMap getStreamConfigurationMap(String cameraId) {
        try {
            CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(cameraId);
            // The characteristics may lack this key, in which case get returns null and the
            // getters return an empty list.
            return characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        } catch (CameraAccessException | IllegalArgumentException e) {
            // CameraAccessException covers a camera that cannot be reached and
            // IllegalArgumentException an id the manager does not know; both are logged as a
            // warning and treated as having no configuration.
            Log.w(TAG, "getStreamConfigurationMap: no configuration for camera " + cameraId, e);
            return null;
        }
    }

    private static List<Size> toList(Size[] sizes) {
        // getOutputSizes returns null for an unsupported format or class. Copying into an
        // ArrayList gives a list the caller can sort or trim, which the fixed-size Arrays.asList
        // view would not allow.
        return sizes == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(sizes));
    }
}
