/*
 * Starts the app's MainActivity under Robolectric with one Camera2 back camera and a licence URL
 * that points at LicenseServer on loopback, then plays the host. It drives the preview surface's
 * callbacks, draws frames into the camera manager's ImageReader, and counts those the decoder
 * hands back through a preview-frames callback. It waits for DECODING_ACTIVE, for each frame in
 * turn and for the refusal to show in the app's log. It then prints a summary and asserts that
 * every frame came back while no scan result did.
 */
package norbevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraMetadata;
import android.media.ImageReader;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.syledex.SyledexView;
import com.syledex.ViewHarness;
import com.syledex.cameramanager.BKDCameraManager;
import com.syledex.enums.SyledexState;
import com.syledex.interfaces.CameraCallback;
import com.syledex.interfaces.SyledexPreviewFramesCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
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
    /**
     * A field rather than a local, so the wrapper stays reachable for the whole test.
     */
    private CameraCallback device; // the camera manager holds it weakly

    @Test
    public void theAppStartsAndScans() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Added before the activity, so the view finds a FULL-level Camera2 device when it is
        // built.
        ViewHarness.addCamera2("0", CameraMetadata.LENS_FACING_BACK);

        // The activity's config asks the licence server stand-in as it is created.
        System.setProperty("syledex.license.url", LicenseServer.start());
        MainActivity activity;
        try {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        } finally {
            // Cleared in finally so the URL does not reach later tests, even when setup throws.
            System.clearProperty("syledex.license.url");
        }
        // Relies on the view being the first child of the activity's content frame.
        SyledexView view = (SyledexView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        AtomicInteger decodedFrames = new AtomicInteger();
        // While the view decodes, only the decoder's listeners hand frames on to this callback.
        SyledexPreviewFramesCallback framesBack = (data, width, height, rotation, image) -> {
            decodedFrames.incrementAndGet();
            // Closing hands the image back to its ImageReader, which otherwise stops giving images
            // once maxImages are out.
            if (image != null) image.close();
        };
        view.setPreviewFramesCallback(framesBack);
        BKDCameraManager camera = ReflectionHelpers.getField(view, "cameraManager");
        device = ViewHarness.device(view);
        // As in ViewHarness, the wrapper puts CONTROL_AF_MODE into the request before the view is
        // told the camera is ready.
        camera.setCameraCallback(device);

        // The host's part for the preview surface: the window has made it and given it a size.
        SurfaceView preview = (SurfaceView) ((ViewGroup) view.getChildAt(0)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, ImageFormat.YUV_420_888, 640, 480);
        }
        assertTrue("the view decodes", ViewHarness.await(() -> view.getSyledexState() == SyledexState.DECODING_ACTIVE));

        // The camera's part: frames drawn into the ImageReader that the camera manager reads.
        ImageReader reader = ReflectionHelpers.getField(camera, "imageReader");
        // The test waits for each frame to come back before drawing the next, so a lost frame
        // fails at its own number; for example, frame 2 needs decodedFrames of at least 2.
        for (int i = 1; i <= FRAMES; i++) {
            Surface surface = reader.getSurface();
            surface.unlockCanvasAndPost(surface.lockCanvas(null));
            // A final copy of i for the lambda.
            int sent = i;
            assertTrue("frame " + sent + " back from the decoder", ViewHarness.await(() -> decodedFrames.get() >= sent));
        }
        // With LicenseServer's values this reads "licence answer: 403 License key is not valid.".
        String refusal = "licence answer: " + LicenseServer.REFUSED + " " + LicenseServer.MESSAGE;
        assertTrue("the licence answer", ViewHarness.await(() -> appLog().contains(refusal)));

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
        // Exactly FRAMES: the decoder handed back one callback per frame drawn, and no more.
        assertEquals(FRAMES, decodedFrames.get());
        // No result is expected: with the licence refused the core delivers none, while it still
        // returns every frame.
        assertEquals(0, finished);
    }

    private static List<String> appLog() {
        // Only the messages logged under MainActivity.TAG, in the order Robolectric's ShadowLog
        // kept them.
        return ShadowLog.getLogsForTag(MainActivity.TAG).stream().map(log -> log.msg).collect(Collectors.toList());
    }
}
