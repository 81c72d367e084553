package com.syledex;

import android.graphics.Bitmap;

/**
 * Per-barcode overlay state. progress and alpha start at 1, and fadeStartTime is 0 until a fade
 * begins.
 */
public class BarcodeCacheEntry {
    public long lastDetectedTime;

    // animation
    public Syledex.BKLocation currentLocation;

    public Syledex.BKLocation targetLocation;
    public boolean shouldAnimate;
    public float progress = 1f; // 0 to 1

    public boolean isVisible;

    public float alpha = 1f;            // 0 to 1
    public boolean isFadingOut = false; // true when disappearing
    public long fadeStartTime = 0;      // when fade began

    //flag to indicate if a new detection moved this barcode
    public boolean positionsChanged = false;

    public String barcodeType;
    public String textualData;
    public Bitmap thumbnail;

    public boolean isSelected;
}
