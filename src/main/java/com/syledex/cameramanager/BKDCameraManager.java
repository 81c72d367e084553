/*
 * Abstract base for the camera back ends, holding the state its subclasses share: the view finder,
 * the preview size and resolution, zoom, flash and focus values, weak callback references, the
 * focus timer and the camera ID. openCamera resets the tracked values and stores the view finder.
 * applyPreviewSize needs that view finder and a previewSize to be set first. Subclasses implement
 * preview, flash, zoom, focus and camera selection. setCameraResolution and
 * updateCameraOrientation have extra behaviour only when the instance is a Camera1Manager.
 */
package com.syledex.cameramanager;

import android.util.Size;

import com.syledex.SyledexLog;
import com.syledex.enums.SyledexCameraPosition;
import com.syledex.enums.SyledexResolution;
import com.syledex.exceptions.SyledexException;
import com.syledex.interfaces.SyledexPreviewFramesCallback;
import com.syledex.interfaces.CameraCallback;

import java.lang.ref.WeakReference;
import java.util.Timer;

public abstract class BKDCameraManager {

    private static final String logTag = BKDCameraManager.class.getSimpleName();

    /**
     * Set by openCamera and null before it.
     */
    BKDAutoFitSurfaceView viewFinder;

    final int frameRate = 30;

    Size previewSize;
    SyledexResolution cameraResolution = SyledexResolution.HD;

    /**
     * The initial flash and zoom values are only stored here, through their setters.
     */
    boolean initialFlash;
    float initialZoom;

    int focusPeriodMs;
    /**
     * openCamera and getCameraParams reset this to -1.
     */
    float maxCameraZoom;
    boolean flashAvailable;
    float zoomState;
    boolean flashOn;

    /**
     * Weak references do not keep the callbacks alive, so get() can return null and must be
     * checked.
     */
    WeakReference<SyledexPreviewFramesCallback> previewFramesCallbackRef;
    WeakReference<CameraCallback> cameraCallbackRef;

    Timer focusTimer;
    String cameraId;

    final int focusIntervalMs = 1500;
    /**
     * Evaluates to 2500 ms.
     */
    final int focusTimeoutMs = focusIntervalMs + 1000;
    final int zoomStep = 4;

    boolean autoFocusCenter = false;
    int dynamicExposure = 0;
    boolean videoStabilization = false;
    SyledexCameraPosition cameraPosition = SyledexCameraPosition.BACK;
    /**
     * NaN means no exposure compensation set. NaN never equals itself, so test with Float.isNaN.
     */
    float lastExposureCompensation = Float.NaN;

    public BKDCameraManager() {

    }

    /**
     * Resets the tracked focus period, zoom, zoom limit and flash values. Also stores the view finder
     * that applyPreviewSize needs later.
     */
    public void openCamera(BKDAutoFitSurfaceView viewFinder) {
        this.focusPeriodMs = 0;
        this.maxCameraZoom = -1;
        this.flashAvailable = false;
        this.zoomState = 1.0f;
        this.flashOn = false;
        this.viewFinder = viewFinder;
    }

    /**
     * Resets the same tracked values as openCamera but leaves viewFinder unchanged.
     */
    public void getCameraParams(){
        this.focusPeriodMs = 0;
        this.maxCameraZoom = -1;
        this.flashAvailable = false;
        this.zoomState = 1.0f;
        this.flashOn = false;
    }

    public abstract void stopCameraPreview(boolean resetCameraContext);

    public abstract void closeCamera();

    public abstract void setFlashState(boolean enabled);

    public abstract void setCameraZoom(float zoom);

    public abstract boolean isFlashAvailable();

    public abstract float getMaxCameraZoom();

    public abstract void startCameraPreview();

    /**
     * Stores the resolution. When restartPreview is true, it reapplies the current previewSize to
     * the view finder, and for Camera1Manager it also reports readiness if the callback is still
     * reachable. SyledexException is not declared here, so it must be unchecked and passes
     * straight to the caller.
     */
    public void setCameraResolution(SyledexResolution cameraResolution, boolean restartPreview) {
        this.cameraResolution = cameraResolution;
        if (restartPreview) {
            applyPreviewSize();

            if (this instanceof Camera1Manager) {
                CameraCallback cameraCallback = cameraCallbackRef.get();
                if (cameraCallback != null) cameraCallback.onCameraReady();
            }
        }
    }

    public SyledexResolution getCameraResolution() {
        return cameraResolution;
    }

    /**
     * Needs viewFinder and previewSize to be non-null. The view finder re-lays itself out using
     * the preview width to height ratio.
     */
    void applyPreviewSize() throws SyledexException {
        SyledexLog.i(logTag, "View finder size: " + viewFinder.getWidth() + " x " + viewFinder.getHeight());
        SyledexLog.i(logTag, "Selected preview size: " + previewSize.getWidth() + " x " + previewSize.getHeight());
        viewFinder.setAspectRatio(previewSize.getWidth(), previewSize.getHeight());
    }

    public void setCameraCallback(CameraCallback callback) {
        cameraCallbackRef = new WeakReference<>(callback);
    }

    /**
     * cancel stops the timer's pending tasks and purge drops them from its queue. The field is
     * then nulled, so later calls have nothing left to cancel.
     */
    void cancelFocusTimer() {
        if (focusTimer != null) {
            focusTimer.cancel();
            focusTimer.purge();
        }
        focusTimer = null;
    }

    public abstract void startCameraFocusing();

    public abstract void setDynamicExposure(int dynamicExposure);

    public abstract void setAutoFocusCenter(boolean autoFocusCenter);

    public abstract void setVideoStabilization(boolean videoStabilization);

    public abstract int getCurrentCameraPosition();

    public abstract void setCamera(SyledexCameraPosition cameraFacing);

    /**
     * The tracked zoom, which is 1.0 right after a reset.
     */
    public float getCurrentZoomState() {
        return zoomState;
    }

    /**
     * Does nothing unless this is a Camera1Manager.
     */
    public void updateCameraOrientation() {
        if (this instanceof Camera1Manager) {
            ((Camera1Manager) this).updateDisplayOrientation();
        }
    }

    public void setInitialFlash(boolean initialFlash) {
        this.initialFlash = initialFlash;
    }

    public void setInitialZoom(float initialZoom) {
        this.initialZoom = initialZoom;
    }

}
