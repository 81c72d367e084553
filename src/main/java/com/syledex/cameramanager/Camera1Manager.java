/*
 * Drives one device camera through the legacy android.hardware.Camera API, implementing the
 * BKDCameraManager operations. openCamera picks the first camera with the requested facing and
 * opens it. It then reads zoom and flash support, orients and sizes the preview and writes default
 * parameters. On the view's UI thread it attaches the surface and reports readiness through the
 * weakly held CameraCallback. startCameraPreview then feeds frames from a small pool of reused
 * buffers to the weakly held frames callback, reapplies the initial flash and zoom, and starts
 * focusing; stopCameraPreview and closeCamera undo this. The camera field is null whenever no
 * camera is open, and most methods return without effect in that state.
 */
package com.syledex.cameramanager;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Surface;
import android.view.View;

import com.syledex.SyledexLog;
import com.syledex.enums.SyledexCameraPosition;
import com.syledex.exceptions.SyledexException;
import com.syledex.interfaces.SyledexPreviewFramesCallback;
import com.syledex.interfaces.CameraCallback;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fields used here but not declared here, such as cameraId, viewFinder, focusTimer, zoomState,
 * flashOn and maxCameraZoom, are inherited.
 */
class Camera1Manager extends BKDCameraManager {
    private static final String logTag = "a";

    /**
     * Only stores the id and the callback references; nothing is opened until openCamera, which
     * also overwrites cameraId with the index it actually opens.
     */
    Camera1Manager(String cameraId, WeakReference<SyledexPreviewFramesCallback> previewFramesCallbackRef, WeakReference<CameraCallback> cameraCallbackRef) {
        this.cameraId = cameraId;
                this.previewFramesCallbackRef = previewFramesCallbackRef;
                this.cameraCallbackRef = cameraCallbackRef;
    }

    /**
     * Non-null only between a successful Camera.open in openCamera and closeCamera.
     */
    private Camera camera;
    /**
     * Assigned inside the runnable that openCamera posts; startCameraPreview registers it with
     * setPreviewCallbackWithBuffer.
     */
    private Camera.PreviewCallback previewCallback;
    private int cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;

