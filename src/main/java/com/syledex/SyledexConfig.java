package com.syledex;

import android.content.Context;
import android.graphics.Color;
import android.view.Surface;

import com.syledex.enums.SyledexResolution;

/**
 * Main configuration for the Syledex SDK.
 * 
 * Create with a valid license key and use getDecoderConfig() for advanced barcode settings.
 */
public class SyledexConfig {
    /**
     * Static, so it is shared by every config instance.
     */
    public static boolean LogsEnabled = false;

    /**
     * Created once, from the license initialization in the constructor.
     */
    private final Syledex.Config decoderConfig;

    private int locationLineColor;
    private float locationLineWidth;
    private int roiLineColor;
    private float roiLineWidth;
    private float scanningIndicatorWidth;
    private int scanningIndicatorColor;
    private int roiOverlayBackgroundColor;
    private boolean scanningIndicatorAlwaysVisible;
    private int scanningIndicatorAnimation;

    private boolean beepOnSuccessEnabled;
    private boolean vibrateOnSuccessEnabled;
    private int thresholdBetweenDuplicatesScans;
    private boolean showDuplicatesLocations;

    private boolean imageResultEnabled;
    private boolean locationInImageResultEnabled;

    private boolean locationInPreviewEnabled;
    private boolean pinchToZoomEnabled;
    private boolean regionOfInterestVisible;
    private boolean thumbnailOnResultEnabled;
    private SyledexResolution syledexResolution;

    private boolean closeSessionOnResultEnabled;

    /**
     * The last region sent to the decoder, null until the first update. updateRegionOfInterest
     * compares it with regionOfInterest to skip resending.
     */
    Syledex.BKRect appliedRegion;
    private Syledex.BKRect regionOfInterest;

    public SyledexArConfig arConfig = new SyledexArConfig();

    public float currentZoomFactor;
    //region - engine globals
    /**
     * Sets the maximum number of processing threads used for barcode decoding.
     * Must not exceed the number of available CPU cores.
     * @param threadsLimit Number of threads to use
     */
    public static void SetThreadsLimit(int threadsLimit) {
        // Only the upper bound is checked. Zero or negative values are passed through unchanged.
        if (threadsLimit > Runtime.getRuntime().availableProcessors()) {
            throw new IllegalArgumentException("threadsLimit exceed the number of available CPU cores");
        }
        // The option id must match GetThreadsLimit and the default set in the constructor.
        Syledex.SetGlobalOption(Syledex.Config.GlobalOption_SetMaximumThreads, threadsLimit);
    }

    /**
     * Gets the current maximum thread limit.
     * @return Current thread limit
     */
    public static int GetThreadsLimit() {
        return Syledex.GetGlobalOption(Syledex.Config.GlobalOption_SetMaximumThreads);
    }

    /**
     * Sets caching duration for multicode session.
     * @param miliseconds Cache duration in milliseconds
     */
    public static void SetMulticodeCachingDuration(int miliseconds) {
        // The same option id is read by GetMulticodeCachingDuration.
        Syledex.SetGlobalOption(Syledex.Config.GlobalOption_MulticodeCachingDuration, miliseconds);
    }

    /**
     * Gets the current multicode cache duration.
     * @return Cache duration in milliseconds
     */
    public static int GetMulticodeCachingDuration() {
        return Syledex.GetGlobalOption(Syledex.Config.GlobalOption_MulticodeCachingDuration);
    }

    /**
     * Enables or disables multicode caching.
     * @param enabled True to enable, false to disable multicode caching
     */
    public static void SetMulticodeCachingEnabled(boolean enabled) {
        Syledex.SetGlobalOption(Syledex.Config.GlobalOption_MulticodeCachingEnabled, enabled ? 1 : 0);
    }

    /**
     * Gets the multicode caching status.
     * @return True if multicode caching is enabled
     */
    public static boolean IsMulticodeCachingEnabled() {
        // Any stored value other than 1 reads as disabled.
        return Syledex.GetGlobalOption(Syledex.Config.GlobalOption_MulticodeCachingEnabled) == 1;
    }
    //endregion

