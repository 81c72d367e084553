/*
 * Per-location animation record defaulting to 100 ms duration and active.
 */
package com.syledex.overlaymanager;

import com.syledex.Syledex;

class LocationAnimationState {
    Syledex.BKPoint[] points;
    Syledex.BKPoint[] previousPoints;
    long timestamp;
    long duration = 100L;
    boolean active = true;
}
