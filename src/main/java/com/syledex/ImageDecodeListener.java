/*
 * Receives decoder results with their camera Image, relays the image to the view as a preview
 * frame, and hands any results on with a BKImage converted from it. While disabled, or once the
 * soft-referenced view is cleared, the image is closed and nothing is forwarded.
 */
package com.syledex;

import android.media.Image;

import java.lang.ref.SoftReference;

class ImageDecodeListener implements Syledex.DecodingImageResultListener {

    private final static String TAG = "b";

    private final SoftReference<SyledexView> viewRef;

    /**
     * Volatile, so a change from another thread is seen by the next callback.
     */
    private volatile boolean active = true;

    public void enable() { active = true; }
    public void disable() { active = false; }

    public ImageDecodeListener(SoftReference<SyledexView> viewRef) {
        this.viewRef = viewRef;
    }

    @Override
    public void onDecoded(Syledex.Result[] results, Image decodedImage) {
        if (!active) {
            if (decodedImage != null) {
                decodedImage.close();
            }
            return;
        }

        if (decodedImage == null) {
            SyledexLog.e(TAG, "decodedImage is NULL");
            return;
        }

        SyledexView view = viewRef.get();
        if (view == null) {
            decodedImage.close();
            return;
        }

        Syledex.BKImage bkImage = null;
        try {
            if (results.length > 0) {
                bkImage = Syledex.YUV420888toBKImage(decodedImage);
            }
            view.relayPreviewFrame(null, decodedImage.getWidth(), decodedImage.getHeight(),
                    decodedImage.getFormat(), decodedImage);
        } catch (IllegalStateException ignore) {
            // the image may no longer be accessible
        }


        // Still runs after an IllegalStateException above, in which case bkImage may be null.
        if (results.length > 0) {
            view.handleDecodedResults(results, bkImage);
        }
    }
}