    /**
     * Constructor for creating a new SyledexConfig with a valid license key.
     * @param context Application context
     * @param licenseKey Your Syledex license key
     * @param listener Listener for license verification
     */
    public SyledexConfig(Context context, String licenseKey, Syledex.LicenseCheckListener listener) {

        // The application context is passed so the decoder does not hold the caller's Activity.
        // ConfigInit must run on the returned config before it is used.
        decoderConfig = Syledex.InitializeWithLicenseKey(context.getApplicationContext(), licenseKey, listener);
        decoderConfig.ConfigInit();

        locationLineColor = Color.RED;
        locationLineWidth = 4.0f;

        roiLineColor = CameraDefaults.highlightColor;
        roiLineWidth = 4.0f;

        scanningIndicatorWidth = 4.0f;
        scanningIndicatorColor = CameraDefaults.outlineColor;

        roiOverlayBackgroundColor = CameraDefaults.dimColor;
        scanningIndicatorAnimation = 0;

        closeSessionOnResultEnabled = true;
        imageResultEnabled = false;
        locationInImageResultEnabled = false;

        // Every new config resets the global thread limit, replacing any earlier SetThreadsLimit
        // call. Example: 8 cores gives 2, and 1 core gives 1.
        Syledex.SetGlobalOption(Syledex.Config.GlobalOption_SetMaximumThreads, Math.min(2, Runtime.getRuntime().availableProcessors()));

        // The default region covers the whole frame, in percent.
        regionOfInterest = new Syledex.BKRect(0f, 0f, 100f, 100f);
        locationInPreviewEnabled = true;
        pinchToZoomEnabled = false;

        regionOfInterestVisible = false;
        syledexResolution = CameraDefaults.defaultResolution;

        beepOnSuccessEnabled = true;
        vibrateOnSuccessEnabled = false;
        thresholdBetweenDuplicatesScans = 5;
        thumbnailOnResultEnabled = true;
        showDuplicatesLocations = true;

        currentZoomFactor = 1f;
    }

    /**
     * Converts the region from percentages of the canvas into percentages of the image for the
     * decoder. It accounts for orientation and for a centered image smaller than the canvas.
     * Returns false only when nothing was sent.
     */
    boolean updateRegionOfInterest(boolean force, int cameraOrientation, int imageWidth, int imageHeight,
                                   int canvasWidth, int canvasHeight) {
        // Only the region values are compared. A change of orientation or size is not detected, so
        // callers need force for those.
        if (!force && appliedRegion != null) {
            if (appliedRegion.left == regionOfInterest.left &&
                    appliedRegion.top == regionOfInterest.top &&
                    appliedRegion.width == regionOfInterest.width &&
                    appliedRegion.height == regionOfInterest.height) {
                return false;
            }
        }

        float top = regionOfInterest.top;
        float left = regionOfInterest.left;
        float width = regionOfInterest.width;
        float height = regionOfInterest.height;

        // In these orientations the canvas axes map to swapped image axes, so width and height are
        // exchanged after conversion.
        boolean needsSwap = (cameraOrientation == Surface.ROTATION_0 ||
                cameraOrientation == Surface.ROTATION_180);

        float topResult = top;
        float leftResult = left;
        float widthResult = width;
        float heightResult = height;

        switch (cameraOrientation) {

            case Surface.ROTATION_180:
            case Surface.ROTATION_0: {

                if (imageHeight != canvasHeight) {
                    // Example: canvasHeight 1000, imageHeight 800, top 10, height 50. The image
                    // starts 100 px down, so heightResult is 40 and leftResult is (100 + 80) /
                    // 1000 * 100 = 18.
                    heightResult = (height / 100.f) * imageHeight / canvasHeight * 100.f;
                    leftResult = (((canvasHeight - imageHeight) / 2.f) + (top / 100.f) * imageHeight) / canvasHeight * 100.f;
                    // The horizontal axis is reversed. Example: left 20 and width 30 give
                    // topResult 50.
                    topResult = (100f - (left + width));
                } else if (imageWidth != canvasWidth) {
                    widthResult = (width / 100.f) * imageWidth / canvasWidth * 100.f;
                    topResult = (canvasWidth - (((canvasWidth - imageWidth) / 2.f) + ((left + width) / 100.f) * imageWidth)) / canvasWidth * 100.f;
                    leftResult = top;
                } else {
                    leftResult = top;
                    topResult = (100f - (left + width));
                }
                break;
            }
            case Surface.ROTATION_270:
            case Surface.ROTATION_90: {

                if (imageHeight != canvasHeight) {
                    // The image is centered in the canvas, offset by half the size difference on
                    // each side.
                    topResult = (((canvasHeight - imageHeight) / 2.f) + (top / 100.f) * imageHeight) / canvasHeight * 100.f;
                    heightResult = (height / 100.f) * imageHeight / canvasHeight * 100.f;
                } else if (imageWidth != canvasWidth) {
                    leftResult = (((canvasWidth - imageWidth) / 2.f) + (left / 100.f) * imageWidth) / canvasWidth * 100.f;
                    widthResult = (width / 100.f) * imageWidth / canvasWidth * 100.f;
                }
                break;
            }
            default:
                break;
        }


        if (needsSwap) {
            float temp = widthResult;
            widthResult = heightResult;
            heightResult = temp;
        }

        // upside-down orientations mirror the region
        if (cameraOrientation == Surface.ROTATION_270 || cameraOrientation == Surface.ROTATION_180) {
            // Example: topResult 10 with heightResult 30 becomes 60.
            topResult = 100f - (topResult + heightResult);
            leftResult = 100f - (leftResult + widthResult);
        }

        decoderConfig.SetRegionOfInterest(leftResult, topResult, widthResult, heightResult);
        // This keeps a reference, not a copy. Change detection works because setRegionOfInterest
        // always replaces the object instead of mutating it.
        appliedRegion = regionOfInterest;

        return true;
    }

