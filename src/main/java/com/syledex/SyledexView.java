package com.syledex;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.hardware.camera2.CameraCharacteristics;
import android.media.Image;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.syledex.cameramanager.BKDCameraManager;
import com.syledex.cameramanager.BKDCameraUtils;
import com.syledex.enums.SyledexARLocationType;
import com.syledex.enums.SyledexARMode;
import com.syledex.enums.SyledexCameraPosition;
import com.syledex.enums.SyledexState;
import com.syledex.interfaces.SyledexPerformanceCallback;
import com.syledex.interfaces.SyledexPreviewFramesCallback;
import com.syledex.interfaces.SyledexResultCallback;
import com.syledex.interfaces.CameraCallback;
import com.syledex.interfaces.FlashAvailableCallback;
import com.syledex.interfaces.MaxZoomAvailableCallback;
import com.syledex.overlaymanager.BKDOverlayManager;
import com.syledex.overlaymanager.SyledexAROverlayRefresh;
import com.syledex.utils.BKDAnimationListener;
import com.syledex.utils.BKDToneGenerator;

import java.lang.ref.SoftReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

/**
 * The UI component that controls barcode scanning process.
 *
 * Allows quick, easy setup of decoding barcodes using the camera.
 */
public class SyledexView extends RelativeLayout implements android.view.SurfaceHolder.Callback, SyledexPreviewFramesCallback, CameraCallback {

    /**
     * Assigned once in the static block at the end of the class; used as the tag for SyledexLog
     * calls and some Log calls.
     */
    private final static String LOG_TAG;

    //  for freezing scanning mode
    private Syledex.BKImage frozenSourceImage, lastImage;
    /**
     * currentImage wraps the latest stored frame bytes and is rebuilt on every frame and by
     * captureImage; frozenImage takes its value when a freeze starts or when notifyResults saves
     * geometry, and frozen hit tests scale locations from frozenImage.width and
     * frozenImage.height.
     */
    Syledex.BKImage frozenImage, currentImage;
    /**
     * frozenFrameBitmap is the first snapshot drawn when a freeze starts; frozenFrameBitmapAR is
     * rebuilt from the saved frozen geometry, both by renderFrozenFrame when it runs while already
     * frozen and by toggleCacheSelectionAt after each tap on the frozen view.
     */
    private Bitmap frozenFrameBitmap, frozenFrameBitmapAR;
    /**
     * Result image handed to AR-mode callbacks. notifyResults writes it only inside tasks on the
     * executor, so a callback task reads the value left by the render or reset task queued just
     * before it.
     */
    Bitmap processedBitmap = null;
    /**
     * Last image built by captureImage and sent with an empty result array.
     */
    Bitmap resultBitmap = null;

    /**
     * Updated only when a frame carries non-empty bytes, so these always describe the frame stored
     * in lastFrameData.
     */
    private int frameRotation, lastFrameWidth, lastFrameHeight;
    /**
     * Copied with clone, so later writes into the array the frame callback passed in do not change
     * the stored frame.
     */
    private byte[] lastFrameData;
    /**
     * Set by dispatchResults once the result limit is reached; while set, appendResults stops
     * dispatching. stopScanning and resetScanSession clear it.
     */
    private boolean resultLimitReached = false;
    /**
     * True from a freeze until the next unfreeze; notifyResults reads it to build result images
     * from frozenCacheEntries instead of the live cacheEntries.
     */
    private boolean pendingUnfreeze = false;
    /**
     * Static, so one frozen view reference is shared by every SyledexView instance.
     */
    private static ImageView frozenImageView;

    /**
     * One worker thread, so tasks run strictly in submission order; notifyResults relies on this
     * to pair each rendered bitmap with the callback queued after it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    // whether taps may still select results in AR interactive mode
    private boolean acceptingResults = true;

    private long lastUpdateTime = 0;

    // track which textual data strings are currently selected in AR interactive mode
    private final Set<String> interactiveSelectedTexts = new HashSet<>();

    // decode listeners
    private BKImageResultListener previewDecodeListener;
    /**
     * Decode listener used for Image frames when image results or thumbnails are wanted. Freeze,
     * stop, pause paths and surfaceDestroyed call disable on it; startScanning, unfreeze and
     * surfaceChanged call enable.
     */
    private ImageDecodeListener scanCycleListener;
    /**
     * Decode listener used for Image frames when neither image results nor thumbnails are wanted.
     */
    private BKDResultListener resultListener;

    /**
     * Created by startScanning only when a performance callback is set; releaseScannerStats
     * invalidates its timers and nulls it on every pause, freeze and stop. Frame handlers count
     * FPS or DPS on it only while it is non-null.
     */
    private BarcodeScannerStats scannerStats;

    /**
     * True while the frozen snapshot is shown. It blocks a second freeze and makes
     * renderFrozenFrame take its rebuild branch instead of saving a new snapshot.
     */
    private boolean frozen = false;

    // legacy camera 1 enabled
    private boolean forceLegacyCamera;

    // utils for thumbnails
    private final Map<String, Bitmap> thumbnailsByText = new LinkedHashMap<>();
    /**
     * Session thumbnails in insertion order; it holds the same bitmaps as the values of
     * thumbnailsByText, and deselection removes the entry by bitmap identity. Session-end
     * callbacks receive it as an array.
     */
    private final List<Bitmap> thumbnails      = new ArrayList<>();

    // session end result aggregation
    private final AtomicBoolean sessionEndEmitted = new AtomicBoolean(false);

    /**
     * Written by dispatchResults when the session-end result limit is reached: the results of the
     * latest batch whose text and type match the first resultLimit emitted results. notifyResults
     * builds session-end thumbnails from it in InteractiveEnabled and NonInteractive modes.
     */
    private volatile Syledex.Result[] limitedResults = new Syledex.Result[0];

    /**
     * Texts that already have a thumbnail. The per-delivery thumbnail path in notifyResults skips
     * these, so each code yields one thumbnail until the set is cleared.
     */
    private final Set<String> thumbnailTexts = new HashSet<>();

    // ui handler
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    // state flags
    private boolean previewReady = true;

    /**
     * Updated only while the preview is active or by pinch zoom; surfaceChanged and unfreeze paths
     * reapply it as the initial zoom when it differs from 1.
     */
    private float zoomFactor = 1.0f;
    /**
     * Set by setCamera and surfaceChanged; onCameraReady checks it together with scanRequested
     * before restarting scanning.
     */
    private boolean cameraRequested = false;
    /**
     * Set by startCamera before the preview actually starts and cleared when freeze, stop or reset
     * close the camera; those paths close the camera when either this or isPreviewActive holds.
     */
    private boolean cameraOpened = false;
    /**
     * Set once startScanning accepts a request while not already decoding; onCameraReady checks it
     * before restarting scanning.
     */
    private boolean scanRequested = false;

    private final Map<String, Syledex.BKLocation> locationsByText = new HashMap<>();

    /**
     * Texts of the currently selected codes. The draw methods and dispatchResultArray copy
     * membership into each cache entry's isSelected, tap handlers toggle it, and filterNewResults
     * adds every new code to it.
     */
    private final Set<String> selectedTexts = new HashSet<>();
    /**
     * Must be set before startScanning, which throws when it is null; many methods read config and
     * config.arConfig without a null check.
     */
    public SyledexConfig config;
    /**
     * Size of the last decoded image, used to scale locations in live tap hit tests; both become 0
     * when a batch arrives without an image.
     */
    private int lastImageWidth = 0;
    private SyledexARMode arMode = null;
    private int lastImageHeight = 0;
    /**
     * Measured surface size taken at each decoded batch; overlay drawing and hit tests map image
     * coordinates into this size.
     */
    private int measuredWidth = 0;
    private int measuredHeight = 0;
    /**
     * Guards the one-time brightening of the frozen bitmaps; removeFrozenView resets it so the
     * next freeze brightens again.
     */
    private boolean frozenOverlayDrawn = false;

    /**
     * Results already emitted in InteractiveEnabled and NonInteractive modes, in emission order.
     * filterNewResults skips codes listed here, and the first resultLimit entries define which
     * codes count toward the limit.
     */
    private List<Syledex.Result> emittedResults = new ArrayList<>();
    private List<Syledex.Result> pendingResults = new ArrayList<>();
    /**
     * Codes deselected by a tap in InteractiveEnabled mode; filterNewResults skips them so the
     * overlay loop does not add a deselected code back automatically.
     */
    private List<Syledex.Result> removedResults = new ArrayList<>();
    private List<Syledex.Result> ignoredResults = new ArrayList<>();

    /**
     * One entry per distinct textual data seen in the live session, holding its location,
     * visibility, selection and last detection time; the overlay manager draws from it and tap
     * handlers read visibility from it.
     */
    private List<BarcodeCacheEntry> cacheEntries = new ArrayList<>();
    /**
     * Deep copies of the live entries taken when a freeze starts, keeping only those seen within
     * the disappearance delay; frozen taps toggle isSelected on these copies.
     */
    private List<BarcodeCacheEntry> frozenCacheEntries = new ArrayList<>();
    /**
     * Rebuilt by notifyResults from the live or frozen entries each time an AR result image with
     * locations is prepared.
     */
    private List<BarcodeCacheEntry> snapshotEntries = new ArrayList<>();
    private List<BarcodeCacheEntry> unusedCacheEntries = new ArrayList<>();

    /**
     * Results chosen by tap. In InteractiveDisabled mode these are what emitResults delivers and
     * what stopScanning emits at session end.
     */
    private List<Syledex.Result> selectedResults = new ArrayList<>();
    List<Syledex.BKLocation> currentLocations = new ArrayList<>();


    /**
     * Last batch decoded while DECODING_ACTIVE; live tap handlers hit-test its locations and look
     * up results by text in it.
     */
    private Syledex.Result[] lastResults = new Syledex.Result[0];

    /**
     * Set when startScanning starts decoding and cleared by freeze, pause-free teardown and stop
     * paths; onCameraReady checks it before restarting scanning.
     */
    private boolean scanning = false;
    /**
     * surfaceChanged reopens the camera only when this is set and the surface was destroyed
     * before, so a surface recreated after a stop stays closed.
     */
    private boolean cameraStarting = false;
    /**
     * Set by surfaceDestroyed and cleared once surfaceChanged has reopened the camera.
     */
    private boolean surfaceRecreated = false;
    /**
     * Set when pauseScanning runs before the camera is ready; the next startScanning then only
     * previews and clears it, so the following call starts decoding.
     */
    private boolean pausedByCamera = false;
    /**
     * Set after each handled batch and by pauseScanning, cleared by startScanning, freeze and stop
     * paths; onCameraReady reads it.
     */
    private boolean resultsPaused = false;

    /**
     * History of decoded batches passed to createArImage. handleDecodedResults replaces the list
     * with a pruned copy rather than changing it in place.
     */
    private ArrayList<Syledex.Result[]> frozenResultBatches = new ArrayList<>();
    private ArrayList<Syledex.Result[]> resultBatches = new ArrayList<>();

    /**
     * Holds the SurfaceView that shows the preview; it starts INVISIBLE and previewFrameReceived
     * makes it visible once frames arrive with the preview active.
     */
    private CameraPreviewContainer cameraContainer;
    private long lastResultTime = 0;
    private int spareCounter = 0;

    //For Freezing
    private int savedFrameWidth, savedFrameHeight, savedMeasuredWidth, savedMeasuredHeight, savedViewWidth, savedViewHeight, savedRotation;

    private Bitmap spareBitmap1 = null, spareBitmap2 = null, spareBitmap3 = null, spareBitmap4 = null;

    List<Syledex.Result> frozenResults = new ArrayList<>();
    /**
     * The Activity's content view when the context is an Activity, otherwise null;
     * openCameraInternal attaches layoutChangeListener to it and surfaceDestroyed detaches it.
     */
    private ViewGroup contentGroup;

    /**
     * Created in initialize from forceLegacyCamera, with this view passed in as its callbacks;
     * every camera operation goes through it.
     */
    private BKDCameraManager cameraManager;
    /**
     * Current lifecycle state; isCameraReady and isPreviewActive read it, and previewFrameReceived
     * decides per frame from it whether to decode.
     */
    private SyledexState state;
    private Handler mainHandler;
    /**
     * Created in surfaceCreated and released in surfaceDestroyed, so beeps follow the surface
     * lifecycle.
     */
    private BKDToneGenerator toneGenerator;

    // Current pending actions
    private boolean pendingCameraStart;
    /**
     * pendingCameraStart and pendingScanStart record requests made before the camera was ready;
     * resumePendingActions replays one of them when the state is CAMERA_READY and then clears
     * both.
     */
    private boolean pendingScanStart;

    // Callback Refs
    private SoftReference<SyledexResultCallback> resultCallbackRef;
    /**
     * The callback holders are SoftReferences, so get() can return null once the referent has been
     * cleared; callers check for null in most places before calling back.
     */
    private SoftReference<SyledexPreviewFramesCallback> previewCallbackRef;
    private SoftReference<SyledexPerformanceCallback> performanceCallbackRef;
    private SoftReference<CameraCallback> cameraCallbackRef;
    /**
     * The flash and max-zoom holders are set only while a camera permission request is pending for
     * those queries; notifyFlashAvailable and notifyMaxZoomAvailable clear them after answering.
     */
    private SoftReference<FlashAvailableCallback> flashCallbackRef;
    private SoftReference<MaxZoomAvailableCallback> maxZoomCallbackRef;

    private Vibrator vibrator;

    /**
     * Set by pauseScanning and cleared when scanning starts; refreshOverlays reads it to decide
     * whether the ROI overlay shows the scanning indicator.
     */
    private Boolean paused = false;

    private BKDOverlayManager overlayManager;
    /**
     * Latest decoded batch and its image, written together by handleDecodedResults and read on
     * each overlay-loop tick; both stay null until the first batch is handled.
     */
    private Syledex.Result[] latestResults = null;
    private Syledex.BKImage latestImage = null;

    /**
     * Bound to the main looper, so overlay-loop ticks run on the UI thread.
     */
    private final Handler   overlayHandler      = new Handler(Looper.getMainLooper());

    /**
     * Guard that keeps startOverlayLoop from posting a second self-rescheduling task while one is
     * running.
     */
    private boolean         overlayLoopRunning  = false;
    private Runnable        overlayLoopTask;

    /**
     * Stop task rescheduled by every decoded batch; once no batch arrives for 500 ms it runs and
     * stops the overlay loop.
     */
    private Runnable        stopOverlayTask;
    private final Handler   stopHandler         = new Handler(Looper.getMainLooper());

    /**
     * One Result per distinct textual data, in first-seen order; InteractiveDisabled taps on the
     * frozen view rebuild selectedResults from it.
     */
    private final List<Syledex.Result> allResults  = new ArrayList<>();

    /**
     * Texts already added to allResults, so each code is added once.
     */
    private final Set<String> seenTexts = new HashSet<>();


    /**
     * Repeat-filter history passed to filterRepeatedResults; pause, freeze, stop and reset replace
     * it with an empty list so earlier codes count as new again.
     */
    private ArrayList<Pair<Date, String>> recentResults;
    /**
     * Built by setupGestureDetector, which startScanning calls only for InteractiveDisabled and
     * InteractiveEnabled; the container's touch listener feeds it only in those modes while
     * decoding.
     */
    private GestureDetector gestureDetector;
    /**
     * Pinch-zoom detector created in initialize; the container's touch listener feeds it every
     * event in all modes.
     */
    private ScaleGestureDetector scaleDetector;

    /**
     * Returns ROTATION_0 when the view is not attached to a display, since getDisplay is null
     * then.
     */
    private int getDisplayRotation() {
        Display display = getDisplay();
        return (display != null) ? display.getRotation() : Surface.ROTATION_0;
    }

    /**
     * Reads zoomFactor and flashEnabled from XML, each in its own try, so a bad zoom value does
     * not stop the flash value from being read; defaults are 1 and false. It runs in initialize
     * while the state is CAMERA_NOT_READY, so both setters store initial values on the camera
     * manager.
     */
    private void setAttributeValuesOrDefault(AttributeSet attributeSet){
        if (attributeSet != null){
            // The TypedArray must be recycled once the values are read, which the check below
            // does.
            TypedArray a = this.getContext().getTheme().obtainStyledAttributes(attributeSet, R.styleable.SyledexView, 0, 0);
            try {
                this.setZoomFactor(a.getFloat(R.styleable.SyledexView_zoomFactor, 1f));
            } catch(RuntimeException e) {
                this.setZoomFactor(1f);
                SyledexLog.d(LOG_TAG, "ZoomFactor attribute: " + e.getLocalizedMessage());
            }

            try {
                this.setFlashEnabled(a.getBoolean(R.styleable.SyledexView_flashEnabled, false));
            } catch(RuntimeException e) {
                this.setFlashEnabled(false);
                SyledexLog.d(LOG_TAG, "FlashEnabled attribute: " + e.getLocalizedMessage());
            }
            // Recycling returns the array to the framework's pool; it is not used after this.
            if (a!=null){
                a.recycle();
            }
        } else {
            this.setZoomFactor(1f);
            this.setFlashEnabled(false);
        }
    }

    /**
     * Wraps the bitmap in a named descriptor, appends it to a fresh array and stores that array in
     * results[0].images; the caller's images reference keeps the old array. Example: images of
     * length 2 yields results[0].images of length 3. A null bitmap is only logged.
     */
    public void addImage(Bitmap bitmap, String name, Syledex.BKImageDescriptor[] images, Syledex.Result[] results) {
        if (bitmap != null) {
            Syledex.BKImageDescriptor imageDescriptor = new Syledex.BKImageDescriptor(bitmap, name);
            images = addImageDescriptor(images, imageDescriptor);
            results[0].images = images;
        } else {
            Log.e("ImageError", "Attempted to add a null image with name: " + name);
        }
    }

    /**
     * Copy-on-append: a null source counts as empty, so the result then has length 1 and holds
     * only the new descriptor.
     */
    public Syledex.BKImageDescriptor[] addImageDescriptor(Syledex.BKImageDescriptor[] source, Syledex.BKImageDescriptor descriptorToAdd) {
        if (source == null) {
            source = new Syledex.BKImageDescriptor[0];
        }

        // One extra slot for the new descriptor; the source array is left unchanged.
        Syledex.BKImageDescriptor[] result = new Syledex.BKImageDescriptor[source.length + 1];
        System.arraycopy(source, 0, result, 0, source.length);

        result[source.length] = descriptorToAdd;

        return result;
    }

    /**
     * Builds a result image from the last stored frame with no location boxes and sends it with an
     * empty result array; it does nothing until a frame with bytes has arrived.
     */
    public void captureImage() {
        // Width and height must be positive as well, since they size the image built from the
        // bytes.
        if (lastFrameData != null && lastFrameWidth > 0 && lastFrameHeight > 0) {
            // 1) Compute rotation so the saved bitmap is upright
            Display display = getDisplay();
            // Rotation comes from the view's display, falling back to ROTATION_0 when detached.
            int rotation = (display != null) ? display.getRotation() : Surface.ROTATION_0;

            currentImage = new Syledex.BKImage(
                    lastFrameData,
                    lastFrameWidth,
                    lastFrameHeight
            );

            int w = getWidth();
            int h = getHeight();

            // The callback receives an empty results array, so it can tell a capture from a
            // decode.
            Syledex.Result[] results = new Syledex.Result[0];

            // Passes both the view size and the surface's measured size so the image can be mapped
            // from the larger surface onto the visible view; locations are null.
            resultBitmap = ResultImageUtils.createResultImage(currentImage, rotation, w, h, cameraContainer.getSurfaceView().getMeasuredWidth(), cameraContainer.getSurfaceView().getMeasuredHeight(), null, config.getLocationLineColor(), config.getLocationLineWidth());
            // Passes null when the result callback was never set or has been cleared.
            ResultImageUtils.notifyScanningFinished(resultCallbackRef != null ? resultCallbackRef.get() : null, results, null, resultBitmap);
        }
    }

    /**
     * Freezes only in the interactive AR modes and only outside close-session mode; a second call
     * while frozen returns at once.
     */
    public void freezeScanning() {
        // Close-session mode ends the session on the first result, so there is nothing to freeze.
        if (config.isCloseSessionOnResultEnabled()){
            return;
        }


        // NonInteractive and OFF return here, as does any call while already frozen.
        SyledexARMode mode = config.arConfig.arMode;
        if ((mode != SyledexARMode.InteractiveDisabled && mode != SyledexARMode.InteractiveEnabled)
                || frozen) {
            return;
        }


        // 1) stop the scanning loop & indicators
        scanCycleListener.disable();
        stopOverlayLoop();
        // 2) clear any “repeat-filter” history so nothing new enters
        recentResults = new ArrayList<>();
        resultsPaused    = false;

        // Drops the stats object and invalidates its timers, so no performance callbacks fire
        // while frozen.
        releaseScannerStats();
        scanning         = false;

        // 3) tear down the camera + any live overlays
        if (isPreviewActive() || cameraOpened) {
            // Forcing PREVIEW_ACTIVE makes hideCameraPreview call stopCameraPreview even when only
            // cameraOpened was set; hideCameraPreview then moves the state to CAMERA_NOT_READY.
            state           = SyledexState.PREVIEW_ACTIVE;
            cameraStarting = false;

            // Live boxes and the ROI are removed so only the frozen snapshot shows.
            overlayManager.removeLocationOverlay();

            overlayManager.removeROIOverlay();

            hideCameraPreview();           // sets container INVISIBLE
            // After this the state is CAMERA_NOT_READY, so a later startScanning must reopen the
            // camera.
            cameraManager.closeCamera();
            cameraOpened = false;
        }

        // 4) render your “frozen” image into the view
        renderFrozenFrame();

        // 5) flag for your later double-tap logic
        frozen      = true;
        // frozen becomes true only after renderFrozenFrame has run, so that call took the snapshot
        // branch and saved the geometry; pendingUnfreeze then makes notifyResults read the frozen
        // entries.
        pendingUnfreeze = true;
    }


    public SyledexState getSyledexState() {
        return this.state;
    }

    public float getCurrentZoomFactor() {
        return zoomFactor;
    }

    /**
     * Without camera permission the callback is stored and answered after the permission result;
     * with permission it is answered synchronously after refreshing the camera parameters.
     */
    public void getMaxZoomFactor(MaxZoomAvailableCallback callback) {
        if (!BKDPermissionHelper.hasPermission(getContext(), Manifest.permission.CAMERA)) {
            this.maxZoomCallbackRef = new SoftReference<>(callback);
            requestCameraPermission();
        } else {
            // Refreshes the camera parameters so the max zoom reported next is current.
            cameraManager.getCameraParams();

            callback.onMaxZoomAvailable(cameraManager.getMaxCameraZoom());
        }
    }

    /**
     * Same flow as getMaxZoomFactor: stored and answered after the permission result, or answered
     * at once.
     */
    public void isFlashAvailable(FlashAvailableCallback callback) {
        if (!BKDPermissionHelper.hasPermission(this.getContext(), Manifest.permission.CAMERA)) {
            this.flashCallbackRef = new SoftReference<>(callback);
            this.requestCameraPermission();
        } else {
            cameraManager.getCameraParams();

            callback.onFlashAvailable(cameraManager.isFlashAvailable());
        }
    }

