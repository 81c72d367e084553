package norbevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.syledex.SyledexView;
import com.syledex.cameramanager.BKDCameraManager;
import com.syledex.enums.SyledexState;
import com.syledex.interfaces.CameraCallback;
import com.syledex.interfaces.SyledexPreviewFramesCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import licenseserver.LicenseServer;

/**
 * Runs the app with Robolectric as its host: the device has one back camera, CAMERA is granted,
 * the licence server stand-in answers, and the host plays the surface and the camera's frames.
 * Prints what the app did. Start it with: mvn -B test -Dtest=AppHostTest
 */
@RunWith(RobolectricTestRunner.class)
public class AppHostTest {
    private static final int FRAMES = 3;
    private CameraCallback device; // the camera manager holds it weakly

    /**
     * The device's side of the camera callbacks: Robolectric's camera2 device builds capture
     * requests from empty templates, while a real device's preview template always holds
     * CONTROL_AF_MODE, which Camera2Manager reads unboxed. It is filled in before the view hears
     * that the camera is ready.
     */
    private CameraCallback device(SyledexView view, BKDCameraManager camera) {
        device = new CameraCallback() {
            @Override public void onCameraOpened() { view.onCameraOpened(); }
            @Override public void onCameraFailedToOpen(String error) { view.onCameraFailedToOpen(error); }
            @Override public void onCameraReady() {
                CaptureRequest.Builder request = ReflectionHelpers.getField(camera, "captureRequestBuilder");
                if (request.get(CaptureRequest.CONTROL_AF_MODE) == null) {
                    request.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                }
                view.onCameraReady();
            }
        };
        return device;
    }

    @Test
    public void theAppStartsAndScans() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", backCamera());

        // The activity's config asks the licence server stand-in as it is created.
        System.setProperty("syledex.license.url", LicenseServer.start());
        MainActivity activity;
        try {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        } finally {
            System.clearProperty("syledex.license.url");
        }
        SyledexView view = (SyledexView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        AtomicInteger decodedFrames = new AtomicInteger();
        // While the view decodes, only the decoder's listeners hand frames on to this callback.
        SyledexPreviewFramesCallback framesBack = (data, width, height, rotation, image) -> {
            decodedFrames.incrementAndGet();
            if (image != null) image.close();
        };
        view.setPreviewFramesCallback(framesBack);
        BKDCameraManager camera = ReflectionHelpers.getField(view, "cameraManager");
        camera.setCameraCallback(device(view, camera));

        // The host's part for the preview surface: the window has made it and given it a size.
        SurfaceView preview = (SurfaceView) ((ViewGroup) view.getChildAt(0)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, ImageFormat.YUV_420_888, 640, 480);
        }
        await(() -> view.getSyledexState() == SyledexState.DECODING_ACTIVE, "the view to decode");

        // The camera's part: frames drawn into the ImageReader that the camera manager reads.
        ImageReader reader = ReflectionHelpers.getField(camera, "imageReader");
        for (int i = 1; i <= FRAMES; i++) {
            Surface surface = reader.getSurface();
            surface.unlockCanvasAndPost(surface.lockCanvas(null));
            int sent = i;
            await(() -> decodedFrames.get() >= sent, "frame " + sent + " back from the decoder");
        }
        String refusal = "licence answer: " + LicenseServer.REFUSED + " " + LicenseServer.MESSAGE;
        await(() -> appLog().contains(refusal), "the licence answer");

        System.out.println("App: " + app.getClass().getName() + ", launcher " + activity.getClass().getName()
                + ", camera back end " + camera.getClass().getSimpleName());
        appLog().forEach(line -> System.out.println("App log: " + line));
        System.out.println("SyledexView state: " + view.getSyledexState());
        System.out.println("Frames: " + FRAMES + " handed to the camera, " + decodedFrames.get() + " back from the decoder");
        long finished = appLog().stream().filter(line -> line.startsWith("scan finished")).count();
        System.out.println("Results delivered: " + (finished == 0 ? "none (the core is unlicensed)" : finished));

        assertTrue(app instanceof MainApplication);
        assertTrue(appLog().contains("template applied: all"));
        assertEquals(SyledexState.DECODING_ACTIVE, view.getSyledexState());
        assertEquals(FRAMES, decodedFrames.get());
        assertEquals(0, finished);
    }

    private static List<String> appLog() {
        return ShadowLog.getLogsForTag(MainActivity.TAG).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    /** Back camera, FULL hardware level, no flash, 640x480 YUV and preview outputs. */
    private static CameraCharacteristics backCamera() {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, false);
        int yuv = ImageFormat.YUV_420_888, preview = ImageFormat.PRIVATE;
        StreamConfiguration[] outputs = {new StreamConfiguration(yuv, 640, 480, false), new StreamConfiguration(preview, 640, 480, false)};
        StreamConfigurationDuration[] durations = {new StreamConfigurationDuration(yuv, 640, 480, 33_333_333L),
                new StreamConfigurationDuration(preview, 640, 480, 33_333_333L)};
        StreamConfigurationDuration[] stalls = {new StreamConfigurationDuration(yuv, 640, 480, 0L),
                new StreamConfigurationDuration(preview, 640, 480, 0L)};
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(outputs, durations, stalls,
                null, null, null, null, null, null, null, null, null, null, null, null, null, null, false));
        return characteristics;
    }

    /** Lets the main looper run, a few milliseconds at a time, until the condition holds (10 s at most). */
    private static void await(BooleanSupplier condition, String what) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue("waited for " + what, condition.getAsBoolean());
    }
}
