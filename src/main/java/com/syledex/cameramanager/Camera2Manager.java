/*
 * Drives one camera through the Android camera2 API: it picks a device by facing, opens it, and
 * streams YUV preview frames both to the view's surface and to an ImageReader whose images go to a
 * weakly held frame callback. openCamera reads the camera's characteristics and posts
 * openCameraDevice to the view; the device callbacks then run setupImageReaderAndSession, whose
 * onConfigured builds the one shared CaptureRequest.Builder. Flash, zoom, focus, exposure and
 * metering all change that builder and resubmit it to captureSession, as a repeating request while
 * previewRunning is true and otherwise as a single capture. Camera callbacks, frames and capture
 * results run on backgroundHandler. The exposure cycle and the cleanup posted by closeCamera run
 * on mainHandler, and the focus trigger runs on a java.util.Timer thread.
 */
package com.syledex.cameramanager;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.util.Range;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.syledex.SyledexLog;
import com.syledex.enums.SyledexCameraPosition;
import com.syledex.exceptions.SyledexException;
import com.syledex.interfaces.SyledexPreviewFramesCallback;
import com.syledex.interfaces.CameraCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

// camera2 api implementation
class Camera2Manager extends BKDCameraManager
{
    private static final String logTag = "b";

    /**
     * Set by the device callbacks in openCameraDevice and cleared by closeCamera.
     * setExposureCompensation and updateMeteringRegions treat null as "camera not open".
     */
    private CameraDevice cameraDevice;

    /**
     * Made from TEMPLATE_PREVIEW in onConfigured and shared by every setter. Each change made to
     * it is kept for all later requests built from it, and closeCamera and applyPreviewSize set it
     * to null so that setters return early.
     */
    private CaptureRequest.Builder captureRequestBuilder;
    /**
     * Set only in the session callbacks. A non-null value together with a non-null builder is the
     * precondition that most setters check.
     */
    private CameraCaptureSession captureSession;
    /**
     * Created by startBackgroundThread when the device is opened. closeCamera removes it through a
     * post on mainHandler.
     */
    private HandlerThread backgroundThread;
    /**
     * Receives the device, session, capture-result and ImageReader callbacks. It is null before
     * openCameraDevice and after the cleanup posted by closeCamera.
     */
    private Handler backgroundHandler;
    private final CameraManager cameraManager;
    private CameraCharacteristics cameraCharacteristics;
    private boolean initialized = false;
    /**
     * Recreated for every session at previewSize, and closed by closeCamera and by
     * applyPreviewSize before a rebuild.
     */
    private ImageReader imageReader;
    /**
     * The same format is used to create the reader and to choose the output size, so the chosen
     * size is one the reader can deliver.
     */
    private final int imageFormat = ImageFormat.YUV_420_888;
    /**
     * Filled by readAfModes from CONTROL_AF_AVAILABLE_MODES. startCameraFocusing uses it to choose
     * between continuous and periodic focusing.
     */
    private boolean afContinuousSupported = false;
    /**
     * Also filled by readAfModes. When it is false, the periodic AF trigger is never scheduled.
     */
    private boolean afAutoSupported = false;
    /**
     * Reset by openCamera and set by the first image that arrives, so onCameraOpened fires once
     * for each open.
     */
    private boolean imageCallbackNotified = false;
    /**
     * A Handler built with no looper binds to the looper of the thread that constructs the
     * manager. The exposure cycle and the cleanup in closeCamera run there.
     */
    private final Handler mainHandler = new Handler();

      private int frameCounter = 0;
    private boolean enabled = true;
    /**
     * After a match in openCamera this holds the selected camera's LENS_FACING value, not a
     * SyledexCameraPosition. getCurrentCameraPosition returns it.
     */
    private int currentCameraPosition = 5;  // Store the currently used camera position
    /**
     * Set to true when the camera selected in openCamera has the same facing as the one selected
     * before it.
     */
    private boolean preferredCameraFound = false;
    /**
     * Set by startCameraPreview and cleared by stopCameraPreview. It decides whether frames are
     * delivered, whether the focus timer and exposure steps act, and whether setters resubmit as
     * repeating or as single requests.
     */
    private boolean previewRunning;

    
    /**
     * The base pattern for the exposure cycle, scaled by dynamicExposure / 2 in
     * startExposureCycle. Its length sets the number of steps.
     */
    final int[] exposureOffsets = new int[]{0, 2, 0, -2};

    /**
     * Filled again by every startExposureCycle call and read by the runnable that call posts.
     */
    final int[] exposureValues = new int[exposureOffsets.length];
    /**
     * Used both as the first delay and as the gap between exposure steps.
     */
    private Long exposureIntervalMs = 1000L;
    /**
     * Read from CONTROL_AE_COMPENSATION_RANGE in openCamera. It stays 0 when the range is missing,
     * and setExposureCompensation then applies nothing.
     */
    private float minExposureCompensation = 0f;
    private float maxExposureCompensation = 0f;
    /** The running step of the exposure cycle, replaced by each startExposureCycle. */
    private Runnable exposureCycle;

    /**
     * Only stores its arguments, so no camera work happens until openCamera. Both callbacks are
     * weak references, so each use calls get() and handles a collected listener.
     */
    Camera2Manager(CameraManager cameraManager, String cameraId, WeakReference<SyledexPreviewFramesCallback> previewFramesCallback, WeakReference<CameraCallback> cameraCallback)
    {
        this.cameraManager = cameraManager;
        this.cameraId = cameraId;

        this.previewFramesCallbackRef = previewFramesCallback;
        this.cameraCallbackRef = cameraCallback;
    }