    //region - getters
    public SyledexArConfig getArConfig() {
        return arConfig;
    }

    public SyledexResolution getSyledexResolution() {
        return syledexResolution;
    }

    public Syledex.Config getDecoderConfig() {
        return decoderConfig;
    }

    /**
     * Gets the color used to highlight located barcodes.
     * @return Color value as integer
     */
    public int getLocationLineColor() {
        return locationLineColor;
    }

    /**
     * Gets the width of the barcode location highlight lines.
     * @return Width value as float
     */
    public float getLocationLineWidth() {
        return locationLineWidth;
    }

    /**
     * Gets the current region of interest.
     * @return BKRect defining the region of interest
     */
    public Syledex.BKRect getRegionOfInterest() {
        // Returns a copy, so callers cannot change the region without the setter's checks.
        return new Syledex.BKRect(regionOfInterest.left, regionOfInterest.top,
                regionOfInterest.width, regionOfInterest.height);
    }

    /**
     * Gets the color of the region of interest outline.
     * @return Color value as integer
     */
    public int getRoiLineColor() {
        return roiLineColor;
    }

    /**
     * Gets the width of the region of interest outline.
     * @return Width value as float
     */
    public float getRoiLineWidth() {
        return roiLineWidth;
    }

    /**
     * Gets the color of the region of interest background overlay.
     * @return Color value as integer
     */
    public int getRoiOverlayBackgroundColor() {
        return roiOverlayBackgroundColor;
    }

    /**
     * Gets the scanning indicator animation type.
     * @return Animation type
     */
    public int getScanningIndicatorAnimation() {
        return scanningIndicatorAnimation;
    }

    /**
     * Gets the color of the scanning indicator.
     * @return Color value as integer
     */
    public int getScanningIndicatorColor() {
        return scanningIndicatorColor;
    }

    /**
     * Gets the width of the scanning indicator.
     * @return Width value as float
     */
    public float getScanningIndicatorWidth() {
        return scanningIndicatorWidth;
    }

    /**
     * @return Whether duplicate barcode locations are displayed
     */
    public boolean getShowDuplicatesLocations() {
        return showDuplicatesLocations;
    }

    /**
     * Gets the minimum time between duplicate barcode scans.
     * @return Threshold time
     */
    public int getThresholdBetweenDuplicatesScans() {
        return thresholdBetweenDuplicatesScans;
    }

    //endregion

    /**
     * Gets whether barcode thumbnail results are enabled.
     * @return True if thumbnail results are enabled
     */
    public boolean getThumbnailOnResulEnabled() {
        return thumbnailOnResultEnabled;
    }

    //region - getters - boolean
    /**
     * Gets whether beep feedback on successful scan is enabled.
     * @return True if beep feedback is enabled
     */
    public boolean isBeepOnSuccessEnabled() {
        return beepOnSuccessEnabled;
    }

