/*
 * Draws the region of interest as a rounded outline over a background that fills only the area
 * outside it, with an optional service line through its middle that can pulse. The ROI is held as
 * percentages of the view size and converted to pixels on every draw. setRoiState sets the region,
 * pulse style and service-line paint and manages the pulse animator, while setStyle sets the
 * outline, background, corner radius and line flags that onDraw reads. The animator also follows
 * window attachment: it starts when the view is attached and is cancelled when detached.
 */
package com.syledex.overlaymanager;

import android.animation.ObjectAnimator;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.Property;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.syledex.Syledex;

class ROIOverlay extends View {

    private Syledex.BKRect roi;
    private final Paint strokePaint;
    private final Paint fillPaint;
    private final Paint serviceLinePaint;
    private final Path roiPath;
    /**
     * Scratch corners reused on each draw and read by drawOutsideMask, so onDraw fills them before
     * calling it.
     */
    private final Point topLeft;
    private final Point topRight;
    private final Point bottomRight;
    private final Point bottomLeft;
    private float cornerRadius;

    private boolean serviceLineVisible;
    private boolean showServiceLineWithoutBackground;

    /**
     * Values 1 and 2 select the service-line direction in onDraw; any other value draws no line.
     */
    private int pulseStyle;
    private int animationMode;
    private ObjectAnimator pulseAnimator;

    private void createPulseAnimator(int colorAlpha) {

        // Alpha property whose setter also invalidates, so each animation frame redraws the view
        // with the new service-line alpha.
        Property<Paint, Integer> alphaProperty = new Property<Paint, Integer>(Integer.class, "alpha") {
            @Override
            public Integer get(Paint paint) {
                return paint.getAlpha();
            }

            @Override
            public void set(Paint paint, Integer value) {
                paint.setAlpha(value);
                invalidate();
            }
        };

        // Alpha runs from 0 to the color's alpha and back without end; mode 1 uses a 500 ms
        // half-period and mode 2 uses 250 ms. Any other mode creates no animator.
        if (animationMode == 1) {
            pulseAnimator = ObjectAnimator.ofInt(
                    serviceLinePaint,
                    alphaProperty,
                    0, colorAlpha);
            pulseAnimator.setDuration(500);
            pulseAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            pulseAnimator.setRepeatMode(ObjectAnimator.REVERSE);
            pulseAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        } else if (animationMode == 2) {
            pulseAnimator = ObjectAnimator.ofInt(
                    serviceLinePaint,
                    alphaProperty,
                    0, colorAlpha);
            pulseAnimator.setDuration(250);
            pulseAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            pulseAnimator.setRepeatMode(ObjectAnimator.REVERSE);
            pulseAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        }
    }

    float getLineWidth() {
        return strokePaint.getStrokeWidth();
    }

    int getBackgroundColor() {
        return fillPaint.getColor();
    }

    ROIOverlay(ViewGroup overlayParent) {
        super(overlayParent.getContext());

        setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        topLeft = new Point();
        topRight = new Point();
        bottomRight = new Point();
        bottomLeft = new Point();

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);

        serviceLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        serviceLinePaint.setStyle(Paint.Style.STROKE);

