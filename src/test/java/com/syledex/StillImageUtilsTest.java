/*
 * Robolectric tests of the pixel conversions: bitmap to grayscale BKImage, cropping a located
 * quadrilateral upright with an optional margin, Image to Bitmap by format, NV21 to an ARGB
 * bitmap, and YUV_420_888 planes to NV21. The image helper builds Images from byte arrays with
 * chosen row and pixel strides, so padding and interleaving are set exactly and the expected bytes
 * can be worked out by hand.
 */
package com.syledex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.media.Image;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class StillImageUtilsTest {
    /** An Image over the given planes, each given as {bytes, rowStride, pixelStride}. */
    private static Image image(int format, int width, int height, Object[]... planes) {
        Image.Plane[] built = new Image.Plane[planes.length];
        for (int i = 0; i < planes.length; i++) {
            Object[] p = planes[i];
            built[i] = new Image.Plane() {
                // Each plane wraps its bytes once, so repeated getBuffer calls share one buffer
                // and its read position.
                final ByteBuffer buffer = ByteBuffer.wrap((byte[]) p[0]);
                @Override public int getRowStride() { return (int) p[1]; }
                @Override public int getPixelStride() { return (int) p[2]; }
                @Override public ByteBuffer getBuffer() { return buffer; }
            };
        }
        return new Image() {
            // Only format, size and planes carry test data; timestamp, transform and scaling mode
            // are fixed at 0.
            @Override public int getFormat() { return format; }
            @Override public int getWidth() { return width; }
            @Override public int getHeight() { return height; }
            @Override public long getTimestamp() { return 0; }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public Image.Plane[] getPlanes() { return built; }
            @Override public void close() { }
        };
    }

    @Test
    public void bitmapsBecomeGrayscaleImagesAndTheVersionComesFromTheCore() {
        Bitmap argb = Bitmap.createBitmap(new int[] {Color.RED, Color.WHITE}, 2, 1, Bitmap.Config.ARGB_8888);
        Syledex.BKImage gray = Syledex.BitmapToBKImage(argb);
        // One byte per pixel in row order: red comes out as 76 and white as 255.
        assertArrayEquals(new byte[] {76, (byte) 255}, gray.pixels);
        assertEquals(2, gray.width);
        assertEquals(1, gray.height);
        assertEquals(Syledex.BKCF_Grayscale, gray.colorFormat);

        // An RGB_565 copy is expected to give the same two bytes, so the conversion is not limited
        // to ARGB_8888.
        Syledex.BKImage fromCopy = Syledex.BitmapToBKImage(argb.copy(Bitmap.Config.RGB_565, false));
        assertArrayEquals(new byte[] {76, (byte) 255}, fromCopy.pixels);

        assertEquals(Syledex.GetLibVersion(), Syledex.GetVersion());
    }

    @Test
    public void fourLocationPointsAreCroppedUprightAndOtherCountsGiveNull() {
        Bitmap source = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        // A region turned a quarter: its top edge runs down 60 px, its left edge left 40 px.
        Syledex.BKPoint[] points = {new Syledex.BKPoint(80, 10), new Syledex.BKPoint(80, 70),
                new Syledex.BKPoint(40, 70), new Syledex.BKPoint(40, 10)};
        Bitmap crop = Syledex.BKImageUtils.cropBitmapFromLocationPoints(source, points, 0);
        // Width comes from the first edge and height from the second, so the crop is 60x40
        // although the region spans 40x60 in the source.
        assertEquals(60, crop.getWidth());
        assertEquals(40, crop.getHeight());
        // A 10% margin of the longer side puts 6 px around it.
        Bitmap withMargin = Syledex.BKImageUtils.cropBitmapFromLocationPoints(source, points, 10);
        // 60 + 2*6 = 72 and 40 + 2*6 = 52.
        assertEquals(72, withMargin.getWidth());
        assertEquals(52, withMargin.getHeight());

        // Any count other than four gives null instead of throwing: here three null entries, then
        // a null array.
        assertNull(Syledex.BKImageUtils.cropBitmapFromLocationPoints(source, new Syledex.BKPoint[3], 0));
        assertNull(Syledex.BKImageUtils.cropBitmapFromLocationPoints(source, null, 0));
    }

    @Test
    public void imagesBecomeBitmapsByFormat() {
        Bitmap picture = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // For JPEG the plane holds the compressed file, and its strides are given as 0.
        Bitmap fromJpeg = Syledex.BKImageUtils.imageToBitmap(image(ImageFormat.JPEG, 20, 10, new Object[] {jpeg.toByteArray(), 0, 0}));
        assertEquals(20, fromJpeg.getWidth());
        assertEquals(10, fromJpeg.getHeight());

        // Eight bytes with row stride 8 and pixel stride 4 form one row of two RGBA pixels.
        Bitmap fromRgba = Syledex.BKImageUtils.imageToBitmap(image(ImageFormat.FLEX_RGBA_8888, 2, 1, new Object[] {new byte[8], 8, 4}));
        assertEquals(2, fromRgba.getWidth());

        // NV21 fails with UnsupportedOperationException although this image has no planes, so the
        // format is checked before any plane is read.
        assertThrows(UnsupportedOperationException.class,
                () -> Syledex.BKImageUtils.imageToBitmap(image(ImageFormat.NV21, 4, 2)));
    }

    @Test
    public void nv21FramesBecomeArgbBitmaps() {
        // Neutral chroma (128) leaves each pixel the grey of its luma.
        byte[] nv21 = {0, (byte) 255, 100, 50, (byte) 128, (byte) 128};
        // The first four bytes are the 2x2 luma in row order, so (1,0) has 255, (0,1) has 100 and
        // (0,0) has 0; the last two are one chroma pair shared by all four pixels.
        Bitmap made = Syledex.Nv21ToRGBABitmap(2, 2, nv21, null);
        assertEquals(Color.WHITE, made.getPixel(1, 0));
        assertEquals(Color.rgb(100, 100, 100), made.getPixel(0, 1));
        Bitmap given = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        // A bitmap passed in is filled and returned itself, not replaced.
        assertSame(given, Syledex.Nv21ToRGBABitmap(2, 2, nv21, given));
        assertEquals(Color.BLACK, given.getPixel(0, 0));
        // Three bytes are fewer than the six a 2x2 frame needs (four luma plus two chroma), so the
        // result is null.
        assertNull(Syledex.Nv21ToRGBABitmap(2, 2, new byte[3], null));
    }

    @Test
    public void yuvPlanesAreInterleavedIntoNv21WithOrWithoutLumaPadding() {
        // Semi-planar chroma as cameras give it: U and V two bytes apart, rows 4 bytes long.
        Object[] u = {new byte[] {10, 0, 11}, 4, 2};
        // The chroma buffers stop right after their last sample, three bytes for two samples at
        // pixel stride 2, so nothing past that may be read.
        Object[] v = {new byte[] {20, 0, 21}, 4, 2};
        // NV21 is the eight luma bytes followed by V then U for each chroma sample: 20,10 then
        // 21,11.
        byte[] expected = {1, 2, 3, 4, 5, 6, 7, 8, 20, 10, 21, 11};
        assertArrayEquals(expected, Syledex.BKImageUtils.yuv420888ToNv21(
                image(ImageFormat.YUV_420_888, 4, 2, new Object[] {new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, 4, 1}, u, v)));
        // Row stride 6 puts two padding bytes after the first luma row and none after the last;
        // they are skipped, and the output is unchanged.
        assertArrayEquals(expected, Syledex.BKImageUtils.yuv420888ToNv21(
                image(ImageFormat.YUV_420_888, 4, 2, new Object[] {new byte[] {1, 2, 3, 4, 0, 0, 5, 6, 7, 8}, 6, 1}, u, v)));
        // The static overload takes the same planes as buffers, with the luma row stride and each
        // chroma plane's row and pixel strides, and must give the same bytes.
        assertArrayEquals(expected, Syledex.yuv420888ToNv21(4, 2, ByteBuffer.wrap(new byte[] {1, 2, 3, 4, 0, 0, 5, 6, 7, 8}), 6,
                ByteBuffer.wrap((byte[]) u[0]), 4, 2, ByteBuffer.wrap((byte[]) v[0]), 4, 2));
    }
}
