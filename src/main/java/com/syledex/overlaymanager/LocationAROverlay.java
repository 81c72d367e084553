/*
 * Draws outlines and header labels over barcodes found in a camera image, as a View that fills its
 * parent. Each call to drawResultsLocationsAR stores the styling, puts the frame into a result
 * history, blends per-text corner points toward their targets, restarts fade animators and posts a
 * delayed clear. It then works out the scale and offsets that map image coordinates to this view
 * for the current display rotation. onDraw walks the cached entries, prefers blended points, and
 * draws either an axis-aligned box with a header strip or the tight quadrilateral with a rotated
 * header band and text. Entries, blended points and animation states are keyed by barcode text and
 * shared by the draw path, the detection callback and a repeating cleanup runnable on the handler.
 */
package com.syledex.overlaymanager;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import com.syledex.BarcodeCacheEntry;
import com.syledex.Syledex;
import com.syledex.HeaderEdgeHelper;
import com.syledex.enums.SyledexARHeaderShowMode;
import com.syledex.enums.SyledexARLocationType;
import com.syledex.utils.BKDAnimationListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All per-barcode maps and the entry lookup use textualData as the key, so two results with equal
 * text share one entry, one animation state and one header.
 */
public class LocationAROverlay extends View {
    private float headerPaddingX;
    private float headerHeight;
    private SyledexARLocationType locationType;
    private SyledexARHeaderShowMode headerShowMode;
    private float normalStrokeWidth;
    private float selectedStrokeWidth;
    private int normalColor;
    private int selectedHeaderColor;
    private int normalHeaderColor;
    private float minTextSize;
    private float maxTextSize;
    private float headerPaddingY;
    private float interpolationPower;
    private String headerTemplate;
    private int imageWidth;
    private int imageHeight;
    private int selectedColor;
    float defaultHeaderHeight= 5.4f;
    private Map<String, Long> detectionTimes = new HashMap<>();
    /**
     * Image-to-view multiplier, set by drawResultsLocationsAR and read by buildPath and
     * toScreenPoint. Until the first call it is 1 with zero offsets, so points map unscaled.
     */
    private float scaleFactor = 1f;
    private float offsetX = 0;
    private float offsetY = 0;
    /**
     * One of the Surface.ROTATION_* values, captured on the last draw call. It picks the axis
     * mapping in buildPath and toScreenPoint, and the two must stay identical or headers drift off
     * their outlines.
     */
    private int displayRotation = 0;
    /**
     * Time each text was first found absent from a frame. Later absent frames keep the first time,
     * and the text's key is removed when it reappears.
     */
    private Map<String, Long> missingSince = new HashMap<>();
    List<BarcodeCacheEntry> pendingEntries = new ArrayList<>();
    /**
     * The entries onDraw paints. Each draw call replaces the whole list, updateVisibility appends
     * to it, and the cleanup loop and pruneStaleEntries remove from it.
     */
    private List<BarcodeCacheEntry> entries = new ArrayList<>();
    /**
     * Frames newest first. Header lookups in both header routines scan it in this order.
     */
    private ArrayList<Syledex.Result[]> resultHistory = new ArrayList<>();
    /**
     * Latest blended corners per text, in image coordinates. Drawing code prefers these over
     * entry.currentLocation.points.
     */
    private Map<String, Syledex.BKPoint[]> interpolatedPoints = new HashMap<>();
    Set<String> knownBarcodes = new HashSet<>();

    /**
     * The no-argument Handler binds to the Looper of the thread that builds this view, so the
     * cleanup loop and the delayed clears run on that thread.
     */
    private Handler handler = new Handler();
    /**
     * The clear posted by the most recent draw call, null before the first one.
     */
    private Runnable pendingClear;
    private final List<ValueAnimator> fadeAnimators = new ArrayList<>();
    /**
     * Milliseconds. One value serves as fade length, delayed-clear delay, cleanup period and
     * cleanup age limit. The cleanup loop rereads it each time it reposts, so a new value from a
     * draw call changes the next period.
     */
    private int fadeDuration = 500;
    float baseAlpha = 0f;

    Set<String> detectedTexts = new HashSet<>();
    /**
     * Start and target corners per text. startTransitions replaces them on each draw call, and
     * updateInterpolatedLocations replaces them when the target moves.
     */
    private final Map<String, LocationAnimationState> interpolationStates = new HashMap<>();

    /**
     * One paint is reused for every tight outline, so each entry must set its own colour, width
     * and alpha before drawing.
     */
    private final Paint strokePaint;

    /**
     * The cleanup loop starts here, before any results arrive, and keeps reposting until
     * onDetachedFromWindow removes the handler's callbacks.
     */
    LocationAROverlay(ViewGroup parent) {
        super(parent.getContext());
        setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);

