/*
 * Two refresh modes passed by the manager to LocationAROverlay drawing.
 */
package com.syledex.overlaymanager;

public enum SyledexAROverlayRefresh {
    SMOOTH,
    NORMAL
}
