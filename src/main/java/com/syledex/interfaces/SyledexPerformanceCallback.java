/*
 * Callback handed two performance rates, fps and dps, as floats.
 */
package com.syledex.interfaces;

public interface SyledexPerformanceCallback {
    void performanceReceived(float fps, float dps);
}
