/*
 * A clickable, focusable FrameLayout that creates and owns one BKDAutoFitSurfaceView and hands it
 * out through getSurfaceView. The one- and two-argument constructors chain to the three-argument
 * one, so every instance gets the same setup.
 */
package com.syledex;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.syledex.cameramanager.BKDAutoFitSurfaceView;

class CameraPreviewContainer extends FrameLayout {

    private final BKDAutoFitSurfaceView surfaceView;

    CameraPreviewContainer(Context context) {
        this(context, null);
    }

    BKDAutoFitSurfaceView getSurfaceView() {
        return surfaceView;
    }

    CameraPreviewContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    CameraPreviewContainer(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setClickable(true);
        setFocusable(true);

        // Fills its parent in both directions, so the container's size is the space the preview
        // can use.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);

        setLayoutParams(layoutParams);

        surfaceView = new BKDAutoFitSurfaceView(context);
        // Wrap-content lets the surface view's own measurement pick a size that may exceed the
        // container, and center gravity splits any overflow equally on both sides.
        FrameLayout.LayoutParams surfaceLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        surfaceLayout.gravity = Gravity.CENTER;
        surfaceView.setLayoutParams(surfaceLayout);

        addView(surfaceView);

    }
}
