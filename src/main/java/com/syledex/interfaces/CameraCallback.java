package com.syledex.interfaces;

/**
 * Interface for camera state callbacks
 */
public interface CameraCallback {
    /**
     * Called when the camera has been successfully opened.
     */
    void onCameraOpened();

    /**
     * Called when the camera is ready to be used.
     */
    void onCameraReady();

    /**
     * Called when the camera fails to open.
     *
     * @param error The error message describing the failure.
     */
    void onCameraFailedToOpen(String error);
}