    /**
     * Gets whether the session automatically closes after a barcode is successfully decoded.
     * @return True if session automatically closes on result
     */
    public boolean isCloseSessionOnResultEnabled() {
        return closeSessionOnResultEnabled;
    }

    /**
     * Gets whether image results are enabled.
     * @return True if image results are enabled
     */
    public boolean isImageResultEnabled() {
        return imageResultEnabled;
    }

    /**
     * Gets whether location details are included in image results.
     * @return True if location info is included in image results
     */
    public boolean isLocationInImageResultEnabled() {
        return locationInImageResultEnabled;
    }

    /**
     * Gets whether barcode location highlighting in preview is enabled.
     * @return True if location highlighting is enabled
     */
    public boolean isLocationInPreviewEnabled() {
        return locationInPreviewEnabled;
    }

    public boolean isPinchToZoomEnabled() {
        return pinchToZoomEnabled;
    }

    /**
     * Gets whether the region of interest is visible.
     * @return True if region of interest is visible
     */
    public boolean isRegionOfInterestVisible() {
        return regionOfInterestVisible;
    }

    /**
     * Gets whether the scanning indicator is always visible.
     * @return True if scanning indicator is always visible
     */
    public boolean isScanningIndicatorAlwaysVisible() {
        return scanningIndicatorAlwaysVisible;
    }

    /**
     * Gets whether vibration feedback on successful scan is enabled.
     * @return True if vibration feedback is enabled
     */
    public boolean isVibrateOnSuccessEnabled() {
        return vibrateOnSuccessEnabled;
    }
    
    /**
     * Sets the desired camera resolution for scanning.
     * @param syledexResolution Desired camera resolution
     */
    public void setSyledexResolution(SyledexResolution syledexResolution) {
        this.syledexResolution = syledexResolution;
    }

    //region - setters
    /**
     * Enables or disables beep feedback on successful scan.
     * @param beepOnSuccessEnabled True to enable, false to disable beep feedback
     */
    public void setBeepOnSuccessEnabled(boolean beepOnSuccessEnabled) {
        this.beepOnSuccessEnabled = beepOnSuccessEnabled;
    }

    /**
     * Enables or disables automatic session closing after a successful barcode decode.
     * @param closeSessionOnResultEnabled True to enable automatic closing, false to disable
     */
    public void setCloseSessionOnResultEnabled(boolean closeSessionOnResultEnabled) {
        this.closeSessionOnResultEnabled = closeSessionOnResultEnabled;
    }

    /**
     * Enables or disables image result generation.
     * @param imageResultEnabled True to enable image results, false to disable
     */
    public void setImageResultEnabled(boolean imageResultEnabled) {
        this.imageResultEnabled = imageResultEnabled;
    }

    /**
     * Enables or disables location details in image results.
     * @param locationInImageResultEnabled True to include location info, false to exclude
     */
    public void setLocationInImageResultEnabled(boolean locationInImageResultEnabled) {
        this.locationInImageResultEnabled = locationInImageResultEnabled;
    }

    /**
     * Enables or disables barcode location highlighting in preview.
     * @param locationInPreviewEnabled True to enable highlighting, false to disable
     */
    public void setLocationInPreviewEnabled(boolean locationInPreviewEnabled) {
        this.locationInPreviewEnabled = locationInPreviewEnabled;
    }

    /**
     * Sets the color for highlighting located barcodes.
     * @param locationLineColor Color value as integer
     */
    public void setLocationLineColor(int locationLineColor) {
        this.locationLineColor = locationLineColor;
    }

    /**
     * Sets the width of the barcode location highlight lines.
     * @param locationLineWidth Width value as float
     */
    public void setLocationLineWidth(float locationLineWidth) {
        this.locationLineWidth = locationLineWidth;
    }

    public void setPinchToZoomEnabled(boolean pinchToZoomEnabled) { this.pinchToZoomEnabled = pinchToZoomEnabled; }

