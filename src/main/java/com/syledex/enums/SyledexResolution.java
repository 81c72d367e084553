package com.syledex.enums;

/**
 * Enum for barcode scanning resolution
 */
public enum SyledexResolution {
    /**
     * Resolution of 1280x720.
     */
    HD("HD", 1280, 720),

    /**
     * Resolution of 1920x1080.
     */
    FHD("Full HD", 1920, 1080),

    /**
     * Resolution of 3840x2160.
     */
    UHD("Ultra HD 4k", 3840, 2160),

    /**
     * @deprecated Use {@link #HD} instead.
     */
    @Deprecated
    NORMAL("HD", 1280, 720),

    /**
     * @deprecated Use {@link #FHD} instead.
     */
    @Deprecated
    HIGH("Full HD", 1920, 1080);

    /**
     * toString returns this label. HD and the deprecated NORMAL print the same text, and so do FHD
     * and HIGH.
     */
    private final String label;
    private final int widthPx;
    private final int heightPx;

    SyledexResolution(String label, int widthPx, int heightPx) {
        this.label = label;
        this.widthPx = widthPx;
        this.heightPx = heightPx;
    }

    /** Returns the height in pixels. */
    public int getHeight() {
        return heightPx;
    }

    /** Returns the width in pixels. */
    public int getWidth() {
        return widthPx;
    }

    /**
     * Use name() to get the constant identifier. This returns the display label.
     */
    @Override
    public String toString() {
        return label;
    }
}
