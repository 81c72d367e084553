/*
 * Robolectric tests of the still-image paths: scanImage on a bitmap, the drawing and cropping
 * helpers, delivery through notifyScanningFinished, and scanFromGallery with its picker fragment.
 * Every answer reaches one callback that appends its three arguments to answers. awaitAnswer runs
 * the main looper until an answer is there and removes it, so answers are consumed in the order
 * they were posted. Robolectric shadows supply the drawing records, the content stream and the
 * activity results that the code under test reads.
 */
package com.syledex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.syledex.interfaces.SyledexResultCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StillImageTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Object[]> answers = new ArrayList<>();
    /**
     * Records each answer's three arguments in arrival order; awaitAnswer removes them one at a
     * time.
     */
    private final SyledexResultCallback callback = (results, images, image) -> answers.add(new Object[] {results, images, image});

    /** Runs the main looper until the worker's answer has been posted to it. */
    private Object[] awaitAnswer() throws InterruptedException {
        ViewHarness.await(() -> !answers.isEmpty());
        // Exactly one answer per scan is expected, so a second call of the callback fails here.
        assertEquals(1, answers.size());
        return answers.remove(0);
    }

    @Test
    public void aStillImageIsScaledAndAnsweredWithoutResultsWhileUnlicensed() throws Exception {
        // No licence listener is given and nothing is decoded, so the answers check only scaling
        // and which arguments are null.
        SyledexConfig config = new SyledexConfig(app, "", null);
        config.setImageResultEnabled(true);
        SyledexHelper.scanImage(Bitmap.createBitmap(4500, 90, Bitmap.Config.ARGB_8888), config, callback, app);
        Object[] answer = awaitAnswer();
        assertEquals(0, ((Syledex.Result[]) answer[0]).length);
        assertNull(answer[1]);
        // 4500x90 comes back as 2250x45: at this width the divisor is 2, and the height is divided
        // by the same factor.
        assertEquals(2250, ((Bitmap) answer[2]).getWidth());
        assertEquals(45, ((Bitmap) answer[2]).getHeight());
        // After the scan the config reports location drawing on and a limit of 200 results.
        assertTrue(config.isLocationInImageResultEnabled());
        assertEquals(200, config.getDecoderConfig().maximumResultsCount);

        config.setImageResultEnabled(false);
        SyledexHelper.scanImage(Bitmap.createBitmap(30, 20, Bitmap.Config.RGB_565), config, callback, app);
        // With image results off the third argument is null, even for a 30x20 RGB_565 bitmap that
        // is small enough to stay unscaled.
        assertNull(awaitAnswer()[2]);
        // Above 7000 px the divisor stays at 4; up to 3000 px the bitmap itself is kept.
        assertEquals(2000, SyledexHelper.scaleBitmap(Bitmap.createBitmap(8000, 4, Bitmap.Config.ARGB_8888)).getWidth());
        Bitmap small = Bitmap.createBitmap(3000, 4, Bitmap.Config.ARGB_8888);
        assertSame(small, SyledexHelper.scaleBitmap(small));
        // A null bitmap throws on the caller's thread instead of producing an answer.
        assertThrows(NullPointerException.class, () -> SyledexHelper.scanImage(null, config, callback, app));
    }

    @Test
    public void decodedResultsAreAnnotatedCroppedAndHandedToTheCallback() throws Exception {
        // A white 200x100 frame holding one result, located on the 100x40 box from (20,20) to
        // (120,60), with four more named locations in its extras.
        Bitmap frame = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.WHITE);
        Syledex.Result result = new Syledex.Result();
        result.location = new Syledex.BKLocation();
        result.location.points = new Syledex.BKPoint[] {new Syledex.BKPoint(20, 20), new Syledex.BKPoint(120, 20),
                new Syledex.BKPoint(120, 60), new Syledex.BKPoint(20, 60)};
        result.extra = new Syledex.BKKeyValue[] {
                ResultExtrasTest.kv("location_picture", "(10,10),(50,10),(50,40),(10,40)"),
                ResultExtrasTest.kv("location_main", "(0,0),(100,0),(100,50),(0,50)"),
                ResultExtrasTest.kv("location_signature", "(100,60),(180,60),(180,90),(100,90)"),
                ResultExtrasTest.kv("location_document", "(0,0),(200,0),(200,100),(0,100)")};
        Syledex.Result[] results = {result};

        // The graphics here record drawing in the bitmap's description rather than in pixels.
        Bitmap annotated = ResultImageUtils.createAnnotatedBitmap(results, frame, true, Color.RED, 3f);
        // The annotated bitmap is a new one: it records the location path from (20,20) while the
        // source frame records none, and with the flag false no path is drawn.
        assertTrue(shadowOf(annotated).getDescription().contains("Path [Point(20.0,20.0,MOVE_TO)"));
        assertFalse(shadowOf(frame).getDescription().contains("Path"));
        assertFalse(shadowOf(ResultImageUtils.createAnnotatedBitmap(results, frame, false, Color.RED, 3f)).getDescription().contains("Path"));

        // A 100x40 box has mean side 70, so 10% adds 7 px on every side; code 0 turns it a quarter.
        Bitmap blurred = ResultImageUtils.createBlurredCrop(frame, result.location.points, 10f, 1f / 100f, 0, app);
        // The padded box is 114x54, and the quarter turn makes it 54 wide and 114 high.
        assertEquals(54, blurred.getWidth());
        assertEquals(114, blurred.getHeight());
        // Code 1 leaves it upright, as scanImage's "main" image for a result without that extra.
        assertEquals(114, ResultImageUtils.createBlurredCrop(frame, result.location.points, 10f, 1f / 100f, 1, app).getWidth());
        // A blur of 0 leaves the crop sharp.
        assertEquals(114, ResultImageUtils.createBlurredCrop(frame, result.location.points, 10f, 0f, 1, app).getWidth());

        String[] keys = {"picture", "signature", "document", "main"};
        for (String key : keys) {
            // Margin 0 crops each quad exactly, so signature's (100,60) to (180,90) gives an 80x30
            // image.
            Bitmap crop = Syledex.BKImageUtils.cropBitmapFromLocationPoints(frame, result.getLocationFromExtras(key).points, 0);
            // result.images is passed on each pass and the grown array is read back from the
            // result, so addImage stores the enlarged array on the result, with names in call
            // order.
            SyledexHelper.addImage(crop, key, result.images, result);
        }
        // A null image is skipped, so the count stays at four.
        SyledexHelper.addImage(null, "none", result.images, result);
        assertEquals(4, result.images.length);
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i], result.images[i].name);
        }
        assertEquals(80, result.images[1].image.getWidth());
        assertEquals(30, result.images[1].image.getHeight());

        Bitmap[] thumbnails = {blurred};
        ResultImageUtils.notifyScanningFinished(callback, results, thumbnails, annotated);
        // A null callback is accepted without throwing and produces no answer.
        ResultImageUtils.notifyScanningFinished(null, results, thumbnails, annotated);
        Object[] answer = awaitAnswer();
        // The callback receives the very arrays and bitmap passed in, not copies.
        assertSame(results, answer[0]);
        assertSame(thumbnails, answer[1]);
        assertSame(annotated, answer[2]);
        // Idling again shows that no second answer was queued.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(answers.isEmpty());
    }

    @Test
    public void aGalleryPickIsScannedAndThePickerRemovedWhileACancelLeavesIt() throws Exception {
        // The child count is taken first, so the view the picker adds can be measured against it.
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        ViewGroup content = activity.findViewById(android.R.id.content);
        int children = content.getChildCount();
        SyledexConfig config = new SyledexConfig(app, "", null);
        config.setImageResultEnabled(true);

        SyledexHelper.scanFromGallery(activity, config, callback, activity);
        shadowOf(Looper.getMainLooper()).idle();
        // Picking adds one view to the content and a fragment tagged ImagePickerFragment, which
        // starts ACTION_PICK on external images with request code 1001.
        assertEquals(children + 1, content.getChildCount());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("ImagePickerFragment"));
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        assertEquals(1001, pick.requestCode);

        // A cancel gives no answer and keeps the fragment, so the same pending pick can still be
        // answered below.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(answers.isEmpty());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("ImagePickerFragment"));

        Uri uri = Uri.parse("content://media/external/images/media/7");
        // Robolectric decodes the registered stream to a 64x48 bitmap from the size hints, and
        // that size comes back unscaled.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(new byte[] {1, 2, 3}));
        ShadowBitmapFactory.provideWidthAndHeightHints(uri, 64, 48);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        Object[] answer = awaitAnswer();
        assertEquals(0, ((Syledex.Result[]) answer[0]).length);
        assertEquals(64, ((Bitmap) answer[2]).getWidth());
        assertEquals(48, ((Bitmap) answer[2]).getHeight());
        // After the OK pick the fragment is removed and the content is back to its original child
        // count.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("ImagePickerFragment"));
        assertEquals(children, content.getChildCount());
    }

    @Test
    public void anUnreadablePickIsDroppedWithoutAnAnswer() throws Exception {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        ViewGroup content = activity.findViewById(android.R.id.content);
        int children = content.getChildCount();
        SyledexHelper.scanFromGallery(activity, new SyledexConfig(app, "", null), callback, activity);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // An OK result whose Intent has no data Uri decodes nothing and never calls back, yet the
        // fragment and the added view are still removed.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(answers.isEmpty());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("ImagePickerFragment"));
        assertEquals(children, content.getChildCount());
    }
}
