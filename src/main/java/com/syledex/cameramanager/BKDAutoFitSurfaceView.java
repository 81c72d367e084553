/*
 * A SurfaceView that, once given a camera frame ratio, sizes itself to cover all the space it is
 * offered while keeping that ratio. The ratio is flipped when the display is in its natural or
 * upside-down rotation. Until setAspectRatio is called, the ratio stays 0 and the normal
 * SurfaceView measurement is kept.
 */
package com.syledex.cameramanager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceView;

import com.syledex.SyledexLog;

public class BKDAutoFitSurfaceView extends SurfaceView {

    private float aspectRatio = 0f;

    private final static String logTag = BKDAutoFitSurfaceView.class.getSimpleName();

    public BKDAutoFitSurfaceView(Context context) {
        this(context, null);
    }

    public BKDAutoFitSurfaceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BKDAutoFitSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Stores width divided by height, so 1920 x 1080 gives about 1.778, then requests a layout
     * pass so onMeasure applies it.
     */
    void setAspectRatio(int width, int height) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }

        aspectRatio = (float) width / height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Zero means no ratio has been set yet.
        if (aspectRatio == 0f) {
            return;
        }

        // Performs center-crop transformation of the camera frames
        int newWidth;
        int newHeight;

        int actualWidth = MeasureSpec.getSize(widthMeasureSpec);
        int actualHeight = MeasureSpec.getSize(heightMeasureSpec);

        float newAspectRatio = this.aspectRatio;

        // Without a display the rotation is unknown, so the default measurement from super is
        // kept.
        Display display = getDisplay();
        if (display == null)
            return;

        int displayRotation  = display.getRotation();
        // In rotations 0 and 180 the ratio is inverted, so 1.778 becomes 0.5625.
        if (displayRotation == Surface.ROTATION_0 || displayRotation ==  Surface.ROTATION_180) {
            newAspectRatio = 1.f / this.aspectRatio;
        }

        // Grows one side so both sides are at least the offered size: for 1080 x 2000 offered and
        // ratio 0.5625, 2000 x 0.5625 = 1125 exceeds 1080, so the result is 1125 x 2000.
        if (actualWidth < actualHeight * newAspectRatio) {
            newHeight = actualHeight;
            newWidth = Math.round(actualHeight * newAspectRatio);
        } else {
            newWidth = actualWidth;
            newHeight = Math.round(actualWidth / newAspectRatio);
        }

        SyledexLog.i(logTag, "Measured dimensions set: " + newWidth + " x " + newHeight);
        setMeasuredDimension(newWidth, newHeight);
    }
}
