/*
 * Drives a SyledexView in tests the way a device and an app would. The constructor builds an
 * activity, grants CAMERA, gives the view a config and callbacks, and plays the surface callbacks;
 * scan() or preview() then start the camera and wait for the view's state. frame() pushes one
 * camera frame, through Robolectric's Camera1 shadow or through the ImageReader surface. decode()
 * hands results for that frame to the listener the view gave the core, reusing lastFrame and its
 * size for Camera1. Every step idles the camera thread and the main looper, and what the app hears
 * is collected in finished and cameraEvents.
 */
package com.syledex;

import static android.hardware.camera2.CameraCharacteristics.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Range;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.syledex.cameramanager.BKDCameraManager;
import com.syledex.enums.SyledexARMode;
import com.syledex.enums.SyledexState;
import com.syledex.interfaces.CameraCallback;
import com.syledex.interfaces.SyledexResultCallback;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.util.ReflectionHelpers;

/**
 * Hosts a SyledexView in an activity the way an app does, on Robolectric's camera shadows as the
 * device, and records what the app hears. Camera2 unless legacy (forceLegacyCamera, Camera1).
 * Usage: addCamera2/addCamera1, new ViewHarness(legacy), adjust config, scan() or preview(),
 * frame(), decode(results...), waitFor(...).
 */
public final class ViewHarness implements SyledexResultCallback, CameraCallback {
    /** Camera2 output size offered by the device. */
    static final int W = 64, H = 48;

    /** One scanningFinished call as the app received it. */
    static final class Finished {
        /**
         * onMain is taken when scanningFinished builds this record, so it tells which thread the
         * view delivered the results on.
         */
        final Syledex.Result[] results; final Bitmap[] images; final Bitmap image; final boolean onMain;
        Finished(Syledex.Result[] r, Bitmap[] i, Bitmap b) {
            results = r; images = i; image = b; onMain = Looper.myLooper() == Looper.getMainLooper();
        }
    }

    /** Whether the view runs Camera1 (forced, or no camera2 device of LIMITED level or better). */
    final boolean legacy;
    final Activity activity;
    final SyledexView view;
    final SyledexConfig config;
    /**
     * Copy-on-write, so a test can read or iterate it while the view's callbacks add to it from
     * other threads.
     */
    final List<Finished> finished = new CopyOnWriteArrayList<>();
    /** The app's CameraCallback: "opened", "ready", "failed: msg". */
    final List<String> cameraEvents = new CopyOnWriteArrayList<>();
    /**
     * A 4:2:0 frame is width × height luma bytes plus half that again in chroma: 64 × 48 × 3 / 2 =
     * 4608. decode() hands this buffer back for Camera1, so before any frame() it is this W × H
     * buffer.
     */
    byte[] lastFrame = new byte[W * H * 3 / 2];
    int frameW = W, frameH = H;

    /** The device's side of the camera callbacks (the camera manager holds it weakly). */
    private final CameraCallback device;

    ViewHarness(boolean forceLegacyCamera) {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        app().grantPermissions(Manifest.permission.CAMERA);
        config = new SyledexConfig(activity.getApplication(), "", result -> { });
        view = new SyledexView(activity, forceLegacyCamera);
        view.config = config;
        // The back end is read from the view's manager rather than from the argument, because the
        // view also falls back to Camera1 when no camera2 device qualifies.
        legacy = manager().getClass().getSimpleName().equals("Camera1Manager");
        view.setCameraCallback(this);
        device = device(view);
        // Replaces the view as the manager's camera callback with the wrapper from device(view),
        // which still passes every call on to the view.
        manager().setCameraCallback(device);
        activity.setContentView(view);
        SurfaceHolder holder = surfaceView().getHolder();
        // Robolectric never creates the surface itself, so the harness calls every registered
        // holder callback: surfaceCreated, then surfaceChanged with format 0 and the view's
        // current size.
        for (SurfaceHolder.Callback cb : shadowOf(surfaceView()).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(holder);
            cb.surfaceChanged(holder, 0, view.getWidth(), view.getHeight());
        }
        idle(0);
    }

    /**
     * Robolectric's camera2 device builds capture requests from empty templates, while a real
     * device's preview template always holds CONTROL_AF_MODE, which Camera2Manager reads unboxed.
     * This device callback fills it in before passing each call on to the view.
     */
    public static CameraCallback device(SyledexView view) {
        return new CameraCallback() {
            @Override public void onCameraOpened() { view.onCameraOpened(); }
            @Override public void onCameraFailedToOpen(String error) { view.onCameraFailedToOpen(error); }
            @Override public void onCameraReady() {
                // field() yields null for a manager that has no captureRequestBuilder field, so
                // the same wrapper works with either back end.
                CaptureRequest.Builder b = field(ReflectionHelpers.getField(view, "cameraManager"), "captureRequestBuilder");
                // Sets the mode only when the template left it out, so a value that is already
                // there is kept.
                if (b != null && b.get(CaptureRequest.CONTROL_AF_MODE) == null) {
                    b.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                }
                view.onCameraReady();
            }
        };
    }