    /**
     * Sets the region of interest for barcode detection.
     * All parameters are percentages of the full image dimensions.
     * @param left X position from top-left corner (0-99)
     * @param top Y position from top-left corner (0-99)
     * @param width Width of the region (0-100)
     * @param height Height of the region (0-100)
     */
    public void setRegionOfInterest(float left, float top, float width, float height) {
        // Example: left 99 with width 1 is accepted, while left 99.5 is rejected.
        if (left < 0 || left > 99 || top < 0 || top > 99) {
            throw new IllegalArgumentException("left and top must be between 0 and 99");
        }

        if (width > 100 || width <= 0 || height > 100 || height <= 0) {
            throw new IllegalArgumentException("width and height must be between 1 and 100");
        }

        // The region must lie inside the frame. Example: left 60 with width 50 is rejected.
        if (left + width > 100 || top + height > 100) {
            throw new IllegalArgumentException("left + width and top + height must be <= 100");
        }

        // A new object is required here, as appliedRegion still points at the old one.
        regionOfInterest = new Syledex.BKRect(left, top, width, height);
    }

    /**
     * Sets whether the region of interest is visible.
     * @param regionOfInterestVisible True to show region of interest, false to hide
     */
    public void setRegionOfInterestVisible(boolean regionOfInterestVisible) {
        this.regionOfInterestVisible = regionOfInterestVisible;
    }

    /**
     * Sets the color of the region of interest outline.
     * @param roiLineColor Color value as integer
     */
    public void setRoiLineColor(int roiLineColor) {
        this.roiLineColor = roiLineColor;
    }

    /**
     * Sets the width of the region of interest outline.
     * @param roiLineWidth Width value as float
     */
    public void setRoiLineWidth(float roiLineWidth) {
        this.roiLineWidth = roiLineWidth;
    }

    /**
     * Sets the color of the region of interest background overlay.
     * @param roiOverlayBackgroundColor Color value as integer
     */
    public void setRoiOverlayBackgroundColor(int roiOverlayBackgroundColor) {
        this.roiOverlayBackgroundColor = roiOverlayBackgroundColor;
    }

    /**
     * Sets whether the scanning indicator is always visible.
     * @param scanningIndicatorAlwaysVisible True to keep visible, false otherwise
     */
    public void setScanningIndicatorAlwaysVisible(boolean scanningIndicatorAlwaysVisible) {
        this.scanningIndicatorAlwaysVisible = scanningIndicatorAlwaysVisible;
    }

    /**
     * Sets the scanning indicator animation type.
     * @param scanningIndicatorAnimation Animation type 
     */
    public void setScanningIndicatorAnimation(int scanningIndicatorAnimation) {
        this.scanningIndicatorAnimation = scanningIndicatorAnimation;
    }

    /**
     * Sets the color of the scanning indicator.
     * @param scanningIndicatorColor Color value as integer
     */
    public void setScanningIndicatorColor(int scanningIndicatorColor) {
        this.scanningIndicatorColor = scanningIndicatorColor;
    }

    /**
     * Sets the width of the scanning indicator.
     * @param scanningIndicatorWidth Width value as float
     */
    public void setScanningIndicatorWidth(float scanningIndicatorWidth) {
        this.scanningIndicatorWidth = scanningIndicatorWidth;
    }

    /**
     * Sets whether duplicate barcode locations should be displayed.
     * @param showDuplicatesLocations True to show duplicate locations, false to hide
     */
    public void setShowDuplicatesLocations(boolean showDuplicatesLocations) {
        this.showDuplicatesLocations = showDuplicatesLocations;
    }

    /**
     * Sets the minimum time between duplicate barcode scans.
     * @param thresholdBetweenDuplicatesScans Threshold time
     */
    public void setThresholdBetweenDuplicatesScans(int thresholdBetweenDuplicatesScans) {
        this.thresholdBetweenDuplicatesScans = thresholdBetweenDuplicatesScans;
    }

    /**
     * Enables or disables thumbnail results for successfully decoded barcodes.
     * @param thumbnailOnResultEnabled True to enable thumbnail results, false to disable
     */
    public void setThumbnailOnResultEnabled(boolean thumbnailOnResultEnabled) {
        this.thumbnailOnResultEnabled = thumbnailOnResultEnabled;
    }

    /**
     * Enables or disables vibration feedback on successful scan.
     * @param vibrateOnSuccessEnabled True to enable vibration feedback, false to disable
     */
    public void setVibrateOnSuccessEnabled(boolean vibrateOnSuccessEnabled) {
        this.vibrateOnSuccessEnabled = vibrateOnSuccessEnabled;
    }
    //endregion
}
