/*
 * Drives SyledexView through ViewHarness with Robolectric shadow cameras, on the Camera2 back-end
 * and on the legacy Camera back-end. Tests set the camera permission, push frames and decoder
 * results through the harness, and read back camera events, finished result batches, view state
 * and camera settings. Much of what they check is reached by reflection on private fields and
 * methods, such as camera, cameraDevice, captureRequestBuilder, frozenResultBatches and the
 * overlay animator. Renaming those members breaks these tests. Main-thread work runs only when the
 * harness idles or waits, so assertions follow idle, waitFor or frame calls.
 */
package com.syledex;

import static android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK;
import static android.hardware.camera2.CameraCharacteristics.LENS_FACING_FRONT;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.camera2.CaptureRequest;
import android.os.Looper;
import android.os.Vibrator;
import android.view.Surface;

import com.syledex.enums.SyledexARMode;
import com.syledex.enums.SyledexCameraPosition;
import com.syledex.enums.SyledexResolution;
import com.syledex.enums.SyledexState;
import com.syledex.interfaces.FlashAvailableCallback;
import com.syledex.utils.BKDToneGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.ReflectionHelpers;

/** SyledexView's live jobs (10-12, 15-19) run as an app runs them, on both camera back-ends. */
@RunWith(RobolectricTestRunner.class)
public class SyledexViewLiveTest {
    /**
     * A back camera "0" and a front camera "1" are registered before the harness is built; the
     * false flag pairs with these Camera2 devices, as true pairs with the legacy ones below.
     */
    private static ViewHarness camera2() {
        ViewHarness.addCamera2("0", LENS_FACING_BACK);
        ViewHarness.addCamera2("1", LENS_FACING_FRONT);
        return new ViewHarness(false);
    }