    static org.robolectric.shadows.ShadowApplication app() {
        return shadowOf((Application) RuntimeEnvironment.getApplication());
    }

    /** A camera2 device (LIMITED or better, so the view picks Camera2). Add before the view. */
    public static void addCamera2(String id, int facing) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = shadowOf(c);
        s.set(LENS_FACING, facing);
        // FULL is above LIMITED, so the view chooses Camera2 for this device.
        s.set(INFO_SUPPORTED_HARDWARE_LEVEL, INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        s.set(FLASH_INFO_AVAILABLE, true);
        s.set(CONTROL_AF_AVAILABLE_MODES, new int[] {CONTROL_AF_MODE_AUTO, CONTROL_AF_MODE_CONTINUOUS_PICTURE});
        s.set(CONTROL_AE_AVAILABLE_MODES, new int[] {CONTROL_AE_MODE_ON});
        s.set(CONTROL_AE_COMPENSATION_RANGE, new Range<>(-2, 2));
        s.set(CONTROL_MAX_REGIONS_AE, 1);
        s.set(LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION, new int[] {LENS_OPTICAL_STABILIZATION_MODE_ON});
        s.set(SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        s.set(SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 640, 480));
        s.set(SENSOR_ORIENTATION, 90);
        // The only output sizes are W × H, in YUV_420_888 and PRIVATE, so any size the manager
        // picks from this map is 64 × 48, matching the frames image() builds.
        StreamConfiguration[] out = {
                new StreamConfiguration(ImageFormat.YUV_420_888, W, H, false),
                new StreamConfiguration(ImageFormat.PRIVATE, W, H, false)};
        StreamConfigurationDuration[] min = {
                new StreamConfigurationDuration(ImageFormat.YUV_420_888, W, H, 33_333_333L),
                new StreamConfigurationDuration(ImageFormat.PRIVATE, W, H, 33_333_333L)};
        s.set(SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(out, min,
                new StreamConfigurationDuration[0], null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, true));
        CameraManager cm = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cm).addCamera(id, c);
    }

    /** A Camera1 device (android.hardware.Camera) with the given CameraInfo facing. */
    static void addCamera1(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(id, info);
    }

    BKDCameraManager manager() {
        return ReflectionHelpers.getField(view, "cameraManager");
    }

    /** A field of o, or null when o's class has none. */
    static <T> T field(Object o, String name) {
        try {
            // ReflectionHelpers throws a RuntimeException when the field is missing; that becomes
            // null, so callers can probe either camera manager.
            return ReflectionHelpers.getField(o, name);
        } catch (RuntimeException e) {
            return null;
        }
    }

    SurfaceView surfaceView() {
        return ((CameraPreviewContainer) view.getChildAt(0)).getSurfaceView();
    }

    /** startScanning with this harness as the SyledexResultCallback; waits for DECODING_ACTIVE. */
    ViewHarness scan() {
        view.startScanning(this);
        // The result of waitFor is dropped: if DECODING_ACTIVE is not reached within 4 s, the
        // harness carries on and later assertions must catch it.
        waitFor(() -> view.getSyledexState() == SyledexState.DECODING_ACTIVE);
        return this;
    }

    /** startCamera; waits for PREVIEW_ACTIVE. */
    ViewHarness preview() {
        view.startCamera();
        waitFor(() -> view.getSyledexState() == SyledexState.PREVIEW_ACTIVE);
        return this;
    }

    /** One camera frame from the device: a preview callback (Camera1) or an ImageReader frame. */
    void frame() {
        if (legacy) {
            Camera camera = ReflectionHelpers.getField(manager(), "camera");
            Camera.Size size = camera.getParameters().getPreviewSize();
            frameW = size.width;
            frameH = size.height;
            // A 4:2:0 buffer; for example, 64 × 48 gives 4608 bytes. Through the cast, byte i
            // holds the low eight bits of i, so the content is known and not uniform.
            lastFrame = new byte[frameW * frameH * 3 / 2];
            for (int i = 0; i < lastFrame.length; i++) lastFrame[i] = (byte) i;
            // A copy is handed over, so whatever the view does with its buffer leaves lastFrame as
            // sent, ready for decode().
            shadowOf(camera).invokePreviewCallback(lastFrame.clone());
        } else {
            // Drawing into the ImageReader's surface gives the reader a new image, as a camera
            // frame would.
            post(ReflectionHelpers.<ImageReader>getField(manager(), "imageReader").getSurface());
        }
        idle(0);
    }

    private static void post(Surface surface) {
        surface.unlockCanvasAndPost(surface.lockCanvas(null));
    }

    /**
     * A YUV_420_888 frame with its planes, as a camera2 device hands it over (the frames of
     * Robolectric's ImageReader have no planes).
     */
    static Image image() {
        // Planar 4:2:0 sizes: luma is 64 × 48 = 3072 bytes and each chroma plane is 3072 / 4 = 768
        // bytes; direct buffers start zeroed.
        ByteBuffer[] planes = {ByteBuffer.allocateDirect(W * H), ByteBuffer.allocateDirect(W * H / 4),
                ByteBuffer.allocateDirect(W * H / 4)};
        return new Image() {
            @Override public int getFormat() { return ImageFormat.YUV_420_888; }
            @Override public int getWidth() { return W; }
            @Override public int getHeight() { return H; }
            @Override public long getTimestamp() { return 0; }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public void close() { }
            @Override public Plane[] getPlanes() {
                // Each call makes new Plane objects over the same three buffers; a row is W bytes
                // for luma and W / 2 = 32 for chroma, with one byte per sample.
                Plane[] out = new Plane[3];
                for (int i = 0; i < 3; i++) {
                    ByteBuffer b = planes[i];
                    int stride = i == 0 ? W : W / 2;
                    out[i] = new Plane() {
                        @Override public int getRowStride() { return stride; }
                        @Override public int getPixelStride() { return 1; }
                        @Override public ByteBuffer getBuffer() { return b; }
                    };
                }
                return out;
            }
        };
    }

    /**
     * Hands results to the decode listener the view gave the core for the last frame, as the core
     * does when it decodes: the BKImage listener for Camera1 frames, else the Image listener the
     * view picks from the config.
     */
    void decode(Syledex.Result... results) {
        if (legacy) {
            // For Camera1 the core has the BKImage listener, and the frame handed back is
            // lastFrame at frameW × frameH, so call frame() first to get a buffer that matches the
            // preview.
            BKImageResultListener l = ReflectionHelpers.getField(view, "previewDecodeListener");
            l.onDecoded(results, new Syledex.BKImage(lastFrame, frameW, frameH));
        } else {
            SyledexArConfig ar = config.arConfig;
            // Images are wanted when AR is on and asks for images or thumbnails, or when AR is off
            // and the config does. For example, arMode OFF with both config flags false picks
            // resultListener, while any AR mode with imageResultEnabled picks scanCycleListener.
            boolean images = ar.arMode != SyledexARMode.OFF ? ar.imageResultEnabled || ar.barcodeThumbnailOnResult
                    : config.isImageResultEnabled() || config.getThumbnailOnResulEnabled();
            Syledex.DecodingImageResultListener l =
                    ReflectionHelpers.getField(view, images ? "scanCycleListener" : "resultListener");
            l.onDecoded(results, image());
        }
        idle(0);
    }

    /** A result with text and a square location, as the core reports it. */
    static Syledex.Result result(String text) {
        Syledex.Result r = new Syledex.Result();
        r.textualData = text;
        r.barcodeTypeName = "QR";
        r.location = new Syledex.BKLocation();
        // A 16-pixel square with corners at (8,8), (24,8), (24,24) and (8,24), in order around its
        // edge, inside the 64 × 48 frame.
        r.location.points = new Syledex.BKPoint[] {new Syledex.BKPoint(8, 8), new Syledex.BKPoint(24, 8),
                new Syledex.BKPoint(24, 24), new Syledex.BKPoint(8, 24)};
        return r;
    }

    /** Runs the main looper for ms of clock time and lets the camera thread drain. */
    void idle(long ms) {
        // The camera thread is idled first, so work it posts to the main looper runs within this
        // same call; the thread is null for a manager without that field, and a stopped thread is
        // skipped.
        HandlerThread thread = field(manager(), "backgroundThread");
        if (thread != null && thread.isAlive()) shadowOf(thread.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the main looper run, 10 ms of clock and real time a step, until c holds (10 s at most). */
    public static boolean await(BooleanSupplier c) {
        // At most 1000 steps of 10 ms, which is 10 s of clock and of wall time; the real sleep
        // lets the core's own threads progress. Unlike waitFor, this does not idle the camera
        // thread.
        for (int i = 0; i < 1000 && !c.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        return c.getAsBoolean();
    }

    /** Idles in 20 ms steps (also real time, for core and timer threads) until c holds, 4 s at most. */
    boolean waitFor(BooleanSupplier c) {
        // 200 steps of 20 ms give the 4 s, and each step also drains the camera thread through
        // idle.
        for (int i = 0; i < 200 && !c.getAsBoolean(); i++) {
            idle(20);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        return c.getAsBoolean();
    }

    @Override public void scanningFinished(Syledex.Result[] results, Bitmap[] images, Bitmap image) {
        finished.add(new Finished(results, images, image));
    }

    @Override public void onCameraOpened() { cameraEvents.add("opened"); }
    @Override public void onCameraReady() { cameraEvents.add("ready"); }
    @Override public void onCameraFailedToOpen(String error) { cameraEvents.add("failed: " + error); }
}