        roiPath = new Path();
        roiPath.setFillType(Path.FillType.WINDING);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starts an animator built while detached, and restarts one that a detach cancelled.
        if (pulseAnimator != null) {
            pulseAnimator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (pulseAnimator != null) {
            pulseAnimator.cancel();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Example: left 10, top 20, width 80, height 30 on a 1000x2000 view gives corners from
        // (100, 400) to (900, 1000).
        if (getDisplay() != null && roi != null) {
            int screenWidth = getWidth();
            int screenHeight = getHeight();

            // ROI values are percentages of the view size
            topLeft.x = Math.round(roi.left / 100f * screenWidth);
            topLeft.y = Math.round(roi.top / 100f * screenHeight);
            topRight.x = Math.round((roi.left + roi.width) / 100f * screenWidth);
            topRight.y = Math.round(roi.top / 100f * screenHeight);
            bottomRight.x = Math.round((roi.left + roi.width) / 100f * screenWidth);
            bottomRight.y = Math.round((roi.top + roi.height) / 100f * screenHeight);
            bottomLeft.x = Math.round(roi.left / 100f * screenWidth);
            bottomLeft.y = Math.round((roi.top + roi.height) / 100f * screenHeight);

            // The mask is filled before the outline so the stroke lies on top of the background
            // edge.
            drawOutsideMask(canvas);

            canvas.drawRoundRect(
                    topLeft.x,
                    topLeft.y,
                    bottomRight.x,
                    bottomRight.y,
                    cornerRadius,
                    cornerRadius,
                    strokePaint
            );
            // The line direction follows the configuration orientation, not the display rotation.
            int orientation = getResources().getConfiguration().orientation;

            // Style 2 draws a horizontal line through the ROI's vertical middle in portrait and a
            // vertical one in landscape; style 1 swaps the two. With corners at y 400 and 1000 the
            // horizontal line sits at y 700.
            if (pulseStyle == 2) {
                if (serviceLineVisible || showServiceLineWithoutBackground) {
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        float avgY = (topLeft.y + bottomLeft.y) / 2;
                        canvas.drawLine(topLeft.x, avgY, topRight.x, avgY, serviceLinePaint);
                    } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        float avgX = (topLeft.x + topRight.x) / 2;
                        canvas.drawLine(avgX, topLeft.y, avgX, bottomLeft.y, serviceLinePaint);
                    }
                }
            } else if (pulseStyle == 1) {
                if (serviceLineVisible || showServiceLineWithoutBackground) {
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        float avgX = (topLeft.x + topRight.x) / 2;
                        canvas.drawLine(avgX, topLeft.y, avgX, bottomLeft.y, serviceLinePaint);
                    } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        float avgY = (topLeft.y + bottomLeft.y) / 2;
                        canvas.drawLine(topLeft.x, avgY, topRight.x, avgY, serviceLinePaint);
                    }
                }

            }
        }
    }

    /**
     * The serviceLineVisible argument here drives only the animator; onDraw reads the flag that
     * setStyle stores.
     */
    void setRoiState(Syledex.BKRect newRoi, int pulseStyle, int animationMode,
                     int animationColor, float animationLineWidth,
                     boolean serviceLineVisible, boolean showServiceLineWithoutBackground) {
        this.roi = newRoi;
        this.pulseStyle = pulseStyle;

        // Setting the color also sets the paint's alpha to the color's alpha, which becomes the
        // pulse peak when a new animator is built below; a running animator overwrites it on its
        // next frame.
        serviceLinePaint.setColor(animationColor);
        serviceLinePaint.setStrokeWidth(animationLineWidth);

        // The animator is rebuilt only when the mode changes or none exists. Its peak is the alpha
        // of animationColor set just above, and an existing animator keeps its earlier peak. The
        // replaced animator is cancelled, and a mode without a pulse leaves none.
        if (serviceLineVisible && animationMode > 0) {
            if (this.animationMode != animationMode || pulseAnimator == null) {
                this.animationMode = animationMode;
                if (pulseAnimator != null) pulseAnimator.cancel();
                pulseAnimator = null;
                createPulseAnimator(serviceLinePaint.getAlpha());
            }

            // Starting waits while detached; onAttachedToWindow starts it later.
            if (isAttachedToWindow() && pulseAnimator != null && !pulseAnimator.isRunning()) {
                pulseAnimator.start();
            }
            invalidate();
        }

        // The animator is cancelled only when both flags are false, and it is kept rather than
        // cleared. With only showServiceLineWithoutBackground set, neither branch runs, so an
        // existing animator keeps its state and the line is drawn with the paint's current alpha.
        if (!serviceLineVisible && !showServiceLineWithoutBackground) {
            ObjectAnimator animator = pulseAnimator;
            if (animator != null) {
                animator.cancel();
            }
        }
    }

    /**
     * Stores the flags onDraw checks before drawing the service line, together with the outline,
     * background and corner values.
     */
    void setStyle(int lineColor, float lineWidth, int backgroundColor, float cornerRadius, boolean serviceLineVisible, boolean showServiceLineWithoutBackground) {
        strokePaint.setColor(lineColor);
        strokePaint.setStrokeWidth(lineWidth);
        this.serviceLineVisible = serviceLineVisible;
        this.showServiceLineWithoutBackground = showServiceLineWithoutBackground;
        fillPaint.setColor(backgroundColor);
        this.cornerRadius = cornerRadius;
    }

    int getLineColor() {
        return strokePaint.getColor();
    }

    /**
     * The outer rectangle is wound clockwise and the rounded ROI counterclockwise; under the
     * WINDING fill the two cancel inside the ROI, so only the area outside it is filled.
     */
    private void drawOutsideMask(Canvas canvas) {
        // Reset on each draw because the path is rebuilt from the current corners.
        roiPath.reset();

        roiPath.moveTo(0, 0);
        roiPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);

        roiPath.moveTo(topLeft.x, topLeft.y);
        roiPath.addRoundRect(
                topLeft.x,
                topLeft.y,
                bottomRight.x,
                bottomRight.y,
                cornerRadius,
                cornerRadius,
                Path.Direction.CCW
        );

        canvas.drawPath(roiPath, fillPaint);
    }
}
