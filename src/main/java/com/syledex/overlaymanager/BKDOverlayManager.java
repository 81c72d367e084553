/*
 * Owns four overlay views built on one container and adds, updates and removes them on request: a
 * path overlay that flashes detected barcode outlines, an AR overlay that is handed cached entries
 * and results, a region-of-interest frame with a dimmed outside, and a banner shown when no
 * barcode types are active. Most view changes are posted to a main-looper Handler, so callers may
 * use the manager from any thread. The AR drawing, reset and update calls instead run on the
 * caller's thread. Each overlay is created once and reused across add and remove cycles, so its
 * paint state persists between them.
 */
package com.syledex.overlaymanager;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.syledex.BarcodeCacheEntry;
import com.syledex.Syledex;
import com.syledex.enums.SyledexARHeaderShowMode;
import com.syledex.enums.SyledexARLocationType;
import com.syledex.utils.BKDAnimationListener;

import java.util.List;

public class BKDOverlayManager {

    private final ViewGroup overlayContainer;
    private final LocationPathOverlay locationOverlay;
    private final LocationAROverlay locationCacheOverlay;
    private final ROIOverlay roiOverlay;
    private final NoActiveDecodersOverlay noDecodersOverlay;
    /**
     * Bound to the main looper, so every posted Runnable runs on the UI thread whichever thread
     * called the manager.
     */
    private final Handler mainHandler;

