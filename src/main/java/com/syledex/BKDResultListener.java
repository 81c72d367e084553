/*
 * Receives decoder results together with the camera Image they came from, relays that image to the
 * view as a preview frame, and then passes any results on. The view is held by a soft reference,
 * so once it is cleared the image is closed and nothing is forwarded; a null image is only logged.
 */
package com.syledex;

import android.media.Image;

import java.lang.ref.SoftReference;

public class BKDResultListener implements Syledex.DecodingImageResultListener {

    private final static String TAG = "b";

    private final SoftReference<SyledexView> viewRef;

    public BKDResultListener(SoftReference<SyledexView> viewRef) {
        this.viewRef = viewRef;
    }

    @Override
    public void onDecoded(Syledex.Result[] results, Image decodedImage) {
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
                // This BKImage carries only the image size and an empty pixel array; no pixels are
                // read from the Image.
                bkImage = new Syledex.BKImage(new byte[0], decodedImage.getWidth(), decodedImage.getHeight());
            }
            view.relayPreviewFrame(null, decodedImage.getWidth(), decodedImage.getHeight(),
                                  decodedImage.getFormat(), decodedImage);
        } catch (IllegalStateException ignore) {
            // the image may no longer be accessible
        }

        if (results.length > 0) {
            view.handleDecodedResults(results, bkImage);
        }
    }
}
