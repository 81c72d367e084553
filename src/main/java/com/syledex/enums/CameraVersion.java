package com.syledex.enums;

/**
 * Enum for camera version
 */
public enum CameraVersion {
    /**
     * Camera version 1
     */
    CAMERA_VERSION_1,
    /**
     * Camera version 2
     */
    CAMERA_VERSION_2,
    /**
     * Camera version X
     */
    CAMERA_VERSION_X
}