    public BKDOverlayManager(ViewGroup overlayContainer) {
        this.overlayContainer = overlayContainer;
        locationOverlay = new LocationPathOverlay(overlayContainer);
        locationCacheOverlay = new LocationAROverlay(overlayContainer);
        roiOverlay = new ROIOverlay(overlayContainer);
        // Unlike the other three overlays, this one is given only the context and sets no layout
        // params of its own.
        noDecodersOverlay = new NoActiveDecodersOverlay(overlayContainer.getContext());
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public void addLocationCacheOverlay() {
        // Adds only when the container is attached to a display and the overlay is not already a
        // child; otherwise the call does nothing. The check runs on the caller's thread while
        // addView itself is posted.
        if (overlayContainer.getDisplay() != null && overlayContainer.indexOfChild(locationCacheOverlay) == -1) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    overlayContainer.addView(locationCacheOverlay);
                }
            });
        }
    }

    public void addLocationOverlay() {
        if (overlayContainer.getDisplay() != null && overlayContainer.indexOfChild(locationOverlay) == -1) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    overlayContainer.addView(locationOverlay);
                }
            });
        }
    }

    public void addNoActiveDecodersText() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Here the duplicate check sits inside the posted Runnable, so it runs on the UI
                // thread when the add happens, and no display check is made.
                if (overlayContainer.indexOfChild(noDecodersOverlay) == -1) {
                    overlayContainer.addView(noDecodersOverlay);
                }
            }
        });
    }

    public void addROIOverlay(Syledex.BKRect roi, int lineColor, float lineWidth,
                              int backgroundColor, float borderRadius, int pulseStyle,
                              int animationColor, float animationLineWidth,
                              int animationMode, boolean showGuideLines,
                              boolean showServiceLineWithoutBackground) {
        // ROI state and style are applied before the view is attached: setRoiState builds the
        // pulse animator but does not start it while detached, and ROIOverlay.onAttachedToWindow
        // starts it once the posted addView runs.
        if (overlayContainer.getDisplay() != null && overlayContainer.indexOfChild(roiOverlay) == -1) {
            roiOverlay.setRoiState(roi, pulseStyle, animationMode, animationColor, animationLineWidth, showGuideLines, showServiceLineWithoutBackground);
            roiOverlay.setStyle(lineColor, lineWidth, backgroundColor, borderRadius, showGuideLines, showServiceLineWithoutBackground);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    overlayContainer.addView(roiOverlay);
                }
            });
        }
    }

    public void drawResultsLocations(int frameWidth, int frameHeight, int viewWidth, int viewHeight,
                                     Syledex.BKLocation[] locations, int lineColor, float lineWidth,
                                     BKDAnimationListener listener) {
        // Posted because drawLocations clears and starts view animations; the locations array is
        // shared with the Runnable, not copied.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                locationOverlay.drawLocations(frameWidth, frameHeight, viewWidth, viewHeight,
                        locations, lineColor, lineWidth, listener);
            }
        });
    }

    public void drawResultsLocationsAR(int frameWidth, int frameHeight, int viewWidth, int viewHeight,
                                        List<BarcodeCacheEntry> currentEntries,
                                        Syledex.Result[] results,
                                        int normalColor,
                                        float normalStrokeWidth,
                                        BKDAnimationListener listener,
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
                                        SyledexAROverlayRefresh refreshMode,
                                        String headerTemplate) {
        // Forwarded directly, without posting, so it runs on whichever thread calls it.
        locationCacheOverlay.drawResultsLocationsAR(frameWidth, frameHeight, viewWidth, viewHeight,
                currentEntries, results, normalColor, normalStrokeWidth, listener,
                fadeDuration, selectedColor, headerTextColor, normalHeaderTextColor,
                headerShowMode, selectedStrokeWidth, headerHeight, minTextSize, maxTextSize,
                headerPaddingY, headerPaddingX, locationType, interpolationPower,
                refreshMode, headerTemplate);
    }

    /**
     * These getters read the ROI paints directly, so they report the last setStyle values even
     * while the ROI overlay is not attached.
     */
    public int getROIActiveLineColor() {
        return roiOverlay.getLineColor();
    }

    public float getROIActiveLineWidth() {
        return roiOverlay.getLineWidth();
    }

    public int getROIActiveOverlayBackgroundColor() {
        return roiOverlay.getBackgroundColor();
    }

    public void removeLocationCacheOverlay() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                locationCacheOverlay.clearAnimation();
                overlayContainer.removeView(locationCacheOverlay);
            }
        });
    }

    public void removeLocationOverlay() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Clearing the fade first drops its fill-after transparency, so a later
                // addLocationOverlay starts from a visible view.
                locationOverlay.clearAnimation();
                overlayContainer.removeView(locationOverlay);
            }
        });
    }

    public void removeNoActiveDecodersText() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                overlayContainer.removeView(noDecodersOverlay);
            }
        });
    }

    public void removeROIOverlay() {
        // With a null ROI onDraw draws nothing, and with both line flags false setRoiState cancels
        // any pulse animator; animationMode keeps its earlier value because the rebuild branch is
        // skipped.
        roiOverlay.setRoiState(null, 0, 0, 0, 0, false, false);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                overlayContainer.removeView(roiOverlay);
            }
        });
    }

    /**
     * This and updateLocations forward to the AR overlay on the caller's thread.
     */
    public void reset() {
        locationCacheOverlay.reset();
    }

    public void updateLocations(Syledex.Result[] results) {
        locationCacheOverlay.onBarcodesDetected(results);
    }

    public void updateNoActiveDecodersText(String text) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // setText stores the text and invalidates, so the new text shows on the next draw.
                noDecodersOverlay.setText(text);
            }
        });

    }

    public void updateROIOverlay(Syledex.BKRect roi, int lineColor, float lineWidth,
                                 int backgroundColor, float borderRadius, int pulseStyle,
                                 int animationColor, float animationLineWidth,
                                 int animationMode, boolean showGuideLines,
                                 boolean showServiceLineWithoutBackground) {
        // Same state and style update as addROIOverlay but with no attach check; only a redraw is
        // posted, which shows nothing while the overlay is detached.
        roiOverlay.setRoiState(roi, pulseStyle, animationMode, animationColor, animationLineWidth, showGuideLines, showServiceLineWithoutBackground);
        roiOverlay.setStyle(lineColor, lineWidth, backgroundColor, borderRadius, showGuideLines, showServiceLineWithoutBackground);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                roiOverlay.invalidate();
            }
        });
    }
}