        scheduleCleanup();

    }

    /**
     * viewWidth and viewHeight are the preview size. They set the scale and are centred against
     * this view's own size. currentEntries is copied into entries, but the delayed clear below
     * also empties the caller's list itself.
     */
    public void drawResultsLocationsAR(
            int imageWidth, int imageHeight,
            int viewWidth, int viewHeight,
            List<BarcodeCacheEntry> currentEntries,
            Syledex.Result[] results,
            int normalColor,
            float normalStrokeWidth,
            BKDAnimationListener animationListener,
            int fadeDuration,
            int selectedColor,
            int headerTextColor,
            int normalHeaderTextColor,
            SyledexARHeaderShowMode headerShowMode,
            float selectedStrokeWidth,
            float headerHeight,
            float minTextSize,
            float maxTextSize,
            float headerPaddingY,
            float headerPaddingX,
            SyledexARLocationType locationType,
            float interpolationPower,
            SyledexAROverlayRefresh refreshRate,
            String headerTemplate
    ) {
        this.normalColor = normalColor;
        this.normalStrokeWidth = normalStrokeWidth;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.fadeDuration = fadeDuration;
        this.selectedColor = selectedColor;
        this.selectedHeaderColor = headerTextColor;
        this.normalHeaderColor = normalHeaderTextColor;
        this.headerShowMode = headerShowMode;
        this.selectedStrokeWidth = selectedStrokeWidth;
        this.headerHeight = headerHeight;
        this.minTextSize = minTextSize;
        this.maxTextSize = maxTextSize;
        this.headerPaddingY = headerPaddingY;
        this.headerPaddingX = headerPaddingX;
        this.locationType = locationType;
        this.interpolationPower = interpolationPower;
        this.headerTemplate = headerTemplate;

        // Every call puts its frame first and drops the older frames whose texts all come again
        // in it. Header lookups scan from the newest frame, so the latest frame that contained a
        // text supplies its header.
        this.resultHistory.removeIf(frame -> Arrays.stream(frame).allMatch(old ->
                Arrays.stream(results).anyMatch(r -> Objects.equals(r.textualData, old.textualData))));
        this.resultHistory.add(0, results);
        // This runs before entries is replaced further down, so it blends the previous call's
        // entries toward their targets.
        updateInterpolatedLocations(results);
        for (Syledex.Result r : results) {
            detectedTexts.add(r.textualData);
        }

        Set<String> currentTexts = new HashSet<>();
        for (Syledex.Result result : results) {
            currentTexts.add(result.textualData);
        }
        // entries still holds the previous call's set here. An entry gets a missing time only on
        // its first absent frame, and a present entry loses its missing time.
        for (BarcodeCacheEntry entry : entries) {
            if (!currentTexts.contains(entry.textualData)) {
                if (!missingSince.containsKey(entry.textualData))
                    missingSince.put(entry.textualData, System.currentTimeMillis());
            } else {
                missingSince.remove(entry.textualData);
            }
        }

        // This drops the clear posted by the previous call. The repeating loop started by
        // scheduleCleanup keeps running.
        handler.removeCallbacks(pendingClear);

        // These animators fade the entries that are about to be replaced at the clear below. Their
        // alpha changes only show up when the same objects are also in currentEntries. The fades
        // of the previous call are cancelled first, so each entry has one fade at a time.
        for (ValueAnimator fade : fadeAnimators) fade.cancel();
        fadeAnimators.clear();
        for (BarcodeCacheEntry entry : entries) {
            final ValueAnimator alphaAnimator = ValueAnimator.ofFloat(1f, 0f);
            alphaAnimator.setDuration(fadeDuration);
            alphaAnimator.addUpdateListener(animation -> {
                entry.alpha = (float) animation.getAnimatedValue();
                invalidate();
            });
            alphaAnimator.start();
            fadeAnimators.add(alphaAnimator);
        }

        // If no new draw call arrives within fadeDuration ms, the overlay empties. Each call
        // cancels the prior clear, so while frames keep arriving faster than fadeDuration this
        // never runs.
        pendingClear = () -> {
            entries.clear();
            currentEntries.clear();
            interpolatedPoints.clear();
            invalidate();
        };
        handler.postDelayed(pendingClear, fadeDuration);
        // Now the new frame's entries become the drawn set, and the fade animators above keep
        // pointing at the old objects.
        entries.clear();
        entries.addAll(currentEntries);


        // Every incoming entry gets a fresh animation state that starts from where its outline was
        // last drawn and aims at its current location.
        startTransitions(currentEntries, interpolationPower, results);

        // getDisplay returns null while the view is detached, and then ROTATION_0 is assumed.
        int rotation = Surface.ROTATION_0;
        Display display = getDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        this.displayRotation = rotation;

        // Scale according to rotation
        scaleFactor = (float) viewWidth / imageWidth;
        // Example: a 1280-wide image in a 1080x2280 preview gives 2280 / 1280 = 1.78125 at
        // ROTATION_0, and 1080 / 1280 = 0.84375 at ROTATION_90.
        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
            // Rotations 0 and 180 scale by the view height
            scaleFactor = (float) viewHeight / imageWidth;
        }

        // Half the size difference centres the mapped image, and equal sizes give zero. For
        // example, a 1080x2400 preview over a 1080x2280 view gives offsetY = 60.
        offsetX = (viewWidth - getWidth()) / 2f;
        offsetY = (viewHeight - getHeight()) / 2f;

        invalidate();
    }

    /**
     * Returns an empty string when result or headerTemplate is null. Otherwise it fills the fixed
     * placeholders, drops tokens whose extra key is absent, fills the rest from result.extra and
     * collapses spaces.
     */
    public String getFormattedHeader(Syledex.Result result) {
        if (result != null && headerTemplate != null) {
            String header = headerTemplate;
            // A null type name or text becomes an empty string, so these two placeholders never
            // survive into the label.
            header = header.replace("[barcode_type]", result.barcodeTypeName != null ? result.barcodeTypeName : "");
            header = header.replace("[barcode_text]", result.textualData != null ? result.textualData : "");
            Set<String> allPlaceholders = new HashSet<>();

            // Keys are collected from the raw template, not from the partly filled header, so
            // brackets inside the barcode text or type are not taken for placeholders.
            Matcher matcher = Pattern.compile("\\[([^\\]]+)\\]").matcher(headerTemplate);
            while (matcher.find()) {
                String key = matcher.group(1);
                if (!"barcode_type".equals(key) && !"barcode_text".equals(key)) {
                    allPlaceholders.add(key);
                }
            }

            Set<String> availableExtras = new HashSet<>();
            if (result.extra != null) {
                for (Syledex.BKKeyValue kv : result.extra) {
                    if (kv != null && kv.key != null) {
                        availableExtras.add(kv.key);
                    }
                }
            }

            for (String key : allPlaceholders) {
                if (!availableExtras.contains(key)) {
                    // This removes the whole whitespace-bounded token around an absent
                    // placeholder. For example, "Lot: [lot] Exp" with no "lot" extra becomes
                    // "Lot: Exp".
                    header = header.replaceAll("[^\\s]*" + Pattern.quote("[" + key + "]") + "[^\\s]*", "").trim();
                }
            }

            // String.replace swaps every occurrence, so when extra holds the same key twice, the
            // first value wins and the later one finds nothing left to replace.
            if (result.extra != null) {
                for (Syledex.BKKeyValue kv : result.extra) {
                    if (kv != null && kv.key != null && kv.value != null) {
                        header = header.replace("[" + kv.key + "]", kv.value);
                    }
                }
            }

            // Removed tokens leave runs of spaces. This folds them to one space, so "Lot:  Exp"
            // becomes "Lot: Exp".
            header = header.replaceAll("\\s+", " ").trim();

            return header;
        }
        return "";
    }


    /**
     * Marks which cached entries this frame contains and adds new ones first, then drops entries
     * that are unseen and were last detected more than 500 ms ago.
     */
    public void onBarcodesDetected(Syledex.Result[] results) {
        updateVisibility(results);
        pruneStaleEntries();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A null token removes every pending message and runnable, which covers both the cleanup
        // loop and any delayed clear.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // These flags are set on the shared paint each frame, before any entry is drawn.
        strokePaint.setAntiAlias(true);
        strokePaint.setFilterBitmap(true);
        strokePaint.setDither(true);

        // Without a display the rotation mapping is unknown, so nothing is drawn.
        if (getDisplay() == null || entries == null) return;

        long now = System.currentTimeMillis();

        for (BarcodeCacheEntry entry : entries) {
            // The blended corners are used when present; otherwise the entry's current corners are
            // drawn unblended.
            Syledex.BKPoint[] points = interpolatedPoints.get(entry.textualData);
            if (points == null)
                points = entry.currentLocation.points;

            // buildPath returns null for fewer than four points, and such entries are skipped
            // entirely.
            Path path = buildPath(points);
            if (path == null) continue;

            // Every branch picks the selected or normal colour. For tight outlines the width is
            // set again just before drawing.
            if (missingSince.containsKey(entry.textualData)) {
                long timeSinceMissing = now - missingSince.get(entry.textualData);
                if (timeSinceMissing > fadeDuration) {
                    strokePaint.setColor(entry.isSelected ? selectedColor : normalColor);
                    strokePaint.setStrokeWidth(entry.isSelected ? selectedStrokeWidth : normalStrokeWidth);
                } else {
                    strokePaint.setColor(entry.isSelected ? selectedColor : normalColor);
                    strokePaint.setStrokeWidth(entry.isSelected ? selectedStrokeWidth : normalStrokeWidth);
                }
            } else {
                strokePaint.setColor(entry.isSelected ? selectedColor : normalColor);
            }

            // BOUNDINGBOX draws with its own paints. TIGHT draws the header band and text first,
            // then strokes the outline over them. Any other locationType value draws nothing for
            // the entry.
            if (locationType == SyledexARLocationType.BOUNDINGBOX) {
                drawBoundingBox(canvas, entry, resultHistory, entry.isSelected);
            } else if (locationType == SyledexARLocationType.TIGHT) {
                // ALWAYS gives every entry a header, in selected or normal colours, while
                // ONSELECTED gives one only to selected entries.
                if (headerShowMode == SyledexARHeaderShowMode.ALWAYS) {
                    if (entry.isSelected) {
                        drawHeaderBackground(canvas, entry,path, selectedColor,true);
                        drawRotatedHeaderText(canvas, entry, resultHistory, path, selectedHeaderColor);
                    }
                    else {
                        drawHeaderBackground(canvas, entry,path, normalColor,false);
                        drawRotatedHeaderText(canvas, entry, resultHistory, path, normalHeaderColor);

                    }
                } else if (headerShowMode == SyledexARHeaderShowMode.ONSELECTED && entry.isSelected) {
                    drawHeaderBackground(canvas, entry,path, selectedColor,true);
                    drawRotatedHeaderText(canvas, entry, resultHistory, path, selectedHeaderColor);
                }
                strokePaint.setStrokeWidth(entry.isSelected ? selectedStrokeWidth : normalStrokeWidth);


                strokePaint.setStyle(Paint.Style.STROKE);
                // setAlpha after setColor replaces the colour's own alpha, so normal-colour
                // outlines also take selectedColor's alpha scaled by the fade. For example, alpha
                // 200 at entry.alpha 0.5 gives 100.
                int alphaColor = Color.alpha(selectedColor);
                int visibleAlphaColor = (int)(entry.alpha * alphaColor);
                strokePaint.setAlpha(visibleAlphaColor);

                canvas.drawPath(path, strokePaint);
            }
        }
    }

    /**
     * Only the drawn entries and blended points are cleared. Animation states, missing times,
     * result history and pending handler callbacks stay.
     */
    public void reset() {
        entries.clear();
        interpolatedPoints.clear();
        invalidate();
    }

    /**
     * Moves each entry's blended corners toward its target. A new state starts when none exists or
     * the target moved by more than 0.001 in any coordinate. Progress is the time since the state
     * began over 200 ms, capped at 1 and then raised to the power 1 - interpolationPower.
     */
    public void updateInterpolatedLocations(Syledex.Result[] results) {
        long now = System.currentTimeMillis();

        Set<String> currentTexts = new HashSet<>();
        for (Syledex.Result r : results) {
            currentTexts.add(r.textualData);
        }

        for (BarcodeCacheEntry entry : entries) {
            LocationAnimationState state = interpolationStates.get(entry.textualData);

            // state.previousPoints is the target the blend moves toward, so a changed
            // targetLocation restarts the timer from the current position.
            if (state == null || !samePoints(state.previousPoints, entry.targetLocation.points) ) {
                state = new LocationAnimationState();
                // The new blend starts from the last drawn corners when there are any, so a moved
                // target does not make the outline jump back.
                state.points = interpolatedPoints.containsKey(entry.textualData)
                        ? interpolatedPoints.get(entry.textualData)
                        : entry.currentLocation.points.clone();
                state.previousPoints = entry.targetLocation.points.clone();
                state.timestamp = now;
                state.duration = 20;
                interpolationStates.put(entry.textualData, state);
            }

            float rawT = Math.min(1f, (now - state.timestamp) / 200f);
            // Example: after 100 ms with interpolationPower 0.5, rawT is 0.5 and the factor is
            // 0.5^0.5 ≈ 0.707. interpolationPower 0 gives linear motion, and 1 gives exponent 0,
            // so the corners snap straight to the target.
            float easedT = (float) Math.pow(rawT, 1f - interpolationPower);

            float rawFade = Math.min(0.4f, (now - state.timestamp) / (float) state.duration);
            float easedFade = easeOut(rawT);
            float interpolationFactor = easedT;

            // Exactly four corners are blended, so both start and target arrays need at least four
            // points.
            Syledex.BKPoint[] interpolated = new Syledex.BKPoint[4];
            for (int i = 0; i < 4; i++) {
                interpolated[i] = new Syledex.BKPoint(
                        state.points[i].x + (state.previousPoints[i].x - state.points[i].x) * interpolationFactor,
                        state.points[i].y + (state.previousPoints[i].y - state.points[i].y) * interpolationFactor
                );
            }

            interpolatedPoints.put(entry.textualData, interpolated);
        }

        invalidate();

    }


    /**
     * Every fadeDuration ms, removes entries that are not visible and were last detected more than
     * fadeDuration ago, together with their blended points and states. It then reposts itself. For
     * example, with 500 ms an invisible entry last seen 700 ms ago goes.
     */
    private void scheduleCleanup() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                Iterator<BarcodeCacheEntry> it = entries.iterator();
                while (it.hasNext()) {
                    BarcodeCacheEntry entry = it.next();
                    if (!entry.isVisible && now - entry.lastDetectedTime > fadeDuration) {
                        it.remove();
                        interpolatedPoints.remove(entry.textualData);
                        interpolationStates.remove(entry.textualData);
                    }
                }
                invalidate();
                handler.postDelayed(this, fadeDuration);
            }
        }, fadeDuration);
    }


    /**
     * Maps each image point into view coordinates for displayRotation and joins the points into a
     * closed polygon. Example at ROTATION_0 with imageHeight 720, scale 1.5 and zero offsets:
     * point (100, 200) maps to x = (720 − 200) × 1.5 = 780, y = 150.
     */
    private Path buildPath(Syledex.BKPoint[] points) {
        if (points == null || points.length < 4) return null;
        Path path = new Path();
        for (int i = 0; i < points.length; i++) {
            float x, y;

            switch (displayRotation) {
                case Surface.ROTATION_90:
                    x = points[i].x * scaleFactor - offsetX;
                    y = points[i].y * scaleFactor - offsetY;
                    break;
                case Surface.ROTATION_180:
                    x = points[i].y * scaleFactor - offsetX;
                    y = (imageWidth - points[i].x) * scaleFactor - offsetY;
                    break;
                case Surface.ROTATION_270:
                    x = (imageWidth - points[i].x) * scaleFactor - offsetX;
                    y = (imageHeight - points[i].y) * scaleFactor - offsetY;
                    break;
                case Surface.ROTATION_0:
                default:
                    x = (imageHeight - points[i].y) * scaleFactor - offsetX;
                    y = points[i].x * scaleFactor - offsetY;
                    break;
            }

            if (i == 0) path.moveTo(x, y);
            path.lineTo(x, y);
        }
        // close adds the side from the last corner back to the first.
        path.close();
        return path;
    }



    /**
     * This fills a band of height headerHeight outside the chosen header edge. fillColor is used
     * as the fill colour, and callers pass the outline colour. The edge choice must match
     * drawRotatedHeaderText so the text lands inside the band.
     */
    private void drawHeaderBackground(Canvas canvas, BarcodeCacheEntry entry, Path path, int fillColor, boolean isSelected) {
        long now = System.currentTimeMillis();
        if (missingSince.containsKey(entry.textualData)) {
            long timeSinceMissing = now - missingSince.get(entry.textualData);
        }

        // The band is built from the same points the outline uses, so the two stay attached while
        // blending.
        Syledex.BKPoint[] points = interpolatedPoints.get(entry.textualData);
        if (points == null)
            points = entry.currentLocation.points;

        if (points.length < 4) return;

        PointF[] canvasPoints = new PointF[4];
        for (int i = 0; i < 4; i++) {
            canvasPoints[i] = toScreenPoint(points[i]);
        }

        int headerEdgeIndex = 0;

        // For 2D codes the edge whose midpoint is highest on screen wins. For example, corners
        // with y 100, 100, 160, 160 pick edge 0. Linear codes only choose between edges 0→1 and
        // 2→3.
        if (isTwoDimensional(entry)) {
            // 2D codes put the header on the topmost edge
            float shortestAvgY = Float.MAX_VALUE;
            for (int i = 0; i < 4; i++) {
                int next = (i + 1) % 4;
                float avgY = (canvasPoints[i].y + canvasPoints[next].y) / 2f;
                if (avgY < shortestAvgY) {
                    shortestAvgY = avgY;
                    headerEdgeIndex = i;
                }
            }

            // The chosen edge index is published through HeaderEdgeHelper.
            HeaderEdgeHelper.setHeaderEdge(headerEdgeIndex);

        }
        else {
            float top01 = (canvasPoints[0].y + canvasPoints[1].y) / 2f;
            float bottom23 = (canvasPoints[2].y + canvasPoints[3].y) / 2f;
            headerEdgeIndex = (top01 < bottom23) ? 0 : 2;
            HeaderEdgeHelper.setHeaderEdge(headerEdgeIndex);
        }


        PointF p1 = canvasPoints[headerEdgeIndex];
        PointF p2 = canvasPoints[(headerEdgeIndex + 1) % 4];

        float dx = p2.x - p1.x;
        float dy = p2.y - p1.y;
        float edgeLength = (float) Math.sqrt(dx * dx + dy * dy);

        float strokeWidth = isSelected ? selectedStrokeWidth : normalStrokeWidth;
        // Each end is pushed out along the edge by half the stroke width, so the band covers the
        // outline's stroke ends. For example, stroke 6 on a 200 px edge gives ratio 0.015 and 3 px
        // per end.
        float strokeExtensionRatio = strokeWidth / (2f * edgeLength);
        float extendX = dx * strokeExtensionRatio;
        float extendY = dy * strokeExtensionRatio;
        float leftX = p1.x - extendX;
        float leftY = p1.y - extendY;
        float rightX = p2.x + extendX;
        float rightY = p2.y + extendY;

        // The edge direction turned by 90 degrees, at unit length; the check below decides which
        // side is outside.
        float outwardX = -dy / edgeLength;
        float outwardY = dx / edgeLength;

        float centroidX = 0, centroidY = 0;
        for (PointF pt : canvasPoints) {
            centroidX += pt.x;
            centroidY += pt.y;
        }
        centroidX /= 4;
        centroidY /= 4;

        float midX = (leftX + rightX) / 2f;
        float midY = (leftY + rightY) / 2f;

        // Flip the normal if it points towards the centroid
        float testDist1 = distance(midX + outwardX * 10, midY + outwardY * 10, centroidX, centroidY);
        // A point 10 px along the normal that is nearer the centroid than the midpoint means the
        // normal points inward.
        float testDist2 = distance(midX, midY, centroidX, centroidY);
        if (testDist1 < testDist2) {
            outwardX = -outwardX;
            outwardY = -outwardY;
        }

        // These locals shadow the offsetX and offsetY fields, which this method does not use.
        float offsetX = outwardX * headerHeight;
        float offsetY = outwardY * headerHeight;

        Path headerPath = new Path();
        headerPath.moveTo(leftX, leftY);
        headerPath.lineTo(rightX, rightY);
        headerPath.lineTo(rightX + offsetX, rightY + offsetY);
        headerPath.lineTo(leftX + offsetX, leftY + offsetY);
        headerPath.close();

        // The band takes selectedColor's alpha scaled by the fade, whatever fillColor's own alpha
        // is.
        int alphaColor = Color.alpha(selectedColor);
        Paint paint = new Paint();
        paint.setColor(fillColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setAlpha((int) (entry.alpha * alphaColor));

        canvas.drawPath(headerPath, paint);
    }

    /**
     * Plain Euclidean distance between two view points.
     */
    private float distance(float x1, float y1, float x2, float y2) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }


    /**
     * Strokes the axis-aligned rectangle around the four mapped corners and, when the show mode
     * allows, fills a header strip above it and centres the label in it. The label comes from the
     * newest frame in history that holds the entry's text.
     */
    private void drawBoundingBox(Canvas canvas, BarcodeCacheEntry entry, ArrayList<Syledex.Result[]> results, boolean isSelected) {
        long now = System.currentTimeMillis();
        if (missingSince.containsKey(entry.textualData)) {
            long timeSinceMissing = now - missingSince.get(entry.textualData);
        }

        Syledex.BKPoint[] points = interpolatedPoints.get(entry.textualData);
        // Falls back to the current corners when blended ones are missing or short, and those must
        // hold four points.
        if (points == null || points.length < 4) {
            points = entry.currentLocation.points;
        }

        PointF[] canvasPoints = new PointF[4];
        for (int i = 0; i < 4; i++) {
            canvasPoints[i] = toScreenPoint(points[i]);
        }

        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (int i = 0; i < 4; i++) {
            minX = Math.min(minX, canvasPoints[i].x);
            minY = Math.min(minY, canvasPoints[i].y);
            maxX = Math.max(maxX, canvasPoints[i].x);
            maxY = Math.max(maxY, canvasPoints[i].y);
        }

        RectF boundingBox = new RectF(minX, minY, maxX, maxY);

        int color = isSelected ? selectedColor : normalColor;
        float strokeWidth = isSelected ? selectedStrokeWidth : normalStrokeWidth;
        int headerTextColorFinal = isSelected ? selectedHeaderColor : normalHeaderColor;

        int alphaColor = Color.alpha(selectedColor);
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setAntiAlias(true);
        paint.setAlpha((int) (entry.alpha * alphaColor));
        canvas.drawRect(boundingBox, paint);

        if (headerShowMode == SyledexARHeaderShowMode.ALWAYS ||
                (headerShowMode == SyledexARHeaderShowMode.ONSELECTED && isSelected)) {

            // strokePadding works out to half the stroke width. For example, stroke 8 gives
            // bboxWidth × 8 / (bboxWidth × 2) = 4 px on each side.
            float bboxWidth = maxX - minX;
            float relevantStrokeWidth = isSelected ? selectedStrokeWidth : normalStrokeWidth;
            float strokeRatio = relevantStrokeWidth / (bboxWidth * 2f);
            float strokePadding = bboxWidth * strokeRatio;


            // The strip sits directly on the box's top edge, headerHeight tall, widened by the
            // padding so it covers the stroke corners.
            RectF headerRect = new RectF(minX - strokePadding, minY - headerHeight,
                    maxX + strokePadding, minY);

            Paint headerBackgroundPaint = new Paint();
            headerBackgroundPaint.setColor(color);
            headerBackgroundPaint.setStyle(Paint.Style.FILL);
            headerBackgroundPaint.setAntiAlias(true);
            headerBackgroundPaint.setAlpha((int) (entry.alpha * alphaColor));
            canvas.drawRect(headerRect, headerBackgroundPaint);

            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(headerTextColorFinal);
            textPaint.setTextAlign(Paint.Align.CENTER);
            // Text alpha is the fade times 255, independent of any colour's alpha.
            textPaint.setAlpha((int) (entry.alpha * 255));
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);

            // Dynamic text size based on the length of the first edge
            float firstEdgeDx = canvasPoints[1].x - canvasPoints[0].x;
            float firstEdgeDy = canvasPoints[1].y - canvasPoints[0].y;
            float firstEdgeLength = (float) Math.sqrt(firstEdgeDx * firstEdgeDx + firstEdgeDy * firstEdgeDy);
            // Size is relative to a 230 px edge. A 115 px edge with max 40 and min 12 gives 0.5 ×
            // 40 = 20, clamped to [12, 40].
            float scale = firstEdgeLength / 230f;

            float textSize = Math.max(minTextSize, Math.min(maxTextSize, scale * this.maxTextSize));
            textPaint.setTextSize(textSize);

            float headerWidth = headerRect.width();
            float availableHeaderTextWidth = headerWidth - (headerPaddingX * 2f);


            // The inner break stops at the first match, but the outer loop moves on to older
            // frames when that match formats to an empty string.
            String headerText = "";
            for (Syledex.Result[] frameResults : results) {
                for (Syledex.Result res : frameResults) {
                    if (res.textualData != null && res.textualData.equals(entry.textualData)) {
                        headerText = getFormattedHeader(res);
                        break;
                    }
                }
                if (!headerText.isEmpty()) break;
            }

            String finalText = ellipsize(headerText, textPaint, availableHeaderTextWidth);

            Paint.FontMetrics header_metrics = textPaint.getFontMetrics();
            float header_textHeight = header_metrics.descent - header_metrics.ascent;
            float header_availableHeight = headerHeight - (headerPaddingY * 2f);

            // Text taller than the padded strip is scaled down, but not below minTextSize, and
            // re-ellipsized at the new size. For example, 30 px text in 20 px of room is scaled by
            // 2/3.
            if (header_textHeight > header_availableHeight) {
                float header_scaleFactor = header_availableHeight / header_textHeight;
                float header_newTextSize = Math.max(minTextSize, textSize * header_scaleFactor);
                textPaint.setTextSize(header_newTextSize);

                header_metrics = textPaint.getFontMetrics();
                header_textHeight = header_metrics.descent - header_metrics.ascent;

                availableHeaderTextWidth = headerWidth - (headerPaddingX * 2f);
                finalText = ellipsize(headerText, textPaint, availableHeaderTextWidth);
            }

            float textX = headerRect.centerX();
            // ascent is negative, so this puts the text's vertical centre on the strip's centre.
            // For example, ascent −20 and descent 5 put the baseline 7.5 px below centre.
            float textY = headerRect.centerY() - (header_metrics.descent + header_metrics.ascent) / 2f;
            canvas.drawText(finalText, textX, textY, textPaint);
        }
    }


    /**
     * Picks the same header edge as drawHeaderBackground, sizes the text from that edge's length,
     * fits it to the band's width and height, and draws it along the edge, outside the code.
     */
    private void drawRotatedHeaderText(Canvas canvas, BarcodeCacheEntry entry, ArrayList<Syledex.Result[]> results, Path path, int textColor) {
        Syledex.BKPoint[] points = interpolatedPoints.get(entry.textualData);
        if (points == null)
            points = entry.currentLocation.points;

        if (points.length < 4) return;

        PointF[] canvasPoints = new PointF[4];
        for (int i = 0; i < 4; i++) {
            canvasPoints[i] = toScreenPoint(points[i]);
        }

        boolean isTwoDimensional = isTwoDimensional(entry);
        // This selection must match drawHeaderBackground exactly, or text and band land on
        // different edges.
        int PointAindex = 0;

        if (isTwoDimensional) {
            float minAvgY = Float.MAX_VALUE;
            for (int i = 0; i < 4; i++) {
                int next = (i + 1) % 4;
                float avgY = (canvasPoints[i].y + canvasPoints[next].y) / 2f;
                if (avgY < minAvgY) {
                    minAvgY = avgY;
                    PointAindex = i;
                }
            }
        } else {
            float top01Y = (canvasPoints[0].y + canvasPoints[1].y) / 2f;
            float bottom23Y = (canvasPoints[2].y + canvasPoints[3].y) / 2f;
            PointAindex = (top01Y < bottom23Y) ? 0 : 2;
        }

        int PointBindex = (PointAindex + 1) % 4;
        PointF PointA = canvasPoints[PointAindex];
        PointF PointB = canvasPoints[PointBindex];

        float dx = PointB.x - PointA.x;
        float dy = PointB.y - PointA.y;
        // Angle of the chosen edge in degrees, used to turn the canvas so text runs along it.
        float angle = (float) Math.toDegrees(Math.atan2(dy, dx));

        float length = (float) Math.sqrt(dx * dx + dy * dy);
        float centerX = 0, centerY = 0;
        for (int i = 0; i < 4; i++) {
            centerX += canvasPoints[i].x;
            centerY += canvasPoints[i].y;
        }
        centerX /= 4f;
        centerY /= 4f;

        // Same inward or outward test as the background, so the text sits on the band's side.
        float normalX = -dy / length;
        float normalY = dx / length;

        float midX = (PointA.x + PointB.x) / 2f;
        float midY = (PointA.y + PointB.y) / 2f;
        float testDist1 = distance(midX + normalX * 10, midY + normalY * 10, centerX, centerY);
        float testDist2 = distance(midX, midY, centerX, centerY);
        if (testDist1 < testDist2) {
            normalX = -normalX;
            normalY = -normalY;
        }

        // Size is relative to a 130 px edge. For example, a 65 px edge with max 40 and min 12
        // gives 20.
        float scale = length / 130f;
        float textSize = Math.max(minTextSize, Math.min(maxTextSize, scale * this.maxTextSize));

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAlpha((int) (entry.alpha * 255));

        String headerText = "";
        for (Syledex.Result[] frameResults : results) {
            for (Syledex.Result res : frameResults) {
                if (res.textualData != null && res.textualData.equals(entry.textualData)) {
                    headerText = getFormattedHeader(res);
                    break;
                }
            }
            if (!headerText.isEmpty()) break;
        }

        float availableHeaderTextWidth = length - headerPaddingX * 2f;

        // Shrinks in 0.5 steps until the text fits the edge or reaches minTextSize. For example,
        // going from 20 to 14 takes 12 steps.
        while (textPaint.measureText(headerText) > availableHeaderTextWidth && textSize > minTextSize) {
            textSize -= 0.5f;
            textPaint.setTextSize(textSize);
        }

        // Text still too wide at the minimum size is cut with an ellipsis.
        String finalText = ellipsize(headerText, textPaint, availableHeaderTextWidth);

        float availableHeight = headerHeight - (headerPaddingY * 2f);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        float textHeight = metrics.descent - metrics.ascent;

        if (textHeight > availableHeight) {
            float heightScaleFactor = availableHeight / textHeight;
            float newTextSize = Math.max(minTextSize, textSize * heightScaleFactor);
            textPaint.setTextSize(newTextSize);
            metrics = textPaint.getFontMetrics();
            textHeight = metrics.descent - metrics.ascent;
            availableHeaderTextWidth = length - headerPaddingX * 2f;
            finalText = ellipsize(headerText, textPaint, availableHeaderTextWidth);
        }

        // The band without the stroke extension, used below as the clip for 2D text.
        Path headerPath = new Path();
        headerPath.moveTo(PointA.x, PointA.y);
        headerPath.lineTo(PointB.x, PointB.y);
        headerPath.lineTo(PointB.x + normalX * headerHeight, PointB.y + normalY * headerHeight);
        headerPath.lineTo(PointA.x + normalX * headerHeight, PointA.y + normalY * headerHeight);
        headerPath.close();

        // Half the header height along the normal, which reaches the band's middle line from the
        // edge.
        float insetX = (normalX * headerHeight) / 2f;
        float insetY = (normalY * headerHeight) / 2f;

        // In the canvas rotated about the edge midpoint, the band's middle lies half a header
        // height along the normal, which there points straight up or down.
        float headerCenterY = midY + (dx * normalY - dy * normalX) / length * headerHeight / 2f;

        // The baseline shift that centres the text box on a line. For example, ascent −20 and
        // descent 5 give 12.5 − 5 = 7.5.
        float descentInset = (textHeight / 2f) - metrics.descent;

        float PointAInsetX = PointA.x + insetX;
        float PointAInsetY = PointA.y + insetY;
        float PointBInsetX = PointB.x + insetX;
        float PointBInsetY = PointB.y + insetY;

        float centerInsetX = (PointAInsetX + PointBInsetX) / 2f;
        float centerInsetY = (PointAInsetY + PointBInsetY) / 2f;

        // Both inset points are moved by the same vector, so this angle equals angle.
        float insetAngle = (float) Math.toDegrees(Math.atan2(PointBInsetY - PointAInsetY, PointBInsetX - PointAInsetX));

        // 2D text is rotated about the edge midpoint and clipped to the band. Linear text is not
        // clipped. Both are centred on the band's middle line with textPaint's own metrics.
        if (isTwoDimensional) {

            canvas.save();
            canvas.clipPath(headerPath);
            canvas.rotate(angle, midX, midY);
            canvas.drawText(finalText, midX, headerCenterY + descentInset, textPaint);
            canvas.restore();
        } else {
            canvas.save();
            // The origin moves to the middle of the band, and the rotation lays the x axis along
            // the edge, so text drawn at x 0 is centred on it.
            canvas.translate(centerInsetX, centerInsetY);
            canvas.rotate(insetAngle);
            canvas.drawText(finalText, 0, descentInset, textPaint);
            canvas.restore();
        }
    }


    /**
     * Returns text unchanged when it fits. Otherwise it drops characters from the end until prefix
     * plus "..." fits, and returns "..." alone when no prefix does, even if that is wider than
     * maxWidth.
     */
    private String ellipsize(String text, Paint paint, float maxWidth) {
        if (paint.measureText(text) <= maxWidth) {
            return text;
        }
        String ellipsis = "...";
        float ellipsisWidth = paint.measureText(ellipsis);

        // reduce string until it fits (with ellipsis)
        for (int i = text.length(); i > 0; i--) {
            String sub = text.substring(0, i);
            if (paint.measureText(sub) + ellipsisWidth <= maxWidth) {
                return sub + ellipsis;
            }
        }
        return ellipsis; // worst case
    }



    /**
     * Must keep the same per-rotation formulas as buildPath, so headers line up with outlines.
     */
    private PointF toScreenPoint(Syledex.BKPoint point) {
        float x, y;

        switch (displayRotation) {
            case Surface.ROTATION_90:
                x = point.x * scaleFactor - offsetX;
                y = point.y * scaleFactor - offsetY;
                break;
            case Surface.ROTATION_180:
                x = point.y * scaleFactor - offsetX;
                y = (imageWidth - point.x) * scaleFactor - offsetY;
                break;
            case Surface.ROTATION_270:
                x = (imageWidth - point.x) * scaleFactor - offsetX;
                y = (imageHeight - point.y) * scaleFactor - offsetY;
                break;
            case Surface.ROTATION_0:
            default:
                x = (imageHeight - point.y) * scaleFactor - offsetX;
                y = point.x * scaleFactor - offsetY;
                break;
        }

        return new PointF(x, y);
    }

    /**
     * Matching is by case-sensitive substring, so any type name containing one of these words
     * counts as 2D. A null type counts as linear.
     */
    private boolean isTwoDimensional(BarcodeCacheEntry entry) {
        String barcodeType = entry.barcodeType;
        return barcodeType != null && (
                barcodeType.contains("Aztec") ||
                        barcodeType.contains("Aztec Compact") ||
                        barcodeType.contains("QR") ||
                        barcodeType.contains("QR Micro") ||
                        barcodeType.contains("PDF 417") ||
                        barcodeType.contains("PDF 417 Micro") ||
                        barcodeType.contains("Data Matrix") ||
                        barcodeType.contains("Dotcode") ||
                        barcodeType.contains("MaxiCode")
        );
    }

    /**
     * Each incoming entry gets a state starting from its last blended corners, or its current
     * ones, and aiming at currentLocation.points. Any earlier state for that text is replaced.
     */
    private void startTransitions(List<BarcodeCacheEntry> newBarcodes, float interpolationPower, Syledex.Result[] results) {
        long now = System.currentTimeMillis();

        for (BarcodeCacheEntry entry : newBarcodes) {

            Syledex.BKPoint[] startPoints = interpolatedPoints.get(entry.textualData);
            if (startPoints == null) {
                startPoints = entry.currentLocation.points;
            }
            LocationAnimationState animationState = new LocationAnimationState();
            // copyPoints makes new point objects, so the start corners share no objects with the
            // map or the entry.
            animationState.points = copyPoints(startPoints);
            animationState.previousPoints = entry.currentLocation.points;
            animationState.timestamp = now;
            animationState.duration = 300;

            interpolationStates.put(entry.textualData, animationState);
        }
    }

    /**
     * Ease-out curve 1 − (1 − t)^1.5. For example, t = 0.5 gives about 0.646.
     */
    float easeOut(float t) {
        return (float) (1f - Math.pow(1f - t, 1.5f));
    }


    /**
     * Equal references match. A null array, a length difference or a null element does not.
     * Coordinates may differ by up to 0.001.
     */
    private boolean samePoints(Syledex.BKPoint[] a, Syledex.BKPoint[] b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        if (a.length != b.length) return false;

        for (int i = 0; i < a.length; i++) {
            if (a[i] == null || b[i] == null) return false;
            if (Math.abs(a[i].x - b[i].x) > 0.001f || Math.abs(a[i].y - b[i].y) > 0.001f) {
                return false;
            }
        }
        return true;
    }

    /**
     * Clears every visible flag, then marks entries whose text appears in results and stamps their
     * detection time. A result with no match becomes a new entry whose current and target location
     * are both the result's location. Entry texts must be non-null for equals.
     */
    private void updateVisibility(Syledex.Result[] results) {
        for (BarcodeCacheEntry entry : entries) {
            entry.isVisible = false;
        }
        for (Syledex.Result result : results) {
            boolean found = false;
            for (BarcodeCacheEntry entry : entries) {
                if (entry.textualData.equals(result.textualData)) {
                    entry.isVisible = true;
                    entry.lastDetectedTime = System.currentTimeMillis();
                    found = true;
                    break;
                }
            }

            if (!found) {
                // New barcode that hasn't been seen before
                BarcodeCacheEntry entry = new BarcodeCacheEntry();
                entry.textualData = result.textualData;
                entry.currentLocation = result.location;
                entry.targetLocation = result.location;
                entry.isVisible = true;
                entries.add(entry);
                Log.d("AnimationDebug", "Added new barcode: " + result.textualData);
            }
        }
    }


    /**
     * Uses a fixed 500 ms limit, separate from fadeDuration, and removes the entry's blended
     * points and state with it.
     */
    private void pruneStaleEntries() {
        long now = System.currentTimeMillis();
        long timeoutMillis = 500;

        Iterator<BarcodeCacheEntry> iterator = entries.iterator();
        while (iterator.hasNext()) {
            BarcodeCacheEntry entry = iterator.next();
            if (!entry.isVisible && now - entry.lastDetectedTime > timeoutMillis) {
                iterator.remove();
                interpolatedPoints.remove(entry.textualData);
                interpolationStates.remove(entry.textualData);
            }
        }
    }

    /**
     * Null gives null. Every element must be non-null, since each one is read to build a new
     * point.
     */
    private Syledex.BKPoint[] copyPoints(Syledex.BKPoint[] original) {
        if (original == null) return null;
        Syledex.BKPoint[] copy = new Syledex.BKPoint[original.length];
        for (int i = 0; i < original.length; i++) {
            copy[i] = new Syledex.BKPoint(original[i].x, original[i].y);
        }
        return copy;
    }


}