    /**
     * Selects a camera ID by facing, loads the characteristics that flash, focus, exposure and
     * sizing depend on, then defers the device open. Any access, argument or sizing error closes
     * the camera and reports onCameraFailedToOpen with the exception message.
     */
    @Override
    public void openCamera(BKDAutoFitSurfaceView camView)
    {
        super.openCamera(camView);

        // Clearing the flag lets the first frame after this open announce onCameraOpened again.
        imageCallbackNotified = false;

        try {
            if (camView != null) {

                // Get the desired camera facing
                boolean isFrontCamera = cameraPosition == SyledexCameraPosition.FRONT;

                // The first camera in the ID list whose facing matches wins. If none matches,
                // cameraId keeps the value from the constructor or from an earlier open.
                for (String availableCameraId : cameraManager.getCameraIdList()) {
                    CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(availableCameraId);
                    Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);

                    // Check if the camera facing matches the desired one
                    if (
                            (isFrontCamera && facing == CameraMetadata.LENS_FACING_FRONT) ||
                                    (!isFrontCamera && facing == CameraMetadata.LENS_FACING_BACK)
                    ) {

                        // Check autofocus support
                        Boolean afSupported = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES) != null
                                && characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES).length > 0;

                        // Only front cameras need autofocus modes. A back camera is accepted even
                        // with no AF modes listed.
                        if (isFrontCamera && !afSupported) {
                            SyledexLog.d(logTag, "Selected front camera does not support autofocus.");
                            continue;
                        }

                        // currentCameraPosition still holds the facing chosen by the previous
                        // open, so this detects a reopen of the same side.
                        if (currentCameraPosition == facing) {
                            preferredCameraFound = true;
                        }
                        cameraId = availableCameraId;
                        SyledexLog.d(logTag, (isFrontCamera ? "Front" : "Back") + " Camera Selected: " + cameraId );
                        currentCameraPosition = facing;
                        break;
                    }
                }
            }

            // Reads the characteristics of the final cameraId, whether or not the loop changed it.
            cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);


            // read flash info
            readFlashInfo();

            // read AF mode info
            readAfModes();

            // read the exposure compensation bounds that setExposureCompensation clamps to
            minExposureCompensation = getMinExposureCompensation();
            maxExposureCompensation = getMaxExposureCompensation();

            // calculate supported preview sizes
            applyPreviewSize();

            // The open is posted to the view's message queue instead of being run inline.
            // openCameraDevice starts the background thread and calls cameraManager.openCamera
            // after this method has returned.
            camView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    openCameraDevice();
                }
            });


        }
        catch (CameraAccessException | IllegalArgumentException | SyledexException e) {
            // Cleans up whatever was opened so far before reporting. The SyledexException comes
            // from applyPreviewSize when the view is not attached yet.
            closeCamera();
            SyledexLog.e(logTag, e.getMessage());
            CameraCallback cameraCallback = cameraCallbackRef.get();
            if (cameraCallback != null)
            {
                cameraCallback.onCameraFailedToOpen(e.getMessage());
            }

        }
    }

    /**
     * Stops preview and releases the session, device and reader at once. It posts the removal of
     * mainHandler callbacks and the stop of the background thread, so both happen after the
     * current main-thread message finishes.
     */
    @Override
    public void closeCamera() {

        // Remove any pending callbacks and messages
        mainHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                mainHandler.removeCallbacksAndMessages(null);
                stopBackgroundThread();
            }
        }, 0);

        // Passing true cancels the focus timer and stops repeating, but skips the flash-off and
        // zoom-reset requests, which would be pointless on a session about to close.
        stopCameraPreview(true);

        // Cleared before the session closes, so a focus-timer tick or a setter that runs now
        // returns early.
        captureRequestBuilder = null;
        if (null != captureSession) {
            captureSession.close();
        }
        captureSession = null;
        if (null != cameraDevice) {
            cameraDevice.close();
        }

        if (null != imageReader) {
            imageReader.close();
        }
        imageReader = null;
        cameraDevice = null;
        // A later openCamera must be given a view again.
        viewFinder = null;


    }

    @Override
    public int getCurrentCameraPosition()
    {
        return currentCameraPosition;
    }

    /**
     * Refreshes limits, brings flash and zoom to the requested initial values, then starts
     * repeating the preview request and begins focusing. It does nothing visible until
     * onConfigured has set the session and builder.
     */
    @Override
    public void startCameraPreview()
    {

        // getCameraParams refreshes flashAvailable and the zoom limit, which the flash and zoom
        // calls below depend on.
        getCameraParams();

        // apply the initial flash state if it differs from the current one
        if (initialFlash != flashOn)
        {
            // setFlashState ignores the call when the builder is null or the flash is unavailable,
            // and flashOn then keeps its old value.
            setFlashState(initialFlash);
        }

        // check if zoom was not set initial and now it is changed
        if (initialZoom != zoomState)
        {
            this.setCameraZoom(initialZoom);
        }

        // Before the session is configured, previewRunning stays false and focusing is not
        // started.
        if (captureSession != null) {
            try {
                // The repeating request carries every setting already in the builder, including
                // the flash and zoom just applied.
                captureSession.setRepeatingRequest(captureRequestBuilder.build(), null, backgroundHandler);
                previewRunning = true;

                // Called after previewRunning is set, because startCameraFocusing returns early
                // while it is false.
                startCameraFocusing();
            }
            catch (CameraAccessException | IllegalStateException | IllegalArgumentException e) {
                SyledexLog.e(logTag, "Preview is not started: "+e.getMessage());

            }
        }
    }

    /**
     * Chooses the focus strategy. focusPeriodMs 0 asks for continuous-picture AF. If that is
     * unsupported or fails, focusPeriodMs becomes 2500 and the code falls through to AUTO mode with
     * a periodic AF trigger. The trigger period is focusPeriodMs milliseconds, never below 1500.
     * Returns early without a builder, a session or a running preview.
     */
    @Override
    public void startCameraFocusing() {
        if (captureRequestBuilder == null || captureSession == null || !previewRunning) {
            return;
        }

        // Use continuous picture focus while no focusing interval is set
        if (focusPeriodMs == 0) {
            // The builder already asks for continuous focus, so it is not resubmitted.
            if (captureRequestBuilder.get(CaptureRequest.CONTROL_AF_MODE) == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE) {
                return;
            }

            try {
                if (afContinuousSupported) {
                    captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                    captureSession.setRepeatingRequest(captureRequestBuilder.build(), null, backgroundHandler);
                    return;
                } else {
                    SyledexLog.d(logTag, "FOCUS_MODE_CONTINUOUS_PICTURE is not supported");
                    // The switch to periodic focusing lasts, so later calls go straight to the
                    // AUTO path.
                    focusPeriodMs = focusTimeoutMs;
                }
            } catch (CameraAccessException | IllegalStateException | IllegalArgumentException e) {
                focusPeriodMs = focusTimeoutMs;
                SyledexLog.d(logTag, "FOCUS_MODE_CONTINUOUS_PICTURE is not set: " + e.getMessage());
            }
        }

        // Fall back to auto focus mode
        if (afAutoSupported && captureRequestBuilder.get(CaptureRequest.CONTROL_AF_MODE) != CaptureRequest.CONTROL_AF_MODE_AUTO) {
            try {
                captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
                captureSession.setRepeatingRequest(captureRequestBuilder.build(), null, backgroundHandler);
            } catch (CameraAccessException | IllegalStateException | IllegalArgumentException e) {
                SyledexLog.d(logTag, "FOCUS_MODE_AUTO is not set: " + e.getMessage());
            }
        }

        // If AUTO could not be set, no trigger timer is scheduled and the camera keeps whatever AF
        // mode the builder holds.
        if (captureRequestBuilder.get(CaptureRequest.CONTROL_AF_MODE) != CaptureRequest.CONTROL_AF_MODE_AUTO) {
            return;
        }

        // Start the periodic focusing task
        if (focusTimer == null) {
            // The timer runs on its own thread, named after the background thread, which must
            // exist by now. Its captures still report on backgroundHandler.
            focusTimer = new Timer(backgroundThread.getName());
            focusTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Read once, so a closeCamera on another thread cannot null them between the
                    // checks below and their use.
                    CaptureRequest.Builder captureRequestBuilder = Camera2Manager.this.captureRequestBuilder;
                    CameraCaptureSession captureSession = Camera2Manager.this.captureSession;
                    // The task cancels its own timer once preview stops, the session goes away or
                    // the AF mode leaves AUTO, so it does not keep firing on a dead session.
                    if (captureRequestBuilder == null || captureSession == null || !previewRunning || captureRequestBuilder.get(CaptureRequest.CONTROL_AF_MODE) != CaptureRequest.CONTROL_AF_MODE_AUTO) {
                        cancelFocusTimer();
                        return;
                    }

                    try {
                        // Trigger auto focus
                        captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
                        // A single capture carries the trigger, and its result decides whether the
                        // trigger is reset.
                        captureSession.capture(captureRequestBuilder.build(), new CameraCaptureSession.CaptureCallback()
                        {
                            @Override
                            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result)
                            {
                                super.onCaptureCompleted(session, request, result);

                                try
                                {
                                    // The trigger stays START in the builder until a result
                                    // shows the scan taken up (scanning or already locked). It is
                                    // then set back to IDLE so later requests built from it do not
                                    // restart the scan.
                                    if (result.get(CaptureResult.CONTROL_AF_STATE) != CaptureResult.CONTROL_AF_STATE_INACTIVE) {

                                        // Reset auto-focus trigger
                                        captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
                                        captureSession.capture(captureRequestBuilder.build(), null, backgroundHandler);
                                    }
                                }
                                catch (CameraAccessException | IllegalStateException | IllegalArgumentException e)
                                {
                                    SyledexLog.d(logTag, "CONTROL_AF_TRIGGER_IDLE is not set: " + e.getMessage());
                                }
                            }
                        }, backgroundHandler);
                    } catch (CameraAccessException | IllegalStateException | IllegalArgumentException e) {
                        SyledexLog.d(logTag, "Focusing is not started: " + e.getMessage());
                    }
                }
            }, 0, Math.max(focusPeriodMs, focusIntervalMs));
        }
    }

    /**
     * Halts the repeating request and the focus timer. When isStop is false it also turns the
     * torch off and resets zoom to 1, as one-shot captures because previewRunning is already
     * false.
     */
    @Override
    public void stopCameraPreview(boolean isStop)
    {
        if (captureSession != null) {
            try {
                // Cleared before stopRepeating, so the frame listener, focus timer and exposure
                // steps stop acting even if stopRepeating throws.
                previewRunning = false;
                cancelFocusTimer();
                captureSession.stopRepeating();
            }
            catch (CameraAccessException | IllegalStateException e) {
                SyledexLog.e(logTag, "Preview is not stopped: "+e.getMessage());
            }

            if (!isStop)
            {
                // set flash
                if (flashOn)
                {
                    // Because previewRunning is false here, setFlashState sends a single capture
                    // instead of a new repeating request.
                    setFlashState(false);
                }
                if (zoomState != 1f)
                {
                    // The same applies here: zoom is reset through a single capture.
                    this.setCameraZoom(1);
                }
            }
        }
    }

    /**
     * Only stored. onConfigured passes it to startExposureCycle, so a new value takes effect the
     * next time a session is configured.
     */
    @Override
    public void setDynamicExposure(int dynamicExposure)
    {
        this.dynamicExposure = dynamicExposure;
    }

    /**
     * Switches torch mode, not a capture flash, so the light stays on while requests keep
     * FLASH_MODE_TORCH. Without a builder or without flash the call is ignored and flashOn keeps
     * its old value.
     */
    @Override
    public void setFlashState(boolean state)
    {
        if (captureRequestBuilder != null && flashAvailable) {
            try {
                // flashOn is updated before the request is sent, so it reflects the request even
                // when sending throws.
                flashOn = state;
                captureRequestBuilder.set(CaptureRequest.FLASH_MODE, (state ? CaptureRequest.FLASH_MODE_TORCH  : CaptureRequest.FLASH_MODE_OFF));

                if (captureSession != null) {
                    // While preview runs the torch setting must go into the repeating request, or
                    // the next repeated frame would override it. Otherwise one capture is enough.
                    if (previewRunning) {
                       captureSession.setRepeatingRequest(captureRequestBuilder.build(), null, backgroundHandler);
                    }
                    else {
                        captureSession.capture(captureRequestBuilder.build(), null, backgroundHandler);
                    }
                }
            }
            catch (CameraAccessException | IllegalStateException | IllegalArgumentException e) {
                SyledexLog.d(logTag, "Flash state can't be changed: "+e.getMessage());
            }
        }
    }

    @Override
    public boolean isFlashAvailable()
    {
        return flashAvailable;
    }

    /**
     * maxCameraZoom holds SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, filled in by getCameraParams.
     */
    @Override
    public float getMaxCameraZoom()
    {
        return this.maxCameraZoom;
    }

    /**
     * Zooms by cropping the centre of the sensor's active array. zoom is clamped to 1 through
     * maxCameraZoom, and the negated comparison also rejects a NaN maxCameraZoom. For example, a
     * 4000x3000 array at zoom 2 gives a 2000x1500 crop at left 1000, top 750, which is Rect(1000,
     * 750, 3000, 2250). A zoom of 0.5 becomes 1, which gives the full array.
     */
    @Override
    public void setCameraZoom(float zoom)
    {
        if (captureRequestBuilder == null || captureSession == null || !(this.maxCameraZoom >= 1f)) {
            // Exit the method if any of the required objects are null or if the maximum zoom level is invalid
            return;
        }

        float zoomLevel = 1f;
        if (zoom > this.maxCameraZoom) {
            zoomLevel = this.maxCameraZoom;
        }
        else if (zoom < 1f) {
            zoomLevel = 1f;
        }
        else
        {
            zoomLevel = zoom;
        }

        try {
            // zoomState holds the clamped level, so stopCameraPreview and startCameraPreview
            // compare against the level actually sent.
            this.zoomState = zoomLevel;
            Rect sensorRect = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            int desiredWidth = (int) Math.floor(sensorRect.width() / zoomLevel);
            int desiredHeight = (int) Math.floor(sensorRect.height() / zoomLevel);

            // Half the removed width and height on each side keeps the crop centred.
            int cropLeft = (sensorRect.width() - desiredWidth) / 2;
            int cropTop = (sensorRect.height() - desiredHeight) / 2;

            // Adjust positions to keep the crop region within the sensor bounds
            cropLeft = Math.max(cropLeft, 0);
            cropTop = Math.max(cropTop, 0);

            Rect zoomRect = new Rect(cropLeft, cropTop, cropLeft + desiredWidth, cropTop + desiredHeight);

            if (captureRequestBuilder != null) {
                captureRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoomRect);
            }
            // As with the flash, a running preview needs the crop in its repeating request.
            if (previewRunning) {
                captureSession.setRepeatingRequest(captureRequestBuilder.build(), null, backgroundHandler);
            }
            else {
                captureSession.capture(captureRequestBuilder.build(), null, backgroundHandler);
            }
        }
        catch (CameraAccessException | IllegalStateException | IllegalArgumentException e) {
            SyledexLog.d(logTag, "Zoom can't be changed: "+e.getMessage());
        }
    }

    @Override
    public void setAutoFocusCenter(boolean focusCenter)
    {
        // Stores into autoFocusCenter, which onConfigured checks to restore exposure and set
        // metering regions.
        this.autoFocusCenter = focusCenter;
    }

    @Override
    public void setVideoStabilization(boolean videoStabilization)
    {
        // Stores into videoStabilization, which applyCaptureSettings checks before enabling
        // stabilization.
        this.videoStabilization = videoStabilization;
    }

    @Override
    public void setCamera(SyledexCameraPosition cameraPosition)
    {
        this.cameraPosition = cameraPosition;
    }

    @Override
    public void getCameraParams()
    {
        // Reads the selected cameraId. Missing keys leave earlier values in place, and access
        // errors are only printed.
        try {
            String[] cameraIdList = cameraManager.getCameraIdList();
            for (String cameraId : cameraIdList) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);

                // Skip all but the selected camera
                if (!cameraId.equals(this.cameraId)) {
                    continue;
                }

                // Get maximum zoom level
                Float maxZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
                if (maxZoom != null) {
                    maxCameraZoom = maxZoom;
                }

                // Check if flash is available
                Boolean flashAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                if (flashAvailable != null) {
                    this.flashAvailable = flashAvailable;
                }

                break;
            }
        }
        catch (CameraAccessException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Creates the frame reader and the capture session for the current previewSize. The session's
     * onConfigured builds the request builder, applies capture settings, exposure and metering,
     * reports onCameraReady and starts the repeating request. previewSize must already be set by
     * applyPreviewSize, and cameraDevice must be open.
     */
    private void setupImageReaderAndSession()
    {
        try
        {
            // Up to 4 images can be held at once.
            imageReader = ImageReader.newInstance(previewSize.getWidth(), previewSize.getHeight(), imageFormat, 4);
            // The listener runs on backgroundHandler, not on the main thread.
            imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener()
            {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    if (reader != null) {
                        // The first frame proves the stream works. onCameraOpened is posted to the
                        // main looper because this listener runs on the background thread.
                        if (!imageCallbackNotified) {
                            imageCallbackNotified = true;
                            CameraCallback cameraCallback = null;
                            if (cameraCallbackRef != null) {
                                cameraCallback = cameraCallbackRef.get();
                            }
                            if (cameraCallback != null) {
                                CameraCallback finalCameraCallback = cameraCallback;
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(() -> finalCameraCallback.onCameraOpened());
                            }
                        }

                        Image image = null;
                        try {
                            // acquireLatestImage drops older queued frames. The reader holds at
                            // most 4 images, and a delivered image is not closed here. The
                            // receiver must close it, or later acquires fail with
                            // IllegalStateException, which lands in the catch below. Without a
                            // receiver the image is closed here.
                            image = reader.acquireLatestImage();
                            if (image != null) {
                                // The repeating request starts in onConfigured, before
                                // startCameraPreview, so frames arrive early. They are closed here
                                // so the reader's 4 slots do not fill up.
                                if (!previewRunning) {
                                    image.close();
                                    return;
                                }
                                SyledexPreviewFramesCallback previewFramesCallback = previewFramesCallbackRef.get();
                                if (previewFramesCallback != null) {
                                    // The first argument is null and the frame is passed as the
                                    // Image itself, along with its size and format.
                                    previewFramesCallback.previewFrameReceived(null, image.getWidth(), image.getHeight(), image.getFormat(), image);
                                } else {
                                    image.close();
                                }
                            }
                        } catch (IllegalStateException e) {
                            if (image != null) {
                                image.close();
                            }
                            SyledexLog.d(logTag, "preview image is skipped: " + e.getMessage());
                        }
                    }
                }
            }, backgroundHandler);
            // The same surfaces are added as request targets in onConfigured. A request targeting
            // a surface outside the session would be rejected.
            List<Surface> surfaces = new ArrayList<>();
            if (viewFinder != null && viewFinder.getHolder() != null && viewFinder.getHolder().getSurface() != null)
            {
                surfaces.add(viewFinder.getHolder().getSurface());
            }

            if (imageReader != null && imageReader.getSurface() != null)
            {
                surfaces.add(imageReader.getSurface());
            }

            cameraDevice.createCaptureSession(
                    surfaces,
                    new CameraCaptureSession.StateCallback()
                    {
                        @Override
                        public void onConfigured(final CameraCaptureSession session)
                        {
                            try {
                                if (cameraDevice != null) {
                                    // Each session gets a fresh builder, so flash, zoom, crop and
                                    // AE regions set on an earlier builder are not carried over,
                                    // except for what this callback applies again.
                                    captureRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

                                    if (captureRequestBuilder != null)
                                    {
                                        if (viewFinder != null && viewFinder.getHolder() != null && viewFinder.getHolder().getSurface() != null) {
                                            captureRequestBuilder.addTarget(viewFinder.getHolder().getSurface());
                                        }
                                        if (imageReader != null && imageReader.getSurface() != null) {
                                            captureRequestBuilder.addTarget(imageReader.getSurface());
                                        }
                                    }

                                    // The session is stored only now, after its builder is ready,
                                    // so setters that check both see them together.
                                    captureSession = session;
                                    applyCaptureSettings();
                                }
                                // autoFocusCenter is the flag set through setAutoFocusCenter.
                                // When it is set, the last value passed to
                                // setExposureCompensation, kept in lastExposureCompensation, is applied again on
                                // the new session.
                                if (autoFocusCenter && !(Float.isNaN(lastExposureCompensation)))
                                {
                                    setExposureCompensation(lastExposureCompensation);
                                }
                                // Each configured session replaces the previous exposure cycle
                                // with one built from the current dynamicExposure.
                                startExposureCycle(dynamicExposure);
                                CameraCallback cameraCallback = null;
                                if (cameraCallbackRef != null)
                                {
                                    cameraCallback = cameraCallbackRef.get();
                                }
                                if (cameraCallback != null)
                                {
                                    // onCameraReady is reported before the repeating request
                                    // starts. A listener that submits requests here can have them
                                    // replaced by the repeating request below.
                                    cameraCallback.onCameraReady();
                                }

                                if (captureSession != null && captureRequestBuilder != null) {
                                    // Starts frames flowing to both surfaces while previewRunning
                                    // is still false. The reader closes them until
                                    // startCameraPreview runs.
                                    captureSession.setRepeatingRequest(captureRequestBuilder.build(), null, backgroundHandler);
                                }
                            }
                            catch (IllegalArgumentException | CameraAccessException | IllegalStateException e) {
                                // A failure while building or sending the first request tears
                                // everything down before it is reported.
                                closeCamera();
                                SyledexLog.e(logTag, "CaptureSession is not created: " + e.getMessage());
                                CameraCallback cameraCallback = null;
                                if (cameraCallbackRef != null)
                                {
                                    cameraCallback = cameraCallbackRef.get();
                                }
                                if (cameraCallback != null)
                                {
                                    cameraCallback.onCameraFailedToOpen("CaptureSession is not created: " + e.getMessage());
                                }
                            }

                            // This runs after the try even when it failed. updateMeteringRegions
                            // then returns early because closeCamera has set cameraDevice to null.
                            if (autoFocusCenter)
                            {
                                updateMeteringRegions();
                            }
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession session)
                        {
                            // The failed session is stored so that closeCamera closes it.
                            captureSession = session;
                            String errorMessage = "CaptureSession configuration failed";
                            closeCamera();
                            SyledexLog.e(logTag, errorMessage);
                            CameraCallback cameraCallback = cameraCallbackRef.get();
                            if (cameraCallback != null) {
                                cameraCallback.onCameraFailedToOpen(errorMessage);
                            }
                        }
                    },
                    backgroundHandler
            );
        }
        catch (IllegalArgumentException | CameraAccessException | IllegalStateException e)
        {
            closeCamera();
            SyledexLog.e(logTag, "CaptureSession is not created: " + e.getMessage());
            CameraCallback cameraCallback = cameraCallbackRef.get();
            if (cameraCallback != null)
            {
                cameraCallback.onCameraFailedToOpen("CaptureSession is not created: " + e.getMessage());
            }
        }
    }

    /**
     * Starts the background thread so that the device callbacks below have a looper. On a
     * successful open it goes on to build the reader and session. Disconnects, device errors and
     * synchronous open failures all close the camera and report onCameraFailedToOpen.
     */
    private void openCameraDevice()
    {
        startBackgroundThread();
        try {
            cameraManager.openCamera(cameraId,
                    new CameraDevice.StateCallback() {
                        @Override
                        public void onOpened(CameraDevice camera) {
                            cameraDevice = camera;
                            setupImageReaderAndSession();
                        }

                        @Override
                        public void onDisconnected(CameraDevice camera) {
							// The device is stored even when it is disconnected, so that
							// closeCamera can close it.
							cameraDevice = camera;
                            closeCamera();
                            String errorMessage = "Camera has been disconnected";
                            SyledexLog.e(logTag, errorMessage);
                            CameraCallback cameraCallback = cameraCallbackRef.get();
                            if (cameraCallback != null) {
                                cameraCallback.onCameraFailedToOpen(errorMessage);
                            }
                        }

                        @Override
                        public void onError(CameraDevice camera, int error) {
							// Stored for the same reason, so closeCamera closes the failed device.
							cameraDevice = camera;
                            closeCamera();
                            String errorMsg;
                            // The cases are the CameraDevice.StateCallback error codes. Any other
                            // value is reported as "Unknown".
                            switch (error) {
                                case ERROR_CAMERA_DEVICE:
                                    errorMsg = "Fatal (device)";
                                    break;
                                case ERROR_CAMERA_DISABLED:
                                    errorMsg = "Device policy";
                                    break;
                                case ERROR_CAMERA_IN_USE:
                                    errorMsg = "Camera in use";
                                    break;
                                case ERROR_CAMERA_SERVICE:
                                    errorMsg = "Fatal (service)";
                                    break;
                                case ERROR_MAX_CAMERAS_IN_USE:
                                    errorMsg = "Maximum cameras in use";
                                    break;
                                default:
                                    errorMsg = "Unknown";
                                    break;
                            }
                            errorMsg = "Camera error: " + errorMsg;

                            SyledexLog.e(logTag, errorMsg);
                            CameraCallback cameraCallback = cameraCallbackRef.get();
                            if (cameraCallback != null) {
                                cameraCallback.onCameraFailedToOpen(errorMsg);
                            }
                        }
                    },
                    backgroundHandler);
        }
        catch (SecurityException | CameraAccessException | IllegalArgumentException e)
        {
            // A SecurityException here usually means the camera permission was not granted.
            closeCamera();
            SyledexLog.e(logTag, e.getMessage());
            CameraCallback cameraCallback = cameraCallbackRef.get();
            if (cameraCallback != null) {
                cameraCallback.onCameraFailedToOpen(e.getMessage());
            }
        }
    }

    /**
     * Scans the AF modes of the chosen camera and records whether continuous-picture and AUTO are
     * listed. It only sets flags to true, so an earlier true survives a later read.
     */
    private void readAfModes()
    {
        try {
            if (cameraCharacteristics != null) {
                int[] afAvailabilityModes = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
                if (afAvailabilityModes != null) {
                    for (int mode : afAvailabilityModes) {
                        if (mode == CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE) {
                            afContinuousSupported = true;
                        } else if (mode == CameraCharacteristics.CONTROL_AF_MODE_AUTO) {
                            afAutoSupported = true;
                        }
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            SyledexLog.d(logTag, "AFModes are not available: " + e.getMessage());
        }
    }

    /**
     * Writes the one-time settings of a new session into the builder: distortion correction,
     * stabilization, a fixed frame rate, CONTROL_MODE_AUTO and AE on. Each part is skipped when
     * the camera lists nothing suitable, and one failing part does not stop the others.
     */
    private void applyCaptureSettings() {
        if (captureRequestBuilder != null && cameraCharacteristics != null) {

            // The distortion correction keys exist only from API level 28.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                try {
                    boolean distortionFlagSet = false;
                    int[] distortions = cameraCharacteristics.get(CameraCharacteristics.DISTORTION_CORRECTION_AVAILABLE_MODES);
                    if (distortions != null) {
                        for (int distortion : distortions) {
                            // HIGH_QUALITY is preferred. FAST is used only when HIGH_QUALITY is
                            // not listed.
                            if (distortion == CameraCharacteristics.DISTORTION_CORRECTION_MODE_HIGH_QUALITY) {
                                distortionFlagSet = true;

                                if (captureRequestBuilder != null) {
                                    captureRequestBuilder.set(CaptureRequest.DISTORTION_CORRECTION_MODE, distortion);
                                }

                                break;
                            }
                        }
                    }
                    if (!distortionFlagSet && distortions != null) {
                        for (int distortion : distortions) {
                            if (distortion == CameraCharacteristics.DISTORTION_CORRECTION_MODE_FAST) {

                                if (captureRequestBuilder != null) {
                                    captureRequestBuilder.set(CaptureRequest.DISTORTION_CORRECTION_MODE, distortion);
                                }

                                break;
                            }
                        }
                    }
                    SyledexLog.d(logTag, "DistortionCorrection is not set");

                } catch (IllegalArgumentException e) {
                    SyledexLog.d(logTag, "DistortionCorrection is not set: " + e.getMessage());
                }
            }

            if (videoStabilization) {
                try {
                    boolean stabilizationFlagSet = false;

                    int[] opticalStabilization = cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION);

                    if (opticalStabilization != null) {
                        for (int stabilization : opticalStabilization) {
                            // Optical stabilization is preferred, and digital video stabilization
                            // is then turned off so the two are not combined.
                            if (stabilization == CameraCharacteristics.LENS_OPTICAL_STABILIZATION_MODE_ON) {
                                stabilizationFlagSet = true;

                                if (captureRequestBuilder != null) {
                                    captureRequestBuilder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, stabilization);
                                    captureRequestBuilder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF);
                                }

                                break;
                            }
                        }
                    }

                    if (!stabilizationFlagSet) {
                        int[] videoStabilizationModes = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES);
                        if (videoStabilizationModes != null) {
                            for (int stabilization : videoStabilizationModes) {
                                // This is the fallback: digital stabilization on, with optical
                                // stabilization off.
                                if (stabilization == CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON) {
                                    stabilizationFlagSet = true;

                                    if (captureRequestBuilder != null) {
                                        captureRequestBuilder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, stabilization);
                                        captureRequestBuilder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF);
                                    }

                                    break;
                                }
                            }
                        }
                    }

                    if (!stabilizationFlagSet) {
                        SyledexLog.d(logTag, "Video stabilization is not set");
                    }
                }
                catch (IllegalArgumentException e)
                {
                    SyledexLog.d(logTag, "Video stabilization is not set" + e.getMessage());
                }
            }

            try {

                StreamConfigurationMap configs = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                // The minimum frame duration is in nanoseconds. For example, 33,333,333 ns is
                // about 0.0333 s, which gives 30 fps. A duration of 0 falls back to frameRate.
                double frameDurationSeconds = (double) configs.getOutputMinFrameDuration(SurfaceHolder.class, previewSize) / 1000000000;
                int fps = frameDurationSeconds > 0 ? (int) (1.0 / frameDurationSeconds) : frameRate;
                // The lower of the sensor limit and frameRate is used.
                fps = Math.min(fps, frameRate); // Don't go over 30fps

                if (captureRequestBuilder != null) {
                    // Lower and upper bounds are equal, so AE keeps a constant frame rate instead
                    // of a variable range.
                    captureRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, new Range<>(fps, fps));
                }

                SyledexLog.i(logTag, "FPS range: " + Integer.toString(fps));
            }
            catch (IllegalArgumentException | NullPointerException e)
            {
                SyledexLog.d(logTag, "FpsRange is not set: " + e.getMessage());
            }

            if (captureRequestBuilder != null) {
                // Default
                captureRequestBuilder.set(CaptureRequest.CONTROL_MODE, CameraCharacteristics.CONTROL_MODE_AUTO);
            }

            try {
                boolean aeFlagSet = false;

                int[] arr = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
                if (arr != null) {
                    for (int mode : arr) {
                        // AE must be ON for exposure compensation and AE regions, which other
                        // methods set, to have an effect.
                        if (mode == CameraCharacteristics.CONTROL_AE_MODE_ON) {
                            aeFlagSet = true;

                            if (captureRequestBuilder != null) {
                                captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraCharacteristics.CONTROL_AE_MODE_ON);
                            }

                            break;
                        }
                    }
                }
                if (!aeFlagSet) {
                    SyledexLog.d(logTag, "AE mode is not set");
                }
            }
            catch (IllegalArgumentException e)
            {
                SyledexLog.d(logTag, "AE mode is not set: " + e.getMessage());
            }
        }
    }

    /**
     * Copies FLASH_INFO_AVAILABLE into flashAvailable, which setFlashState and isFlashAvailable
     * read. getCameraParams reads it again before preview starts.
     */
    private void readFlashInfo()
    {
        try
        {
            if (cameraCharacteristics != null) {
                flashAvailable = cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            }
        }
        catch (IllegalArgumentException e)
        {
            SyledexLog.d(logTag, "FlashInfo is not available: " + e.getMessage());
        }
    }

    /**
     * Reuses an existing thread and handler, so calling this twice is harmless.
     */
    private void startBackgroundThread()
    {
        // A handler thread for background tasks.
        if (backgroundThread == null) {
            backgroundThread = new HandlerThread("CameraThread");
            backgroundThread.start();
        }
        if (backgroundHandler == null) {
            backgroundHandler = new Handler(backgroundThread.getLooper());
        }
    }

    /**
     * Description: Stops the currently running background thread and clears the background handler
     * for the camera thread.<br>
     */
    private void stopBackgroundThread()
    {
        if (backgroundThread != null) {
            // quitSafely lets messages that are already due finish and drops those scheduled for
            // later.
            backgroundThread.quitSafely();
        }
        backgroundHandler = null;
        backgroundThread = null;
    }

    /**
     * Description: Stores and applies an exposure compensation value for the camera.<br>
     *
     * The value is clamped to the stored minimum and maximum exposure compensation;
     * nothing is applied while the camera is not open or either bound is zero.<br>
     *
     * Applies the exposure compensation to the camera's capture settings,
     * if the capture request builder and capture session are available.<br>
     */
    public void setExposureCompensation(float value) {

        // The value is stored even when nothing can be applied yet, so onConfigured can apply it
        // again on the next session.
        lastExposureCompensation = value;

        // A camera whose range has a zero bound, such as 0..2, makes this return without applying
        // anything.
        if (cameraDevice == null || minExposureCompensation == 0f || maxExposureCompensation == 0f) return;
        // Clamp the value to the valid range
        try {
            // For example, with a range of -2..2, 3.7 becomes 2. 1.7 stays and is sent below as 1.
            float clampedValue = value > maxExposureCompensation ? maxExposureCompensation : value;
            clampedValue = clampedValue < minExposureCompensation ? minExposureCompensation : clampedValue;

            if (captureRequestBuilder != null && captureSession != null) {
                try {
                    // The int cast truncates toward zero, so -1.5 becomes -1. The value counts in
                    // steps of the camera's compensation step.
                    captureRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, (int) clampedValue);
                    captureSession.setRepeatingRequest(captureRequestBuilder.build(), null, backgroundHandler); // Apply again
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
            }
        } catch (Exception exp) {
            Log.e("exposure compensation", exp.getLocalizedMessage());
        }
    }

    /**
     * Description: Retrieves the maximum exposure compensation value supported by the camera.<br>
     *
     * Queries the camera's characteristics for the upper bound of the exposure compensation range;
     * returns 0 if the range is not available.<br>
     */
    public int getMaxExposureCompensation() {
        try {
            // Uses the current cameraId, so the result depends on camera selection having happened
            // first.
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
            Range<Integer> range = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
            return range != null ? range.getUpper() : 0;
        } catch (CameraAccessException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Description: Retrieves the minimum exposure compensation value supported by the camera.<br>
     *
     * Queries the camera's characteristics for the lower bound of the exposure compensation range;
     * returns 0 if the range is not available.<br>
     */
    public int getMinExposureCompensation()
    {
        try {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
            Range<Integer> range = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
            return range != null ? range.getLower() : 0;
        } catch (CameraAccessException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Description: Updates the metering regions for the camera's auto-exposure (AE).<br>
     *
     * Sets a small square metering region around the center of the sensor's active area,
     * so the auto-exposure algorithm analyzes the lighting conditions within that area rather than the entire frame.<br>
     */
    public void updateMeteringRegions() {
        if (cameraDevice == null) return;

        // Read the camera characteristics
        CameraCharacteristics characteristics = null;
        try {
            characteristics = cameraManager.getCameraCharacteristics(cameraId);
        } catch (CameraAccessException | IllegalArgumentException e) {
            e.printStackTrace();
            return;
        }

        // CONTROL_MAX_REGIONS_AE counts how many AE regions the camera accepts. Zero means none
        // can be set.
        int maxRegionsAE = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
        if (maxRegionsAE < 1) return; // Metering not supported

        Rect sensorRect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        // Regions are in active array coordinates, whatever the sensor orientation. Example: a
        // 4000x3000 array gives centerX 2000 and centerY 1500. halfSize is 75 and regionSize 150, so
        // the square starts at (1925, 1425), centered on (2000, 1500).
        int centerX = (int) (sensorRect.width() * 0.5f);
        int centerY = (int) (sensorRect.height() * 0.5f);

        // Define a small square region around the center for metering
        float regionFactor = 0.05f;
        int halfSize = (int) (Math.min(centerX, centerY) * regionFactor);
        // regionSize is 2 * halfSize, so the square stays centred on (centerX, centerY).
        int regionSize = halfSize * 2;
        int centralX = centerX - halfSize;
        int centralY = centerY - halfSize;

        // Define the central metering rectangle
        MeteringRectangle groupedMeteringRegion = new MeteringRectangle(
                Math.max(centralX, 0),
                Math.max(centralY, 0),
                regionSize,
                regionSize,
                MeteringRectangle.METERING_WEIGHT_MAX - 1
        );

        // Set the metering area
        if (captureRequestBuilder != null && captureSession != null) {

            try
            {
                // The region stays in the builder and is carried by every later request until a
                // new session replaces the builder.
                captureRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[]{groupedMeteringRegion});
                captureSession.setRepeatingRequest(captureRequestBuilder.build(), null, backgroundHandler);
            }
            catch (Exception exp)
            {
                Log.e("exposure compensation", exp.getLocalizedMessage());
            }
        }
    }

    /**
     * Chooses an output size for the attached view from cameraResolution and fixes the view's
     * surface to it. A session that is already running is rebuilt, because its surfaces were
     * configured for the old size. It throws when the view has no display yet.
     */
    @Override
    public void applyPreviewSize() throws SyledexException
    {
        if (viewFinder == null || viewFinder.getDisplay() == null)
        {
            throw new SyledexException("Surface view is not attached yet");
        }

        // Define the size of the surface view
        CameraSizeSelector.OrientedSize surfaceViewSize = new CameraSizeSelector.OrientedSize(cameraResolution.getWidth(), cameraResolution.getHeight());

        // CameraSizeSelector picks among the sizes that both SurfaceHolder and the YUV format
        // support.
        previewSize = CameraSizeSelector.chooseOutputSize(
                viewFinder.getDisplay(),
                cameraCharacteristics,
                SurfaceHolder.class,
                imageFormat,
                surfaceViewSize
        );

        // A fixed buffer size keeps the view's surface equal to the reader size and to the size
        // used for the FPS lookup.
        viewFinder.getHolder().setFixedSize(previewSize.getWidth(), previewSize.getHeight());


        super.applyPreviewSize();

        if (captureSession != null)
        {
            if (imageReader != null) {
                imageReader.close();
            }
            imageReader = null;
            // Cleared so that setters return early until the rebuilt session's onConfigured
            // creates a new builder.
            captureRequestBuilder = null;

            captureSession.close();
            captureSession = null;

            // The rebuild goes through the same onConfigured path as a first open, which reapplies
            // settings and reports onCameraReady again.
            setupImageReaderAndSession();
        }
    }

    /**
     * Builds four compensation steps from exposureOffsets scaled by dynamicExposure / 2 and
     * clamped to the camera's range, then steps through them on mainHandler every
     * exposureIntervalMs. For example, dynamicExposure 3 gives multiplier 1.5 and steps {0, 3, 0,
     * -3}. With a range of -2..2 these become {0, 2, 0, -2}. The runnable reposts itself with no
     * end and applies a step only while the preview runs. Only removeCallbacksAndMessages in
     * closeCamera stops it, and each call replaces the loop of the call before.
     */
    private void startExposureCycle(int dynamicExposure) {
        float multiplier = dynamicExposure / 2f;
        int maxExposure = getMaxExposureCompensation();
        int minExposure = getMinExposureCompensation();

        // Calculate exposure values based on the multiplied offsets
        for (int i = 0; i < exposureOffsets.length; i++) {
            // The cast truncates toward zero. With multiplier 1.25, an offset of 2 gives 2.5,
            // which becomes 2, and -2 becomes -2.
            int value = (int) (exposureOffsets[i] * multiplier);
            exposureValues[i] = Math.max(minExposure, Math.min(maxExposure, value));
        }

        // A one-element array, because the anonymous Runnable cannot assign a captured local but
        // can change an array element.
        final int[] position = {0};

        mainHandler.removeCallbacks(exposureCycle);
        mainHandler.postDelayed(exposureCycle = new Runnable()
        {
            @Override
            public void run()
            {
                // The position advances even while preview is stopped, so the cycle resumes
                // mid-pattern rather than from its start.
                if (previewRunning) applyExposureCompensation(exposureValues[position[0]]);
                position[0] = (position[0] + 1) % exposureValues.length;  // Move to the next position
                mainHandler.postDelayed(this, exposureIntervalMs);  // Wait before next change
            }
        }, exposureIntervalMs);  // Initial wait before first change
    }

    /**
     * Unlike setExposureCompensation, an out-of-range value is rejected rather than clamped, and
     * lastExposureCompensation is left unchanged. Values from startExposureCycle are already
     * clamped to the range, so they pass.
     */
    public void applyExposureCompensation(float exposureCompensation)
    {
        try {
            if (captureRequestBuilder != null && captureSession != null) {

                // Uses the characteristics cached by openCamera rather than querying cameraManager
                // again.
                CameraCharacteristics characteristics = cameraCharacteristics;

                // Check if exposure compensation is supported
                int[] availableModes = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
                if (availableModes == null || availableModes.length == 0) {
                    Log.e(logTag, "Exposure compensation not supported.");
                    return;
                }

                // Get the range of supported exposure compensation values
                Range<Integer> range = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
                if (range == null) {
                    Log.e(logTag, "Exposure compensation range not available.");
                    return;
                }

                // Validate exposure compensation value
                int minEC = range.getLower();
                int maxEC = range.getUpper();
                // The float is compared before truncation. With a range of -2..2, 2.5 is rejected,
                // while 1.9 passes and is sent as 1.
                if (exposureCompensation < minEC || exposureCompensation > maxEC) {
                    Log.e(logTag, "Exposure compensation value out of range.");
                    return;
                }

                // Set the exposure compensation
                if (captureRequestBuilder != null) {
                    captureRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, (int) exposureCompensation);
                }


                // Apply the new settings
                if (captureSession != null) {
                    captureSession.setRepeatingRequest(captureRequestBuilder.build(), null, backgroundHandler);
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

}
