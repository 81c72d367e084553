/*
 * Robolectric tests of the scanning view's freeze and unfreeze handling and of its AR overlay:
 * drawing, taps that select codes, the result limit and delivery at session end. setUp pauses the
 * choreographer, registers one back-facing Camera1 camera and builds a ViewHarness with the
 * requested AR mode; scan then starts scanning, feeds one frame and decodes the chosen results.
 * Outcomes are read from the harness's finished calls, the overlay's canvas history, ImageView
 * children for the frozen frame, and, by reflection, the camera field and beep playbacks.
 */
package com.syledex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.AnimationHandler;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.media.SoundPool;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.syledex.enums.SyledexARHeaderShowMode;
import com.syledex.enums.SyledexARLocationType;
import com.syledex.enums.SyledexARMode;
import com.syledex.enums.SyledexState;
import com.syledex.overlaymanager.LocationAROverlay;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 13 (freeze, unfreeze, double tap) and 14 (AR overlay, taps, result limit, session end). */
@RunWith(RobolectricTestRunner.class)
public class SyledexArTest {
    private ViewHarness h;
    /** Two codes in the 640x480 Camera1 frame: A a 100 px square, B a 60 px one. */
    private final Syledex.Result a = code("A", 100, 100, 100), b = code("B", 350, 250, 60);

    /**
     * Builds a result located on an axis-aligned square of the given side, with corners running
     * clockwise from (x, y).
     */
    static Syledex.Result code(String text, int x, int y, int side) {
        Syledex.Result r = ViewHarness.result(text);
        r.location.points = new Syledex.BKPoint[] {new Syledex.BKPoint(x, y), new Syledex.BKPoint(x + side, y),
                new Syledex.BKPoint(x + side, y + side), new Syledex.BKPoint(x, y + side)};
        return r;
    }

