/*
 * Callback told, as one boolean, whether a flash is available.
 */
package com.syledex.interfaces;

public interface FlashAvailableCallback {
    void onFlashAvailable(boolean available);
}
