package com.syledex.enums;

/**
 * Represents the type of location geometry used for an augmented reality overlay.
 * <p>
 * This enum defines the available shape options for drawing the visual area
 * around a detected barcode during augmented reality scanning.
 */
public enum SyledexARLocationType {
    /**
     * No visible geometry.
     */
    NONE,

    /**
     * A tight geometric shape that closely follows the barcode's corners
     */
    TIGHT,

    /**
     * A rectangular bounding box around the detected barcode.
     */
    BOUNDINGBOX
}
