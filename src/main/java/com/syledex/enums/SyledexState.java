package com.syledex.enums;

/**
 * Defines the camera operational states.
 * <p>
 * Defines the various camera operational states that can be used to track or
 * control the camera's lifecycle and preview/decoding status.
 */
public enum SyledexState {
    /** Camera is not yet initialized or ready for use. */
    CAMERA_NOT_READY,

    /** Requesting runtime camera permissions from the user. */
    REQUESTING_PERMISSION,

    /** Camera hardware is being opened or initialized. */
    CAMERA_IS_OPENING,

    /** Camera is fully initialized and ready for preview or capture operations. */
    CAMERA_READY,

    /** Camera preview is currently active and being rendered to the screen. */
    PREVIEW_ACTIVE,

    /** Camera is actively decoding barcodes or other data from captured frames. */
    DECODING_ACTIVE
}
