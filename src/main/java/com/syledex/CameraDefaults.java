/*
 * Package-private defaults shared by the library: the starting camera index, enabled flags,
 * preview resolution, AR mode, overlay refresh, location type and header mode, plus the ARGB
 * colors used for highlights, dimming, outlines and success or error feedback.
 */
package com.syledex;

import android.graphics.Color;

import com.syledex.enums.SyledexARHeaderShowMode;
import com.syledex.enums.SyledexARLocationType;
import com.syledex.enums.SyledexARMode;
import com.syledex.enums.SyledexResolution;
import com.syledex.overlaymanager.SyledexAROverlayRefresh;

class CameraDefaults {
    static final Integer defaultIndex = 0;
    static final Boolean defaultEnabled = false;
    /**
     * Aliases defaultEnabled, so both flags are false and changing one changes the other.
     */
    static final Boolean defaultDisabled = defaultEnabled;

    static final SyledexResolution defaultResolution = SyledexResolution.HD;
    /**
     * Alpha 128 of 255 gives roughly half-opaque red.
     */
    static final int highlightColor = Color.argb(128, 255, 0, 0);
    /**
     * Alpha 102 of 255 gives 40% opaque black.
     */
    static final int dimColor = Color.argb(102, 0, 0, 0);

    static final SyledexARMode defaultArMode = SyledexARMode.OFF;
    static final SyledexAROverlayRefresh defaultArOverlayRefresh = SyledexAROverlayRefresh.SMOOTH;

    /**
     * Same ARGB value as highlightColor.
     */
    static final int outlineColor = Color.argb(128, 255, 0, 0 );

    static final int successColor = Color.parseColor("#4FC778");
    static final int errorColor = Color.parseColor("#CC0119");

    static final SyledexARLocationType defaultArLocationType = SyledexARLocationType.BOUNDINGBOX;
    static final SyledexARHeaderShowMode defaultArHeaderShowMode = SyledexARHeaderShowMode.ONSELECTED;
}
