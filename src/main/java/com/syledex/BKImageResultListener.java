/*
 * Forwards a decoded BKImage to the view as a preview frame, using the rotation last given to
 * setRotation, and then passes any results on with that image. Does nothing once the
 * soft-referenced view is cleared.
 */
package com.syledex;

import java.lang.ref.SoftReference;

/**
 * Used for handling image result
 * for internal usage
 */
class BKImageResultListener implements Syledex.DecodingBKImageResultListener {

    /**
     * Stays 0 until setRotation is called.
     */
    private int rotation;

    private final SoftReference<SyledexView> viewRef;

    public BKImageResultListener(SoftReference<SyledexView> viewRef) {
        this.viewRef = viewRef;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    @Override
    public void onDecoded(Syledex.Result[] results, Syledex.BKImage resultImage) {

        SyledexView view = viewRef.get();
        if (view == null) {
            return;
        }

        view.relayPreviewFrame(resultImage.pixels, resultImage.width, resultImage.height, rotation, null);

        if (results.length > 0) {
            view.handleDecodedResults(results, resultImage);
        }
    }
}
