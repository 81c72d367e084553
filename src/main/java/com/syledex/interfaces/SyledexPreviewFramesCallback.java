/*
 * Callback handed a preview frame's bytes, size, format and Image.
 */
package com.syledex.interfaces;

import android.media.Image;

public interface SyledexPreviewFramesCallback {
    void previewFrameReceived(byte[] bytes, int width, int height, int format, Image image);
}
