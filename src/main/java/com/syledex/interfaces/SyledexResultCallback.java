/*
 * Callback handed a finished scan's results, per-result images and the scanned image.
 */
package com.syledex.interfaces;

import android.graphics.Bitmap;

import com.syledex.Syledex;

public interface SyledexResultCallback {
    void scanningFinished(Syledex.Result[] results, Bitmap[] resultImages, Bitmap image);
}
