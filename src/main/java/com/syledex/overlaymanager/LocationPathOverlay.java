/*
 * Draws the outlines of detected barcodes once and fades them out. drawLocations maps each
 * location's corner points from camera-frame coordinates to view coordinates according to the
 * display rotation, builds one path of closed outlines, and starts a 300 ms alpha fade whose
 * listener the caller supplies; onDraw paints that path and then clears it.
 */
package com.syledex.overlaymanager;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;

import com.syledex.Syledex;
import com.syledex.utils.BKDAnimationListener;

class LocationPathOverlay extends View {

    private final Paint strokePaint;
    private final Path path;
    private final AlphaAnimation fadeAnimation;

    LocationPathOverlay(ViewGroup overlayParent) {
        super(overlayParent.getContext());
        setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);

        path = new Path();

        // Fades from opaque to transparent; fill-after keeps the view transparent after the fade
        // ends, which is why drawLocations clears the animation first.
        fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeAnimation.setDuration(300L);
        fadeAnimation.setFillAfter(true);
    }

    void drawLocations(int frameWidth, int frameHeight, int viewWidth, int viewHeight,
                       Syledex.BKLocation[] locations, int lineColor, float lineWidth,
                       BKDAnimationListener listener) {
        clearAnimation();
        strokePaint.setColor(lineColor);
        strokePaint.setStrokeWidth(lineWidth);
        path.reset();

        // Without a display the rotation is unknown, so no path is built and no fade starts; the
        // listener still receives onAnimationStart with a null animation.
        Display display = getDisplay();
        if (display == null) {
            if (listener != null) {
                listener.onAnimationStart(null);
            }
            return;
        }

        int rotation = display.getRotation();

        // The frame width is scaled to the view width, or to the view height for ROTATION_0 and
        // ROTATION_180. Example: frame 1280x720, view 1080x1920, ROTATION_0 gives scale 1920/1280
        // = 1.5, and a point (100, 200) maps to left (720 - 200) * 1.5 = 780 and top 100 * 1.5 =
        // 150, minus the offsets, which are zero when this overlay is as large as the view.
        float scale = (float) viewWidth / frameWidth;
        float offsetX = (viewWidth - getWidth()) / 2f;
        float offsetY = (viewHeight - getHeight()) / 2f;

        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
            scale = (float) viewHeight / frameWidth;
        }

        for (Syledex.BKLocation location : locations) {
            for (int i = 0; i < location.points.length; i++) {
                float left;
                float top;

                // Map frame coordinates to view coordinates for the current display rotation
                switch (rotation) {
                    case Surface.ROTATION_90:
                        left = location.points[i].x * scale - offsetX;
                        top = location.points[i].y * scale - offsetY;
                        break;
                    case Surface.ROTATION_180:
                        left = location.points[i].y * scale - offsetX;
                        top = (frameWidth - location.points[i].x) * scale - offsetY;
                        break;
                    case Surface.ROTATION_270:
                        left = (frameWidth - location.points[i].x) * scale - offsetX;
                        top = (frameHeight - location.points[i].y) * scale - offsetY;
                        break;
                    default:
                        left = (frameHeight - location.points[i].y) * scale - offsetX;
                        top = location.points[i].x * scale - offsetY;
                }

                // The first point starts a new subpath, so separate locations are not joined;
                // close then links the last corner back to the first.
                if (i == 0) {
                    path.moveTo(left, top);
                }
                path.lineTo(left, top);
            }
            path.close();
        }
        fadeAnimation.setAnimationListener(listener);
        startAnimation(fadeAnimation);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        path.reset();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The path is drawn on one pass and then reset, so later redraws show nothing until
        // drawLocations builds a new path.
        if (getDisplay() != null && !path.isEmpty()) {
            canvas.drawPath(path, strokePaint);
        }
        path.reset();

    }
}
