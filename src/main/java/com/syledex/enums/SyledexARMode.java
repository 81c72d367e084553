package com.syledex.enums;

/**
 * Represents operating modes of the Augmented Reality overlay for barcode scanning.
 * <p>
 * Defines how the AR overlay behaves and whether it responds to user interaction.
 */
public enum SyledexARMode {
    /**
     * AR overlay is turned off.
     */
    OFF,

    /**
     * Interactive AR mode with user interaction disabled.
     */
    InteractiveDisabled,

    /**
     * Interactive AR mode with user interaction enabled.
     */
    InteractiveEnabled,

    /**
     * Non-interactive AR mode.
     */
    NonInteractive
}