    public boolean isForceLegacyCameraEnabled() {
        return this.forceLegacyCamera;
    }

    /**
     * Sets CAMERA_NOT_READY before resumePendingActions, so no pending start is replayed (it
     * requires CAMERA_READY) but both pending flags are cleared and stored flash or zoom queries
     * are answered.
     */
    @Override
    public void onCameraFailedToOpen(String errorMessage) {
        SyledexLog.e(LOG_TAG, errorMessage);

        // Must precede resumePendingActions, which checks isCameraReady.
        this.state = SyledexState.CAMERA_NOT_READY;
        this.resumePendingActions();

        if (cameraCallbackRef != null) {
            // The app callback is posted to the main thread and skipped when the reference has
            // been cleared.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    CameraCallback callback = cameraCallbackRef.get();
                    if (callback != null) {
                        callback.onCameraFailedToOpen(errorMessage);
                    }
                }
            });
        }
    }

    /**
     * Passed on to the app's CameraCallback. The frozen image stays up for 150 ms after the camera
     * opens, and double taps on it stay blocked until then.
     */
    @Override
    public void onCameraOpened() {
        CameraCallback callback = (cameraCallbackRef != null) ? cameraCallbackRef.get() : null;
        if (callback != null) {
            callback.onCameraOpened();
        }
        // Runs on the main looper after 150 ms; removeFrozenView does nothing when the frozen view
        // is not attached.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            removeFrozenView();
            previewReady = true;
        }, 150);
    }

    /**
     * Sets CAMERA_READY and replays any request made while the camera was opening, then tells the
     * app callback on the main thread.
     */
    @Override
    public void onCameraReady() {
        SyledexLog.i(LOG_TAG, "Camera is ready");

        // Must be set before resumePendingActions, whose replay runs only when isCameraReady is
        // true.
        this.state = SyledexState.CAMERA_READY;
        this.resumePendingActions();

        if (cameraRequested && scanRequested && scanning && !pausedByCamera && !resultsPaused) {
            startScanning(resultCallbackRef.get());
        }

        if (cameraRequested && scanRequested && scanning && !pausedByCamera && !config.isCloseSessionOnResultEnabled()) {
            startScanning(resultCallbackRef.get());
        }



        // Posted so the app callback runs on the main thread after the replay above has started.
        if (cameraCallbackRef != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    CameraCallback callback = cameraCallbackRef.get();
                    if (callback != null) {
                        callback.onCameraReady();
                    }
                }
            });
        }
    }

    /**
     * Keeps the camera running but stops result handling: the repeat history and stats are dropped
     * and the ROI is redrawn with the scanning indicator off. If the camera is not ready yet,
     * pausedByCamera makes the next startScanning preview without decoding.
     */
    public void pauseScanning() {
        resultsPaused = true;
        // Clearing the history lets codes seen before the pause count as new after it.
        recentResults = new ArrayList<>();
        releaseScannerStats();
        // The false argument hides the scanning indicator while paused.
        overlayManager.updateROIOverlay(
                config.getRegionOfInterest(),
                config.getRoiLineColor(),
                config.getRoiLineWidth(),
                config.getRoiOverlayBackgroundColor(),
                0,
                Syledex.GetCustomOption(config.getDecoderConfig(), "single_line_scan"),
                config.getScanningIndicatorColor(),
                config.getScanningIndicatorWidth(),
                config.getScanningIndicatorAnimation(),
                false,
                config.isScanningIndicatorAlwaysVisible()
        );
        // refreshOverlays reads this on each frame to keep the indicator hidden.
        this.paused = true;

        // DECODING_ACTIVE drops to PREVIEW_ACTIVE, so later frames only refresh overlays and are
        // relayed instead of decoded.
        if (this.isPreviewActive()) {
            this.state = SyledexState.PREVIEW_ACTIVE;
        }

        // A pause while the camera is still closed or opening is remembered, since there is no
        // decoding state to leave yet.
        if (this.state == SyledexState.CAMERA_NOT_READY || this.state == SyledexState.CAMERA_IS_OPENING) {
            this.pausedByCamera = true;
        }
    }

    /**
     * Called for every camera frame. It stores a copy of the bytes, makes the container visible,
     * then decodes when DECODING_ACTIVE or relays the frame to the app's preview callback
     * otherwise.
     */
    @Override
    public void previewFrameReceived(byte[] data, int width, int height, int rotation, Image image) {
        // 1) Normalize raw bytes (if none, convert from Image)
        byte[] tmp = data;
        // Frames may arrive with empty bytes and an Image instead; those are converted so the
        // stored frame is still updated.
        if ((data == null || data.length == 0) && image != null) {
            try {
                // yuvImageToNv21 converts YUV_420_888 → NV21
                tmp = yuvImageToNv21(image);
            } catch (Exception e) {
                // A failed conversion keeps the empty input, so the stored frame from an earlier
                // frame stays in place.
                tmp = data;
            }
        }

        // Only frames with bytes replace the stored frame; empty ones leave the previous one.
        if (tmp != null && tmp.length > 0) {
            // Width, height and rotation below are updated only together with the bytes.
            lastFrameData   = tmp.clone();
            lastFrameWidth  = width;
            lastFrameHeight = height;
            frameRotation   = rotation;
        }

        // currentImage follows every frame, so a freeze captures the latest one.
        currentImage = new Syledex.BKImage(lastFrameData, lastFrameWidth, lastFrameHeight);
        // 2) Make the overlay container visible if needed
        if (this.cameraContainer.getVisibility() != VISIBLE && this.isPreviewActive()) {
            // The visibility change is posted to the main handler; it happens only while the
            // preview is active.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    cameraContainer.setVisibility(VISIBLE);
                }
            });
        }

        // 3) If we're only previewing (i.e. state == PREVIEW_ACTIVE), just refresh overlays
        if (this.state == SyledexState.PREVIEW_ACTIVE && config != null) {
            this.refreshOverlays(false);
        }

        // 4) If we're actually decoding, draw overlays, then kick off the scan‐cycle/async decode
        if (this.state == SyledexState.DECODING_ACTIVE && config != null) {
            // Decoding frames also refresh the ROI overlay before decoding starts.
            this.refreshOverlays(false);
            // Checks the enabled decoders on every decoding frame, so the notice follows config
            // changes.
            this.updateNoDecodersText();

            // bump your FPS counter, for byte[] (Camera1) and Image (Camera2) frames alike
            if (scannerStats != null) {
                scannerStats.incrementFPS();
            }

            // --- A) If the callback actually gave us raw‐bytes ---
            if (data != null) {
                // Build a BKImage out of the packed NV21 byte[]
                Syledex.BKImage syledexImage = new Syledex.BKImage(data, width, height);

                // Tell your listener the rotation so it knows how to decode
                previewDecodeListener.setRotation(rotation);

                // Hand off to your “preview‐decode” pipeline
                Syledex.DecodeImageAsync(config.getDecoderConfig(), syledexImage, previewDecodeListener);

            }
            // --- B) Otherwise, we must have an Image ---
            else if (image != null) {
                // pick a listener based on your config flags
                SyledexConfig cfg = this.config;
                // The AR config decides which listener gets the Image; in the non-AR branch the
                // flags come from config instead.
                SyledexArConfig arCfg = cfg.arConfig;
                // Stays -1 only if DecodeImageAsync itself returns -1.
                int taskId = -1;
                // Listener choice: scanCycleListener when image results or thumbnails are wanted,
                // resultListener otherwise, with the flags read from arConfig in AR modes and from
                // config when AR is OFF.
                if (arCfg.arMode != SyledexARMode.OFF) {
                    if (arCfg.imageResultEnabled || arCfg.barcodeThumbnailOnResult) {
                        taskId = Syledex.DecodeImageAsync(cfg.getDecoderConfig(), image, this.scanCycleListener);
                    } else {
                        taskId = Syledex.DecodeImageAsync(cfg.getDecoderConfig(), image, this.resultListener);
                    }
                } else {
                    if (cfg.isImageResultEnabled() || cfg.getThumbnailOnResulEnabled()) {
                        taskId = Syledex.DecodeImageAsync(cfg.getDecoderConfig(), image, this.scanCycleListener);
                    } else {
                        taskId = Syledex.DecodeImageAsync(cfg.getDecoderConfig(), image, this.resultListener);
                    }
                }

                // When no decode task took the Image it is closed here; any other value leaves it
                // open for the decode task.
                if (taskId == -1) {
                    image.close();
                }
            }
        } else {
            // Frames not decoded, including PREVIEW_ACTIVE frames whose overlays were refreshed
            // above, go to the app's preview callback.
            this.relayPreviewFrame(data, width, height, rotation, image);
        }
    }


    /**
     * Removes only the first emitted result with this text. Example: emitted [A, B, A] and "A"
     * leaves [B, A].
     */
    public void removeResultFromList(String str) {
        Iterator<Syledex.Result> iterator = emittedResults.iterator();
        while (iterator.hasNext()) {
            final Syledex.Result iterResult = iterator.next();
            if (iterResult.textualData.equals(str)) {
                iterator.remove();
                break;
            }
        }
    }

    /**
     * Positions are camera2's LENS_FACING values, 0 front and 1 back, which both camera managers
     * report. An open camera is reopened only when the requested side differs.
     */
    public void setCamera(SyledexCameraPosition cameraPosition) {
        // The position is stored first, so the openCamera calls below and any later open use it.
        cameraManager.setCamera(cameraPosition);
        this.cameraRequested = true;

        // A closed camera only records the request; when open, it is reopened only if the current
        // lens faces the other way.
        if (cameraOpened){
            if (cameraPosition == SyledexCameraPosition.FRONT && cameraManager.getCurrentCameraPosition() != CameraCharacteristics.LENS_FACING_FRONT) {
                cameraManager.closeCamera();
                cameraManager.openCamera(cameraContainer.getSurfaceView());
            } else if (cameraPosition == SyledexCameraPosition.BACK && cameraManager.getCurrentCameraPosition() != CameraCharacteristics.LENS_FACING_BACK) {
                cameraManager.closeCamera();
                cameraManager.openCamera(cameraContainer.getSurfaceView());
            }
        }
    }

    public void setCameraCallback(CameraCallback callback) {
        this.cameraCallbackRef = new SoftReference<>(callback);
    }

    public void setCentricFocusAndExposure(boolean enableCentricFocus) {
        this.cameraManager.setAutoFocusCenter(enableCentricFocus);
    }

    public void setDynamicExposure(int dynamicExposureLevel) {
        this.cameraManager.setDynamicExposure(dynamicExposureLevel);
    }

    /**
     * While previewing the flash is switched live; otherwise the value is stored and applied when
     * the camera opens.
     */
    public void setFlashEnabled(boolean enabled) {
        if (isPreviewActive()) {
            this.cameraManager.setFlashState(enabled);
        } else {
            this.cameraManager.setInitialFlash(enabled);
        }
    }

    /**
     * Always stores the initial value, even while previewing.
     */
    public void setFlashInitial(boolean enabled) {
        this.cameraManager.setInitialFlash(enabled);
    }

    public void setPerformanceCallback(SyledexPerformanceCallback callback) {
        this.performanceCallbackRef = new SoftReference<>(callback);
    }

    public void setPreviewFramesCallback(SyledexPreviewFramesCallback callback) {
        this.previewCallbackRef = new SoftReference<>(callback);
    }

    public void setVideoStabilization(boolean enabled) {
        this.cameraManager.setVideoStabilization(enabled);
    }

    /**
     * The zoomFactor field changes only while previewing; otherwise the value only becomes the
     * initial zoom, and getCurrentZoomFactor keeps returning the old field.
     */
    public void setZoomFactor(float zoomFactor) {
        if (isPreviewActive()) {
            this.zoomFactor = zoomFactor;
            cameraManager.setCameraZoom(zoomFactor);
        } else {
            cameraManager.setInitialZoom(zoomFactor);
        }
    }

    /**
     * Only sets the initial zoom; the zoomFactor field is not changed.
     */
    public void setZoomFactorInitial(float factor) {
        cameraManager.setInitialZoom(factor);
    }


    // Only starts the camera preview
    public void startCamera() {
        // Already previewing or decoding, so nothing to do.
        if (isPreviewActive()) {
            return;
        }

        // Without permission the request is remembered and requestPermissionAndOpen opens the
        // camera on a grant; onCameraReady then replays it.
        if (!BKDPermissionHelper.hasPermission(this.getContext(), Manifest.permission.CAMERA)) {
            this.pendingCameraStart = true;
            this.requestPermissionAndOpen();
        } else {
            // With the camera ready the preview starts now, after the ROI overlay and resolution
            // check.
            if (isCameraReady()) {
                cameraStarting = true;
                // Marked open before the preview starts, so freeze and stop paths close the camera
                // even if the state is not yet a preview state.
                cameraOpened = true;

                // The true argument shows the scanning indicator with the ROI.
                if (config.isRegionOfInterestVisible()) {
                    overlayManager.addROIOverlay(
                            config.getRegionOfInterest(),
                            config.getRoiLineColor(),
                            config.getRoiLineWidth(),
                            config.getRoiOverlayBackgroundColor(),
                            0,
                            Syledex.GetCustomOption(config.getDecoderConfig(), "single_line_scan"),
                            config.getScanningIndicatorColor(),
                            config.getScanningIndicatorWidth(),
                            config.getScanningIndicatorAnimation(),
                            true,
                            config.isScanningIndicatorAlwaysVisible()
                    );
                }
                // A fresh preview is never frozen.
                frozen = false;

                // A resolution mismatch reconfigures the camera instead of starting the preview,
                // and pendingCameraStart stays set so resumePendingActions calls startCamera again
                // when the camera next reports ready.
                if (config != null && cameraManager.getCameraResolution()!= config.getSyledexResolution()){
                    pendingCameraStart = true;
                    this.cameraManager.setCameraResolution(config.getSyledexResolution(), true);
                } else {
                    // The state is set before startCameraPreview, so frames that arrive at once
                    // are already treated as previewing.
                    this.state = SyledexState.PREVIEW_ACTIVE;
                    cameraManager.startCameraPreview();
                }

            } else {
                // Camera not ready: the request is kept and the camera is opened 300 ms later on
                // the main looper; onCameraReady then replays the start.
                this.pendingCameraStart = true;

                if (BKDPermissionHelper.hasPermission(this.getContext(), Manifest.permission.CAMERA)) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    // openCameraInternal returns early if the camera is already opening or the
                    // surface has no display yet.
                    handler.postDelayed(this::openCameraInternal, 300);
                }
            }
        }
    }

    /**
     * Starts a self-rescheduling task on the main handler that redraws AR overlays from
     * latestResults and latestImage on each tick; the flag prevents two loops.
     */
    public void startOverlayLoop() {
        if (overlayLoopRunning) return;

        // Cleared by stopOverlayLoop, which also removes the pending tick.
        overlayLoopRunning = true;

        // pick frame interval in milliseconds
        final long intervalMs = (config.arConfig.overlayRefresh == SyledexAROverlayRefresh.SMOOTH) ? 1000 / 60 : 1000 / 30;

        // lastTime holds the start time of the previous tick, used to size the next delay.
        overlayLoopTask = new Runnable() {
            private long lastTime = 0;

            @Override public void run() {
                long now = System.currentTimeMillis();

                // Locations are refreshed every tick, even when no new batch has arrived.
                overlayManager.updateLocations(latestResults);

                // OFF has no case, so only the location update above runs in that mode.
                switch (config.arConfig.getARMode()) {
                    case InteractiveDisabled:
                        drawArOverlaySelected(latestResults, latestImage);
                        break;
                    case InteractiveEnabled:
                        // Appending before drawing lets filterNewResults add new codes to
                        // selectedTexts first, so the draw shows them selected in the same tick.
                        appendResults(latestResults, latestImage);

                        // A resultLimit below 1 means no limit, so everything is drawn; otherwise
                        // only the limited and tapped codes are drawn.
                        if(config.arConfig.resultLimit < 1) {
                            drawArOverlay(latestResults, latestImage);
                        } else {
                            notifyWithResultLimit(latestResults, latestImage);
                        }

                        break;
                    case NonInteractive:
                        appendResults(latestResults, latestImage);

                        if(config.arConfig.resultLimit < 1) {
                            drawArOverlay(latestResults, latestImage);

                        } else {
                            notifyWithResultLimit(latestResults, latestImage);
                        }

                        break;

                }

                long after = System.currentTimeMillis();
                // Delay = interval + previous start - now - 2, at least 1 ms. Example: interval
                // 33, previous start 1000, tick ends at 1010 gives 21 ms. On the first tick
                // lastTime is 0, so the delay clamps to 1 ms.
                long delay = Math.max(1, intervalMs + lastTime - after - 2);

                overlayHandler.postDelayed(this, delay);
                // Stored after posting, so the next tick measures from this tick's start.
                lastTime = now;
            }
        };
        // The first tick runs as soon as the main looper reaches it.
        overlayHandler.post(overlayLoopTask);
    }

    /**
     * Starts barcode scanning process.
     * @param resultCallback your implementation of the SyledexResultCallback
     * @throws NullPointerException is thrown when config is not configured
     */
    public void startScanning(SyledexResultCallback resultCallback) throws NullPointerException {
        // Flags are reset before the config check, so a restart from unfreeze accepts taps again
        // and allows a new session-end emit.
        resultsPaused = false;
        acceptingResults  = true;    // allow new detections
        sessionEndEmitted.set(false);

        // Thrown before any camera work starts.
        if (this.config == null) {
            throw new NullPointerException("config property needs to be set in order to start scanning process");
        }
        // Rebuilds the live gesture detector for the interactive AR modes on every start.
        ensureGestureDetector();

        // Any start clears the frozen flag.
        this.frozen = false;

        // Continuous AR modes rewrite the config in place: vibration off, up to 200 results per
        // decode, multicode caching off with zero duration, and the IDDocument and Dotcode
        // decoders disabled. These changes stay in config after the session.
        if (!config.isCloseSessionOnResultEnabled() && config.arConfig.arMode != SyledexARMode.OFF) {
            this.config.setVibrateOnSuccessEnabled(false);

            this.config.getDecoderConfig().maximumResultsCount = 200;
            SyledexConfig.SetMulticodeCachingEnabled(false);
            SyledexConfig.SetMulticodeCachingDuration(0);
            this.config.getDecoderConfig().IDDocument.enabled = false;
            this.config.getDecoderConfig().Dotcode.enabled = false;
        }

        // While already decoding only the performance stats below are refreshed; the callback is
        // not replaced.
        if (this.state != SyledexState.DECODING_ACTIVE) {
            this.resultCallbackRef = new SoftReference<>(resultCallback);
            this.scanRequested = true;

            // Permission is requested first; the scan is replayed after the camera opens.
            if (!BKDPermissionHelper.hasPermission(this.getContext(), Manifest.permission.CAMERA)) {
                this.pendingScanStart = true;
                this.requestPermissionAndOpen();
            } else if (!isCameraReady() && this.state != SyledexState.PREVIEW_ACTIVE) {
                // Camera neither ready nor previewing: opened in 300 ms, and onCameraReady replays
                // this call through resumePendingActions.
                this.pendingScanStart = true;

                if (BKDPermissionHelper.hasPermission(this.getContext(), Manifest.permission.CAMERA)) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(this::openCameraInternal, 300);
                }
            } else if (isCameraReady() && this.cameraManager.getCameraResolution() != config.getSyledexResolution()) {

                // A resolution change is applied first; the scan is replayed when the camera
                // reports ready again.
                this.pendingScanStart = true;
                this.cameraManager.setCameraResolution(config.getSyledexResolution(), true);
            } else {
                // Ready or already previewing: startCamera returns at once when previewing,
                // otherwise it starts the preview.
                cameraStarting = true;
                // startCamera sets PREVIEW_ACTIVE, which the branch below may raise to
                // DECODING_ACTIVE.
                startCamera();

                // A pause made before the camera was ready is honoured once: this call only
                // previews and clears the flag, so the next call decodes.
                if (this.pausedByCamera){
                    this.state = SyledexState.PREVIEW_ACTIVE;
                    pausedByCamera = false;
                } else {
                    // Decoding starts here; previewFrameReceived begins decoding on the next
                    // frame.
                    scanCycleListener.enable();
                    scanning = true;
                    this.state = SyledexState.DECODING_ACTIVE;
                }

                // Close-session or AR OFF uses the plain location overlay; continuous AR modes use
                // the cache-based overlay.
                if (config.isLocationInPreviewEnabled()) {

                    // Continuous AR modes draw from cacheEntries, so they need the cache overlay.
                    if (config.isCloseSessionOnResultEnabled() || config.arConfig.arMode == SyledexARMode.OFF) {
                        overlayManager.addLocationOverlay();
                    } else {
                        overlayManager.addLocationCacheOverlay();
                    }
                }
                // Unpauses so refreshOverlays shows the scanning indicator again.
                this.paused = false;
            }
        }

        // scanner performance callback stuff
        if (this.performanceCallbackRef != null) {
            // Old stats are released first so their timers stop before the new object starts
            // counting; this runs even when already decoding.
            releaseScannerStats();
            this.scannerStats = new BarcodeScannerStats(this.performanceCallbackRef);
        }
}

    /**
     * Removes the pending tick and clears the guard so startOverlayLoop can start a fresh task.
     */
    public void stopOverlayLoop() {
        if (overlayLoopTask != null) {
            // Null until the loop has been started once.
            overlayHandler.removeCallbacks(overlayLoopTask);
        }
        // Cleared even when no task was posted.
        overlayLoopRunning = false;
    }

    /**
     * Teardown order: stop decoding and the overlay loop, emit session-end results if configured,
     * clear selection and cache state, close the camera, reset zoom. Most steps are wrapped in
     * their own catch so one failure does not stop the rest.
     */
    public void stopScanning() {

        // Taps are allowed again and the limit flag cleared, ready for the next session.
        acceptingResults = true;
        resultLimitReached = false;

// 1) stop the scanning loop immediately so no new results can enqueue
        try { scanCycleListener.disable(); } catch (Throwable ignored) {}

// 2) stop any overlay animators as soon as possible
        try { stopOverlayLoop(); } catch (Throwable ignored) {}
        // Resets the overlay manager's drawn state before the lists below are cleared.
        overlayManager.reset();

// 3) emit the collected results if they are only emitted at session end, then clear lists/caches

        try {
            // Session-end emission runs only when results are held back for the end of the
            // session.
            if (this.config != null
                    && this.config.arConfig != null
                    && this.config.arConfig.emitResultsAtSessionEndOnly) {

                // compareAndSet makes this emit at most once per session; startScanning resets the
                // flag.
                if (sessionEndEmitted.compareAndSet(false, true)) {

                    final SyledexARMode mode = this.config.arConfig.arMode;
                    // lastImage is the image of the last decoded batch, sent with the final
                    // results.
                    final Syledex.BKImage img = lastImage;

                    // InteractiveDisabled emits the tapped selection; InteractiveEnabled and
                    // NonInteractive emit everything accumulated in emittedResults. Lists are
                    // copied because they are cleared just below.
                    if (mode == SyledexARMode.InteractiveDisabled) {
                        final List<Syledex.Result> finalList = (selectedResults != null)
                                ? new ArrayList<>(selectedResults) : Collections.emptyList();

                        if (!finalList.isEmpty()) {
                            dispatchResultsFromList(finalList, img);
                        }
                    } else if (mode == SyledexARMode.InteractiveEnabled || mode == SyledexARMode.NonInteractive) {
                        // Nothing is sent when the list is empty.
                        final List<Syledex.Result> finalList = (emittedResults != null)
                                ? new ArrayList<>(emittedResults) : Collections.emptyList();

                        if (!finalList.isEmpty()) {
                            dispatchResultList(finalList, img);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // A failed emit is logged and teardown continues.
            Log.e("SyledexView", "stopScanning: session-end emit failed", t);
        }
        // The thumbnail arrays sent above were taken inside notifyResults before this clear.
        thumbnails.clear();
        thumbnailsByText .clear();
        interactiveSelectedTexts.clear();
        // Cleared before removeFrozenView so the frozen state is fully gone.
        frozen = false;

        // thumbnailTexts cleared, so the next session builds thumbnails for every code again.
        try { thumbnailTexts.clear(); } catch (Throwable ignored) {}
        try { removeFrozenView(); } catch (Throwable ignored) {}
        try { cacheEntries.clear(); } catch (Throwable ignored) {}
        try { frozenCacheEntries.clear(); } catch (Throwable ignored) {}
        try { selectedTexts.clear(); } catch (Throwable ignored) {}
        try { selectedResults.clear(); } catch (Throwable ignored) {}
        try { emittedResults.clear(); } catch (Throwable ignored) {}
        try { removedResults.clear(); } catch (Throwable ignored) {}

        // reset result tracking & perf

        recentResults = new ArrayList<>();
        // The repeat history above was replaced, so the next session counts all codes as new.
        resultsPaused    = false;
        try { releaseScannerStats(); } catch (Throwable ignored) {}
        scanning         = false;

// 4) close camera only if open
        if (isPreviewActive() || cameraOpened) {
            // Forcing PREVIEW_ACTIVE makes hideCameraPreview stop the preview even when only
            // cameraOpened was set; hideCameraPreview then sets CAMERA_NOT_READY.
            state          = SyledexState.PREVIEW_ACTIVE;
            cameraStarting = false;

            try { overlayManager.removeLocationOverlay(); } catch (Throwable ignored) {}
            try { overlayManager.removeROIOverlay(); } catch (Throwable ignored) {}
            try { hideCameraPreview(); } catch (Throwable ignored) {}
            try { cameraManager.closeCamera(); } catch (Throwable ignored) {}
            // Cleared even if closing threw, so the next start reopens the camera.
            cameraOpened = false;
        }

// 5) reset zoom (best-effort)
        try { cameraManager.setInitialZoom(1.0f); } catch (Throwable ignored) {}

    }

    /*--------------------------------------------------------------
     SurfaceHolder.Callback
    ----------------------------------------------------------------*/
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Logs every surface change; the camera is reopened below only after a recreate.
        SyledexLog.i(LOG_TAG, "surfaceChanged: " + holder + " " + width + " x " + height);
        // Marks the camera as requested whenever the surface changes.
        this.cameraRequested = true;

        // Reopens only when the surface was destroyed and a start was in progress, so a surface
        // recreated after a stop stays closed.
        if (this.surfaceRecreated && cameraStarting) {

            // Parameters are refreshed before applying zoom so it is checked against the current
            // camera.
            this.cameraManager.getCameraParams();

            // A zoom of 1 is left as the default.
            if (this.zoomFactor != 1.0f) {
                this.cameraManager.setInitialZoom(zoomFactor);
            }

            // Reopens on the new surface; onCameraReady follows when the camera is up.
            cameraManager.openCamera(cameraContainer.getSurfaceView());

            // Decoding through scanCycleListener is re-enabled 200 ms later on the main thread.
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scanCycleListener.enable();
                }
            }, 200);

            // Cleared so later size changes of the same surface do not reopen the camera.
            this.surfaceRecreated = false;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        SyledexLog.i(LOG_TAG, "surfaceCreated: " + holder);

        // A new tone generator for each surface, released in surfaceDestroyed.
        toneGenerator = new BKDToneGenerator(getContext());
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        SyledexLog.i(LOG_TAG, "surfaceDestroyed: " + holder);

        // Stops the loop first so no tick draws into a surface that is going away.
        stopOverlayLoop();
        // The layout listener is detached, and openCameraInternal attaches it again on the next
        // open.
        if (contentGroup != null) {
            contentGroup.removeOnLayoutChangeListener(layoutChangeListener);
        }

        // Decoding is disabled before the camera closes, and surfaceChanged enables it again after
        // a recreate.
        scanCycleListener.disable();
        this.cameraManager.closeCamera();
        // Lets surfaceChanged reopen the camera when a new surface arrives.
        this.surfaceRecreated = true;

        // The generator was created in surfaceCreated; playBeepIfEnabled uses it until this
        // release.
        toneGenerator.release();
    }

/**
 * Returns unless the frozen view is attached. Otherwise it brightens the frozen bitmaps once,
 * restores zoom, enables decoding and calls startScanning; since the freeze left the state
 * CAMERA_NOT_READY, that call schedules the camera open and replays the scan when the camera is
 * ready.
 */
public void unfreezeScanning() {
    // only if we were indeed frozen
    if (frozenImageView == null || frozenImageView.getParent() == null) {
        // Called from paths such as emitResults even when nothing is frozen; this return makes
        // those calls do nothing.
        return;
    }

    // 1) Draw the frozen bitmap if we haven’t yet
    if (!frozenOverlayDrawn) {
        // → AR‐mode path?
        if (frozenFrameBitmapAR != null) {
            // The AR bitmap exists only once renderFrozenFrame has run while frozen or a frozen
            // tap rebuilt it.
            Canvas canvas = new Canvas(frozenFrameBitmapAR);
            Paint paint = new Paint();
            // 4x5 colour matrix scaling red, green and blue by 1.3 with alpha unchanged and no
            // offset. Example: a channel of 100 becomes 130, and 200 becomes 260, which clamps to
            // 255.
            ColorMatrix colorMatrix = new ColorMatrix(new float[]{
                    1.3f, 0,    0,    0, 0,
                    0,    1.3f, 0,    0, 0,
                    0,    0,    1.3f, 0, 0,
                    0,    0,    0,    1, 0
            });
            paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
            // Draws the bitmap onto itself through the filter, brightening it in place.
            canvas.drawBitmap(frozenFrameBitmapAR, 0, 0, paint);
            frozenImageView.postInvalidate();
            // Set here too so the drawn state is recorded as soon as one bitmap is brightened.
            frozenOverlayDrawn = true;
        }

        // → snapshot path (always drawn)
        Canvas canvas = new Canvas(frozenFrameBitmap);
        Paint paint = new Paint();
        ColorMatrix colorMatrix = new ColorMatrix(new float[]{
                1.3f, 0,    0,    0, 0,
                0,    1.3f, 0,    0, 0,
                0,    0,    1.3f, 0, 0,
                0,    0,    0,    1, 0
        });
        paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        canvas.drawBitmap(frozenFrameBitmap, 0, 0, paint);
        frozenImageView.postInvalidate();
        // Blocks repeat brightening until removeFrozenView resets the flag.
        frozenOverlayDrawn = true;
    }

    // Parameters are refreshed so the zoom below is applied to the current camera.
    this.cameraManager.getCameraParams();

    // 2) Restore zoom
    if (zoomFactor != 1.0f) {
        // A zoom of 1 is left as the default.
        this.cameraManager.setInitialZoom(zoomFactor);
    }

    // 3) Re‐enable the scanning loop
    scanCycleListener.enable();

    // 4) Restart scanning
    startScanning(resultCallbackRef.get());


    // Set after startScanning, which has also cleared frozen.
    frozen           = false;
    // Frozen double taps stay blocked until onCameraOpened's delayed task sets this back to true.
    previewReady     = false;
    pendingUnfreeze  = false;
}

    /*--------------------------------------------------------------
     Helper methods
    ----------------------------------------------------------------*/
    private void openCameraInternal() {
        // Does nothing while the camera is already opening, so repeated delayed opens collapse
        // into one.
        if (this.state != SyledexState.CAMERA_IS_OPENING) {
            // Hidden until frames arrive; previewFrameReceived makes it visible once the preview
            // is active.
            cameraContainer.setVisibility(INVISIBLE);

            // surface not attached to a display yet
            if (cameraContainer.getSurfaceView().getDisplay() == null) {
                return;
            }

            // Set before openCamera so overlapping calls hit the guard above.
            this.state = SyledexState.CAMERA_IS_OPENING;
            // The false argument is passed when the resolution is applied as part of opening,
            // unlike the true used when reconfiguring an open camera.
            if (config!= null) this.cameraManager.setCameraResolution(config.getSyledexResolution(), false);
            cameraManager.openCamera(cameraContainer.getSurfaceView());

            // Removing before adding keeps a single registration of the listener when the camera
            // is opened again.
            if (contentGroup != null) {
                contentGroup.removeOnLayoutChangeListener(layoutChangeListener);
                contentGroup.addOnLayoutChangeListener(layoutChangeListener);
            }
        } else {
            SyledexLog.i(LOG_TAG, "Camera is opening");
        }
    }

    /**
     * toneGenerator exists only between surfaceCreated and surfaceDestroyed.
     */
    private void playBeepIfEnabled() {
        if (config != null && config.isBeepOnSuccessEnabled()) {

            toneGenerator.playBeepSound();
        }
    }

    /**
     * Used for flash and max-zoom queries: asks for the camera permission without opening the
     * camera.
     */
    private void requestCameraPermission() {
        // A request already in flight is not started again.
        if (this.state == SyledexState.REQUESTING_PERMISSION) {
            return;
        }

        this.state = SyledexState.REQUESTING_PERMISSION;

        // The callback sets CAMERA_NOT_READY whatever the result; on a grant it answers the stored
        // flash or max-zoom query and drops both pending start flags.
        BKDPermissionHelper.startPermissionRequest(getContext(), Manifest.permission.CAMERA, new BKDPermissionHelper.PermissionCallback() {
            @Override
            public void onResult(int result) {
                // Leaves REQUESTING_PERMISSION so later requests are possible.
                state = SyledexState.CAMERA_NOT_READY;

                // On a refusal stored queries stay unanswered and the pending flags keep their
                // values.
                if (result == PackageManager.PERMISSION_GRANTED) {
                    notifyPendingCallbacks();
                    pendingScanStart = false;
                    pendingCameraStart = false;
                }

            }
        });
    }

    /**
     * Used by startCamera and startScanning: on a grant the camera is opened 300 ms later and the
     * pending start flags stay set so onCameraReady replays the request.
     */
    private void requestPermissionAndOpen() {
        if (this.state == SyledexState.REQUESTING_PERMISSION) {
            return;
        }

        this.state = SyledexState.REQUESTING_PERMISSION;

        BKDPermissionHelper.startPermissionRequest(getContext(), Manifest.permission.CAMERA, new BKDPermissionHelper.PermissionCallback() {
            @Override
            public void onResult(int result) {
                // Leaves REQUESTING_PERMISSION; openCameraInternal needs a state other than
                // CAMERA_IS_OPENING.
                state = SyledexState.CAMERA_NOT_READY;

                // Checked again before opening the camera.
                if (result == PackageManager.PERMISSION_GRANTED) {
                    if (BKDPermissionHelper.hasPermission(getContext(), Manifest.permission.CAMERA)) {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(SyledexView.this::openCameraInternal, 300);
                    }
                } else {
                    // On a refusal stored flash or zoom queries are answered and both pending
                    // starts are dropped.
                    notifyPendingCallbacks();
                    pendingScanStart = false;
                    pendingCameraStart = false;
                }
            }
        });
    }

    /**
     * Only InteractiveDisabled and InteractiveEnabled get the live tap and double-tap detector.
     */
    private void ensureGestureDetector() {
        if (this.config.arConfig.getARMode() != SyledexARMode.OFF && this.config.arConfig.getARMode() != SyledexARMode.NonInteractive) {
            setupGestureDetector();
        }
    }

    /**
     * When not frozen it saves the frame and view geometry, deep-copies recent cache entries and
     * draws the snapshot bitmap; when already frozen it rebuilds the AR bitmap from the saved
     * state. Each call then creates and attaches a new frozen ImageView with its own tap handling.
     */
    private void renderFrozenFrame() {
        int rotation = Surface.ROTATION_0;
        Display display = getDisplay();
        if (display != null) rotation = display.getRotation();

        // Rotation of the window's default display, used for the snapshot bitmap; the view-display
        // rotation above is what is saved for later rebuilds.
        final int currentRotation = ((WindowManager) getContext()
                .getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();

        long currentTime = System.currentTimeMillis();

        // Snapshot branch: runs on the freeze itself, before frozen is set.
        if (!frozen) {
            // — Save the camera + UI geometry
            savedFrameWidth   = lastFrameWidth;
            // These saved values feed the frozen-state rebuilds in the else branch and in
            // toggleCacheSelectionAt.
            savedFrameHeight  = lastFrameHeight;
            // Taken from the latest frame so frozen hit tests use that frame's size.
            frozenImage       = currentImage;
            savedMeasuredWidth  = measuredWidth;
            savedMeasuredHeight = measuredHeight;
            savedViewWidth    = getWidth();
            savedViewHeight   = getHeight();
            savedRotation     = rotation;

            // — Snapshot each cacheEntry into frozenCacheEntries (deep copy)
            frozenCacheEntries = new ArrayList<>();
            // Deep copies, because later decodes reassign fields on the live entries while the
            // copies keep the frozen values.
            for (BarcodeCacheEntry entry : cacheEntries) {
                BarcodeCacheEntry copy = new BarcodeCacheEntry();
                copy.textualData      = entry.textualData;
                copy.isSelected       = entry.isSelected;
                copy.isVisible        = entry.isVisible;
                copy.barcodeType      = entry.barcodeType;
                copy.lastDetectedTime = entry.lastDetectedTime;
                copy.progress         = entry.progress;

                // copy currentLocation
                if (entry.currentLocation != null) {
                    // Points are copied one by one so the frozen location shares no objects with
                    // the live one.
                    copy.currentLocation = new Syledex.BKLocation();
                    copy.currentLocation.points =
                            new Syledex.BKPoint[entry.currentLocation.points.length];
                    for (int i = 0; i < entry.currentLocation.points.length; i++) {
                        copy.currentLocation.points[i] =
                                new Syledex.BKPoint(
                                        entry.currentLocation.points[i].x,
                                        entry.currentLocation.points[i].y
                                );
                    }
                }

                // copy targetLocation
                if (entry.targetLocation != null) {
                    copy.targetLocation = new Syledex.BKLocation();
                    copy.targetLocation.points =
                            new Syledex.BKPoint[entry.targetLocation.points.length];
                    for (int i = 0; i < entry.targetLocation.points.length; i++) {
                        copy.targetLocation.points[i] =
                                new Syledex.BKPoint(
                                        entry.targetLocation.points[i].x,
                                        entry.targetLocation.points[i].y
                                );
                    }
                }

                // Age of the entry at freeze time in milliseconds.
                long age = currentTime - entry.lastDetectedTime;
                // Only entries seen within the disappearance delay are kept. Example: delay 500,
                // entry last seen 800 ms ago is dropped; seen 500 ms ago is kept.
                if (age <= config.arConfig.resultDisappearanceDelayMs) {
                    frozenCacheEntries.add(copy);
                }
            }

            // Drawn from live state: current frame, current sizes and the surface's measured size.
            frozenFrameBitmap = ResultImageUtils.createArImage(
                    frozenResultBatches,
                    currentImage,
                    frozenCacheEntries,
                    currentRotation,
                    lastFrameWidth,
                    lastFrameHeight,
                    config.arConfig.nonSelectedLocationLineColor,
                    config.arConfig.nonSelectedLocationLineWidth,
                    config.arConfig.selectedLocationColor,
                    config.arConfig.headerTextColorSelected,
                    config.arConfig.headerTextColorNonSelected,
                    config.arConfig.headerShowMode,
                    config.arConfig.selectedLocationLineWidth,
                    config.arConfig.headerHeight,
                    config.arConfig.headerMinTextHeight,
                    config.arConfig.headerMaxTextHeight,
                    config.arConfig.headerVerticalTextMargin,
                    config.arConfig.headerHorizontalTextMargin,
                    config.arConfig.locationType,
                    getWidth(),
                    getHeight(),
                    cameraContainer.getSurfaceView().getMeasuredWidth(),
                    cameraContainer.getSurfaceView().getMeasuredHeight(),
                    config.arConfig.headerTextFormat,
                    config.getSyledexResolution()
            );

        } else {
            // — build the AR‐mode bitmap from the saved frozen state —
            frozenFrameBitmapAR = ResultImageUtils.createArImage(
                    frozenResultBatches,
                    frozenImage,
                    frozenCacheEntries,
                    savedRotation,
                    savedFrameWidth,
                    savedFrameHeight,
                    config.arConfig.nonSelectedLocationLineColor,
                    config.arConfig.nonSelectedLocationLineWidth,
                    config.arConfig.selectedLocationColor,
                    config.arConfig.headerTextColorSelected,
                    config.arConfig.headerTextColorNonSelected,
                    config.arConfig.headerShowMode,
                    config.arConfig.selectedLocationLineWidth,
                    config.arConfig.headerHeight,
                    config.arConfig.headerMinTextHeight,
                    config.arConfig.headerMaxTextHeight,
                    config.arConfig.headerVerticalTextMargin,
                    config.arConfig.headerHorizontalTextMargin,
                    config.arConfig.locationType,
                    getWidth(),
                    getHeight(),
                    measuredWidth,
                    measuredHeight,
                    config.arConfig.headerTextFormat,
                    config.getSyledexResolution()
            );
        }

        // The image view is rebuilt on every call. frozenImageView is static, so this reference is
        // shared by every SyledexView instance.
        if (frozenFrameBitmap != null) {
            // — Create the ImageView overlay —
            frozenImageView = new ImageView(getContext());
            // CENTER_CROP matches the preview's crop of the larger surface.
            frozenImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Sized to the view size saved at freeze time.
            frozenImageView.setLayoutParams(
                    new LayoutParams(savedViewWidth, savedViewHeight)
            );
            // A high Z draws it above the camera container.
            frozenImageView.setZ(99f);

            // The first freeze shows the snapshot; later calls while frozen show the rebuilt AR
            // bitmap.
            if (!frozen){
                frozenImageView.setImageBitmap(frozenFrameBitmap);
            } else {
                frozenImageView.setImageBitmap(frozenFrameBitmapAR);
            }

            // addView only when not attached, since a view can have one parent.
            if (frozenImageView.getParent() == null) {
                addView(frozenImageView);
            }
            // Brought in front of the other children as well.
            frozenImageView.bringToFront();
            // Clickable and focusable so touches land on the frozen view.
            frozenImageView.setClickable(true);
            frozenImageView.setFocusable(true);

            // — Attach a GestureDetector so single tap re‐toggles AR locations —
            final GestureDetector tapDetector = new GestureDetector(
                    getContext(),
                    new GestureDetector.SimpleOnGestureListener() {
                        // Double tap on the frozen view: on a visible frozen box it toggles that
                        // box's selection; anywhere else it brightens the frozen bitmaps and
                        // restarts scanning, as unfreezeScanning does.
                        @Override
                        public boolean onDoubleTap(MotionEvent e) {
                            // Blocked until onCameraOpened's delayed task sets previewReady; the
                            // event is still consumed.
                            if (!previewReady) {
                                return true;
                            }
                            float x = e.getX();
                            float y = e.getY();


                            // Only visible entries with points can be hit.
                            for (BarcodeCacheEntry cacheEntry : frozenCacheEntries) {
                                // Entries without a location or points are skipped.
                                if (!cacheEntry.isVisible || cacheEntry.currentLocation == null || cacheEntry.currentLocation.points == null) {
                                    continue;
                                }

                                Syledex.BKLocation loc = cacheEntry.currentLocation;

                                // hit test against the frozen location
                                if (isPointInsideLocation(x, y, loc, frozenImage.width, frozenImage.height, measuredWidth, measuredHeight)) {
                                    // Same logic as single tap for AR mode toggle
                                    toggleCacheSelectionAt(x, y);
                                    // toggleCacheSelectionAt redraws the frozen bitmap and
                                    // handleTapAt updates the selection sets and emits.
                                    handleTapAt(x, y);
                                    // Only the first hit box is handled.
                                    return true;
                                }
                            }

                            // Brightens once per freeze, as in unfreezeScanning.
                            if (!frozenOverlayDrawn) {
                                if (frozenFrameBitmapAR != null) {
                                    Canvas canvasAR = new Canvas(frozenFrameBitmapAR);
                                    Paint paintAR = new Paint();
                                    ColorMatrix colorMatrixAR = new ColorMatrix(new float[]{
                                            1.3f, 0,    0,    0, 0,
                                            0,    1.3f, 0,    0, 0,
                                            0,    0,    1.3f, 0, 0,
                                            0,    0,    0,    1, 0
                                    });
                                    paintAR.setColorFilter(new ColorMatrixColorFilter(colorMatrixAR));
                                    canvasAR.drawBitmap(frozenFrameBitmapAR, 0, 0, paintAR);
                                    frozenImageView.postInvalidate();
                                    frozenOverlayDrawn = true;
                                }

                                // The snapshot bitmap is brightened as well.
                                Canvas canvas = new Canvas(frozenFrameBitmap);
                                Paint paint = new Paint();
                                ColorMatrix colorMatrix = new ColorMatrix(new float[]{
                                        1.3f, 0,    0,    0, 0,
                                        0,    1.3f, 0,    0, 0,
                                        0,    0,    1.3f, 0, 0,
                                        0,    0,    0,    1, 0
                                });
                                paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
                                canvas.drawBitmap(frozenFrameBitmap, 0, 0, paint);
                                frozenImageView.postInvalidate();
                                frozenOverlayDrawn = true;
                            }

                            // restore cameraManager state and re-enable scanning
                            cameraManager.getCameraParams();

                            // A zoom of 1 is left as the default.
                            if (zoomFactor != 1.0f) {
                                cameraManager.setInitialZoom(zoomFactor);
                            }

                            // Re-enables decoding before restarting the session.
                            scanCycleListener.enable();
                            // The camera was closed by the freeze, so this schedules a reopen and
                            // replays the scan once the camera is ready.
                            startScanning(resultCallbackRef.get());

                            // clear flags
                            pendingUnfreeze = false;
                            // Cleared after startScanning, which has already done the same.
                            frozen           = false;
                            // Further frozen double taps are ignored until the camera has opened.
                            previewReady     = false;

                            return true; // event fully consumed
                        }

                        // Called only after the double-tap timeout has passed, so the first tap of
                        // a double tap does not also toggle a box.
                        @Override
                        public boolean onSingleTapConfirmed(MotionEvent e) {
                            float x = e.getX();
                            float y = e.getY();

                            // Bitmap redraw first, then the selection sets and emission.
                            toggleCacheSelectionAt(x, y);
                            handleTapAt(x, y);

                            return true;
                        }
                    }
            );


            // Every touch on the frozen view goes to its own detector.
            frozenImageView.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returns whatever the detector reports for this event.
                    return tapDetector.onTouchEvent(event);
                }
            });
        } else {
            // No frozen view is created when the snapshot could not be drawn.
            Log.e("FrozenImage", "❌ Frozen frame is null.");
        }
    }

    /**
     * Stops the preview when one is running, moves the state to CAMERA_NOT_READY in every case,
     * and hides the container on the main thread.
     */
    private void hideCameraPreview() {
        // The check runs before the state is changed below.
        if (this.isPreviewActive()) {
            this.cameraManager.stopCameraPreview(false);
        }
        // Leaving a preview state makes previewFrameReceived stop decoding and stop refreshing
        // overlays.
        this.state = SyledexState.CAMERA_NOT_READY;

        // Posted so the visibility change runs on the main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                cameraContainer.setVisibility(INVISIBLE);
            }
        });
    }

    /**
     * Same teardown as stopScanning without the session-end emit; thumbnails, thumbnailsByText and
     * interactiveSelectedTexts are left as they are.
     */
    private void resetScanSession() {
        acceptingResults = true;
        resultLimitReached = false;

        try {
            scanCycleListener.disable();
        } catch (Throwable ignored) {}

        try {
            stopOverlayLoop();
        } catch (Throwable ignored) {}

        // Clears the overlay manager's drawn state before the lists are cleared.
        overlayManager.reset();

        // Any frozen session ends here.
        frozen = false;

        try { thumbnailTexts.clear(); } catch (Throwable ignored) {}
        try { removeFrozenView(); } catch (Throwable ignored) {}
        try { cacheEntries.clear(); } catch (Throwable ignored) {}
        try { frozenCacheEntries.clear(); } catch (Throwable ignored) {}
        try { selectedTexts.clear(); } catch (Throwable ignored) {}
        try { selectedResults.clear(); } catch (Throwable ignored) {}
        try { emittedResults.clear(); } catch (Throwable ignored) {}
        try { removedResults.clear(); } catch (Throwable ignored) {}



        recentResults = new ArrayList<>();
        resultsPaused = false;

        try { releaseScannerStats(); } catch (Throwable ignored) {}
        scanning = false;

        // Forcing PREVIEW_ACTIVE makes hideCameraPreview stop a running preview before it sets
        // CAMERA_NOT_READY.
        if (isPreviewActive() || cameraOpened) {
            state = SyledexState.PREVIEW_ACTIVE;
            cameraStarting = false;

            try { overlayManager.removeLocationOverlay(); } catch (Throwable ignored) {}
            try { overlayManager.removeROIOverlay(); } catch (Throwable ignored) {}
            try { hideCameraPreview(); } catch (Throwable ignored) {}
            try { cameraManager.closeCamera(); } catch (Throwable ignored) {}

            cameraOpened = false;
        }

        // Zoom goes back to 1 for the next open; the zoomFactor field is unchanged.
        try { cameraManager.setInitialZoom(1.0f); } catch (Throwable ignored) {}
    }

    /**
     * Invalidates the timers before dropping the reference, so no callback fires later from a
     * released object.
     */
    private void releaseScannerStats() {
        if (this.scannerStats != null) {
            // No-op when no stats exist, so callers may call it freely.
            this.scannerStats.invalidateTimers();
            this.scannerStats = null;
        }
    }

    /**
     * Shows a notice over the preview when no decoder is enabled and removes it otherwise; runs on
     * every decoding frame.
     */
    private void updateNoDecodersText() {
        if (this.config.getDecoderConfig().GetEnabledDecoders().length == 0) {
            this.overlayManager.addNoActiveDecodersText();
        } else {
            this.overlayManager.removeNoActiveDecodersText();
        }
    }

    /**
     * Vibrates for 150 ms when enabled and a vibrator was obtained.
     */
    private void vibrateOnSuccess() {
        if (config != null && config.isVibrateOnSuccessEnabled() && vibrator != null) {
            // Cancelling first restarts the vibration for each success instead of overlapping.
            vibrator.cancel();
            vibrator.vibrate(150);
        }
    }

    /**
     * Removes the frozen view only when it is attached; the static reference itself is kept.
     */
    private void removeFrozenView() {
        if (frozenImageView != null && frozenImageView.getParent() != null) {

            removeView(frozenImageView);
            // Reset so the next freeze brightens its bitmaps again.
            frozenOverlayDrawn = false;
        }
    }

    /** Creates the live-preview gesture detector used for AR tap selection and double-tap freezing. */
    private void setupGestureDetector() {
        // Built for the live preview; the container's touch listener feeds it only in interactive
        // AR modes while decoding.
        gestureDetector = new GestureDetector(getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    // Double tap on the live preview freezes it, unless the tap lands on a visible
                    // box.
                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        float x = e.getX();
                        float y = e.getY();
                        // Ignored in close-session mode, when double-tap freezing is disabled, or
                        // when already frozen; the event is still consumed.
                        if (config.isCloseSessionOnResultEnabled()
                                || !config.arConfig.doubleTapToFreezeEnabled
                                || frozen) {
                            return true;
                        }

                        // Set when the tap hits a visible box of the last batch, in which case no
                        // freeze happens.
                        boolean insideScanned = false;
                        for (int i = 0; i < lastResults.length; i++) {
                            Syledex.BKLocation location = lastResults[i].location;
                            boolean isVisible = false;
                            // Visibility is looked up by text in the live cache; the first
                            // matching entry decides.
                            for (BarcodeCacheEntry entry : cacheEntries) {
                                if (entry.textualData.equals(lastResults[i].textualData)) {
                                    isVisible = entry.isVisible;
                                    break;
                                }
                            }
                            // Boxes not currently visible cannot block a freeze.
                            if (!isVisible) continue;

                            // Maps the location from the last decoded image size into the measured
                            // surface before testing.
                            if (isPointInsideLocation(x, y, location,
                                    lastImageWidth, lastImageHeight,
                                    measuredWidth, measuredHeight)) {
                                insideScanned = true;
                                break;
                            }
                        }

                        // Same freeze sequence as freezeScanning, without its mode check, since
                        // this detector exists only in interactive modes.
                        if (!insideScanned) {
                            scanCycleListener.disable();
                            stopOverlayLoop();
                            recentResults = new ArrayList<>();
                            resultsPaused = false;
                            releaseScannerStats();
                            scanning = false;

                            // Forcing PREVIEW_ACTIVE makes hideCameraPreview stop a running
                            // preview before closing the camera.
                            if (isPreviewActive() || cameraOpened) {
                                state = SyledexState.PREVIEW_ACTIVE;
                                cameraStarting = false;
                                overlayManager.removeLocationOverlay();

                                overlayManager.removeROIOverlay();
                                hideCameraPreview();
                                cameraManager.closeCamera();
                                cameraOpened = false;
                            }

                            // Runs before frozen is set, so it takes the snapshot branch.
                            renderFrozenFrame();
                            frozen = true;
                            // notifyResults now reads frozenCacheEntries until the session is
                            // unfrozen.
                            pendingUnfreeze = true;
                        }

                        // Consumed in every case.
                        return true;
                    }
                    // Single tap on the live preview toggles the selection of the first visible
                    // box it hits, per AR mode, and emits.
                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        // Once the result limit is reached taps are not handled until
                        // acceptingResults is reset.
                        if (!acceptingResults) return false;

                        float tapX = e.getX();
                        float tapY = e.getY();

                        // No batch yet means nothing can be hit.
                        if (lastResults != null && lastResults.length != 0){

                            // find which location was tapped
                            for (int idx = 0; idx < lastResults.length; idx++) {
                                if (idx >= lastResults.length) {
                                    Log.w("Gesture", "Tap index " + idx +
                                            " out of bounds for resultSyledex length "
                                            + lastResults.length);
                                    return false;
                                }
                                Syledex.BKLocation location = lastResults[idx].location;

                                // only hit-test boxes that are currently visible
                                boolean isVisible = false;
                                // The first cache entry with the same text decides visibility.
                                for (BarcodeCacheEntry entry : cacheEntries) {
                                    if (entry.textualData.equals(lastResults[idx].textualData)) {
                                        isVisible = entry.isVisible;
                                        break;
                                    }
                                }
                                if (!isVisible) continue;

                                // Same mapping as the double-tap test: last image size into the
                                // measured surface.
                                if (isPointInsideLocation(
                                        tapX, tapY, location,
                                        lastImageWidth, lastImageHeight,
                                        measuredWidth, measuredHeight
                                )) {
                                    String textualData = lastResults[idx].textualData;

                                    // InteractiveDisabled: the tap toggles the code in
                                    // selectedTexts and selectedResults, then the whole selection
                                    // is emitted.
                                    if (config.arConfig.getARMode() == SyledexARMode.InteractiveDisabled) {
                                        // Already selected: deselect and remove its thumbnail
                                        // state.
                                        if (selectedTexts.contains(textualData)) {
                                            selectedTexts.remove(textualData);
                                            thumbnailTexts.remove(textualData);

                                            // Removes only the first result with this text.
                                            Iterator<Syledex.Result> iterator = selectedResults.iterator();
                                            while (iterator.hasNext()) {
                                                final Syledex.Result iterResult = iterator.next();
                                                if (textualData.equals(iterResult.textualData)) {
                                                    iterator.remove();
                                                    break;
                                                }
                                            }

                                            // Thumbnails are kept only for session-end emission,
                                            // so only then is one removed.
                                            if (config.arConfig.emitResultsAtSessionEndOnly) {
                                                Bitmap bitmap = thumbnailsByText.remove(textualData);
                                                if (bitmap != null) {
                                                    thumbnails.remove(bitmap);
                                                }
                                            }

                                        } else {
                                            // Newly selected: beep, add the result and maybe close
                                            // the limit.
                                            selectedTexts.add(textualData);
                                            playBeepIfEnabled();
                                            selectedResults.add(lastResults[idx]);
                                            // Equality check: taps stop being accepted when the
                                            // selection count reaches the limit exactly. Example:
                                            // limit 3, the third selection sets acceptingResults
                                            // to false.
                                            if (config.arConfig.resultLimit == selectedTexts.size()) {
                                                acceptingResults = false;
                                            }



                                            // Thumbnails are built at tap time only for
                                            // session-end emission.
                                            if (config.arConfig.emitResultsAtSessionEndOnly) {

                                                // One thumbnail per code; a code that already has
                                                // one is skipped.
                                                if (!thumbnailsByText.containsKey(textualData)) {
                                                    try {
                                                        if (lastImage != null && lastImage.pixels != null && lastImage.pixels.length > 1) {
                                                            Bitmap fullThumb = ResultImageUtils.toThumbnail(lastImage);
                                                            if (fullThumb != null && fullThumb.getWidth() > 0 && fullThumb.getHeight() > 0) {

                                                                // Crop area preference: the "picture" extra, then
                                                                // "main", then the result's own location.
                                                                Syledex.BKLocation loc = null;
                                                                if (lastResults[idx].getLocationFromExtras("picture") != null) {
                                                                    loc = lastResults[idx].getLocationFromExtras("picture");
                                                                } else if (lastResults[idx].getLocationFromExtras("main") != null) {
                                                                    loc = lastResults[idx].getLocationFromExtras("main");
                                                                } else {
                                                                    loc = lastResults[idx].location;
                                                                }

                                                                if (loc != null && loc.points != null) {
                                                                    // Blurred crop of the downscaled frame around the
                                                                    // chosen points; a null crop adds nothing.
                                                                    Bitmap blurredCrop = ResultImageUtils.createBlurredCrop(
                                                                            fullThumb,
                                                                            loc.points,
                                                                            10f,
                                                                            0.010f,
                                                                            0,
                                                                            getContext()
                                                                    );
                                                                    if (blurredCrop != null) {
                                                                        thumbnailsByText.put(textualData, blurredCrop);
                                                                        thumbnails.add(blurredCrop);
                                                                        thumbnailTexts.add(textualData);
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    } catch (Exception ex) {
                                                        Log.e("Gesture", "Failed to build thumbnail for: " + textualData, ex);
                                                    }
                                                }
                                            }
                                        }
                                        // Emits the current selection after every tap,
                                        // deselections included.
                                        emitResults(selectedResults, lastImage);
                                    } else if (config.arConfig.getARMode() == SyledexARMode.InteractiveEnabled) {

                                        // InteractiveEnabled keeps a separate tapped set;
                                        // notifyWithResultLimit draws codes in it even beyond the
                                        // limit.
                                        if (interactiveSelectedTexts.contains(textualData)) {
                                            interactiveSelectedTexts.remove(textualData);
                                        } else {
                                            interactiveSelectedTexts.add(textualData);
                                        }

                                        // Deselecting records the result in removedResults so the
                                        // overlay loop does not re-add it, and drops it from
                                        // emittedResults.
                                        if (selectedTexts.contains(textualData)) {
                                            selectedTexts.remove(textualData);
                                            // filterNewResults skips texts in removedResults.
                                            removedResults.add(lastResults[idx]);
                                            // Only the first emitted result with this text is
                                            // removed.
                                            removeResultFromList(textualData);
                                            thumbnailTexts.remove(textualData);

                                            Iterator<Syledex.Result> iterator = selectedResults.iterator();
                                            while (iterator.hasNext()) {
                                                final Syledex.Result iterResult = iterator.next();
                                                if (iterResult.textualData.equals(textualData)) {
                                                    iterator.remove();
                                                    break;
                                                }

                                            }
                                        } else {
                                            // Selecting adds the result to both selectedResults
                                            // and emittedResults.
                                            selectedTexts.add(textualData);
                                            playBeepIfEnabled();
                                            selectedResults.add(lastResults[idx]);

                                            // emittedResults is what dispatchResults delivers
                                            // below.
                                            emittedResults.add(lastResults[idx]);

                                            // Thumbnails are built only for session-end emission.
                                            if (config.arConfig.emitResultsAtSessionEndOnly) {

                                                if (!thumbnailsByText.containsKey(textualData)) {
                                                    try {
                                                        if (lastImage != null && lastImage.pixels != null && lastImage.pixels.length > 1) {
                                                            Bitmap fullThumb = ResultImageUtils.toThumbnail(lastImage);
                                                            if (fullThumb != null && fullThumb.getWidth() > 0 && fullThumb.getHeight() > 0) {

                                                                Syledex.BKLocation loc = null;
                                                                if (lastResults[idx].getLocationFromExtras("picture") != null) {
                                                                    loc = lastResults[idx].getLocationFromExtras("picture");
                                                                } else if (lastResults[idx].getLocationFromExtras("main") != null) {
                                                                    loc = lastResults[idx].getLocationFromExtras("main");
                                                                } else {
                                                                    loc = lastResults[idx].location;
                                                                }

                                                                if (loc != null && loc.points != null) {
                                                                    Bitmap blurredCrop = ResultImageUtils.createBlurredCrop(
                                                                            fullThumb,
                                                                            loc.points,
                                                                            10f,
                                                                            0.010f,
                                                                            0,
                                                                            getContext()
                                                                    );
                                                                    if (blurredCrop != null) {
                                                                        thumbnailsByText.put(textualData, blurredCrop);
                                                                        thumbnails.add(blurredCrop);
                                                                        thumbnailTexts.add(textualData);
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    } catch (Exception ex) {
                                                        Log.e("Gesture", "Failed to build thumbnail for: " + textualData, ex);
                                                    }
                                                }
                                            }
                                        }


                                        // Removes the thumbnail when the code ended up deselected
                                        // in this tap.
                                        if (config.arConfig.emitResultsAtSessionEndOnly && !selectedTexts.contains(textualData)){
                                            Bitmap bitmap = thumbnailsByText.remove(textualData);
                                            if (bitmap != null) {
                                                thumbnails.remove(bitmap);
                                            }
                                        }
                                        // Delivers all emitted results after each tap.
                                        dispatchResults(emittedResults, lastImage);
                                    }

                                    // Only the first hit box is handled.
                                    return true;
                                }
                            }
                        }

                        return false; // no touch handled
                    }
                }
        );
    }

    /**
     * True only in CAMERA_READY, not while previewing or decoding.
     */
    private boolean isCameraReady() {
        return this.state == SyledexState.CAMERA_READY;
    }

    /**
     * Both preview-only and decoding count as an active preview.
     */
    private boolean isPreviewActive() {
        return this.state == SyledexState.PREVIEW_ACTIVE || this.state == SyledexState.DECODING_ACTIVE;
    }

    // Resume pending actions
    private void resumePendingActions() {
        // Stored flash and zoom queries are answered whatever the camera state.
        this.notifyPendingCallbacks();

        // Replays only in CAMERA_READY, so after a failed open the flags are just cleared below.
        if (isCameraReady()) {
            // A pending scan wins over a pending camera start, since startScanning starts the
            // camera itself.
            if (this.pendingScanStart && config != null) {
                startScanning(resultCallbackRef.get());
            } else if (this.pendingCameraStart) {
                startCamera();
            }
        }

        // Cleared in every case, so each pending request is replayed at most once.
        this.pendingScanStart = false;
        this.pendingCameraStart = false;
    }

    // Notify pending callbacks
    private void notifyPendingCallbacks() {
        // Each notify method does nothing when its holder is null.
        this.notifyFlashAvailable(flashCallbackRef);
        this.notifyMaxZoomAvailable(maxZoomCallbackRef);
    }


    // Listeners
    void handleDecodedResults(Syledex.Result[] result, Syledex.BKImage decodedImage) {

        // Entry point for decoded batches. It records the surface size used by later hit tests and
        // appends every batch to frozenResultBatches, dropping the earlier batches whose codes all
        // come again in it. The list is replaced, not changed, as render tasks on the executor may
        // be reading it. Results are acted on only while DECODING_ACTIVE.
        measuredWidth = cameraContainer.getSurfaceView().getMeasuredWidth();
        measuredHeight = cameraContainer.getSurfaceView().getMeasuredHeight();

        // A batch with no image zeroes the stored image size and skips all handling below.
        if (decodedImage != null) {
            this.lastImageWidth = decodedImage.width;
            this.lastImageHeight = decodedImage.height;
            this.frozenSourceImage = decodedImage;

            // Works on a copy and swaps it in, so tasks already holding the old list keep an
            // unchanged list.
            ArrayList<Syledex.Result[]> batches = new ArrayList<>(this.frozenResultBatches);
            // Drops each older batch whose codes all appear in the new batch. Example: history
            // [[A,B],[C]] and new [A,B,D] gives [[C],[A,B,D]]. An empty batch always matches, so
            // it is dropped.
            batches.removeIf(batch -> Arrays.stream(batch).allMatch(old ->
                    Arrays.stream(result).anyMatch(r -> Objects.equals(r.textualData, old.textualData))));
            batches.add(result);
            // Swapped in as a new list reference.
            this.frozenResultBatches = batches;

            // Batches that arrive outside DECODING_ACTIVE only update the image size and history.
            if (state == SyledexState.DECODING_ACTIVE) {
                Syledex.BKLocation[] locations = ResultImageUtils.extractLocations(result);
                // Without locations the batch is ignored and the stop-loop reschedule below is
                // skipped.
                if (locations == null || locations.length == 0) {
                    Log.e("TouchEvent", "No barcode locations available.");
                    return;
                }

                // Tap handlers hit-test this batch from now on.
                lastResults = result;
                lastImage = decodedImage;

                // Read by the overlay loop on its next tick.
                this.latestResults = result;
                this.latestImage = decodedImage;

                // Each code is added to allResults once, keeping the first Result seen for it.
                for (Syledex.Result r : result) {
                    if (!seenTexts.contains(r.textualData)) {
                        allResults.add(r);
                        seenTexts.add(r.textualData);
                    }
                }

                // Continuous AR modes let the overlay loop handle the batch; AR OFF and
                // close-session dispatch it at once.
                if (config.arConfig.getARMode() != SyledexARMode.OFF && !config.isCloseSessionOnResultEnabled()) {
                    if (!overlayLoopRunning) {
                        startOverlayLoop();
                    }
                    // overlayHandler will update locations + action states
                } else {
                    // dispatchResultArray updates the cache and delivers or draws the batch.
                    dispatchResultArray(result, decodedImage);
                }
                if (config != null) {
                    // Close-session mode drops to PREVIEW_ACTIVE, so later frames are no longer
                    // decoded.
                    if (config.isCloseSessionOnResultEnabled()){
                        this.state = SyledexState.PREVIEW_ACTIVE;
                        this.playBeepIfEnabled();
                        this.vibrateOnSuccess();
                    }
                }
                // Marks results as paused after each handled batch; startScanning clears it.
                resultsPaused = true;
            }
            // Rescheduled on every batch with an image. Example: batches every 100 ms keep the
            // loop running; 500 ms without one stops it.
            stopHandler.removeCallbacks(stopOverlayTask);
            stopOverlayTask = new Runnable() { @Override public void run() { stopOverlayLoop(); } };
            // Runs on the main looper.
            stopHandler.postDelayed(stopOverlayTask, 500);

        } else {
            // Zero sizes mark that no image is available for hit tests.
            this.lastImageWidth = 0;
            this.lastImageHeight = 0;
            this.frozenSourceImage = null;

            Log.w(LOG_TAG, "Received null decodedImage");
        }

    }

    /**
     * Updates the live cache from the batch, builds the location list, then either draws and
     * delivers it or, in close-session mode, pauses and delivers.
     */
    private void dispatchResultArray(Syledex.Result[] result, Syledex.BKImage decodedImage) {
        // Without config the session is stopped and the raw batch delivered without locations.
        if (config == null) {
            this.stopScanning();
            this.notifyResults(result, null, decodedImage);
        } else {
            // 1) Update all cache entries (detection timestamps, locations, selection state)
            for (Syledex.Result d : result) {
                // Existing entries get a fresh timestamp and location; new codes get a new
                // visible, unselected entry.
                boolean found = false;
                for (BarcodeCacheEntry e : cacheEntries) {
                    if (e.textualData.equals(d.textualData)) {
                        // Detection time is the moment the batch is dispatched.
                        e.lastDetectedTime = System.currentTimeMillis();
                        e.currentLocation = d.location;
                        e.targetLocation = d.location;
                        found = true;

                        break;
                    }
                }
                // Entries are keyed by textual data, so each code has one entry.
                if (!found) {
                    BarcodeCacheEntry e = new BarcodeCacheEntry();
                    e.textualData = d.textualData;
                    e.currentLocation = d.location;
                    e.targetLocation = d.location;

                    e.barcodeType     = d.barcodeTypeName;
                    e.lastDetectedTime = System.currentTimeMillis();
                    e.isSelected    = false;
                    e.isVisible       = true;

                    cacheEntries.add(e);
                }
            }
            // Selection comes only from selectedTexts, overriding the value set above.
            for (BarcodeCacheEntry e : cacheEntries) {
                if (selectedTexts.contains(e.textualData)) {
                    e.isSelected = true;
                } else {
                    e.isSelected = false;
                }

            }
            // Locations are extracted only when boxes are shown on the preview or drawn into an
            // image result.
            Syledex.BKLocation[] locations = (config.isLocationInPreviewEnabled() || (resultCallbackRef.get() != null && config.isImageResultEnabled() && config.isLocationInImageResultEnabled()))
                    ? ResultImageUtils.extractLocations(result)
                    : null;

            List<Syledex.BKLocation> tempLocations = new ArrayList<>();

            if (locations != null) {
                tempLocations.addAll(Arrays.asList(locations));
            }

            // Extra locations of the first result are appended in this key order, then its own
            // location. Example: a result with a "main" extra gives the batch locations, then
            // main, then its core location again.
            String[] locationKeys = { "signature", "picture", "document", "main" };
            for (String key : locationKeys) {
                Syledex.BKLocation loc = result[0].getLocationFromExtras(key);
                if (loc != null) {
                    tempLocations.add(loc);
                }
            }

            // Added when present, even if already among the extracted locations.
            Syledex.BKLocation coreLocation = result[0].location;

            if (coreLocation != null) {
                tempLocations.add(coreLocation);
            }

            // Final array passed to drawing and to notifyResults.
            final Syledex.BKLocation[] finalLocations = tempLocations.toArray(new Syledex.BKLocation[0]);

            // Stays null outside close-session mode, so drawing then has no animation callback.
            BKDAnimationListener listener = null;
            // In close-session mode results are delivered when the box animation starts:
            // pauseScanning stops further handling and notifyResults sends the batch.
            if (config.isCloseSessionOnResultEnabled()) {

                // The callback runs when the overlay animation starts.
                listener = new BKDAnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        pauseScanning();
                        notifyResults(result, finalLocations, decodedImage);
                    }
                };
            }

            // Boxes are drawn on the preview only with locations and an image.
            if (config.isLocationInPreviewEnabled() && (locations != null && locations.length > 0) && decodedImage != null) {
                // Drawing maps into the surface's measured size.
                int viewWidth = cameraContainer.getSurfaceView().getMeasuredWidth();
                int viewHeight = cameraContainer.getSurfaceView().getMeasuredHeight();

                // Close-session mode draws even with duplicates hidden: its listener delivers.
                if (config.getShowDuplicatesLocations() || config.isCloseSessionOnResultEnabled()){


                    overlayManager.drawResultsLocations(decodedImage.width, decodedImage.height, viewWidth, viewHeight, finalLocations, config.getLocationLineColor(), config.getLocationLineWidth(), listener);
                }

                // Outside close-session, delivery goes through the repeat filter; close-session
                // delivers from the animation listener instead.
                if (!config.isCloseSessionOnResultEnabled()) {

                    // Both location arguments receive the same array.
                    deliverFilteredResults(result, finalLocations,decodedImage, finalLocations, listener);
                }

                // Skips the no-preview branch below.
                return;
            } else {

                // Without preview boxes there is no animation to wait for.
                if (config.isCloseSessionOnResultEnabled()) {
                    this.pauseScanning();                                      // hides live feed
                    this.notifyResults(result, finalLocations, decodedImage);  // captures the frame with final boxes
                } else {
                    // Same filtered delivery as above, without drawing.
                    this.deliverFilteredResults(result, finalLocations, decodedImage, finalLocations, listener);
                }
            }
        }
    }




    /**
     * Appends only unseen barcodes to emittedResults & dispatch.
     */
    private void appendResults(Syledex.Result[] results, Syledex.BKImage image) {
        // 1) Filter out any results we already emitted
        List<Syledex.Result> newOnes = filterNewResults(results);

        // New codes are added before dispatching, so dispatchResults receives the full accumulated
        // list.
        emittedResults.addAll(newOnes);
        // Thumbnails are collected only for session-end emission.
        if (config.arConfig.emitResultsAtSessionEndOnly) {
            buildThumbnails(newOnes, image);
        }
        // Nothing is dispatched when no new code arrived or after the limit was reached.
        if (!newOnes.isEmpty() && !resultLimitReached) {
            dispatchResults(emittedResults, image);
        }


    }

    /** call this from your single-tap handler */
    private void handleTapAt(float x, float y) {

        // Nothing to hit-test without both lists.
        if (frozenCacheEntries == null || cacheEntries == null) {
            return;
        }
        // Hit-tests the frozen copies against the frozen image size; only the first box hit is
        // handled.
        for (BarcodeCacheEntry cacheEntry : frozenCacheEntries) {
            // Entries without a location are skipped.
            if (cacheEntry.currentLocation != null && isPointInsideLocation( x, y, cacheEntry.currentLocation, frozenImage.width, frozenImage.height, measuredWidth, measuredHeight)) {
                final String textualData = cacheEntry.textualData;

                // InteractiveEnabled: toggles the tapped set, then selects or deselects the code
                // in the shared lists and dispatches.
                if (config.arConfig.getARMode() == SyledexARMode.InteractiveEnabled) {
                    // The tapped set is toggled on every hit.
                    if (interactiveSelectedTexts.contains(textualData)) {
                        interactiveSelectedTexts.remove(textualData);
                    } else {
                        interactiveSelectedTexts.add(textualData);
                    }

                    // The Result comes from the last live batch when it holds this code.
                    Syledex.Result resData = null;
                    for (Syledex.Result r : lastResults) {
                        if (r.textualData.equals(textualData)) {
                            resData = r;
                            break;
                        }
                    }
                    // Otherwise a Result carrying only the text stands for it.
                    if (resData == null) {
                        resData = new Syledex.Result();
                        resData.textualData = textualData;
                    }

                    // Deselect: removes the code from the selection and thumbnails and records it
                    // in removedResults.
                    if (selectedTexts.contains(textualData)) {
                        selectedTexts.remove(textualData);
                        thumbnailTexts.remove(textualData);

                        // Keeps the overlay loop from re-adding the code.
                        removedResults.add(resData);
                        removeResultFromList(textualData);

                        // Thumbnails are kept only for session-end emission.
                        if (config.arConfig.emitResultsAtSessionEndOnly) {
                            Bitmap bitmap = thumbnailsByText.remove(cacheEntry.textualData);
                            if (bitmap != null) {
                                thumbnails.remove(bitmap);
                            }
                        }

                        // Removes only the first selected result with this text.
                        Iterator<Syledex.Result> it = selectedResults.iterator();
                        while (it.hasNext()) {
                            final Syledex.Result r = it.next();
                            if (r.textualData.equals(textualData)) {
                                it.remove();
                                break;
                            }

                        }
                    } else {

                        // Select: beep, then add to both selectedResults and emittedResults.
                        selectedTexts.add(textualData);
                        playBeepIfEnabled();

                        // The same Result object goes into both lists.
                        selectedResults.add(resData);

                        emittedResults.add(resData);

                        // Thumbnails are built only for session-end emission.
                        if (config.arConfig.emitResultsAtSessionEndOnly) {

                            // One thumbnail per code.
                            if (!thumbnailsByText.containsKey(cacheEntry.textualData)) {
                                try {
                                    if (lastImage != null && lastImage.pixels != null && lastImage.pixels.length > 1) {
                                        Bitmap fullThumb = ResultImageUtils.toThumbnail(lastImage);
                                        if (fullThumb != null && fullThumb.getWidth() > 0 && fullThumb.getHeight() > 0) {

                                            Syledex.BKLocation loc = null;

                                            // The loop does not break, so if several results share
                                            // the text, the last one's location is used.
                                            for (Syledex.Result result : lastResults) {
                                                if (!result.textualData.equals(cacheEntry.textualData)) continue;

                                                if (result.getLocationFromExtras("picture") != null) {
                                                    loc = result.getLocationFromExtras("picture");
                                                } else if (result.getLocationFromExtras("main") != null) {
                                                    loc = result.getLocationFromExtras("main");
                                                } else {
                                                    loc = result.location;
                                                }


                                            }

                                            // No crop without points.
                                            if (loc != null && loc.points != null) {
                                                Bitmap blurredCrop = ResultImageUtils.createBlurredCrop(
                                                        fullThumb,
                                                        loc.points,
                                                        10f,
                                                        0.010f,
                                                        0,
                                                        getContext()
                                                );
                                                if (blurredCrop != null) {
                                                    thumbnailsByText.put(cacheEntry.textualData, blurredCrop);
                                                    thumbnails.add(blurredCrop);
                                                    thumbnailTexts.add(cacheEntry.textualData);
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception ex) {
                                    Log.e("Gesture", "Failed to build thumbnail for: " + cacheEntry.textualData, ex);
                                }
                            }
                        }
                    }

                    // Delivers all emitted results, as a live tap does.
                    dispatchResults(emittedResults, lastImage);

                    // Only one hit is handled.
                    return;
                }


                // InteractiveDisabled: toggles the live entry's selection and selectedTexts, then
                // rebuilds selectedResults from allResults and emits it.
                if (config.arConfig.getARMode() == SyledexARMode.InteractiveDisabled) {

                    // The live entry is flipped too, so the live overlay matches after unfreeze.
                    for (BarcodeCacheEntry liveCacheEntry : cacheEntries) {
                        if (liveCacheEntry.textualData.equals(cacheEntry.textualData)) {
                            liveCacheEntry.isSelected = !liveCacheEntry.isSelected;
                            break;
                        }
                    }

                    // Not yet selected: select, beep and maybe build a thumbnail.
                    if (!selectedTexts.contains(cacheEntry.textualData)) {
                        selectedTexts.add(cacheEntry.textualData);
                        playBeepIfEnabled();

                        // Thumbnails are built only for session-end emission.
                        if (config.arConfig.emitResultsAtSessionEndOnly) {

                                if (!thumbnailsByText.containsKey(cacheEntry.textualData)) {
                                    try {
                                        if (lastImage != null && lastImage.pixels != null && lastImage.pixels.length > 1) {
                                            Bitmap fullThumb = ResultImageUtils.toThumbnail(lastImage);
                                            if (fullThumb != null && fullThumb.getWidth() > 0 && fullThumb.getHeight() > 0) {

                                                Syledex.BKLocation loc = null;
                                                // The loop does not break, so the last result with
                                                // this text supplies the crop points.
                                                for (Syledex.Result result : lastResults) {
                                                    if (!result.textualData.equals(cacheEntry.textualData)) continue;
                                                    if (result.getLocationFromExtras("picture") != null) {
                                                        loc = result.getLocationFromExtras("picture");
                                                    } else if (result.getLocationFromExtras("main") != null) {
                                                        loc = result.getLocationFromExtras("main");
                                                    } else {
                                                        loc = result.location;
                                                    }


                                                }

                                                if (loc != null && loc.points != null) {
                                                    Bitmap blurredCrop = ResultImageUtils.createBlurredCrop(
                                                            fullThumb,
                                                            loc.points,
                                                            10f,
                                                            0.010f,
                                                            0,
                                                            getContext()
                                                    );
                                                    if (blurredCrop != null) {

                                                        thumbnailsByText.put(cacheEntry.textualData, blurredCrop);
                                                        thumbnails.add(blurredCrop);
                                                        thumbnailTexts.add(cacheEntry.textualData);
                                                    }
                                                }
                                            }
                                        }
                                    } catch (Exception ex) {
                                        Log.e("Gesture", "Failed to build thumbnail for: " + cacheEntry.textualData, ex);
                                    }
                                }
                            }
                    } else {
                        // Already selected: deselect and drop its thumbnail state.
                        selectedTexts.remove(cacheEntry.textualData);

                        // The text removed here is the same as cacheEntry.textualData.
                        thumbnailTexts.remove(textualData);
                        if (config.arConfig.emitResultsAtSessionEndOnly) {
                            Bitmap bitmap = thumbnailsByText.remove(cacheEntry.textualData);
                            if (bitmap != null) {
                                thumbnails.remove(bitmap);
                            }
                        }
                    }

                    // Rebuilt from scratch, so its order follows allResults' first-seen order
                    // rather than tap order.
                    selectedResults.clear();

                    // Only codes still in selectedTexts are kept.
                    for (Syledex.Result r : allResults) {
                        if (selectedTexts.contains(r.textualData)) {

                            for (Syledex.Result lr : lastResults) {
                                if (lr.textualData.equals(r.textualData)) {
                                    // Refreshes the stored Result's location in place from the
                                    // last batch when the code is in it.
                                    r.location = lr.location;
                                    break;
                                }
                            }
                            selectedResults.add(r);
                        }
                    }

                    // Emits the whole selection after every frozen tap.
                    emitResults(selectedResults, lastImage);
                    return;
                }
            }
        }
    }

    /**
     * Maps the four location points from image coordinates into view coordinates for the current
     * display rotation, then tests the tap against the exact polygon (TIGHT or NONE) or a bounding
     * box padded by 20 px.
     */
    private boolean isPointInsideLocation(
            float tapX, float tapY,
            Syledex.BKLocation location,
            int resultImageWidth, int resultImageHeight,
            int measuredWidth, int measuredHeight
    ) {

        // A detached view has no display, so no tap can hit.
        Display display = getDisplay();
        if (display == null) return false;
        int rotation = display.getRotation();  // ROTATION_0, 90, 180, or 270

        // Scale from image pixels to surface pixels.
        float baseScale;
        // In the landscape rotations the frame's width lies along the surface width; in the
        // portrait rotations it lies along the surface height, hence measuredHeight over the image
        // width. Example: ROTATION_0, image 1920x1080, surface 1080x1920 gives scale 1.
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            baseScale = (float) measuredWidth / resultImageWidth;
        } else {
            baseScale = (float) measuredHeight / resultImageWidth;
        }

        // The surface may be larger than the view and centred, so half the overflow is subtracted.
        // Example: surface width 1200, view width 1080 gives offsetX 60.
        float offsetX = (measuredWidth  - getWidth())  / 2f;
        float offsetY = (measuredHeight - getHeight()) / 2f;

        // Exactly four points are read; locations are expected to have at least four.
        float[] xs = new float[4];
        float[] ys = new float[4];

        // Example for ROTATION_0 with image height 1080 and scale 1: point (100, 200) maps to
        // (880, 100) before the offset.
        for (int i = 0; i < 4; i++) {
            float ix, iy;
            // Each case swaps or mirrors the axes so the frame lines up with the screen at that
            // rotation.
            switch (rotation) {
                case Surface.ROTATION_90:
                    // 90° → (x', y')
                    ix = location.points[i].x;
                    iy = location.points[i].y;
                    break;
                case Surface.ROTATION_180:
                    // 180° → (y', W – x')
                    ix = location.points[i].y;
                    iy = resultImageWidth  - location.points[i].x;
                    break;
                case Surface.ROTATION_270:
                    // 270° → (W – x', H – y')
                    ix = resultImageWidth  - location.points[i].x;
                    iy = resultImageHeight - location.points[i].y;
                    break;
                case Surface.ROTATION_0:
                default:
                    // 0° → (H – y', x')
                    ix = resultImageHeight - location.points[i].y;
                    iy = location.points[i].x;
                    break;
            }
            // project into container coords
            xs[i] = ( ix * baseScale ) - offsetX;
            // Same scale on both axes keeps the aspect ratio.
            ys[i] = ( iy * baseScale ) - offsetY;
        }

        // now point‐in‐polygon / bounding‐box test in container coords:
        if (config.arConfig.locationType == SyledexARLocationType.TIGHT ||  config.arConfig.locationType == SyledexARLocationType.NONE) {
            // precise polygon test using a Region built from the location path:
            Path path = new Path();
            // Builds a closed path through the four mapped points.
            path.moveTo(xs[0], ys[0]);
            for (int i = 1; i < 4; i++) {
                path.lineTo(xs[i], ys[i]);
            }
            path.close();

            RectF bounds = new RectF();
            // Bounds of the path give the clip region for setPath.
            path.computeBounds(bounds, true);

            // Region.setPath rasterises the path into integer pixels within the clip.
            Region region = new Region();
            Region clip   = new Region(
                    (int)bounds.left,
                    (int)bounds.top,
                    (int)bounds.right,
                    (int)bounds.bottom
            );
            // The clip uses truncated bounds, so fractional edges are cut.
            region.setPath(path, clip);
            // The tap is truncated to whole pixels before the test.
            return region.contains((int)tapX, (int)tapY);
        } else {
            // Other location types test a box padded by 20 px on every side.
            float touchPadding = 20f;
            // bounding‐box test with touch padding
            float minX = Math.min(Math.min(xs[0], xs[1]), Math.min(xs[2], xs[3]));
            // Axis-aligned box of the four points.
            float maxX = Math.max(Math.max(xs[0], xs[1]), Math.max(xs[2], xs[3]));
            float minY = Math.min(Math.min(ys[0], ys[1]), Math.min(ys[2], ys[3]));
            float maxY = Math.max(Math.max(ys[0], ys[1]), Math.max(ys[2], ys[3]));

            // Example: box x 100..200, y 50..80; a tap at (85, 90) lies within the 20 px padding
            // and hits.
            return tapX >= (minX - touchPadding)
                    && tapX <= (maxX + touchPadding)
                    && tapY >= (minY - touchPadding)
                    && tapY <= (maxY + touchPadding);
        }
    }




    /**
     * Deep copy of a cache entry that is always marked selected; points are copied only when both
     * the location and its points are present.
     */
    private BarcodeCacheEntry cloneEntry(BarcodeCacheEntry original) {
        BarcodeCacheEntry copy = new BarcodeCacheEntry();
        copy.textualData = original.textualData;
        // Forced true so every cloned entry is drawn as selected in the result image.
        copy.isSelected = true;
        copy.isVisible = original.isVisible;
        copy.barcodeType = original.barcodeType;
        copy.lastDetectedTime = original.lastDetectedTime;
        copy.progress = original.progress;

        // Deep copy locations
        if (original.currentLocation != null && original.currentLocation.points != null) {
            // New point objects, so later changes to the original location do not affect the copy.
            copy.currentLocation = new Syledex.BKLocation();
            copy.currentLocation.points = new Syledex.BKPoint[original.currentLocation.points.length];
            for (int i = 0; i < original.currentLocation.points.length; i++) {
                Syledex.BKPoint p = original.currentLocation.points[i];
                copy.currentLocation.points[i] = new Syledex.BKPoint(p.x, p.y);
            }
        }
        // Same deep copy for the target location.
        if (original.targetLocation != null && original.targetLocation.points != null) {
            copy.targetLocation = new Syledex.BKLocation();
            copy.targetLocation.points = new Syledex.BKPoint[original.targetLocation.points.length];
            for (int i = 0; i < original.targetLocation.points.length; i++) {
                Syledex.BKPoint p = original.targetLocation.points[i];
                copy.targetLocation.points[i] = new Syledex.BKPoint(p.x, p.y);
            }
        }
        return copy;
    }

    /**
     * Returns the crop of the image around the points, or null when the image is empty, the points
     * are null or the crop throws IllegalArgumentException.
     */
    private Bitmap cropAroundPoints(Bitmap fullimage, Syledex.BKPoint[] points, Integer fillColor) {
        // Images with zero width or height are rejected before cropping.
        if (fullimage != null && points != null && fullimage.getWidth() > 0 && fullimage.getHeight() > 0) {
            try {
                return Syledex.BKImageUtils.cropBitmapFromLocationPoints(
                        fullimage,
                        points,
                        fillColor
                );
            } catch (IllegalArgumentException e) {
                // Logged; the method then returns null.
                Log.e("BitmapError", "Error cropping bitmap: " + e.getMessage());
            }
        } else {
            Log.e("BitmapError", "Invalid bitmap or points for cropping.");
        }
        // Callers must handle null; addImage logs and ignores a null bitmap.
        return null;
    }

    /**
     * Attaches a crop of the image around one named extra location as a named image of the result;
     * missing extras add nothing and errors are only logged.
     */
    private void addNamedCrop(Bitmap fullImage,
                              Syledex.Result result,
                              String locationKey,
                              String imageName) {
        try {
            // Only results carrying this extra get the image.
            if (result.getLocationFromExtras(locationKey) != null) {
                Bitmap cropped = cropAroundPoints(
                        fullImage,
                        result.getLocationFromExtras(locationKey).points,
                        0
                );
                // Attaches the crop under the given name to the result's images.
                addImage(
                        cropped,
                        imageName,
                        result.images,
                        new Syledex.Result[]{ result }
                );
            }
        } catch (Exception e) {
            Log.e("ImageProcessingError",
                    "Error processing " + imageName + " image: " + e.getMessage());
        }
    }

    /**
     * Drops repeats seen within the configured threshold, then beeps, vibrates and notifies only
     * when something is left; in AR OFF with duplicate locations hidden it also draws boxes for
     * that delivery.
     */
    private void deliverFilteredResults(Syledex.Result[] allResults,
                                        Syledex.BKLocation[] allLocations,
                                        Syledex.BKImage decodedImage,
                                        Syledex.BKLocation[] filteredLocations,
                                        BKDAnimationListener listener) {
        // 1) Filter out any repeats (based on textual data + timing threshold)
        Syledex.Result[] filtered = ResultImageUtils.filterRepeatedResults(
                recentResults,
                allResults,
                config.getThresholdBetweenDuplicatesScans()
        );

        // A batch made only of repeats produces no callback at all.
        if (filtered.length > 0) {
            // 2) Play any side effects (beep/vibrate)
            playBeepIfEnabled();
            // Vibration follows the beep for each delivery with new codes.
            vibrateOnSuccess();

            // 3) Notify
            notifyResults(filtered, allLocations, decodedImage);

            // When duplicates are hidden, boxes are drawn here only for deliveries with new codes,
            // since dispatchResultArray skipped drawing.
            if (config.arConfig.arMode == SyledexARMode.OFF && !config.getShowDuplicatesLocations()) {
                overlayManager.drawResultsLocations(
                        decodedImage.width,
                        decodedImage.height,
                        measuredWidth,
                        measuredHeight,
                        filteredLocations,
                        config.getLocationLineColor(),
                        config.getLocationLineWidth(),
                        listener
                );
            }
        }
    }

    /**
     * Counts the frame and hands it to the app's preview callback on the main thread; when nobody
     * takes it, the Image is closed so its buffer is released.
     */
    void relayPreviewFrame(byte[] data, int width, int height, int orientation, Image image) {
        // Counts only frames relayed here, not decoded ones.
        if (scannerStats != null) {
            scannerStats.incrementDPS();
        }
        // The frame is passed on as is; the byte array is not copied.
        if (previewCallbackRef != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    SyledexPreviewFramesCallback previewFramesCallback = previewCallbackRef.get();
                    if (previewFramesCallback != null) {
                        previewFramesCallback.previewFrameReceived(data, width, height, orientation, image);
                    } else if (image != null){
                        image.close();
                    }
                }
            });
        } else if (image != null){
            // No callback was ever set.
            image.close();
        }
    }

    /**
     * Recomputes the region of interest for the current geometry and redraws the ROI overlay when
     * the region or its style changed; runs on every previewing or decoding frame.
     */
    private void refreshOverlays(boolean isOrientationChange) {
        Display display = getDisplay();
        // Nothing to compute when detached or unconfigured.
        if (display == null || config == null) return;

        // The measured surface size can exceed the view size because the preview is cropped.
        int viewWidth = cameraContainer.getSurfaceView().getMeasuredWidth();
        int viewHeight = cameraContainer.getSurfaceView().getMeasuredHeight();

        // Recompute the region of interest for the current view geometry
        boolean updated = config.updateRegionOfInterest(
                isOrientationChange,
                display.getRotation(),
                this.getWidth(),
                this.getHeight(),
                viewWidth,
                viewHeight
        );

        // Paused sessions redraw with the scanning indicator hidden; otherwise it is shown.
        if (this.paused) {
            // Redraws only when the region moved or the line colour, width or background differ
            // from what the overlay shows.
            if (config.isRegionOfInterestVisible() && (updated || roiConfigChanged(config))) {
                // update the ROI overlay with the scanning indicator hidden
                overlayManager.updateROIOverlay(
                        config.getRegionOfInterest(),
                        config.getRoiLineColor(),
                        config.getRoiLineWidth(),
                        config.getRoiOverlayBackgroundColor(),
                        0,
                        Syledex.GetCustomOption(config.getDecoderConfig(), "single_line_scan"),
                        config.getScanningIndicatorColor(),
                        config.getScanningIndicatorWidth(),
                        config.getScanningIndicatorAnimation(),
                        false,
                        config.isScanningIndicatorAlwaysVisible()
                );
            }
        } else {
            // Same condition, with the indicator shown.
            if (config.isRegionOfInterestVisible() && (updated || roiConfigChanged(config))) {
                overlayManager.updateROIOverlay(
                        config.getRegionOfInterest(),
                        config.getRoiLineColor(),
                        config.getRoiLineWidth(),
                        config.getRoiOverlayBackgroundColor(),
                        0,
                        Syledex.GetCustomOption(config.getDecoderConfig(), "single_line_scan"),
                        config.getScanningIndicatorColor(),
                        config.getScanningIndicatorWidth(),
                        config.getScanningIndicatorAnimation(),
                        true,
                        config.isScanningIndicatorAlwaysVisible()
                );
            }
        }

    }

    /**
     * Compares the config's ROI style with the overlay's active values, so a style change triggers
     * a redraw even when the region did not move.
     */
    private boolean roiConfigChanged(SyledexConfig config) {
        return config.getRoiLineColor() != overlayManager.getROIActiveLineColor()
                || config.getRoiLineWidth() != overlayManager.getROIActiveLineWidth()
                || config.getRoiOverlayBackgroundColor() != overlayManager.getROIActiveOverlayBackgroundColor();
    }

    /**
     * Fires for every layout pass of the content view; it acts only when the previous bounds had
     * non-zero size and the width or height changed, so a first layout from empty bounds and plain
     * moves are ignored.
     */
    private final OnLayoutChangeListener layoutChangeListener = new OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Check for non-zero dimensions before handling configuration change.
            Rect newRect = new Rect(oldLeft, oldTop, oldRight, oldBottom);
            // Built from the new coordinates of this layout pass.
            Rect oldRect = new Rect(left, top, right, bottom);
            // cameraManager is null before initialize has run.
            if (cameraManager != null && newRect.width() > 0 && newRect.height() > 0 &&
                    (newRect.height() != oldRect.height() || newRect.width() != oldRect.width())) {
                // The surface is laid out again for the new size before the camera orientation is
                // updated.
                cameraContainer.getSurfaceView().requestLayout();
                // Camera output orientation follows the new layout.
                cameraManager.updateCameraOrientation();

                // true marks this refresh as caused by an orientation change.
                refreshOverlays(true);

                SyledexLog.i(LOG_TAG, "Orientation is changed");
            }
        }
    };

    //Constructors
    public SyledexView(Context context) {
        // Goes through the AttributeSet constructor with null attributes, so the legacy-camera
        // flag defaults to false.
        this(context,null);
    }

    /**
     * Sets the legacy flag directly and skips XML parsing; it must be set before initialize builds
     * the camera manager.
     */
    public SyledexView(Context context, boolean forceLegacyCamera) {
        super(context);
        this.forceLegacyCamera = forceLegacyCamera;
        // Null attributes make setAttributeValuesOrDefault apply zoom 1 and flash off.
        initialize(context, null);
    }


    /**
     * Delegates with a default style attribute of 0.
     */
    public SyledexView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    /**
     * Reads forceLegacyCameraEnabled before initialize, because initialize builds the camera
     * manager from it.
     */
    public SyledexView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Also called with null attributes by the one-argument constructor; the defaults below
        // then apply.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SyledexView, 0, 0);

        // The outer try makes sure the array is recycled even if the inner handling fails.
        try {
            try {
                // A bad value falls back to false and is logged.
                this.forceLegacyCamera = a.getBoolean(R.styleable.SyledexView_forceLegacyCameraEnabled, false);
            } catch(RuntimeException e) {
                this.forceLegacyCamera = false;
                SyledexLog.d(LOG_TAG, "forceLegacyCameraEnabled attribute: " + e.getLocalizedMessage());
            }
        } finally {
            // Recycled before initialize obtains its own TypedArray.
            if (a!=null) {
                a.recycle();
            }
        }

        // Attributes are passed on so zoom and flash are read from XML.
        this.initialize(context, attrs);
    }

    /**
     * Order matters: the state and camera manager come before the attribute setters that use them,
     * and the container and detectors are in place before any touch arrives.
     */
    private void initialize(Context context, AttributeSet attrs) {
        // Main-thread handler for posting visibility changes and callbacks.
        mainHandler = new Handler(Looper.getMainLooper());
        state = SyledexState.CAMERA_NOT_READY;
        // Built from forceLegacyCamera, which the constructors set beforehand.
        cameraManager = BKDCameraUtils.createBKDCameraManager(context, forceLegacyCamera, this, this);
        pendingCameraStart = false;
        pendingScanStart = false;

        // With the state CAMERA_NOT_READY, zoom and flash are stored as initial values.
        setAttributeValuesOrDefault(attrs);

        // The container holds the SurfaceView and starts hidden until frames arrive.
        cameraContainer = new CameraPreviewContainer(context);
        cameraContainer.setVisibility(INVISIBLE);
        // Every touch goes to pinch zoom; tap gestures go to the live detector only in interactive
        // modes while decoding. It always returns true, consuming the event.
        cameraContainer.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // scaleDetector is assigned further down in initialize, before any touch can
                // arrive.
                scaleDetector.onTouchEvent(event);

                // tap gestures only apply to interactive AR modes while decoding
                SyledexARMode mode = config.arConfig.arMode;
                // gestureDetector exists only after startScanning has run in an interactive mode,
                // which this state check implies.
                if (mode != SyledexARMode.OFF && mode != SyledexARMode.NonInteractive
                        && state == SyledexState.DECODING_ACTIVE) {
                    gestureDetector.onTouchEvent(event);
                }
                return true;
            }
        });
        // This view receives the surface lifecycle callbacks that open, reopen and close the
        // camera.
        cameraContainer.getSurfaceView().getHolder().addCallback(this);
        addView(cameraContainer);

        // Layout-change tracking needs an Activity context; otherwise contentGroup stays null.
        if (context instanceof Activity) {
            contentGroup = ((Activity) context).findViewById(android.R.id.content);
        }

        // Pinch zoom multiplies the camera's current zoom by the gesture's scale factor.
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Active only with pinch zoom enabled and a running preview.
                if (config != null && config.isPinchToZoomEnabled() && isPreviewActive()) {
                    // Example: current zoom 2.0 and scale factor 1.05 give 2.1.
                    float newZoom = cameraManager.getCurrentZoomState() * detector.getScaleFactor();
                    cameraManager.getCameraParams();
                    // Accepted only within 1 and the camera's maximum zoom and when it differs
                    // from the current value.
                    if (newZoom >= 1.0 && newZoom <= cameraManager.getMaxCameraZoom()
                            && newZoom != cameraManager.getCurrentZoomState()) {
                        cameraManager.setCameraZoom(newZoom);
                        zoomFactor = newZoom;
                    }
                }
                return true;
            }
        });

        // Overlays are drawn into the camera container.
        overlayManager = new BKDOverlayManager(cameraContainer);
        // Obtained from the application context; vibrateOnSuccess checks it for null.
        vibrator = (Vibrator) context.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        // Starts with an empty repeat-filter history.
        recentResults = new ArrayList<>();

        // The listeners hold this view through SoftReferences rather than strong references.
        previewDecodeListener = new BKImageResultListener(new SoftReference<>(this));
        scanCycleListener = new ImageDecodeListener(new SoftReference<>(this));
        resultListener = new BKDResultListener(new SoftReference<>(this));
    }


    // Draws AR locations when a result limit is set:
    // - updates each BarcodeCacheEntry with new location, detection time and visibility
    // - selects at most resultLimit entries (based on emittedResults’ textual data)
    // - draws the interactively selected entries followed by the limit-selected ones
    private void notifyWithResultLimit(Syledex.Result[] allResults, Syledex.BKImage decodedImage) {
        // No limit configured, so the unlimited drawing path is used.
        if (config == null || config.arConfig == null || config.arConfig.resultLimit < 1) {
            drawArOverlay(allResults, decodedImage);
            return;
        }

        long currentTime = System.currentTimeMillis();
        // Never negative; at this point the limit is at least 1.
        int limit = Math.max(0, config.arConfig.resultLimit);
        // Negative delays count as 0.
        long disappearanceDelay = Math.max(0, config.arConfig.resultDisappearanceDelayMs);

        // Visibility, movement and selection are reset on every tick and rebuilt from this batch.
        for (BarcodeCacheEntry entry : cacheEntries) {
            entry.isVisible = false;
            entry.positionsChanged = false;
            entry.isSelected = false;
        }

        // A null batch only leaves every entry invisible and unselected.
        if (allResults != null) {
            for (Syledex.Result newData : allResults) {
                boolean found = false;
                for (BarcodeCacheEntry entry : cacheEntries) {
                    if (entry.textualData == null || !entry.textualData.equals(newData.textualData)) {
                        continue;
                    }
                    entry.isVisible = true;
                    // Marks movement when either location is missing or too short, or when the
                    // first or second point differs.
                    if (entry.currentLocation == null || entry.currentLocation.points == null
                            || newData.location == null || newData.location.points == null
                            || entry.currentLocation.points.length < 2 || newData.location.points.length < 2
                            || !entry.currentLocation.points[0].equals(newData.location.points[0])
                            || !entry.currentLocation.points[1].equals(newData.location.points[1])) {
                        entry.positionsChanged = true;
                    }

                    // Every code in this batch gets the same timestamp.
                    entry.lastDetectedTime = currentTime;
                    entry.currentLocation  = newData.location;
                    entry.targetLocation   = newData.location;
                    found = true;
                    break;
                }
                // New codes get an entry that is visible, animated in and marked as moved.
                if (!found) {
                    BarcodeCacheEntry newEntry = new BarcodeCacheEntry();
                    newEntry.textualData       = newData.textualData;
                    newEntry.currentLocation   = newData.location;
                    newEntry.targetLocation    = newData.location;
                    newEntry.lastDetectedTime  = currentTime;
                    newEntry.barcodeType       = newData.barcodeTypeName;
                    newEntry.isVisible         = true;
                    // New entries animate in on their first draw.
                    newEntry.shouldAnimate     = true;
                    newEntry.positionsChanged  = true;
                    cacheEntries.add(newEntry);
                }
            }
        }

        // texts of the first resultLimit emitted results
        Set<String> limitedTexts = new HashSet<>();
        if (emittedResults != null) {
            // Example: limit 2 and emitted [A, B, C] give {A, B}.
            int count = Math.min(limit, emittedResults.size());
            for (int i = 0; i < count; i++) {
                Syledex.Result r = emittedResults.get(i);
                if (r != null && r.textualData != null) {
                    limitedTexts.add(r.textualData);
                }
            }
        }

        // limitSelectedTexts holds codes selected by the limit; tappedTexts holds codes the user
        // tapped.
        Set<String> limitSelectedTexts = new HashSet<>();
        Set<String> tappedTexts = new HashSet<>();
        for (BarcodeCacheEntry entry : cacheEntries) {
            // Alive means visible now or seen within the disappearance delay. Example: delay 1000
            // and last seen 600 ms ago is alive.
            boolean alive = entry.isVisible || currentTime - entry.lastDetectedTime <= disappearanceDelay;

            // Tapped codes are left out here so they are not drawn twice.
            if (entry.textualData != null && limitedTexts.contains(entry.textualData) && alive
                    && !interactiveSelectedTexts.contains(entry.textualData)) {
                entry.isSelected = true;
                limitSelectedTexts.add(entry.textualData);
            } else {
                entry.isSelected = false;
            }

            // Tapped codes are drawn while alive, whether or not they are within the limit.
            if (entry.textualData != null && interactiveSelectedTexts.contains(entry.textualData) && alive) {
                tappedTexts.add(entry.textualData);
            }
        }

        // Draw order: tapped entries first, then limit-selected ones.
        List<BarcodeCacheEntry> entriesToDraw = new ArrayList<>();
        for (BarcodeCacheEntry entry : cacheEntries) {
            if (entry.textualData != null && tappedTexts.contains(entry.textualData)) {
                entriesToDraw.add(entry);
            }
        }
        // Second pass adds the limit-selected entries after the tapped ones.
        for (BarcodeCacheEntry entry : cacheEntries) {
            if (entry.textualData != null && limitSelectedTexts.contains(entry.textualData)) {
                entriesToDraw.add(entry);
            }
        }

        // The results follow the same order; only codes present in this batch are included.
        List<Syledex.Result> resultsToDraw = new ArrayList<>();
        if (allResults != null) {
            for (Syledex.Result res : allResults) {
                if (res != null && res.textualData != null && tappedTexts.contains(res.textualData)) {
                    resultsToDraw.add(res);
                }
            }
            for (Syledex.Result res : allResults) {
                if (res != null && res.textualData != null && limitSelectedTexts.contains(res.textualData)) {
                    resultsToDraw.add(res);
                }
            }
        }

        // Draws only the chosen entries and results, mapped into the measured surface.
        overlayManager.drawResultsLocationsAR(
                decodedImage.width,
                decodedImage.height,
                measuredWidth,
                measuredHeight,
                entriesToDraw,
                resultsToDraw.toArray(new Syledex.Result[0]),
                config.arConfig.nonSelectedLocationLineColor,
                config.arConfig.nonSelectedLocationLineWidth,
                null,
                config.arConfig.resultDisappearanceDelayMs,
                config.arConfig.selectedLocationColor,
                config.arConfig.headerTextColorSelected,
                config.arConfig.headerTextColorNonSelected,
                config.arConfig.headerShowMode,
                config.arConfig.selectedLocationLineWidth,
                config.arConfig.headerHeight,
                config.arConfig.headerMinTextHeight,
                config.arConfig.headerMaxTextHeight,
                config.arConfig.headerVerticalTextMargin,
                config.arConfig.headerHorizontalTextMargin,
                config.arConfig.locationType,
                config.arConfig.locationTransitionSpeed,
                config.arConfig.overlayRefresh,
                config.arConfig.headerTextFormat
        );
    }

    /**
     * Unlimited AR drawing: updates the live cache from the batch, syncs selection with
     * selectedTexts, then draws every entry.
     */
    private void drawArOverlay(Syledex.Result[] allResults, Syledex.BKImage decodedImage) {
        long currentTime = System.currentTimeMillis();

        // Visibility and movement are reset on every tick and rebuilt from this batch.
        for (BarcodeCacheEntry entry : cacheEntries) {
            entry.isVisible = false;
            entry.positionsChanged = false;
        }

        // Each result either updates its entry or creates a new one.
        for (Syledex.Result newData : allResults) {
            boolean found = false;
            for (BarcodeCacheEntry entry : cacheEntries) {
                if (entry.textualData.equals(newData.textualData)) {
                    entry.isVisible = true;
                    // Moved when the first or second point changed.
                    if (!entry.currentLocation.points[0].equals(newData.location.points[0]) ||
                            !entry.currentLocation.points[1].equals(newData.location.points[1])) {
                        entry.positionsChanged = true;
                    }

                    entry.lastDetectedTime = currentTime;
                    entry.currentLocation  = newData.location;
                    entry.targetLocation   = newData.location;
                    found = true;
                    break;
                }
            }
            // New codes get a visible, animated entry.
            if (!found) {
                BarcodeCacheEntry newEntry = new BarcodeCacheEntry();
                newEntry.textualData       = newData.textualData;
                newEntry.currentLocation   = newData.location;
                newEntry.targetLocation    = newData.location;
                newEntry.lastDetectedTime  = currentTime;
                // Overridden below by the selectedTexts sync.
                newEntry.isSelected        = true;
                newEntry.barcodeType       = newData.barcodeTypeName;
                newEntry.isVisible         = true;
                newEntry.shouldAnimate     = true;
                newEntry.positionsChanged  = true;
                cacheEntries.add(newEntry);
            }
        }

        List<Syledex.Result> selectedDataList = new ArrayList<>();
        // Selection comes only from selectedTexts.
        for (BarcodeCacheEntry entry : cacheEntries) {
            if (selectedTexts.contains(entry.textualData)) {
                entry.isSelected = true;
                for (Syledex.Result res : allResults) {
                    if (res.textualData.equals(entry.textualData)) {
                        selectedDataList.add(res);
                        break;
                    }
                }
            } else {
                entry.isSelected = false;
            }
        }

        // Draws all cache entries, including those no longer visible, which the overlay manager
        // can fade using the disappearance delay.
        overlayManager.drawResultsLocationsAR(
                decodedImage.width,
                decodedImage.height,
                measuredWidth,
                measuredHeight,
                cacheEntries,
                allResults,
                config.arConfig.nonSelectedLocationLineColor,
                config.arConfig.nonSelectedLocationLineWidth,
                null,
                config.arConfig.resultDisappearanceDelayMs,
                config.arConfig.selectedLocationColor,
                config.arConfig.headerTextColorSelected,
                config.arConfig.headerTextColorNonSelected,
                config.arConfig.headerShowMode,
                config.arConfig.selectedLocationLineWidth,
                config.arConfig.headerHeight,
                config.arConfig.headerMinTextHeight,
                config.arConfig.headerMaxTextHeight,
                config.arConfig.headerVerticalTextMargin,
                config.arConfig.headerHorizontalTextMargin,
                config.arConfig.locationType,
                config.arConfig.locationTransitionSpeed,
                config.arConfig.overlayRefresh,
                config.arConfig.headerTextFormat
        );
    }

    /**
     * Converts a three-plane YUV Image to NV21: the full Y plane, then V and U bytes interleaved
     * at half resolution in both directions.
     */
    private static byte[] yuvImageToNv21(Image image) {
        int w = image.getWidth(), h = image.getHeight();
        int ySize = w * h;
        // Y takes w*h bytes and the chroma a quarter of that twice. Example: 640x480 gives 307200
        // + 76800*2 = 460800 bytes.
        byte[] nv21 = new byte[ySize + ySize / 4 * 2];
        ByteBuffer yBuffer = image.getPlanes()[0].getBuffer();
        ByteBuffer uBuffer = image.getPlanes()[1].getBuffer();
        ByteBuffer vBuffer = image.getPlanes()[2].getBuffer();

        // Row strides can exceed the width, so rows are copied one at a time to drop the padding.
        int rowStride = image.getPlanes()[0].getRowStride();
        int uvRowStride = image.getPlanes()[1].getRowStride();
        int uvPixelStride = image.getPlanes()[1].getPixelStride();

        int pos = 0;
        // y
        for (int y = 0; y < h; y++) {
            // Jumps to the start of row y in the Y plane.
            yBuffer.position(y * rowStride);
            yBuffer.get(nv21, pos, w);
            pos += w;
        }
        // interleave v,u
        for (int row = 0; row < h / 2; row++) {
            // Chroma rows are half as many as luma rows.
            int uvRowStart = row * uvRowStride;
            for (int col = 0; col < w / 2; col++) {
                // The pixel stride steps over interleaved bytes; plane 1's strides are used to
                // index both chroma planes.
                int vuPos = uvRowStart + col * uvPixelStride;
                // NV21 stores V before U.
                nv21[pos++] = vBuffer.get(vuPos);
                nv21[pos++] = uBuffer.get(vuPos);
            }
        }
        return nv21;
    }

    /**
     * Answers a stored max-zoom query on the main thread after refreshing the camera parameters,
     * then clears the stored holder.
     */
    private void notifyMaxZoomAvailable(SoftReference<MaxZoomAvailableCallback> maxZoomCallback) {
        if (maxZoomCallback != null) {
            // Posted so the callback runs on the main thread.
            mainHandler.post(() -> {
                MaxZoomAvailableCallback callback = maxZoomCallback.get();
                if (callback != null) {
                    cameraManager.getCameraParams();

                    callback.onMaxZoomAvailable(cameraManager.getMaxCameraZoom());
                }
                // Cleared even when the callback itself was gone.
                maxZoomCallbackRef = null;
            });
        }
    }

    /** Returns the results not yet emitted or removed, marking each of them as selected. */
    private List<Syledex.Result> filterNewResults(Syledex.Result[] rawResults) {
        // Keeps the input order of the new codes.
        List<Syledex.Result> out = new ArrayList<>();

        // Example: emitted [A], removed [B] and raw [A, B, C] give [C].
        for (Syledex.Result res : rawResults) {
            boolean seen = false;
            // skip if we already emitted this one
            for (Syledex.Result prev : emittedResults) {
                if (prev.textualData.equals(res.textualData)) { seen = true; break; }
            }
            // Deselected codes count as seen too, so they stay out.
            for (Syledex.Result rem : removedResults) {
                if (rem.textualData.equals(res.textualData)) { seen = true; break; }
            }
            // New codes are selected and announced with a beep, one beep per new code.
            if (!seen) {
                out.add(res);

                // Selecting here makes the draw methods show new codes as selected.
                selectedTexts.add(res.textualData);
                playBeepIfEnabled();

            }
        }
        return out;
    }

    /**
     * Draws every cache entry with selection taken only from selectedTexts; used in
     * InteractiveDisabled mode, where codes stay unselected until tapped.
     */
    private void drawArOverlaySelected(Syledex.Result[] allResults, Syledex.BKImage decodedImage) {
        long currentTime = System.currentTimeMillis();

        // Visibility and movement are reset on every tick and rebuilt from this batch.
        for (BarcodeCacheEntry entry : cacheEntries) {
            entry.isVisible = false;
            entry.positionsChanged = false;
        }

        for (Syledex.Result newData : allResults) {
            boolean found = false;
            for (BarcodeCacheEntry entry : cacheEntries) {
                if (entry.textualData.equals(newData.textualData)) {
                    entry.isVisible = true;
                    if (!entry.currentLocation.points[0].equals(newData.location.points[0]) ||
                            !entry.currentLocation.points[1].equals(newData.location.points[1])) {
                        entry.positionsChanged = true;
                    }

                    entry.lastDetectedTime = currentTime;
                    entry.currentLocation  = newData.location;
                    entry.targetLocation   = newData.location;

                    found = true;
                    break;
                }
            }

            // New codes get a visible, animated entry.
            if (!found) {
                BarcodeCacheEntry newEntry = new BarcodeCacheEntry();
                newEntry.textualData       = newData.textualData;
                newEntry.currentLocation   = newData.location;
                newEntry.targetLocation    = newData.location;
                newEntry.lastDetectedTime  = currentTime;
                // New codes start unselected; only taps select them.
                newEntry.isSelected        = false;
                newEntry.barcodeType       = newData.barcodeTypeName;
                newEntry.isVisible         = true;
                newEntry.shouldAnimate     = true;
                newEntry.positionsChanged  = true;
                cacheEntries.add(newEntry);
            }
        }

        List<Syledex.Result> selectedDataList = new ArrayList<>();
        // Selection comes only from selectedTexts.
        for (BarcodeCacheEntry entry : cacheEntries) {
            if (selectedTexts.contains(entry.textualData)) {
                entry.isSelected = true;
                for (Syledex.Result res : allResults) {
                    if (res.textualData.equals(entry.textualData)) {
                        selectedDataList.add(res);
                        break;
                    }
                }
            } else {
                entry.isSelected = false;
            }
        }

        // Draws all cache entries, including those no longer visible.
        overlayManager.drawResultsLocationsAR(
                decodedImage.width,
                decodedImage.height,
                measuredWidth,
                measuredHeight,
                cacheEntries,
                allResults,
                config.arConfig.nonSelectedLocationLineColor,
                config.arConfig.nonSelectedLocationLineWidth,
                null,
                config.arConfig.resultDisappearanceDelayMs,
                config.arConfig.selectedLocationColor,
                config.arConfig.headerTextColorSelected,
                config.arConfig.headerTextColorNonSelected,
                config.arConfig.headerShowMode,
                config.arConfig.selectedLocationLineWidth,
                config.arConfig.headerHeight,
                config.arConfig.headerMinTextHeight,
                config.arConfig.headerMaxTextHeight,
                config.arConfig.headerVerticalTextMargin,
                config.arConfig.headerHorizontalTextMargin,
                config.arConfig.locationType,
                config.arConfig.locationTransitionSpeed,
                config.arConfig.overlayRefresh,
                config.arConfig.headerTextFormat
        );
    }

    /**
     * Delivers the InteractiveDisabled selection: all at once without a limit, only when the limit
     * is reached for session-end emission, or all while also stopping or restarting at the limit
     * otherwise.
     */
    private void emitResults(List<Syledex.Result> resultsToEmit,
                             Syledex.BKImage decodedImage) {
        // Without config the session is stopped and the selection delivered without locations.
        if (config == null) {
            stopScanning();
            notifyResults(resultsToEmit.toArray(new Syledex.Result[0]),
                    null, decodedImage);
            return;
        }

        // 1) Build results + locations array
        Syledex.Result[] res = resultsToEmit.toArray(new Syledex.Result[0]);
        // Locations are extracted only when boxes are shown on the preview or drawn into an image
        // result.
        Syledex.BKLocation[] locations =
                (config.isLocationInPreviewEnabled()
                        || (resultCallbackRef.get() != null
                        && config.isImageResultEnabled()
                        && config.isLocationInImageResultEnabled()))
                        ? ResultImageUtils.extractLocations(res)
                        : null;
        List<Syledex.BKLocation> tempLocations = new ArrayList<>();
        if (locations != null) tempLocations.addAll(Arrays.asList(locations));

        // Extras of the first result, then its own location, are appended as in the other
        // dispatchers.
        if (!resultsToEmit.isEmpty()) {
            Syledex.Result firstResult = resultsToEmit.get(0);
            String[] keys = {"signature","picture","document","main"};
            for (String k : keys) {
                Syledex.BKLocation loc = firstResult.getLocationFromExtras(k);
                if (loc != null) tempLocations.add(loc);
            }
            if (firstResult.location != null) {
                tempLocations.add(firstResult.location);
            }
        }

        // Final list passed on to delivery.
        Syledex.BKLocation[] finalLocations = tempLocations.toArray(new Syledex.BKLocation[0]);

        // No limit and no session-end holding: every emit delivers the full selection.
        if (!config.arConfig.emitResultsAtSessionEndOnly && config.arConfig.resultLimit < 1) {

            // The repeat filter runs with threshold 0 and no boxes are drawn.
            deliverResultsNoThreshold(res, finalLocations, decodedImage, null, null);
        } else {
            SyledexArConfig arConfig = config.arConfig;
            int resultLimit = arConfig.resultLimit;

            // Session-end holding with a limit: nothing is delivered until the selection reaches
            // the limit.
            if (arConfig.emitResultsAtSessionEndOnly) {
                // A limit of 0 never delivers here; stopScanning emits those results at session
                // end.
                if (res.length >= resultLimit && resultLimit > 0) {

                    // Example: limit 3 with 4 selected delivers the first 3.
                    Syledex.Result[] limitedResults = Arrays.copyOfRange(res, 0, resultLimit);

                    Syledex.BKLocation[] limitedLocations = null;
                    // Keeps only the last location, which is the first result's own location when
                    // it has one.
                    if (finalLocations != null && finalLocations.length > 0) {
                        limitedLocations = new Syledex.BKLocation[]{
                                finalLocations[finalLocations.length - 1]
                        };
                    }

                    // Either selection state is cleared 250 ms later and any frozen view unfrozen,
                    // or the whole session is reset.
                    if (config.arConfig.continueScanningOnLimit) {
                        scheduleSessionReset(250);
                        unfreezeScanning();
                    } else {
                        // resetScanSession clears selectedResults, but res was copied from it
                        // already.
                        resetScanSession();
                    }

                    // Delivery runs after the reset, from the arrays already built.
                    deliverResultsNoThreshold(limitedResults, limitedLocations, decodedImage, null, null);
                }

            } else {
                // resultLimit is at least 1 here, since the first branch handled smaller limits.
                if (res.length >= resultLimit) {
                    // Continue by clearing the selection later, or stop the session, before
                    // delivering.
                    if (config.arConfig.continueScanningOnLimit) {
                        scheduleSessionReset(250);
                        unfreezeScanning();
                    } else {
                        stopScanning();
                    }
                }
                // The full selection is delivered even past the limit.
                deliverResultsNoThreshold(res, finalLocations, decodedImage, null, null);
            }
        }
    }


    /**
     * The posted task answers the callback passed in, as notifyMaxZoomAvailable does, and then
     * clears flashCallbackRef.
     */
    private void notifyFlashAvailable(SoftReference<FlashAvailableCallback> flashAvailableCallback) {
        // Nothing is posted when no query is stored.
        if (flashAvailableCallback != null) {
            mainHandler.post(() -> {
                FlashAvailableCallback callback = flashAvailableCallback.get();
                if (callback != null) {
                    cameraManager.getCameraParams();

                    callback.onFlashAvailable(cameraManager.isFlashAvailable());
                }
                // Cleared even when the callback itself was gone.
                flashCallbackRef = null;
            });
        }
    }

    /**
     * Clears the selection and cache state after the delay on the main thread; the camera,
     * thumbnails and interactiveSelectedTexts are left as they are.
     */
    private void scheduleSessionReset(long afterMs) {
        // A new main-looper handler each call; nothing cancels a pending reset.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            cacheEntries.clear();
            frozenCacheEntries.clear();
            selectedTexts.clear();
            selectedResults.clear();
            emittedResults.clear();
            removedResults.clear();
            thumbnailTexts.clear();
            acceptingResults = true; // accept new taps again
        }, afterMs);
    }

    /**
     * Sends a delivery to the result callback. AR modes queue image rendering and the callback on
     * the executor, with thumbnails built on the calling thread; AR OFF builds the image and
     * thumbnails and calls back synchronously.
     */
    private void notifyResults(Syledex.Result[] decodedResult,
                               Syledex.BKLocation[] allLocations,
                               Syledex.BKImage decodedImage) {
        // Session-end holding changes which thumbnails are sent.
        final boolean endOnly = (config != null && config.arConfig != null)
                && config.arConfig.emitResultsAtSessionEndOnly;

        // AR modes use the executor path; AR OFF uses the synchronous path below.
        if (this.config.arConfig.arMode != SyledexARMode.OFF) {
            // Nothing at all happens when the result callback is gone.
            if (resultCallbackRef.get() != null) {
                // Each delivery starts without an image, in order with the executor's render tasks,
                // so a delivery that makes none never sends an earlier delivery's image.
                executor.execute(() -> processedBitmap = null);

                // A result image is made only when image results are enabled and an image is
                // available; otherwise processedBitmap stays null from the reset.
                if (config != null && config.arConfig.imageResultEnabled && decodedImage != null) {

                    // Rotation of the view's display, used for the plain fallback image.
                    int rotation = Surface.ROTATION_0;
                    Display display = getDisplay();
                    if (display != null) {
                        rotation = display.getRotation();
                    }

                    // Local measured sizes shadow the fields for this delivery.
                    int measuredWidth = cameraContainer.getSurfaceView().getMeasuredWidth();
                    int measuredHeight = cameraContainer.getSurfaceView().getMeasuredHeight();


                    // An image without pixel data gets no result image.
                    if (decodedImage.pixels != null && decodedImage.pixels.length > 1) {
                        // Rotation of the window's default display, used for the AR rendering.
                        int currentRotation = ((WindowManager) getContext()
                                .getSystemService(Context.WINDOW_SERVICE))
                                .getDefaultDisplay().getRotation();

                        // With locations in the image, boxes are drawn from cache entries;
                        // otherwise a plain frame image is made.
                        if (config.isLocationInImageResultEnabled()) {
                            // — Save the camera + UI geometry
                            savedFrameWidth = lastFrameWidth;
                            // These saved values are shared with the freeze path and overwritten
                            // on each such delivery.
                            savedFrameHeight = lastFrameHeight;
                            frozenImage = currentImage;
                            savedMeasuredWidth = measuredWidth;
                            savedMeasuredHeight = measuredHeight;
                            savedViewWidth = getWidth();
                            savedViewHeight = getHeight();
                            savedRotation = rotation;

                            // — Snapshot cache entries into snapshotEntries (deep copy)
                            snapshotEntries.clear();
                            if (!pendingUnfreeze) {   //live view was NOT frozen
                                // Live view: copies only entries whose code is in the last batch.
                                for (BarcodeCacheEntry e : cacheEntries) {
                                    BarcodeCacheEntry copy = new BarcodeCacheEntry();
                                    copy.textualData = e.textualData;
                                    copy.isSelected = e.isSelected;
                                    copy.isVisible = e.isVisible;
                                    copy.barcodeType = e.barcodeType;
                                    copy.lastDetectedTime = e.lastDetectedTime;
                                    copy.progress = e.progress;
                                    // copy currentLocation
                                    if (e.currentLocation != null) {
                                        copy.currentLocation = new Syledex.BKLocation();
                                        copy.currentLocation.points = new Syledex.BKPoint[e.currentLocation.points.length];
                                        for (int i = 0; i < e.currentLocation.points.length; i++) {
                                            copy.currentLocation.points[i] = new Syledex.BKPoint(e.currentLocation.points[i].x, e.currentLocation.points[i].y);
                                        }
                                    }
                                    // copy targetLocation
                                    if (e.targetLocation != null) {
                                        copy.targetLocation = new Syledex.BKLocation();
                                        copy.targetLocation.points = new Syledex.BKPoint[e.targetLocation.points.length];
                                        for (int i = 0; i < e.targetLocation.points.length; i++) {
                                            copy.targetLocation.points[i] = new Syledex.BKPoint(e.targetLocation.points[i].x, e.targetLocation.points[i].y);
                                        }
                                    }

                                    // One copy is added for each result in the last batch with the
                                    // same text.
                                    for (Syledex.Result rc : lastResults) {
                                        if (rc.textualData != null && copy.textualData != null
                                                && rc.textualData.equals(copy.textualData)) {

                                            snapshotEntries.add(copy);
                                        }
                                    }
                                }
                            } else {// if was frozen
                                // Frozen: copies every frozen entry.
                                for (BarcodeCacheEntry e : frozenCacheEntries) {
                                    BarcodeCacheEntry copy = new BarcodeCacheEntry();
                                    copy.textualData = e.textualData;
                                    copy.isSelected = e.isSelected;
                                    copy.isVisible = e.isVisible;
                                    copy.barcodeType = e.barcodeType;
                                    copy.lastDetectedTime = e.lastDetectedTime;
                                    copy.progress = e.progress;
                                    // copy currentLocation
                                    if (e.currentLocation != null) {
                                        copy.currentLocation = new Syledex.BKLocation();
                                        copy.currentLocation.points = new Syledex.BKPoint[e.currentLocation.points.length];
                                        for (int i = 0; i < e.currentLocation.points.length; i++) {
                                            copy.currentLocation.points[i] = new Syledex.BKPoint(e.currentLocation.points[i].x, e.currentLocation.points[i].y);
                                        }
                                    }
                                    // copy targetLocation
                                    if (e.targetLocation != null) {
                                        copy.targetLocation = new Syledex.BKLocation();
                                        copy.targetLocation.points = new Syledex.BKPoint[e.targetLocation.points.length];
                                        for (int i = 0; i < e.targetLocation.points.length; i++) {
                                            copy.targetLocation.points[i] = new Syledex.BKPoint(e.targetLocation.points[i].x, e.targetLocation.points[i].y);
                                        }
                                    }

                                    // Frozen entries are all kept.
                                    snapshotEntries.add(copy);

                                }
                            }

                            // The same choice between frozen and live entries drives the image
                            // below.
                            List<BarcodeCacheEntry> source = pendingUnfreeze ? frozenCacheEntries : cacheEntries;

                            // Guards against a null list.
                            if (source == null) source = Collections.emptyList();
                            // Shallow copy of the list; entries are cloned only when kept.
                            List<BarcodeCacheEntry> copyOfSource = new ArrayList<>(source);

                            // Texts of this delivery.
                            Set<String> resultSet = new HashSet<>();
                            if (decodedResult != null) {
                                for (Syledex.Result r : decodedResult) {
                                    if (r != null && r.textualData != null) resultSet.add(r.textualData);
                                }
                            }

                            // Texts of the latest decoded batch.
                            Set<String> filterLatestSet = new HashSet<>();
                            if (latestResults != null) {
                                for (Syledex.Result fr : latestResults) {
                                    if (fr != null && fr.textualData != null) filterLatestSet.add(fr.textualData);
                                }
                            }

                            // Kept entries must be in both this delivery and the latest batch and
                            // have points; each is cloned as selected.
                            List<BarcodeCacheEntry> filteredList = new ArrayList<>();
                            for (BarcodeCacheEntry ce : copyOfSource) {
                                if (ce == null) continue;

                                // Example: delivery {A, B} and latest batch {B, C} keep only B's
                                // entry.
                                if (ce.textualData != null && resultSet.contains(ce.textualData)
                                        && filterLatestSet.contains(ce.textualData)) {
                                    // Entries without points cannot be drawn.
                                    if (ce.currentLocation != null
                                            && ce.currentLocation.points != null
                                            && ce.currentLocation.points.length != 0) {

                                        // cloneEntry marks the copy selected, so it is drawn in
                                        // the selected style.
                                        filteredList.add(cloneEntry(ce));
                                    }
                                }
                            }

                            // With no usable entries, entries are built from the results' own
                            // locations for codes in the latest batch.
                            if (filteredList.isEmpty() && decodedResult != null) {
                                for (Syledex.Result r : decodedResult) {
                                    if (r == null || r.textualData == null) continue;
                                    if (!filterLatestSet.contains(r.textualData)) continue;

                                    // Location preference: "picture" extra, then "main", then the
                                    // result's own location.
                                    Syledex.BKLocation loc = null;
                                    if (r.getLocationFromExtras("picture") != null) {
                                        loc = r.getLocationFromExtras("picture");
                                    } else if (r.getLocationFromExtras("main") != null) {
                                        loc = r.getLocationFromExtras("main");
                                    } else {
                                        loc = r.location;
                                    }
                                    if (loc == null || loc.points == null || loc.points.length == 0) continue;


                                    // Synthetic entry, selected and visible, with copied points.
                                    BarcodeCacheEntry fake = new BarcodeCacheEntry();
                                    fake.textualData       = r.textualData;
                                    fake.isSelected        = true;
                                    fake.isVisible         = true;
                                    fake.barcodeType       = r.barcodeTypeName;
                                    fake.currentLocation   = new Syledex.BKLocation();
                                    fake.currentLocation.points = new Syledex.BKPoint[loc.points.length];
                                    for (int i = 0; i < loc.points.length; i++) {
                                        fake.currentLocation.points[i] = new Syledex.BKPoint(loc.points[i].x, loc.points[i].y);
                                    }
                                    filteredList.add(fake);
                                }
                            }

                            // A separate copy, because the render task clears it after use.
                            final List<BarcodeCacheEntry> finalFilteredList = new ArrayList<>(filteredList);

                            Log.d("qwewqewqeq", "" + finalFilteredList.size());

                            // An empty list falls back to a plain frame image.
                            if (!finalFilteredList.isEmpty()) {
                                // The render runs on the single-thread executor, and the callback
                                // tasks queued below run after it in submission order. They
                                // therefore read the bitmap this task writes. The plain fallback
                                // in the else branch is drawn on the calling thread and stored by
                                // an executor task.
                                executor.execute(() -> {
                                    // Renders the selected boxes onto the decoded image on the
                                    // executor thread.
                                    processedBitmap = ResultImageUtils.createArImage(
                                            frozenResultBatches,
                                            decodedImage,
                                            finalFilteredList,
                                            currentRotation,
                                            lastFrameWidth,
                                            lastFrameHeight,
                                            config.arConfig.nonSelectedLocationLineColor,
                                            config.arConfig.nonSelectedLocationLineWidth,
                                            config.arConfig.selectedLocationColor,
                                            config.arConfig.headerTextColorSelected,
                                            config.arConfig.headerTextColorNonSelected,
                                            config.arConfig.headerShowMode,
                                            config.arConfig.selectedLocationLineWidth,
                                            config.arConfig.headerHeight,
                                            config.arConfig.headerMinTextHeight,
                                            config.arConfig.headerMaxTextHeight,
                                            config.arConfig.headerVerticalTextMargin,
                                            config.arConfig.headerHorizontalTextMargin,
                                            config.arConfig.locationType,
                                            getWidth(),
                                            getHeight(),
                                            cameraContainer.getSurfaceView().getMeasuredWidth(),
                                            cameraContainer.getSurfaceView().getMeasuredHeight(),
                                            config.arConfig.headerTextFormat,
                                            config.getSyledexResolution()
                                    );
                                    // Cleared once rendered; the list is not used again.
                                    finalFilteredList.clear();
                                });
                            } else {
                                // nothing to draw → fallback plain bitmap, stored on the executor
                                // after any render task queued before it
                                Bitmap plainBitmap = ResultImageUtils.createResultImage(
                                        decodedImage,
                                        rotation,
                                        getWidth(),
                                        getHeight(),
                                        measuredWidth,
                                        measuredHeight,
                                        null,
                                        config.getLocationLineColor(),
                                        config.getLocationLineWidth()
                                );
                                // Stored through the executor so it lands after any render queued
                                // before it.
                                executor.execute(() -> processedBitmap = plainBitmap);
                            }
                        } else {
                            // no AR overlay → draw only the camera frame, stored the same way
                            Bitmap plainBitmap = ResultImageUtils.createResultImage(
                                    decodedImage,
                                    rotation,
                                    getWidth(),
                                    getHeight(),
                                    measuredWidth,
                                    measuredHeight,
                                    null,
                                    config.getLocationLineColor(),
                                    config.getLocationLineWidth()
                            );
                            // Stored the same way as the fallback above.
                            executor.execute(() -> processedBitmap = plainBitmap);
                        }
                    }
                }

                // 3) Thumbnail processing (barcodeThumbnails)
                Context context = getContext();
                // With thumbnails off, the callback is queued without thumbnails at the end.
                if (config.arConfig.barcodeThumbnailOnResult) {
                    // Thumbnails need pixel data; otherwise nothing more is queued for this
                    // delivery.
                    if (decodedImage != null && decodedImage.pixels != null && decodedImage.pixels.length > 1) {
                        // Downscaled frame used as the crop source.
                        Bitmap tempImage = ResultImageUtils.toThumbnail(decodedImage);
                        if (tempImage != null && tempImage.getWidth() > 0 && tempImage.getHeight() > 0) {
                            // Thumbnails built for this delivery.
                            List<Bitmap> thumbBitmapList = new ArrayList<>();

                            // Crop points preference: non-empty "picture", then "main", then the
                            // result's own location; null makes the whole downscaled frame the
                            // thumbnail.
                            Function<Syledex.Result, Syledex.BKPoint[]> pointsOf = r -> {
                                if (r == null) return null;
                                if (r.getLocationFromExtras("picture") != null &&
                                        r.getLocationFromExtras("picture").points != null &&
                                        r.getLocationFromExtras("picture").points.length > 0) {
                                    return r.getLocationFromExtras("picture").points;
                                }
                                if (r.getLocationFromExtras("main") != null &&
                                        r.getLocationFromExtras("main").points != null &&
                                        r.getLocationFromExtras("main").points.length > 0) {
                                    return r.getLocationFromExtras("main").points;
                                }
                                if (r.location != null && r.location.points != null && r.location.points.length > 0) {
                                    return r.location.points;
                                }
                                return null;
                            };

                            // Session-end InteractiveDisabled: one thumbnail, for the last result
                            // of the delivery.
                            if (endOnly && config.arConfig.arMode == SyledexARMode.InteractiveDisabled) {


                                if (decodedResult != null && decodedResult.length > 0) {
                                    // The last result is the most recent selection.
                                    final Syledex.Result lastResult = decodedResult[decodedResult.length - 1];
                                    Syledex.BKPoint[] pts = pointsOf.apply(lastResult);
                                    Bitmap thumb = tempImage;

                                    // Without points the whole downscaled frame is used.
                                    if (pts != null) {
                                        thumb = ResultImageUtils.createBlurredCrop(tempImage, pts, 10f, 0.010f, 0, context);
                                    }
                                    if (thumb != null) thumbBitmapList.add(thumb);
                                }
                            } else if (endOnly && (config.arConfig.arMode != SyledexARMode.InteractiveDisabled
                                    && config.arConfig.arMode != SyledexARMode.OFF)) {

                                // Other continuous AR modes take thumbnails from the limited
                                // results set by dispatchResults.
                                Syledex.Result[] source = (limitedResults != null) ? limitedResults : new Syledex.Result[0];
                                for (Syledex.Result r : source) {
                                    try {
                                        Syledex.BKPoint[] pts = pointsOf.apply(r);
                                        Bitmap thumb = tempImage;
                                        if (pts != null) {
                                            thumb = ResultImageUtils.createBlurredCrop(tempImage, pts, 10f, 0.010f, 0, context);
                                        }
                                        if (thumb != null) thumbBitmapList.add(thumb);
                                    } catch (Exception e) {
                                        // A failed crop is logged and the remaining results go on.
                                        Log.e("ResultCallbackError", "IE emitEndOnly thumb build error for: " + (r != null ? r.textualData : "null"), e);
                                    }
                                }
                            } else {

                                // Per-delivery mode: one thumbnail per code not seen before.
                                if (decodedResult != null) {
                                    for (Syledex.Result result : decodedResult) {
                                        // thumbnailTexts keeps each code from getting a second
                                        // thumbnail.
                                        if (result != null && result.textualData != null && !thumbnailTexts.contains(result.textualData)) {
                                            try {
                                                Syledex.BKPoint[] pts = pointsOf.apply(result);
                                                Bitmap thumb = tempImage;
                                                if (pts != null) {
                                                    thumb = ResultImageUtils.createBlurredCrop(tempImage, pts, 10f, 0.010f, 0, context);
                                                }
                                                if (thumb != null) {
                                                    thumbBitmapList.add(thumb);
                                                    thumbnailTexts.add(result.textualData);
                                                }
                                            } catch (Exception e) {
                                                Log.e("ResultCallbackError", "Error handling result: " + result.textualData, e);
                                            }
                                        }
                                    }
                                }
                            }

                            // Per-delivery thumbnails as an array.
                            Bitmap[] thumbImages = thumbBitmapList.toArray(new Bitmap[0]);

                            // Snapshot of the accumulated session thumbnails, taken before any
                            // later clear.
                            Bitmap[] sessionEndThumbs = thumbnails.toArray(new Bitmap[0]);

                            // Session-end deliveries send the accumulated thumbnails and then
                            // clear the thumbnail state on the executor thread.
                            if (endOnly) {
                                executor.execute(() -> {
                                    ResultImageUtils.notifyScanningFinished(resultCallbackRef.get(), decodedResult, sessionEndThumbs, processedBitmap);

                                    // Runs after the callback, so the next session starts empty.
                                    thumbnails.clear();
                                    thumbnailsByText.clear();
                                    interactiveSelectedTexts.clear();
                                });
                            } else {
                                // Per-delivery callback with this delivery's thumbnails and the
                                // bitmap left by the task before it.
                                executor.execute(() -> ResultImageUtils.notifyScanningFinished(resultCallbackRef.get(), decodedResult, thumbImages, processedBitmap));
                            }
                        }
                    }
                } else {
                    // Thumbnails off: callback with the processed bitmap only.
                    executor.execute(() -> ResultImageUtils.notifyScanningFinished(resultCallbackRef.get(), decodedResult, null, processedBitmap));
                }
            }
        } else {
            // Synchronous path for AR OFF: everything runs on the calling thread.
            if (resultCallbackRef.get() != null) {
                Bitmap resultImage = null;
                // The result image is built only when image results are enabled and an image
                // exists.
                if (config != null && config.isImageResultEnabled() && decodedImage != null) {
                    int rotation = Surface.ROTATION_0;
                    Display display = getDisplay();
                    if (display != null) {
                        rotation = display.getRotation();
                    }

                    int measuredWidth = cameraContainer.getSurfaceView().getMeasuredWidth();
                    int measuredHeight = cameraContainer.getSurfaceView().getMeasuredHeight();

                    // An image without pixel data leaves resultImage null.
                    if (decodedImage.pixels != null && decodedImage.pixels.length > 1) {
                        // Locations are drawn into the image only when location-in-image is
                        // enabled.
                        resultImage = ResultImageUtils.createResultImage(
                                decodedImage,
                                rotation,
                                getWidth(),
                                getHeight(),
                                measuredWidth,
                                measuredHeight,
                                this.config.isLocationInImageResultEnabled() ? allLocations : null,
                                config.getLocationLineColor(),
                                config.getLocationLineWidth()
                        );
                    }
                }

                Context currentContext = getContext();
                // With thumbnails on, each delivery also attaches crops to the results.
                if (this.config.getThumbnailOnResulEnabled()) {
                    // Thumbnails need pixel data; otherwise no callback is made in this branch.
                    if (decodedImage.pixels != null && decodedImage.pixels.length > 1) {
                        Bitmap thumbnail = ResultImageUtils.toThumbnail(decodedImage);
                        if (thumbnail != null && thumbnail.getWidth() > 0 && thumbnail.getHeight() > 0) {

                            // Session-end: only the last result of the delivery gets a thumbnail.
                            if (endOnly) {
                                // The last result is the most recent one.
                                Syledex.Result result = decodedResult[decodedResult.length - 1];
                                Bitmap thumb;
                                if (result.getLocationFromExtras("picture") != null) {
                                    thumb = cropAroundPoints(thumbnail, result.getLocationFromExtras("picture").points, 0);
                                } else if (result.getLocationFromExtras("main") != null) {
                                    thumb = cropAroundPoints(thumbnail, result.getLocationFromExtras("main").points, 0);
                                } else {
                                    Syledex.BKLocation loc = result.location;
                                    thumb = ResultImageUtils.createBlurredCrop(
                                            thumbnail,
                                            loc != null ? loc.points : null,
                                            10f, 0.010f, 0,
                                            currentContext
                                    );
                                }
                                // The array sent to the callback holds this first crop.
                                Bitmap[] thumbs = { thumb };
                                // Without a "main" extra, a blurred crop of the result's own
                                // location is what gets attached as its main image.
                                if (result.getLocationFromExtras("main") == null) {
                                    Syledex.BKLocation loc = result.location;
                                    thumb = ResultImageUtils.createBlurredCrop(
                                            thumbnail,
                                            loc != null ? loc.points : null,
                                            10f, 0.010f, 0,
                                            currentContext
                                    );
                                }
                                // Attached under the name "main".
                                addImage(thumb, "main", result.images, new Syledex.Result[]{ result });
                                // Called synchronously on the calling thread.
                                ResultImageUtils.notifyScanningFinished(resultCallbackRef.get(), decodedResult, thumbs, resultImage);
                            } else {

                                // originalBitmaps are sent to the callback; mainBitmaps are
                                // attached to each result as its main image.
                                Bitmap[] originalBitmaps = new Bitmap[decodedResult.length];
                                Bitmap[] mainBitmaps = new Bitmap[decodedResult.length];

                                // A failure on one result is logged and the others go on.
                                for (int i = 0; i < decodedResult.length; i++) {
                                    Syledex.Result result = decodedResult[i];
                                    try {
                                        if (result.getLocationFromExtras("picture") != null) {
                                            originalBitmaps[i] = cropAroundPoints(thumbnail, decodedResult[i].getLocationFromExtras("picture").points, 0);
                                        } else if (decodedResult[i].getLocationFromExtras("main") != null) {
                                            originalBitmaps[i] = cropAroundPoints(thumbnail, decodedResult[i].getLocationFromExtras("main").points, 0);
                                        } else {
                                            Syledex.BKLocation loc = result.location;
                                            originalBitmaps[i] = ResultImageUtils.createBlurredCrop(
                                                    thumbnail,
                                                    loc != null ? loc.points : null,
                                                    10f, 0.010f, 0,
                                                    currentContext
                                            );
                                        }
                                        // The main image reuses the crop when the result has a
                                        // "main" extra, otherwise it is a blurred crop of its own
                                        // location.
                                        if (decodedResult[i].getLocationFromExtras("main") != null) {
                                            mainBitmaps[i] = originalBitmaps[i];
                                        } else {
                                            Syledex.BKLocation loc = result.location;
                                            mainBitmaps[i] = ResultImageUtils.createBlurredCrop(
                                                    thumbnail,
                                                    loc != null ? loc.points : null,
                                                    10f, 0.010f, 0,
                                                    currentContext
                                            );
                                        }
                                        // Attached under the name "main".
                                        addImage(mainBitmaps[i], "main", decodedResult[i].images, new Syledex.Result[]{ result });
                                    } catch (Exception e) {
                                        Log.e("ResultCallbackError", "Error handling result at index " + i, e);
                                    }
                                }
                                // Named crops are added only for the first result.
                                if (decodedResult.length > 0) {
                                    addNamedCrop(thumbnail, decodedResult[0], "picture",   "picture");
                                    addNamedCrop(thumbnail, decodedResult[0], "document",  "document");
                                    addNamedCrop(thumbnail, decodedResult[0], "signature", "signature");
                                    addNamedCrop(thumbnail, decodedResult[0], "main",      "main");
                                }
                                // Callback with one thumbnail slot per result, possibly null.
                                ResultImageUtils.notifyScanningFinished(resultCallbackRef.get(), decodedResult, originalBitmaps, resultImage);
                            }
                        }
                    }
                } else {
                    // Thumbnails off: callback with the result image only.
                    ResultImageUtils.notifyScanningFinished(resultCallbackRef.get(), decodedResult, null, resultImage);
                }
            }
        }
    }

    /* ───────── delivers results without a duplicate-time threshold ───────── */
    private void deliverResultsNoThreshold(Syledex.Result[]           results,
                                           Syledex.BKLocation[]       finalLocations,
                                           Syledex.BKImage            image,
                                           Syledex.BKLocation[]       extraLocations,
                                           BKDAnimationListener        listener) {

        // The repeat filter is called with threshold 0.
        Syledex.Result[] filtered = ResultImageUtils.filterRepeatedResults(recentResults, results, 0);

        // Unlike deliverFilteredResults, no beep is played here; taps and filterNewResults beep
        // instead.
        if (filtered.length > 0) {
            // Vibration still marks a delivery with new codes.
            vibrateOnSuccess();
            notifyResults(filtered, finalLocations, image);

            // AR OFF with duplicates hidden draws the extra locations, which callers pass as null.
            if (config.arConfig.arMode == SyledexARMode.OFF && !config.getShowDuplicatesLocations()) {
                overlayManager.drawResultsLocations(
                        image.width, image.height,
                        measuredWidth, measuredHeight,
                        extraLocations,
                        config.getLocationLineColor(), config.getLocationLineWidth(),
                        listener);
            }
        } else if (filtered.length == 0) {
            // An empty delivery still reaches the callback, with an empty result array.
            notifyResults(new Syledex.Result[0], finalLocations, image);
        }
    }

    /**
     * Builds one blurred thumbnail per new code that falls within the first resultLimit emitted
     * codes (all of them without a limit), skipping codes that already have one.
     */
    private void buildThumbnails(List<Syledex.Result> newOnes, Syledex.BKImage image) {
        // Nothing to do without an AR config.
        if (config == null || config.arConfig == null) return;

        int limit = config.arConfig.resultLimit;          // < 1 means no limit
        // Needs new codes and an image with pixel data.
        if (newOnes == null || newOnes.isEmpty() || image == null || image.pixels == null || image.pixels.length <= 1) {
            return;
        }

        // Downscaled frame used as the crop source.
        Bitmap full = ResultImageUtils.toThumbnail(image);
        if (full == null || full.getWidth() <= 0 || full.getHeight() <= 0) return;

        // Example: limit 2, emitted [A, B, C] and new [C] give wanted {A, B}, so C gets no
        // thumbnail.
        Set<String> wanted = new HashSet<>();
        if (emittedResults != null) {
            if (limit < 1) {
                for (Syledex.Result r : emittedResults) {
                    if (r != null && r.textualData != null) wanted.add(r.textualData);
                }
            } else {
                int n = Math.min(limit, emittedResults.size());
                for (int i = 0; i < n; i++) {
                    Syledex.Result r = emittedResults.get(i);
                    if (r != null && r.textualData != null) wanted.add(r.textualData);
                }
            }
        }

        // Only wanted codes without a thumbnail get one.
        for (Syledex.Result r : newOnes) {
            if (r == null || r.textualData == null) continue;
            if (!wanted.contains(r.textualData)) continue;
            // thumbnailsByText decides here; thumbnailTexts is not updated by this method.
            if (thumbnailsByText.containsKey(r.textualData)) continue;

            // Location preference: "picture" extra, then "main", then the result's own location.
            Syledex.BKLocation loc = null;
            if (r.getLocationFromExtras("picture") != null) {
                loc = r.getLocationFromExtras("picture");
            } else if (r.getLocationFromExtras("main") != null) {
                loc = r.getLocationFromExtras("main");
            } else {
                loc = r.location;
            }
            if (loc == null || loc.points == null) continue;

            try {
                // A failed crop is logged and the remaining codes go on.
                Bitmap crop = ResultImageUtils.createBlurredCrop(full, loc.points, 10f, 0.010f, 0, getContext());
                if (crop != null) {
                    thumbnailsByText.put(r.textualData, crop);
                    thumbnails.add(crop);
                }
            } catch (Exception ex) {
                Log.e("SyledexView", "Thumb build failed for: " + r.textualData, ex);
            }
        }
    }

    /**
     * Flips the selection of the first frozen box hit and redraws the frozen AR bitmap from the
     * saved geometry, showing it at once.
     */
    private void toggleCacheSelectionAt(float tapX, float tapY) {
        // Hit-tests frozen copies against the frozen image size.
        for (BarcodeCacheEntry cacheEntry : frozenCacheEntries) {
            if (cacheEntry.currentLocation != null && isPointInsideLocation( tapX, tapY, cacheEntry.currentLocation, frozenImage.width, frozenImage.height, measuredWidth, measuredHeight)) {

                // Only the frozen copy changes here; handleTapAt updates the live state.
                cacheEntry.isSelected = !cacheEntry.isSelected;


                // Rebuilt from saved geometry, so the drawing matches the frozen frame.
                Bitmap resultBitmap = ResultImageUtils.createArImage(
                        frozenResultBatches,
                        frozenImage,
                        frozenCacheEntries,
                        savedRotation,
                        savedFrameWidth,
                        savedFrameHeight,
                        config.arConfig.nonSelectedLocationLineColor,
                        config.arConfig.nonSelectedLocationLineWidth,
                        config.arConfig.selectedLocationColor,
                        config.arConfig.headerTextColorSelected,
                        config.arConfig.headerTextColorNonSelected,
                        config.arConfig.headerShowMode,
                        config.arConfig.selectedLocationLineWidth,
                        config.arConfig.headerHeight,
                        config.arConfig.headerMinTextHeight,
                        config.arConfig.headerMaxTextHeight,
                        config.arConfig.headerVerticalTextMargin,
                        config.arConfig.headerHorizontalTextMargin,
                        config.arConfig.locationType,
                        getWidth(),
                        getHeight(),
                        measuredWidth,
                        measuredHeight,
                        config.arConfig.headerTextFormat,
                        config.getSyledexResolution()
                );
                // Kept so the brightening path can draw onto the newest bitmap.
                frozenFrameBitmapAR = resultBitmap;
                frozenImageView.setImageBitmap(resultBitmap);

                // Only one box is toggled per tap.
                break;
            }
        }
    }

    /**
     * Used by stopScanning for InteractiveDisabled session-end emission: builds locations as the
     * other dispatchers do and delivers with threshold 0.
     */
    private void dispatchResultsFromList(List<Syledex.Result> resultList, Syledex.BKImage decodedImage) {
        if (config == null) {
            this.stopScanning();
            this.notifyResults(resultList.toArray(new Syledex.Result[0]), null, decodedImage);
            return;
        }

        // Result array in list order.
        Syledex.Result[] resultSyledex = resultList.toArray(new Syledex.Result[0]);

        // Locations are extracted only when boxes are shown on the preview or drawn into an image
        // result.
        Syledex.BKLocation[] locSyledex =
                (config.isLocationInPreviewEnabled()
                        || (resultCallbackRef.get() != null
                        && config.isImageResultEnabled()
                        && config.isLocationInImageResultEnabled()))
                        ? ResultImageUtils.extractLocations(resultSyledex)
                        : null;

        List<Syledex.BKLocation> tempLocations = new ArrayList<>();
        if (locSyledex != null) {
            tempLocations.addAll(Arrays.asList(locSyledex));
        }

        // Extras of the first result, then its own location, are appended.
        if (!resultList.isEmpty()) {
            Syledex.Result firstResult = resultList.get(0);
            String[] keys = {"signature", "picture", "document", "main"};
            for (String key : keys) {
                Syledex.BKLocation loc = firstResult.getLocationFromExtras(key);
                if (loc != null) tempLocations.add(loc);
            }
            if (firstResult.location != null) {
                tempLocations.add(firstResult.location);
            }
        }

        Syledex.BKLocation[] finalLocations = tempLocations.toArray(new Syledex.BKLocation[0]);

        // No boxes are drawn; extra locations are null.
        deliverResultsNoThreshold(resultSyledex, finalLocations, decodedImage, null, null);
    }

    /**
     * Used by stopScanning for InteractiveEnabled and NonInteractive session-end emission, with
     * the same location building and delivery as dispatchResultsFromList.
     */
    private void dispatchResultList(List<Syledex.Result> resultList, Syledex.BKImage decodedImage) {
        if (config == null) {
            this.stopScanning();
            this.notifyResults(resultList.toArray(new Syledex.Result[0]), null, decodedImage);
            return;
        }

        Syledex.Result[] resultSyledex = resultList.toArray(new Syledex.Result[0]);

        Syledex.BKLocation[] locSyledex =
                (config.isLocationInPreviewEnabled()
                        || (resultCallbackRef.get() != null
                        && config.isImageResultEnabled()
                        && config.isLocationInImageResultEnabled()))
                        ? ResultImageUtils.extractLocations(resultSyledex)
                        : null;

        List<Syledex.BKLocation> tempLocations = new ArrayList<>();
        if (locSyledex != null) {
            tempLocations.addAll(Arrays.asList(locSyledex));
        }

        if (!resultList.isEmpty()) {
            Syledex.Result firstResult = resultList.get(0);
            String[] keys = {"signature", "picture", "document", "main"};
            for (String key : keys) {
                Syledex.BKLocation loc = firstResult.getLocationFromExtras(key);
                if (loc != null) tempLocations.add(loc);
            }
            if (firstResult.location != null) {
                tempLocations.add(firstResult.location);
            }
        }

        Syledex.BKLocation[] finalLocations = tempLocations.toArray(new Syledex.BKLocation[0]);

        // Delivered with threshold 0 and no boxes drawn.
        deliverResultsNoThreshold(resultSyledex, finalLocations, decodedImage, null, null);
    }

    /**
     * Delivers the accumulated emitted results for InteractiveEnabled and NonInteractive; with a
     * limit it hides the preview once the limit is reached and resets the session 400 ms later.
     */
    private void dispatchResults(List<Syledex.Result> resultList, Syledex.BKImage decodedImage) {
        if (config == null) {
            this.stopScanning();
            this.notifyResults(resultList.toArray(new Syledex.Result[0]), null, decodedImage);
        } else {
            // Result array in emission order.
            Syledex.Result[] res = resultList.toArray(new Syledex.Result[0]);

            Syledex.BKLocation[] locations = (config.isLocationInPreviewEnabled()
                    || (resultCallbackRef.get() != null
                    && config.isImageResultEnabled()
                    && config.isLocationInImageResultEnabled()))
                    ? ResultImageUtils.extractLocations(res)
                    : null;

            List<Syledex.BKLocation> temp = new ArrayList<>();
            if (locations != null) {
                temp.addAll(Arrays.asList(locations));
            }

            if (!resultList.isEmpty()) {
                Syledex.Result firstResult = resultList.get(0);
                String[] keys = {"signature", "picture", "document", "main"};
                for (String key : keys) {
                    Syledex.BKLocation loc = firstResult.getLocationFromExtras(key);
                    if (loc != null) temp.add(loc);
                }
                if (firstResult.location != null) {
                    temp.add(firstResult.location);
                }
            }

            Syledex.BKLocation[] finalLocations = temp.toArray(new Syledex.BKLocation[0]);

            // No limit and no session-end holding: deliver everything each time.
            if (!config.arConfig.emitResultsAtSessionEndOnly && config.arConfig.resultLimit < 1) {
                deliverResultsNoThreshold(res, finalLocations, decodedImage, null, null);
                return;
            } else {
            SyledexArConfig arConfig = config.arConfig;
            int resultLimit = arConfig.resultLimit;
            // Session-end holding: delivery waits until the limit is reached.
            if (arConfig.emitResultsAtSessionEndOnly) {
                // A limit of 0 never delivers here; stopScanning emits those results at session
                // end.
                if (res.length >= resultLimit && resultLimit > 0) {
                    Log.d("latestResultsSize", "" + latestResults.length);
                    // The first resultLimit emitted results.
                    Syledex.Result[] limitedResults = Arrays.copyOfRange(res, 0, resultLimit);

                    // Keys combine text and type, so the same text in another symbology does not
                    // match.
                    Set<String> limitedKeys = new HashSet<>();
                    for (Syledex.Result lr : limitedResults) {
                        if (lr == null) continue;
                        String text = lr.textualData != null ? lr.textualData : "";
                        String type = lr.barcodeTypeName != null ? lr.barcodeTypeName : "";
                        // Example: text "A1" and type "QR" give the key "A1§QR"; null parts become
                        // empty strings.
                        limitedKeys.add(text + "§" + type);
                    }

                    List<Syledex.Result> filteredFinal = new ArrayList<>();
                    // Picks the latest batch's results matching the limited keys, so their
                    // locations are current.
                    if (latestResults != null) {
                        for (Syledex.Result lr : latestResults) {
                            if (lr == null) continue;
                            String text = lr.textualData != null ? lr.textualData : "";
                            String type = lr.barcodeTypeName != null ? lr.barcodeTypeName : "";
                            String key  = text + "§" + type;
                            if (limitedKeys.contains(key)) {
                                filteredFinal.add(lr);
                            }
                        }
                    }

                    // Read by notifyResults to build the session-end thumbnails for this delivery.
                    this.limitedResults = filteredFinal.toArray(new Syledex.Result[0]);

                    // Keeps only the last location of the list.
                    Syledex.BKLocation[] limitedLocations = null;
                    if (finalLocations != null && finalLocations.length > 0) {
                        limitedLocations = new Syledex.BKLocation[]{
                                finalLocations[finalLocations.length - 1]
                        };
                    }

                    // Delivers the first resultLimit emitted results with threshold 0.
                    deliverResultsNoThreshold(limitedResults, limitedLocations, decodedImage, null, null);

                    // Stops the preview at once; the state becomes CAMERA_NOT_READY.
                    hideCameraPreview();
                    // Blocks further dispatches from appendResults until the reset.
                    resultLimitReached = true;

                    // The full reset, including closing the camera, runs 400 ms later on the main
                    // thread.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        resetScanSession();
                    }, 400);
                }
            } else {
                // Computed up front but delivered only when at least resultLimit results exist.
                Syledex.Result[] partialResults = Arrays.copyOfRange(res, 0, config.arConfig.resultLimit);

                Syledex.BKLocation[] partialLocations = null;
                if (finalLocations != null && finalLocations.length > 0) {
                    partialLocations = new Syledex.BKLocation[]{
                            finalLocations[finalLocations.length - 1]
                    };
                }

                // Example: limit 2 and emitted [A, B, C] deliver [A, B], hide the preview and
                // schedule the reset.
                if (res.length >= resultLimit) {
                    deliverResultsNoThreshold(partialResults, partialLocations, decodedImage, null, null);
                    hideCameraPreview();
                    resultLimitReached = true;
                    // Tapped codes are forgotten so the next session starts without them.
                    interactiveSelectedTexts.clear();

                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        resetScanSession();
                    }, 400);

                } else {
                    // Below the limit everything emitted so far is delivered.
                    deliverResultsNoThreshold(res, finalLocations, decodedImage, null, null);
                }
            }
        }
        }
    }

    static {
        // Runs once when the class is loaded, before any instance uses the tag.
        LOG_TAG = "SyledexView";
    }
}
