/*
 * Callback handed the maximum zoom available, as a float.
 */
package com.syledex.interfaces;

public interface MaxZoomAvailableCallback {
    void onMaxZoomAvailable(float maxZoom);
}