    private SyledexArConfig setUp(SyledexARMode mode) {
        ShadowChoreographer.setPaused(true); // the clock moves only when the test idles
        ViewHarness.addCamera1(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        h = new ViewHarness(true);
        // Delivering a result leaves the session running, so later decodes and taps still reach an
        // open camera.
        h.config.setCloseSessionOnResultEnabled(false);
        h.config.arConfig.arMode = mode;
        // Set far beyond the few hundred milliseconds any test idles.
        h.config.arConfig.resultDisappearanceDelayMs = 60_000;
        return h.config.arConfig;
    }

    private void scan(Syledex.Result... results) {
        // Starts scanning, feeds one camera frame and answers its decode with these results, in
        // that order.
        h.scan();
        h.frame();
        h.decode(results);
        h.idle(200); // shows the preview, runs the overlay loop, lets the camera's open settle
    }

    /** Taps the view (twice for a double tap) where frame point (x, y) is shown, display at 0°. */
    private void tap(int taps, float x, float y) {
        // The frame is shown turned a quarter, with frame x running down the view and frame y
        // running right to left, so y is measured back from frameH; s scales the frame width to
        // the surface's height, and half of the surface's overflow beyond the view is subtracted
        // because the surface is centred over it.
        float s = (float) h.surfaceView().getMeasuredHeight() / h.frameW;
        float vx = (h.frameH - y) * s - (h.surfaceView().getMeasuredWidth() - h.view.getWidth()) / 2f;
        float vy = x * s - (h.surfaceView().getMeasuredHeight() - h.view.getHeight()) / 2f;
        try { Thread.sleep(2); } catch (InterruptedException e) { throw new AssertionError(e); } // wall-clock repeat filter
        long t = SystemClock.uptimeMillis();
        // Taps start 100 ms apart with a 10 ms press, close enough that two of them make a double
        // tap; the 350 ms idle lets tap handling finish before the caller checks.
        for (int i = 0; i < taps; i++, t += 100) {
            h.view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, vx, vy, 0));
            h.view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, vx, vy, 0));
        }
        h.idle(350);
    }

    /**
     * The frozen frame appears as an ImageView child of the view, so the count is 1 while frozen
     * and 0 otherwise.
     */
    private int frozenViews() {
        int n = 0;
        for (int i = 0; i < h.view.getChildCount(); i++) n += h.view.getChildAt(i) instanceof ImageView ? 1 : 0;
        return n;
    }

    private boolean cameraOpen() {
        // The manager's private camera field is null while the camera is closed.
        return ReflectionHelpers.getField(h.manager(), "camera") != null;
    }

    private long ready() {
        // Each camera open adds one ready event, so after one unfreeze the count is 2.
        return h.cameraEvents.stream().filter("ready"::equals).count();
    }

    /** The texts of the last scanningFinished, once n calls have arrived. */
    private List<String> finished(int n) {
        // Waits for at least n calls, then insists on exactly n, so an extra delivery fails the
        // test.
        assertTrue(h.waitFor(() -> h.finished.size() >= n));
        assertEquals(n, h.finished.size());
        List<String> texts = new ArrayList<>();
        for (Syledex.Result r : h.finished.get(n - 1).results) texts.add(r.textualData);
        return texts;
    }

    /** What the AR overlay draws now: its canvas history. */
    private ShadowCanvas overlay() {
        // Draws the overlay once into a fresh recording canvas, so each call sees only the current
        // drawing.
        h.idle(50);
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
        arOverlay().draw(canvas);
        return shadowOf(canvas);
    }

    private LocationAROverlay arOverlay() {
        ViewGroup container = (ViewGroup) h.view.getChildAt(0);
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof LocationAROverlay) return (LocationAROverlay) container.getChildAt(i);
        }
        throw new AssertionError("no AR overlay");
    }

    private static List<String> texts(ShadowCanvas c) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < c.getTextHistoryCount(); i++) texts.add(c.getDrawnTextEvent(i).text);
        return texts;
    }

    private int beeps() {
        // Counts playbacks of the beep sound in the SoundPool held by the view's tone generator.
        SoundPool pool = ReflectionHelpers.getField(ReflectionHelpers.getField(h.view, "toneGenerator"), "soundPool");
        return shadowOf(pool).getResourcePlaybacks(R.raw.beep).size();
    }

    @Test
    public void freezeShowsTheFrozenFrameAndUnfreezeReopensTheCamera() {
        setUp(SyledexARMode.InteractiveEnabled).doubleTapToFreezeEnabled = false;
        scan(a, b);

        h.view.freezeScanning();
        h.idle(50);
        assertEquals(1, frozenViews());
        // Freezing stops decoding and closes the camera while the frozen frame is shown.
        assertNotEquals(SyledexState.DECODING_ACTIVE, h.view.getSyledexState());
        assertFalse(cameraOpen());

        h.view.unfreezeScanning();
        // Unfreezing is awaited rather than checked at once; the second ready event confirms a
        // fresh open.
        assertTrue(h.waitFor(() -> h.view.getSyledexState() == SyledexState.DECODING_ACTIVE && frozenViews() == 0));
        assertTrue(cameraOpen());
        assertEquals(2, ready());
    }

    @Test
    public void doubleTapFreezesOnceAndADoubleTapOnTheFrozenFrameUnfreezes() {
        setUp(SyledexARMode.InteractiveEnabled);
        scan(a, b);

        // Frame point (600,40) lies outside both codes, so the double tap hits no code and only
        // freezes.
        tap(2, 600, 40);
        assertEquals(1, frozenViews());
        assertFalse(cameraOpen());
        // A second freeze while frozen adds no second ImageView.
        h.view.freezeScanning();
        h.idle(50);
        assertEquals(1, frozenViews());

        tap(2, 600, 40);
        assertTrue(h.waitFor(() -> h.view.getSyledexState() == SyledexState.DECODING_ACTIVE && frozenViews() == 0));
        assertEquals(2, ready());
    }

    @Test
    public void overlayDrawsTheLocationsWithHeadersPerShowMode() {
        SyledexArConfig ar = setUp(SyledexARMode.NonInteractive);
        ar.headerShowMode = SyledexARHeaderShowMode.ALWAYS;
        ar.headerTextFormat = "[barcode_text] [lot]"; // no code has a "lot" extra
        scan(a, b);
        ShadowCanvas drawn = overlay();
        // The location type left by setUp draws no path; TIGHT below draws one per code.
        assertEquals(0, drawn.getPathPaintHistoryCount());
        // [lot] drops out of each header, leaving the barcode text, and NonInteractive delivers
        // both codes in one call.
        assertEquals(List.of("A", "B"), texts(drawn));
        assertEquals(List.of("A", "B"), finished(1));

        // Changed after the scan, these settings apply from the next draw, since the overlay reads
        // the config when it draws.
        ar.locationType = SyledexARLocationType.TIGHT;
        ar.headerShowMode = SyledexARHeaderShowMode.NEVER;
        drawn = overlay();
        assertEquals(2, drawn.getPathPaintHistoryCount());
        assertEquals(List.of(), texts(drawn));
    }

    @Test
    public void theOverlayKeepsOneFadePerCodeAndHeadersFromTheLatestFrame() {
        SyledexArConfig ar = setUp(SyledexARMode.NonInteractive);
        ar.headerShowMode = SyledexARHeaderShowMode.ALWAYS;
        ar.headerTextFormat = "[barcode_text] [lot]";
        Syledex.Result first = code("A", 100, 100, 100), second = code("A", 100, 100, 100);
        first.extra = new Syledex.BKKeyValue[] {ResultExtrasTest.kv("lot", "1")};
        second.extra = new Syledex.BKKeyValue[] {ResultExtrasTest.kv("lot", "2")};
        scan(first);
        // Ten overlay frames redraw the same code, yet it stays one history entry with one running
        // animator.
        for (int i = 0; i < 10; i++) h.idle(33); // the overlay loop draws a frame every 33 ms
        assertEquals(1, ReflectionHelpers.<List<?>>getField(arOverlay(), "resultHistory").size());
        assertEquals(1, AnimationHandler.getAnimationCount());

        // An identical code with lot 2 draws only "A 2", so the latest frame supplies the header
        // and the earlier one is not drawn beside it.
        h.decode(second);
        assertEquals(List.of("A 2"), texts(overlay()));
    }

    @Test
    public void tapsSelectAndDeselectInteractiveDisabledCodes() {
        setUp(SyledexARMode.InteractiveDisabled);
        scan(a, b);
        // InteractiveDisabled codes start unselected, and no text is drawn for them.
        assertEquals(List.of(), texts(overlay()));

        // (150,150) is the centre of A, the 100 px square at (100,100).
        tap(1, 150, 150);
        assertEquals(List.of("A"), finished(1));
        assertEquals(List.of("A"), texts(overlay()));
        tap(1, 150, 150);
        // Deselecting reports again, with an empty list.
        assertEquals(List.of(), finished(2));
        // A new decode of the same codes does not select A again.
        h.decode(a, b);
        assertEquals(List.of(), texts(overlay()));
    }

    @Test
    public void interactiveEnabledCodesStartSelectedBeepOnceAndTapsToggleThem() {
        setUp(SyledexARMode.InteractiveEnabled);
        h.config.setBeepOnSuccessEnabled(true);
        scan(a, b);
        assertEquals(List.of("A", "B"), finished(1));
        // One beep for each code the decode selected.
        assertEquals(2, beeps());

        tap(1, 150, 150);
        assertEquals(List.of("B"), finished(2));
        tap(1, 150, 150);
        // A reselected code goes after those still selected, and only this reselect beeps, making
        // three.
        assertEquals(List.of("B", "A"), finished(3));
        assertEquals(3, beeps());
    }

    @Test
    public void resultLimitContinuesScanningOrStopsIt() {
        SyledexArConfig ar = setUp(SyledexARMode.InteractiveDisabled);
        ar.resultLimit = 1;
        ar.continueScanningOnLimit = true;
        scan(a, b);

        tap(1, 150, 150);
        assertEquals(List.of("A"), finished(1));
        // (380,280) is the centre of B; with the limit of one reached, the tap reports nothing and
        // decoding continues.
        tap(1, 380, 280);
        assertEquals(1, h.finished.size());
        assertEquals(SyledexState.DECODING_ACTIVE, h.view.getSyledexState());

        // After a new decode, tapping B reports just B, so A is no longer held as selected.
        h.decode(a, b);
        tap(1, 380, 280);
        assertEquals(List.of("B"), finished(2));

        ar.continueScanningOnLimit = false;
        // With continueScanningOnLimit off, reaching the limit stops decoding and closes the
        // camera after the report.
        h.decode(a, b);
        tap(1, 150, 150);
        assertEquals(List.of("A"), finished(3));
        assertFalse(cameraOpen());
        assertNotEquals(SyledexState.DECODING_ACTIVE, h.view.getSyledexState());
    }

    @Test
    public void sessionEndOnlyDeliversTheCodesAndTheirThumbnailsAtStop() {
        SyledexArConfig ar = setUp(SyledexARMode.InteractiveEnabled);
        ar.emitResultsAtSessionEndOnly = true;
        ar.barcodeThumbnailOnResult = true;
        scan(a, b);
        tap(1, 150, 150); // deselects A, which started selected
        tap(1, 150, 150); // selects it again, with a new thumbnail
        h.idle(100);
        // With results kept for session end, neither the decode nor the taps deliver anything.
        assertEquals(0, h.finished.size());

        h.view.stopScanning();
        // Stopping delivers the selected codes in selection order, each with a thumbnail.
        assertEquals(List.of("B", "A"), finished(1));
        Bitmap[] thumbs = h.finished.get(0).images;
        assertEquals(2, thumbs.length);
        // Thumbnails add a tenth of the side on each side: B's 60 px gives 60 + 2*6 = 72, and A's
        // 100 px gives 120.
        assertEquals(72, thumbs[0].getWidth());
        assertEquals(120, thumbs[1].getWidth());
    }

    @Test
    public void aTapOnTheFrozenFrameCropsTheTappedCode() {
        // Each pass calls setUp afresh, so every mode gets its own harness, camera and config.
        for (SyledexARMode mode : new SyledexARMode[] {SyledexARMode.InteractiveDisabled, SyledexARMode.InteractiveEnabled}) {
            SyledexArConfig ar = setUp(mode);
            ar.emitResultsAtSessionEndOnly = true;
            ar.barcodeThumbnailOnResult = true;
            scan(code("A", 100, 100, 100), code("B", 350, 250, 60));
            h.view.freezeScanning();
            h.idle(50);
            tap(1, 150, 150); // selects A; InteractiveEnabled had it selected, so it takes a second tap
            if (mode == SyledexARMode.InteractiveEnabled) tap(1, 150, 150);

            h.view.stopScanning();
            List<String> texts = finished(1);
            // A, selected last, is reported last, with a thumbnail cropped from the frozen frame.
            assertEquals("A", texts.get(texts.size() - 1));
            Bitmap[] thumbs = h.finished.get(0).images;
            assertEquals(texts.size(), thumbs.length);
            assertEquals(120, thumbs[thumbs.length - 1].getWidth());
        }
    }

    @Test
    public void eachResultKeepsItsOwnMainImage() {
        setUp(SyledexARMode.OFF);
        h.config.setThumbnailOnResultEnabled(true);
        Syledex.Result c = code("C", 100, 100, 100), d = code("D", 350, 250, 60);
        scan(c, d);
        finished(1);
        // Each result gets its own main image, sized from its own code: 72 for D's 60 px square
        // and 120 for C's 100 px one.
        assertEquals("main", d.images[0].name);
        assertEquals(72, d.images[0].image.getWidth());
        assertEquals(120, c.images[0].image.getWidth());

        // With AR off this flag does not hold results back: the decode is still delivered, with E
        // expected to have no images and F one main image.
        h.config.arConfig.emitResultsAtSessionEndOnly = true;
        Syledex.Result e = code("E", 100, 100, 100), f = code("F", 350, 250, 60);
        h.decode(e, f);
        finished(2);
        assertNull(e.images);
        assertEquals(1, f.images.length);
        assertEquals("main", f.images[0].name);
    }
}
