package com.syledex.enums;

/**
 * Enum for barcode scanning side
 */
public enum SyledexCameraPosition {
    /**
     * Back-facing camera.
     */
    BACK,
    /**
     * Front-facing camera.
     */
    FRONT
}