    private static ViewHarness camera1() {
        ViewHarness.addCamera1(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        ViewHarness.addCamera1(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        return new ViewHarness(true);
    }

    /**
     * Flattens the text of every finished batch in delivery order, and fails if any batch was
     * delivered off the main thread.
     */
    private static List<String> texts(ViewHarness h) {
        List<String> out = new ArrayList<>();
        for (ViewHarness.Finished f : h.finished) {
            assertTrue(f.onMain);
            for (Syledex.Result r : f.results) out.add(r.textualData);
        }
        return out;
    }

    /**
     * Overlays are found by simple class name among the children of the view's first child, the
     * preview container, so renaming an overlay class breaks these checks.
     */
    private static boolean shows(ViewHarness h, String overlay) {
        CameraPreviewContainer container = (CameraPreviewContainer) h.view.getChildAt(0);
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i).getClass().getSimpleName().equals(overlay)) return true;
        }
        return false;
    }

    @Test
    public void startCameraAsksForPermissionOpensTheCameraAndTellsTheApp() {
        ViewHarness h = camera2();
        // Starting denied forces startCamera down the permission-request path instead of opening
        // the camera.
        ViewHarness.app().denyPermissions(Manifest.permission.CAMERA);
        h.view.startCamera();
        // Idling runs the pending main-thread work that commits the permission fragment.
        h.idle(0);
        assertEquals(SyledexState.REQUESTING_PERMISSION, h.view.getSyledexState());
        Fragment asking = h.activity.getFragmentManager().findFragmentByTag("BKDPermissionHelper");
        assertNotNull(asking);

        ViewHarness.app().grantPermissions(Manifest.permission.CAMERA);
        // The test plays the system's part by calling the fragment's result method with a grant.
        asking.onRequestPermissionsResult(0, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(h.waitFor(() -> h.view.getSyledexState() == SyledexState.PREVIEW_ACTIVE));
        assertTrue(h.waitFor(() -> h.cameraEvents.contains("ready")));
        // "ready" is awaited before any frame, while "opened" only appears after a frame has been
        // pushed.
        h.frame();
        assertTrue(h.waitFor(() -> h.cameraEvents.contains("opened")));
    }

    /**
     * Pending main-thread work runs first, so a fragment the view just added or removed is already
     * reflected in the lookup.
     */
    private static Fragment asking(ViewHarness h) {
        h.idle(0);
        return h.activity.getFragmentManager().findFragmentByTag("BKDPermissionHelper");
    }

    @Test
    public void eachDenialReachesTheViewAndOnlyNeverAskAgainSkipsTheDialog() {
        ViewHarness h = camera2();
        ViewHarness.app().denyPermissions(Manifest.permission.CAMERA);
        ShadowActivity activity = shadowOf(h.activity);
        String[] camera = {Manifest.permission.CAMERA};
        int[] denied = {PackageManager.PERMISSION_DENIED};
        // With the rationale flag true, a denial still counts as asking again next time, which the
        // loop below needs.
        shadowOf(h.activity.getPackageManager()).setShouldShowRequestPermissionRationale(camera[0], true);

        // denied this time only, then an interrupted dialog (empty arrays): each is asked anew
        for (boolean interrupted : new boolean[] {false, true}) {
            activity.clearNextStartedActivities();
            h.view.startCamera();
            Fragment fragment = asking(h);
            // Each request must launch the system permission dialog as a started activity.
            assertNotNull(activity.getNextStartedActivity());
            // An interrupted dialog answers with empty arrays, and the view must treat that as a
            // denial too.
            fragment.onRequestPermissionsResult(0, interrupted ? new String[0] : camera, interrupted ? new int[0] : denied);
            // After any answer the permission fragment is gone, so the next start adds a new one.
            assertNull(asking(h));
            assertEquals(SyledexState.CAMERA_NOT_READY, h.view.getSyledexState());
        }

        // denied with never ask again: the next start is answered as denied, without a dialog
        shadowOf(h.activity.getPackageManager()).setShouldShowRequestPermissionRationale(camera[0], false);
        h.view.startCamera();
        // A denial while the rationale flag is false is what marks never ask again.
        asking(h).onRequestPermissionsResult(0, camera, denied);
        activity.clearNextStartedActivities();
        h.view.startCamera();
        assertNull(asking(h));
        assertNull(activity.getNextStartedActivity());
        assertEquals(SyledexState.CAMERA_NOT_READY, h.view.getSyledexState());
    }

    @Test
    public void theLegacyCameraOpensOrReportsThatItCannot() {
        // preview() chains on the harness, so the legacy camera is already previewing when the
        // events are awaited.
        ViewHarness h = camera1().preview();
        assertTrue(h.waitFor(() -> h.cameraEvents.containsAll(Arrays.asList("ready", "opened"))));

        // With all shadow camera info cleared, a new legacy harness has no camera, and startCamera
        // must report that through the failure event.
        ShadowCamera.clearCameraInfo();
        ViewHarness none = new ViewHarness(true);
        none.view.startCamera();
        assertTrue(none.waitFor(() -> none.cameraEvents.contains("failed: No suitable camera found")));
        assertEquals(SyledexState.CAMERA_NOT_READY, none.view.getSyledexState());
    }

    @Test
    public void aResultClosesTheSessionAndReachesTheAppOnTheMainThread() {
        ViewHarness h = camera2();
        List<Integer> frames = new CopyOnWriteArrayList<>();
        // Frame widths are recorded so the test can see frames coming back through the preview
        // callback.
        h.view.setPreviewFramesCallback((bytes, width, height, format, image) -> frames.add(width));
        h.scan();
        h.frame();
        // while decoding, frames come back to the app through the core's decode listener
        assertTrue(h.waitFor(() -> frames.contains(ViewHarness.W)));

        // By default the session closes on a result, so after the single result the view drops
        // back to PREVIEW_ACTIVE with one image attached.
        h.decode(ViewHarness.result("A"));
        assertTrue(h.waitFor(() -> !h.finished.isEmpty()));
        assertEquals(Arrays.asList("A"), texts(h));
        assertEquals(1, h.finished.get(0).images.length);
        assertNotNull(h.finished.get(0).images[0]);
        assertEquals(SyledexState.PREVIEW_ACTIVE, h.view.getSyledexState());
    }

    @Test
    public void closingTheSessionDeliversEvenWithDuplicateLocationsHidden() {
        ViewHarness h = camera1();
        // Hiding duplicate locations must not keep the result from reaching the app.
        h.config.setShowDuplicatesLocations(false);
        h.scan();
        h.frame();
        h.decode(ViewHarness.result("A"));
        assertTrue(h.waitFor(() -> !h.finished.isEmpty()));
        assertEquals(Arrays.asList("A"), texts(h));
    }

    @Test
    public void continuousScanningFiltersRepeatsAndAddsImages() {
        ViewHarness h = camera1();
        // Without closing on result, scanning continues; the second push repeats A beside B, so
        // the app gets a batch with A and then one with only B.
        h.config.setCloseSessionOnResultEnabled(false);
        h.config.setImageResultEnabled(true);
        h.scan();
        h.frame();
        h.decode(ViewHarness.result("A"));
        h.decode(ViewHarness.result("A"), ViewHarness.result("B"));
        assertTrue(h.waitFor(() -> h.finished.size() == 2));
        // Extra idling gives any late repeat delivery time to appear before the batches are
        // counted.
        h.idle(100);
        assertEquals(Arrays.asList("A", "B"), texts(h));
        for (ViewHarness.Finished f : h.finished) {
            assertNotNull(f.image);
            assertEquals(1, f.images.length);
        }
        assertEquals(SyledexState.DECODING_ACTIVE, h.view.getSyledexState());
        // the batches kept for frozen headers: the first one's code came again in the second
        assertEquals(1, ReflectionHelpers.<List<?>>getField(h.view, "frozenResultBatches").size());
    }

    @Test
    public void pauseKeepsTheCameraAndStopClosesIt() {
        ViewHarness h = camera1().scan();
        // The legacy Camera is taken before pausing so its shadow can still be checked after stop
        // releases it.
        Camera camera = ReflectionHelpers.getField(h.manager(), "camera");
        h.view.pauseScanning();
        // While paused, a frame and a decoded result must deliver nothing, and the camera keeps
        // previewing.
        h.frame();
        h.decode(ViewHarness.result("A"));
        h.idle(500);
        assertTrue(h.finished.isEmpty());
        assertEquals(SyledexState.PREVIEW_ACTIVE, h.view.getSyledexState());
        assertTrue(shadowOf(camera).isPreviewing());

        h.view.stopScanning();
        assertEquals(SyledexState.CAMERA_NOT_READY, h.view.getSyledexState());
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void stopEmitsTheSessionsResultsWhenAskedToWaitForTheEnd() {
        ViewHarness h = camera2();
        h.config.setCloseSessionOnResultEnabled(false);
        // NonInteractive AR with results held for the session end keeps everything back until
        // stop, which then delivers A and B once each.
        h.config.arConfig.arMode = SyledexARMode.NonInteractive;
        h.config.arConfig.emitResultsAtSessionEndOnly = true;
        h.scan();
        h.decode(ViewHarness.result("A"));
        h.idle(100);
        h.decode(ViewHarness.result("A"), ViewHarness.result("B"));
        h.idle(100);
        assertTrue(h.finished.isEmpty());

        h.view.stopScanning();
        assertTrue(h.waitFor(() -> !h.finished.isEmpty()));
        assertEquals(Arrays.asList("A", "B"), texts(h));
        // cameraDevice is null after stop, so the Camera2 device was closed along with the
        // session.
        assertNull(ReflectionHelpers.getField(h.manager(), "cameraDevice"));
    }

    @Test
    public void captureDeliversTheLastFrameUprightInEachOrientation() {
        ViewHarness h = camera1().scan();
        h.frame();
        // The first capture runs in the default rotation and the second after the display turns 90
        // degrees; both arrive as batches with no results, the first taller than wide and the
        // second wider than tall.
        h.view.captureImage();
        ShadowDisplay display = shadowOf(h.view.getDisplay());
        display.setRotation(Surface.ROTATION_90);
        h.view.captureImage();
        assertTrue(h.waitFor(() -> h.finished.size() == 2));

        Bitmap portrait = h.finished.get(0).image, landscape = h.finished.get(1).image;
        assertEquals(0, h.finished.get(0).results.length);
        assertTrue(portrait.getHeight() > portrait.getWidth());
        assertTrue(landscape.getWidth() > landscape.getHeight());
    }

    @Test
    public void captureBeforeAnyScanKeepsTheImageWithNoOneToTell() {
        // With no scan started there is no result callback, yet the captured bitmap is still kept
        // on the view.
        ViewHarness h = camera1().preview(); // no startScanning, so no result callback yet
        h.frame();
        h.view.captureImage();
        h.idle(100);
        assertNotNull(h.view.resultBitmap);
        assertTrue(h.finished.isEmpty());
    }

    @Test
    public void aFlashQuestionAskedBeforePermissionIsAnsweredWhenTheCameraReportsReadyTwice() {
        ViewHarness h = camera2();
        ViewHarness.app().denyPermissions(Manifest.permission.CAMERA);
        List<Boolean> answers = new CopyOnWriteArrayList<>();
        FlashAvailableCallback callback = answers::add;
        // The flash question is asked while permission is denied, so it must wait for the camera
        // instead of being answered at once.
        h.view.isFlashAvailable(callback);
        ViewHarness.app().grantPermissions(Manifest.permission.CAMERA);
        h.view.onCameraReady(); // twice before the main thread runs the posted answers
        h.view.onCameraReady();
        h.idle(0);
        // Despite the double ready, at least one posted answer must be true.
        assertTrue(answers.contains(true));
    }

    @Test
    public void zoomFlashAndCameraSwitchOnCamera2() {
        ViewHarness h = camera2().scan();
        float[] maxZoom = {0};
        boolean[] flash = {false};
        // Both questions are answered before the asserts right after, so a scanning Camera2
        // session answers them synchronously.
        h.view.getMaxZoomFactor(max -> maxZoom[0] = max);
        h.view.isFlashAvailable(available -> flash[0] = available);
        assertEquals(4f, maxZoom[0], 0f);
        assertTrue(flash[0]);

        h.view.setZoomFactor(2f);
        h.view.setFlashEnabled(true);
        CaptureRequest.Builder request = ReflectionHelpers.getField(h.manager(), "captureRequestBuilder");
        assertEquals(2f, h.view.getCurrentZoomFactor(), 0f);
        // At 2x each side of the crop is halved: a 320 by 240 rectangle centred on 320, 240.
        assertEquals(new Rect(160, 120, 480, 360), request.get(CaptureRequest.SCALER_CROP_REGION));
        // Enabling the flash while scanning puts the request in torch mode.
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) request.get(CaptureRequest.FLASH_MODE));

        h.view.setCamera(SyledexCameraPosition.FRONT);
        // The switch is done once the front id "1" is open and decoding is active again.
        assertTrue(h.waitFor(() -> "1".equals(ReflectionHelpers.getField(h.manager(), "cameraId"))
                && h.view.getSyledexState() == SyledexState.DECODING_ACTIVE));
        assertEquals(0, h.manager().getCurrentCameraPosition());
    }

    @Test
    public void theLegacyCameraSwitchesSides() {
        ViewHarness h = camera1().scan();
        h.view.setCamera(SyledexCameraPosition.FRONT);
        assertTrue(h.waitFor(() -> ShadowCamera.getLastOpenedCameraId() == 1
                && h.view.getSyledexState() == SyledexState.DECODING_ACTIVE));
        assertEquals(0, h.manager().getCurrentCameraPosition());
        // the front preview is mirrored: sensor at 90 turns the display by 270, or 180 rotated 90
        Camera front = ReflectionHelpers.getField(h.manager(), "camera");
        assertEquals(270, shadowOf(front).getDisplayOrientation());
        ViewHarness.addCamera1(1, Camera.CameraInfo.CAMERA_FACING_FRONT); // the shadow wrote 270 into it
        shadowOf(h.view.getDisplay()).setRotation(Surface.ROTATION_90);
        // Orientation is recomputed from the new display rotation without reopening the camera.
        h.manager().updateCameraOrientation();
        assertEquals(180, shadowOf(front).getDisplayOrientation());
        h.view.setCamera(SyledexCameraPosition.BACK);
        assertTrue(h.waitFor(() -> ShadowCamera.getLastOpenedCameraId() == 0));
    }

    @Test
    public void focusExposureAndStabilizationReachTheCapture() {
        ViewHarness h = camera2();
        // These options are set before scanning, so they must reach the first capture request
        // built for the session.
        h.view.setCentricFocusAndExposure(true);
        h.view.setDynamicExposure(2);
        h.view.setVideoStabilization(true);
        h.scan();
        CaptureRequest.Builder request = ReflectionHelpers.getField(h.manager(), "captureRequestBuilder");
        assertNotNull(request.get(CaptureRequest.CONTROL_AE_REGIONS));
        assertEquals(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON,
                (int) request.get(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE));
        // Idling two seconds lets dynamic exposure step the compensation to 2.
        h.idle(2000);
        assertEquals(2, (int) request.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
    }

    @Test
    public void exposureCompensationAppliesAndItsCycleRestsWhileThePreviewIsStopped() {
        ViewHarness h = camera2();
        h.view.setDynamicExposure(2);
        h.scan();
        CaptureRequest.Builder request = ReflectionHelpers.getField(h.manager(), "captureRequestBuilder");
        // The private setter is called by reflection with a float 1, which the request holds as
        // the int 1.
        ReflectionHelpers.callInstanceMethod(h.manager(), "setExposureCompensation",
                ReflectionHelpers.ClassParameter.from(float.class, 1f));
        assertEquals(1, (int) request.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));

        // the cycle (steps 0, 2, 0, -2) leaves the stopped stream alone, and goes on after a restart
        h.manager().stopCameraPreview(false);
        // While the preview is stopped the compensation must stay at the 1 set above.
        h.idle(4000);
        assertEquals(1, (int) request.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
        h.manager().startCameraPreview();
        // After a restart the cycle runs again and moves the value away from 1.
        h.idle(4000);
        assertNotEquals(1, (int) request.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
    }

    @Test
    public void theUltraHdResolutionIs4k() {
        assertEquals(3840, SyledexResolution.UHD.getWidth());
        assertEquals(2160, SyledexResolution.UHD.getHeight());
    }

    @Test
    public void previewFramesAndPerformanceReachTheApp() throws InterruptedException {
        ViewHarness h = camera1();
        List<Integer> formats = new CopyOnWriteArrayList<>();
        List<float[]> reports = new CopyOnWriteArrayList<>();
        // The legacy preview must hand frames to the app in NV21.
        h.view.setPreviewFramesCallback((bytes, width, height, format, image) -> formats.add(format));
        h.view.setPerformanceCallback((fps, dps) -> reports.add(new float[] {fps, dps}));
        h.preview();
        h.frame();
        assertTrue(h.waitFor(() -> formats.contains(ImageFormat.NV21)));

        h.scan();
        // Up to 60 frames are pushed 40 ms apart, about 2.4 seconds, until a report shows both
        // rates above zero.
        for (int i = 0; i < 60 && !reports.stream().anyMatch(r -> r[0] > 0 && r[1] > 0); i++) {
            h.frame();
            Thread.sleep(40);
        }
        h.view.stopScanning();
        assertTrue(reports.stream().anyMatch(r -> r[0] > 0 && r[1] > 0));
    }

    @Test
    public void roiOverlayAndNoActiveDecodersNotice() {
        ViewHarness h = camera2();
        // With the region visible, starting a scan must add the ROI overlay.
        h.config.setRegionOfInterestVisible(true);
        h.scan();
        assertTrue(h.waitFor(() -> shows(h, "ROIOverlay")));

        h.config.getDecoderConfig().SetEnabledDecoders(new Syledex.DecoderType[0]);
        // Overlays update on frames, so a frame is pushed after each change of the enabled
        // decoders.
        h.frame();
        assertTrue(h.waitFor(() -> shows(h, "NoActiveDecodersOverlay")));
        h.config.getDecoderConfig().SetEnabledDecoders(new Syledex.DecoderType[] {Syledex.DecoderType.QR});
        h.frame();
        assertTrue(h.waitFor(() -> !shows(h, "NoActiveDecodersOverlay")));
    }

    private static ObjectAnimator pulse(ViewHarness h) {
        // The pulse animator is reached through the overlay manager and ROI overlay fields; it is
        // null when the current mode has no pulse.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(
                ReflectionHelpers.getField(h.view, "overlayManager"), "roiOverlay"), "pulseAnimator");
    }

    /** Sets the indicator animation, and a new ROI line colour so that the next frame redraws the ROI. */
    private static void indicator(ViewHarness h, int animation, int color) {
        h.config.setScanningIndicatorAnimation(animation);
        h.config.setRoiLineColor(color);
        h.frame();
    }

    @Test
    public void theRoiPulseFollowsTheIndicatorAnimation() {
        ShadowChoreographer.setPaused(true); // animations move only when the test idles
        ViewHarness h = camera1();
        h.config.setRegionOfInterestVisible(true);
        h.config.setScanningIndicatorAnimation(3); // a mode without a pulse
        h.scan();
        h.frame();
        assertTrue(h.waitFor(() -> shows(h, "ROIOverlay")));
        List<Integer> decoded = new CopyOnWriteArrayList<>();
        h.view.setPreviewFramesCallback((bytes, width, height, format, image) -> decoded.add(width));
        // Mode 3 has no pulse, and the frame must still reach the decoder, as the preview callback
        // shows.
        indicator(h, 3, Color.RED);
        assertTrue(h.waitFor(() -> !decoded.isEmpty())); // the frame still went on to the decoder
        assertNull(pulse(h));

        // Mode 1 starts a pulse, and changing to mode 2 stops it and starts a new 250 ms animator
        // instead of reusing the old one.
        indicator(h, 1, Color.GREEN);
        ObjectAnimator slow = pulse(h);
        assertTrue(slow.isRunning());
        indicator(h, 2, Color.BLUE);
        assertFalse(slow.isRunning());
        assertTrue(pulse(h).isRunning());
        assertEquals(250, pulse(h).getDuration());
    }

    @Test
    public void successBeepsAndVibrates() {
        ViewHarness h = camera1();
        h.config.setCloseSessionOnResultEnabled(false);
        h.config.setVibrateOnSuccessEnabled(true);
        h.scan();
        h.frame();
        h.decode(ViewHarness.result("A"));
        assertTrue(h.waitFor(() -> !h.finished.isEmpty()));
        // The beep is checked on the tone generator's private sound pool.
        BKDToneGenerator tone = ReflectionHelpers.getField(h.view, "toneGenerator");
        assertTrue(shadowOf((android.media.SoundPool) ReflectionHelpers.getField(tone, "soundPool"))
                .wasResourcePlayed(R.raw.beep));
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        // A successful result vibrates for 150 ms.
        assertEquals(150, shadowOf(vibrator).getMilliseconds());
    }
}