    /**
     * Each setting sits in its own try, so a failure in one still lets the others and the final
     * setParameters go through. All edits go to one Parameters copy that is written once at the
     * end.
     */
    private void setDefaultParameters() {
        try {
            Camera.Parameters parameters = camera.getParameters();
            try {
                if (videoStabilization) {
                    if (parameters.isVideoStabilizationSupported()) {
                        parameters.setVideoStabilization(true);
                    }
                }
            } catch (RuntimeException e) {
                SyledexLog.d(logTag, "VideoStabilization is not set: " + e.getMessage());
            }

            try {
                if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }
            } catch (RuntimeException e) {
                SyledexLog.d(logTag, "Initial focusMode is not set: " + e.getMessage());
            }

            try {
                // Fps ranges are in frames per second times 1000, so the cap of 30000 is 30 fps.
                // The range with the highest maximum not above the cap wins, and a tie goes to the
                // later entry because of >=. Example: [15000,15000], [7500,30000], [30000,30000]
                // chooses the last. An empty list, or no range under the cap, leaves rangeIndex at
                // -1; list.get(-1) then throws and the catch logs it.
                List<int[]> list = parameters.getSupportedPreviewFpsRange();
                int rangeIndex = -1, maxFps = -1, fps;
                for (int i = 0; i < list.size(); i++) {
                    fps = list.get(i)[1];
                    if (fps >= maxFps && fps <= 30000) {
                        maxFps = fps;
                        rangeIndex = i;
                    }
                }
                parameters.setPreviewFpsRange(list.get(rangeIndex)[0], list.get(rangeIndex)[1]);
            } catch (RuntimeException e) {
                SyledexLog.d(logTag, "PreviewFpsRange is not set: " + e.getMessage());
            }

            camera.setParameters(parameters);
        } catch (RuntimeException e) {
            SyledexLog.d(logTag, "DesiredCameraParameters are not set: " + e.getMessage());
        }
    }

    /**
     * Refreshes flashAvailable, which setFlashState requires before it touches the torch.
     */
    private void updateFlashAvailability() {
        if (camera != null) {
            try {
                // flashAvailable becomes true only if torch mode is listed. On an exception it keeps
                // its previous value.
                List<String> list = camera.getParameters().getSupportedFlashModes();
                flashAvailable = list != null && list.contains(Camera.Parameters.FLASH_MODE_TORCH);
            } catch (RuntimeException e) {
                SyledexLog.d(logTag, "FlashModes are not available: " + e.getMessage());
            }
        }
    }

    /**
     * Refreshes maxCameraZoom, the upper clamp used by setCameraZoom.
     */
    private void updateMaxZoom() {
        try {
            if (camera != null && camera.getParameters().isZoomSupported()) {
                // Ratios are in hundredths, and the last entry is the largest, so 400 gives a
                // maximum zoom of 4.0. A ratio of 100 or less leaves maxCameraZoom
                // unchanged.
                List<Integer> list = camera.getParameters().getZoomRatios();
                int ratio = list.get(list.size() - 1);
                if (ratio > 100) {
                    maxCameraZoom = ratio / 100.0f;
                }
            }
        } catch (RuntimeException e) {
            SyledexLog.d(logTag, "Max zoom is not available: " + e.getMessage());
        }
    }

    @Override
    public void cancelFocusTimer() {
        // After the base class's timer handling, this stops any autofocus pass on the open camera.
        // Errors from cancelAutoFocus are ignored.
        super.cancelFocusTimer();
        try {
            if (camera != null) {
                camera.cancelAutoFocus();
            }
        } catch (Exception ignored) { }
    }

    @Override
    public void closeCamera() {
        if (handler != null) {
            // Drops a delayed stop queued by stopCameraPreview(false), so it cannot run against a
            // camera about to be released.
            handler.removeCallbacks(resetPreviewRunnable);
        }

        if (camera != null) {
            // Passes true so the preview stops at once, skipping the flash-off and zoom-reset path
            // and its delayed stop.
            stopCameraPreview(true);
            camera.release();
        }
        camera = null;
        viewFinder = null;
    }

    /**
     * Relies on this.cameraId holding the numeric index stored by openCamera, because it is parsed
     * back with Integer.parseInt. viewFinder must also be set whenever camera is non-null.
     */
    void updateDisplayOrientation() {
        if (camera != null) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(Integer.parseInt(cameraId), info);
            // Uses the view's own display, or its parent's when the view has none. With neither,
            // the method returns and leaves the orientation as it was.
            Display display = viewFinder.getDisplay();
            int rotation = 0;
            if (display != null) {
                rotation = display.getRotation();
            } else {
                display = viewFinder.getParent() != null ? ((View) viewFinder.getParent()).getDisplay() : null;
                if (display != null) {
                    rotation = display.getRotation();
                } else {
                    return;
                }
            }

            int degrees = 0;
            switch (rotation) {
                case Surface.ROTATION_0: {
                    degrees = 0;
                    break;
                }
                case Surface.ROTATION_90: {
                    degrees = 90;
                    break;
                }
                case Surface.ROTATION_180: {
                    degrees = 180;
                    break;
                }
                case Surface.ROTATION_270: {
                    degrees = 270;
                    break;
                }
                // An unknown rotation value counts as 0 degrees.
                default: {
                    break;
                }
            }

            // Back camera: sensor orientation minus screen rotation, wrapped into 0..359. Example:
            // sensor at 90 on a screen rotated 90 gives 0; sensor at 90 on a screen rotated 270
            // gives (90 - 270 + 360) % 360 = 180. A front camera's preview is mirrored, so its
            // sum is turned back: sensor at 270 on a screen rotated 90 gives (360 - 0) % 360 = 0.
            int result = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                    ? (360 - (info.orientation + degrees) % 360) % 360 : (info.orientation - degrees + 360) % 360;
            camera.setDisplayOrientation(result);
        }
    }

    @Override
    public void getCameraParams() {
        // Re-reads both capabilities from the current camera parameters.
        updateMaxZoom();
        updateFlashAvailability();
    }

    @Override
    public int getCurrentCameraPosition() {
        // As camera2's LENS_FACING (0 front, 1 back), the values SyledexView.setCamera compares.
        return cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT ? 0 : 1;
    }

    @Override
    public float getMaxCameraZoom() {
        return maxCameraZoom;
    }

    @Override
    public boolean isFlashAvailable() {
        return flashAvailable;
    }

    @Override
    public void openCamera(BKDAutoFitSurfaceView surfaceView) {
        super.openCamera(surfaceView);
        try {
            boolean findFrontCamera = cameraPosition == SyledexCameraPosition.FRONT;
            // Takes the first camera with the wanted facing. cameraFacing ends up holding the
            // facing of the last camera inspected.
            int cameraId = -1, cameras = Camera.getNumberOfCameras();
            for (int i = 0; i < cameras; i++) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(i, info);
                cameraFacing = info.facing;
                if (findFrontCamera) {
                    if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        cameraId = i;
                        break;
                    }
                } else {
                    if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        cameraId = i;
                        break;
                    }
                }
            }

            // Reached when no camera has the wanted facing, including a device with no cameras;
            // camera stays null.
            if (cameraId == -1) {
                SyledexLog.e(logTag, "No suitable camera found");
                CameraCallback callback = cameraCallbackRef.get();
                if (callback != null) {
                    callback.onCameraFailedToOpen("No suitable camera found");
                }
                return;
            }

            // The loop index, not the inherited string field, chooses the camera. The field is
            // then overwritten with that index so updateDisplayOrientation can parse it.
            camera = Camera.open(cameraId);
            this.cameraId = String.valueOf(cameraId);
            if (camera != null) {
                SyledexLog.d(logTag, (findFrontCamera ? "Front" : "Back") + " Camera Selected: " + this.cameraId);
                // Capabilities are read first. applyPreviewSize then sets the preview size, and
                // setDefaultParameters runs last, reading back parameters that already carry that
                // size before it writes them.
                updateMaxZoom();
                updateFlashAvailability();
                updateDisplayOrientation();
                applyPreviewSize();
                setDefaultParameters();

                // Runs on the view's UI thread. previewCallback only exists after this runs, and
                // onCameraReady and onCameraOpened fire only once the preview display is set.
                surfaceView.post(new Runnable() {
                    public void run() {
                        try {
                            previewCallback = new Camera.PreviewCallback() {
                                public void onPreviewFrame(byte[] data, Camera camera) {
                                    if (data != null) {
                                        try {
                                            // Frame width, height and format are read from the
                                            // camera's current parameters on every frame rather
                                            // than cached, and previewFrameReceived always gets
                                            // null as its last argument here.
                                            Camera.Parameters parameters = camera.getParameters();
                                            SyledexPreviewFramesCallback previewFramesCallback = previewFramesCallbackRef.get();
                                            if (previewFramesCallback != null) {
                                                previewFramesCallback.previewFrameReceived(data,
                                                        parameters.getPreviewSize().width,
                                                        parameters.getPreviewSize().height,
                                                        parameters.getPreviewFormat(),
                                                        null);
                                            }
                                        } catch (RuntimeException e) {
                                            SyledexLog.d(logTag, "Preview frame is skipped: " + e.getMessage());
                                        }

                                        // Hand the buffer back so the camera can reuse it
                                        camera.addCallbackBuffer(data);
                                    }
                                }
                            };

                            camera.setPreviewDisplay(surfaceView.getHolder());
                            CameraCallback callback = cameraCallbackRef.get();
                            if (callback != null) {
                                callback.onCameraReady();
                                callback.onCameraOpened();
                            }
                        } catch (IOException | RuntimeException e) {
                            SyledexLog.e(logTag, "PreviewDisplay is not set: " + e.getMessage());
                            CameraCallback callback = cameraCallbackRef.get();
                            if (callback != null) {
                                callback.onCameraFailedToOpen("PreviewDisplay is not set: " + e.getMessage());
                            }
                            // After a failed attach, the camera is released and camera and
                            // viewFinder are cleared, so no half-open camera remains.
                            closeCamera();
                        }
                    }
                });
            } else {
                // Reached when Camera.open returns null instead of throwing.
                SyledexLog.d(logTag, "Camera not available");
                CameraCallback callback = cameraCallbackRef.get();
                if (callback != null) {
                    callback.onCameraFailedToOpen("Camera not available");
                }
            }
        } catch (RuntimeException e) {
            // Any RuntimeException during selection or setup ends here, for example Camera.open
            // failing because the camera is in use.
            SyledexLog.e(logTag, e.getMessage());
            CameraCallback callback = cameraCallbackRef.get();
            if (callback != null) {
                callback.onCameraFailedToOpen(e.getMessage());
            }
        }
    }

    @Override
    public void setAutoFocusCenter(boolean autoFocusCenter) {
        this.autoFocusCenter = autoFocusCenter;
    }

    @Override
    public void setCamera(SyledexCameraPosition cameraPosition) {
        // Takes effect only at the next openCamera, which reads cameraPosition to choose the
        // facing.
        this.cameraPosition = cameraPosition;
    }

    @Override
    public void setCameraZoom(float value) {
        // Zoom is applied only when maxCameraZoom is at least 1.0, and the value is clamped
        // to 1.0..maxCameraZoom.
        if (camera != null && maxCameraZoom >= 1.0f) {
            if (value > maxCameraZoom) {
                value = maxCameraZoom;
            } else if (value < 1.0f) {
                value = 1.0f;
            }

            // zoomState keeps the clamped request, not the ratio finally chosen. It is set before
            // the write, so it holds the request even when setParameters fails.
            zoomState = value;
            try {
                Camera.Parameters parameters = camera.getParameters();
                List<Integer> list = parameters.getZoomRatios();
                // The cast truncates, so 2.456 becomes 245. setZoom takes an index into this list,
                // not a ratio.
                int zoomRatio = (int) (value * 100.0f);
                int i = list.indexOf(zoomRatio);
                if (i == -1) {
                    // No exact ratio: pick the closer of the two neighbouring ratios
                    for (i = 1; i < list.size(); i++) {
                        if (list.get(i - 1) <= zoomRatio && zoomRatio <= list.get(i)) {
                            // Example: with ratios [100, 200, 300], a request of 240 stops at i =
                            // 2 (the pair 200..300). Since 240 - 200 = 40 is not more than 300 -
                            // 240 = 60, i drops to 1 and ratio 200 wins. A tie goes to the lower
                            // ratio.
                            if ((zoomRatio - list.get(i - 1)) <= (list.get(i) - zoomRatio)) {
                                i--;
                            }
                            break;
                        }
                    }
                    // When no neighbouring pair brackets the ratio, the loop ends with i equal to
                    // the list size, and index 0 (no zoom) is used instead.
                    if (i >= list.size()) {
                        i = 0;
                    }
                }
                parameters.setZoom(i);
                try {
                    camera.cancelAutoFocus();
                } catch (Exception ignored) { }
                camera.setParameters(parameters);
            } catch (RuntimeException e) {
                SyledexLog.d(logTag, "Zoom can't be changed: " + e.getMessage());
            }
        }
    }

    @Override
    public void setDynamicExposure(int dynamicExposure) {
        this.dynamicExposure = dynamicExposure;
    }

    @Override
    public void setFlashState(boolean state) {
        if (camera != null && flashAvailable) {
            // flashOn is updated before the write, so it holds the request even if the write
            // fails. startCameraPreview compares it with initialFlash.
            flashOn = state;
            try {
                Camera.Parameters parameters = camera.getParameters();
                parameters.setFlashMode(state ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
                try {
                    camera.cancelAutoFocus();
                } catch (Exception ignored) { }
                camera.setParameters(parameters);
            } catch (RuntimeException e) {
                SyledexLog.d(logTag, "Flash state can't be changed: " + e.getMessage());
            }
        }
    }

    @Override
    public void setVideoStabilization(boolean videoStabilization) {
        this.videoStabilization = videoStabilization;
    }

    @Override
    public void startCameraFocusing() {
        if (camera != null) {
            try {
                // When focusPeriodMs is 0, continuous-picture focus is tried first and no timer is
                // started. If it is unsupported, focusPeriodMs becomes 2500 and the code falls
                // through to timed autofocus.
                if (focusPeriodMs == 0) {
                    Camera.Parameters parameters = camera.getParameters();
                    // Already in continuous-picture focus: nothing is changed and no timer is
                    // started.
                    if (Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE.equalsIgnoreCase(parameters.getFocusMode())) {
                        return;
                    }

                    try {
                        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                            camera.setParameters(parameters);
                            return;
                        } else {
                            SyledexLog.d(logTag, "FOCUS_MODE_CONTINUOUS_PICTURE is not supported");
                            // Once focusPeriodMs is non-zero, later calls skip the
                            // continuous-picture attempt and go straight to the timer.
                            focusPeriodMs = focusTimeoutMs;
                        }
                    } catch (RuntimeException e) {
                        focusPeriodMs = focusTimeoutMs;
                        SyledexLog.d(logTag, "FOCUS_MODE_CONTINUOUS_PICTURE is not set: " + e.getMessage());
                    }
                }

                // Only one timer exists at a time. It runs on the Timer's own thread, first after
                // 700 ms and then every max(focusPeriodMs, 1500) ms, for example every 2500 ms
                // after the fallback. It cancels itself once the camera is gone.
                if (focusTimer == null) {
                    focusTimer = new Timer();
                    focusTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if (camera != null) {
                                try {
                                    camera.autoFocus(null);
                                } catch (Exception ignored) { }
                            } else {
                                cancelFocusTimer();
                            }
                        }
                    }, 700, Math.max(focusPeriodMs, focusIntervalMs));
                }
            } catch (RuntimeException e) {
                SyledexLog.d(logTag, "Focusing is not started: " + e.getMessage());
            }
        }
    }

    @Override
    public void startCameraPreview() {
        // Drops a pending delayed stop so it cannot stop this newly started preview.
        if (handler != null) {
            handler.removeCallbacks(resetPreviewRunnable);
        }

        if (camera != null) {
            try {
                Camera.Parameters parameters = camera.getParameters();
                // Queues four one-frame buffers. The frame callback returns each buffer after use,
                // so the pool stays at four. Each buffer is width times height times bits per
                // pixel divided by 8; for example, 1280x720 in NV21 at 12 bits gives 1,382,400
                // bytes.
                for (int i = 0; i < 4; i++) {
                    camera.addCallbackBuffer(new byte[parameters.getPreviewSize().width * parameters.getPreviewSize().height
                            * ImageFormat.getBitsPerPixel(parameters.getPreviewFormat()) / 8]);
                }

                // previewCallback is only assigned once openCamera's posted runnable has run, so
                // this call should come after onCameraOpened.
                camera.setPreviewCallbackWithBuffer(previewCallback);
                camera.startPreview();
                // stopCameraPreview(false) turns the flash off and the zoom back to 1.0, so these
                // checks restore initialFlash and initialZoom when the preview restarts.
                if (initialFlash != flashOn) {
                    setFlashState(initialFlash);
                }

                if (initialZoom != zoomState) {
                    setCameraZoom(initialZoom);
                }

                // Focusing starts only after startPreview, because Camera.autoFocus needs an
                // active preview.
                startCameraFocusing();
            } catch (RuntimeException e) {
                SyledexLog.e(logTag, "Preview is not started: " + e.getMessage());
            }
        }
    }

    @Override
    public void stopCameraPreview(boolean isStop) {
        if (camera != null) {
            try {
                camera.setPreviewCallbackWithBuffer(null);
                cancelFocusTimer();
                // With isStop true the preview stops at once and flash and zoom are left as they
                // are; with false they are also reset.
                if (isStop) {
                    camera.stopPreview();
                } else {
                    // With the torch on, it is switched off first and stopPreview is deferred 250
                    // ms to resetPreviewRunnable, which also resets zoom. The Handler uses the
                    // calling thread's Looper, so that thread needs one; otherwise building it
                    // fails and the catch logs the failure.
                    if (flashOn) {
                        setFlashState(false);
                        handler = new Handler(Looper.myLooper());
                        handler.postDelayed(resetPreviewRunnable, 250);
                    } else {
                        // Resetting to 1.0 also sets zoomState, so the next start reapplies
                        // initialZoom.
                        if (zoomState != 1.0f) {
                            setCameraZoom(1.0f);
                        }

                        camera.stopPreview();
                    }
                }
            } catch (RuntimeException e) {
                SyledexLog.e(logTag, "Preview is not stopped: " + e.getMessage());
            }
        }
    }

    @Override
    public void applyPreviewSize() throws SyledexException {
        if (camera != null) {
            // An attached view is required because the size choice uses the display's real size.
            if (viewFinder == null || viewFinder.getDisplay() == null) {
                throw new SyledexException("Surface view is not attached yet");
            }

            try {
                Camera.Parameters parameters = camera.getParameters();
                // cameraResolution is the requested size. CameraSizeSelector compares it, and the
                // screen's aspect ratio, with the supported preview sizes.
                previewSize = CameraSizeSelector.choosePreviewSize(viewFinder.getDisplay(), parameters,
                        new CameraSizeSelector.OrientedSize(cameraResolution.getWidth(), cameraResolution.getHeight()));
                // Runs after previewSize is assigned, so the base class sees the newly chosen
                // size.
                super.applyPreviewSize();
                parameters.setPreviewSize(previewSize.getWidth(), previewSize.getHeight());
                camera.setParameters(parameters);
            } catch (RuntimeException e) {
                // Also catches the case where no supported size qualifies and choosePreviewSize
                // throws.
                SyledexLog.d(logTag, "Requested camera resolution is not set: " + e.getMessage());
            }
        }
    }

    /**
     * Created by stopCameraPreview(false) on the caller's Looper. startCameraPreview and
     * closeCamera use it to remove a pending reset.
     */
    private Handler handler;
    /**
     * Completes a deferred stop 250 ms after the torch was switched off: it resets zoom to 1.0 and
     * then stops the preview.
     */
    private Runnable resetPreviewRunnable = new Runnable() {
        @Override
        public void run() {
            if (zoomState != 1.0f) {
                setCameraZoom(1.0f);
            }

            if (camera != null) {
                camera.stopPreview();
            }
        }
    };
}
