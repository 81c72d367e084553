package com.syledex.enums;

/**
 * Decides when the AR overlay draws a header for a detected code.
 */
public enum SyledexARHeaderShowMode {

    /**
     * Header is never shown.
     */
    NEVER,

    /**
     * Header is always shown.
     */
    ALWAYS,

    /**
     * Header is shown only for selected AR code.
     */
    ONSELECTED
}
