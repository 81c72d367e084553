/*
 * Exposes a native barcode-decoding library to Java and converts Android images into the forms it
 * takes. InitializeWithLicenseKey checks its arguments, keeps the license listener weakly, gets a
 * Config from native code and registers that Config's per-decoder SpecificConfig objects in a list
 * that the Config's query methods walk. Callers then enable decoders and pass the Config with a
 * BKImage to DecodeImage or DecodeImageAsync, getting Result objects back. BitmapToBKImage and
 * BKImageUtils turn Bitmap and camera Image data into grayscale, NV21 or Bitmap form. License
 * replies can be fetched over HTTP by CallServerAsync, which passes the parsed outcome to the
 * listener once.
 */
package com.syledex;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.Image;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Syledex {
    static {
        // Runs once, when the class is first initialized, so every native method below has its
        // library bound; if the library cannot be found, loadLibrary throws UnsatisfiedLinkError
        // and the class cannot be used.
        System.loadLibrary("Syledex");
    }

    /**
     * Color-format codes stored in BKImage.colorFormat; the three-argument BKImage constructor
     * defaults to BKCF_Grayscale, and every BKImage built by BitmapToBKImage uses it too.
     */
    public static final int BKCF_Grayscale = 0;
    public static final int BKCF_YUV = 1;
    public static final int BKCF_BGRA = 2;

    /**
     * Each int-coded enum in this class follows the same pattern: a constant carries an int code,
     * and a static map gives the reverse lookup from code to constant.
     */
    public static enum StandardChecksumType {
        Disabled(0),
        Enabled(1),
        ;
        private int value;
        /**
         * Filled in the static block below rather than in the constructor, because enum constants
         * are constructed before the enum's other static fields are initialized, so a constructor
         * would see a null map here.
         */
        private static Map map = new HashMap<>();

        private StandardChecksumType(int value) {
            this.value = value;
        }

        static {
            for (StandardChecksumType type : StandardChecksumType.values()) {
                map.put(type.value, type);
            }
        }

        /**
         * Reverse lookup by int code; a code with no constant, such as 2, returns null instead of
         * throwing. This overloads the built-in valueOf(String) rather than replacing it.
         */
        public static StandardChecksumType valueOf(int type) {
            return (StandardChecksumType) map.get(type);
        }
    }

    /**
     * Codes 0 and 1, held by Code39Config.checksumType; valueOf gives null for any other code.
     */
    public static enum Code39ChecksumType {
        Disabled(0),
        Enabled(1),
        ;
        private int value;
        private static Map map = new HashMap<>();

        private Code39ChecksumType(int value) {
            this.value = value;
        }

        static {
            for (Code39ChecksumType type : Code39ChecksumType.values()) {
                map.put(type.value, type);
            }
        }

        public static Code39ChecksumType valueOf(int type) {
            return (Code39ChecksumType) map.get(type);
        }
    }

    /**
     * Codes 0 to 2, held by Code11Config.checksumType; valueOf gives null outside that range.
     */
    public static enum Code11ChecksumType {
        Disabled(0),
        Single(1),
        Double(2),
        ;

        private int value;
        private static Map map = new HashMap<>();

        private Code11ChecksumType(int value) {
            this.value = value;
        }

        static {
            for (Code11ChecksumType type : Code11ChecksumType.values()) {
                map.put(type.value, type);
            }
        }

        public static Code11ChecksumType valueOf(int type) {
            return (Code11ChecksumType) map.get(type);
        }
    }

    /**
     * Codes 0 through 6, held by MsiConfig.checksumType; valueOf(7) returns null.
     */
    public static enum MsiChecksumType {
        Disabled(0),
        Mod10(1),
        Mod11(2),
        Mod1010(3),
        Mod1110(4),
        Mod11IBM(5),
        Mod1110IBM(6),
        ;

        private int value;
        private static Map map = new HashMap<>();

        private MsiChecksumType(int value) {
            this.value = value;
        }

        static {
            for (MsiChecksumType type : MsiChecksumType.values()) {
                map.put(type.value, type);
            }
        }

        public static MsiChecksumType valueOf(int type) {
            return (MsiChecksumType) map.get(type);
        }
    }

    /**
     * Codes 0 through 4, held by Config.formattingType.
     */
    public static enum FormattingType {
        Disabled(0),
        Automatic(1),
        GS1(2),
        AAMVA(3),
        SADL(4)
        ;

        private int value;
        private static Map map = new HashMap<>();

        private FormattingType(int value) {
            this.value = value;
        }

        static {
            for (FormattingType type : FormattingType.values()) {
                map.put(type.value, type);
            }
        }

        public static FormattingType valueOf(int type) {
            return (FormattingType) map.get(type);
        }
    }

    /**
     * Codes 0 through 3, held by Config.decodingSpeed.
     */
    public static enum DecodingSpeed {
        Fast(0),
        Normal(1),
        Slow(2),
        Rigorous(3),
        ;

        private int value;
        private static Map map = new HashMap<>();

        private DecodingSpeed(int value) {
            this.value = value;
        }

        static {
            for (DecodingSpeed type : DecodingSpeed.values()) {
                map.put(type.value, type);
            }
        }

        public static DecodingSpeed valueOf(int type) {
            return (DecodingSpeed) map.get(type);
        }
    }

    /**
     * Forty codes, 0 to 39. ConfigInit copies values() into allDecoders in this declaration order,
     * and SetEnabledDecoders has one switch case for each constant.
     */
    public static enum DecoderType {
        Aztec(0),
        AztecCompact(1),
        QR(2),
        QRMicro(3),
        Code128(4),
        Code93(5),
        Code39(6),
        Codabar(7),
        Code11(8),
        Msi(9),
        UpcA(10),
        UpcE(11),
        UpcE1(12),
        Ean13(13),
        Ean8(14),
        PDF417(15),
        PDF417Micro(16),
        Datamatrix(17),
        Code25(18),
        Interleaved25(19),
        ITF14(20),
        IATA25(21),
        Matrix25(22),
        Datalogic25(23),
        COOP25(24),
        Code32(25),
        Telepen(26),
        Dotcode(27),
        IDDocument(28),
        Databar14(29),
        DatabarLimited(30),
        DatabarExpanded(31),
        PostalIMB(32),
        Postnet(33),
        Planet(34),
        AustralianPost(35),
        RoyalMail(36),
        KIX(37),
        JapanesePost(38),
        MaxiCode(39),
        ;

        private int value;
        private static Map map = new HashMap<>();

        private DecoderType(int value) {
            this.value = value;
        }

        static {
            for (DecoderType type : DecoderType.values()) {
                map.put(type.value, type);
            }
        }

        public static DecoderType valueOf(int type) {
            return (DecoderType) map.get(type);
        }
    }

    /**
     * Type of a decoded Result. It matches DecoderType up to IDDocument (28), then inserts IDMRZ,
     * IDPicture and IDSignature at 29 to 31, so every later constant's code is 3 higher here:
     * Databar14 is 29 as a DecoderType but 32 as a BarcodeType. Convert between the two enums by
     * name, never by code.
     */
    public static enum BarcodeType {
        Aztec(0),
        AztecCompact(1),
        QR(2),
        QRMicro(3),
        Code128(4),
        Code93(5),
        Code39(6),
        Codabar(7),
        Code11(8),
        Msi(9),
        UpcA(10),
        UpcE(11),
        UpcE1(12),
        Ean13(13),
        Ean8(14),
        PDF417(15),
        PDF417Micro(16),
        Datamatrix(17),
        Code25(18),
        Interleaved25(19),
        ITF14(20),
        IATA25(21),
        Matrix25(22),
        Datalogic25(23),
        COOP25(24),
        Code32(25),
        Telepen(26),
        Dotcode(27),
        IDDocument(28),
        IDMRZ(29),
        IDPicture(30),
        IDSignature(31),
        Databar14(32),
        DatabarLimited(33),
        DatabarExpanded(34),
        PostalIMB(35),
        Postnet(36),
        Planet(37),
        AustralianPost(38),
        RoyalMail(39),
        KIX(40),
        JapanesePost(41),
        MaxiCode(42),
        ;

        private int value;
        private static Map map = new HashMap<>();

        private BarcodeType(int value) {
            this.value = value;
        }

        static {
            for (BarcodeType type : BarcodeType.values()) {
                map.put(type.value, type);
            }
        }

        public static BarcodeType valueOf(int type) {
            return (BarcodeType) map.get(type);
        }
    }
    /**
     * The points array starts with four null slots; getLocationFromExtras fills only the slots
     * whose text it can parse, so readers must allow null entries.
     */
    public static class BKLocation {
        public BKPoint[] points;
        public String locationName;

        public BKLocation() {
            points = new BKPoint[4];
        }
    }

    public static class BKPoint {
        public float x;
        public float y;

        public BKPoint(float x, float y) {
            this.x = x;
            this.y = y;
        }

        public BKPoint() {
            this.x = 0.0f;
            this.y = 0.0f;
        }
    }

    /**
     * Plain holder for a rectangle given by its left and top edges plus a size; Config uses one
     * for regionOfInterest.
     */
    public static class BKRect {
        public BKRect(float left,float top,float width,float height){
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
        }

        public float left;
        public float top;
        public float width;

        public float height;

    }

    public static class BKKeyValue {
        public String key;
        public String value;
    }

    public static class BKImageDescriptor {
        public Bitmap image;
        public String name;

        public BKImageDescriptor(Bitmap image, String name) {
            this.image = image;
            this.name = name;
        }
    }

    /**
     * One decoded item. Besides the typed fields, extra can hold key/value pairs, including corner
     * sets whose keys begin with "location_", which the methods below parse.
     */
    public static class Result {
        public BarcodeType barcodeType;
        public String barcodeTypeName;
        public String textualData;
        public byte[] binaryData;
        public BKKeyValue[] extra;
        public BKImageDescriptor[] images;
        public String characterSet;
        public BKLocation location;

        /**
         * Collects every extra key that starts with "location_" and returns the rest of each key,
         * sorted without regard to case. A null extra gives an empty list, and keys that appear
         * twice give the same name twice.
         */
        public List<String> getLocationsNamesFromExtra() {
            List<String> names = new ArrayList<String>();
            if (extra != null) {
                for (Syledex.BKKeyValue data : extra) {
                    if (data.key.startsWith("location_")) {
                        // 9 is the length of "location_", so the key "location_Main" yields
                        // "Main".
                        names.add(data.key.substring(9));
                    }
                }
            }
            // compareToIgnoreCase puts "b" before "C", where plain ordering would put "C" first.
            Collections.sort(names, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    return o1.compareToIgnoreCase(o2);
                }
            });
            return names;
        }

        /**
         * Parses each named location in sorted-name order. An entry is null when that key's value
         * is null, because getLocationFromExtras returns null when found stays null.
         */
        public List<BKLocation> getLocationsFromExtras() {
            List<String> locationsNames = getLocationsNamesFromExtra();
            List<BKLocation> locations = new ArrayList<BKLocation>();
            for (String name : locationsNames) {
                locations.add(getLocationFromExtras(name));
            }
            return locations;
        }

        /**
         * Uses the first extra whose key equals "location_" + name and expects a value such as
         * "(x1,y1),(x2,y2),(x3,y3),(x4,y4)". It returns null when extra is null or empty or the
         * key is absent. A value shorter than two characters makes substring throw, and a
         * coordinate that is not a number makes parseFloat throw NumberFormatException.
         */
        public BKLocation getLocationFromExtras(String name) {
            if (extra == null || extra.length == 0) {
                return null;
            }
            BKLocation loc = new BKLocation();
            loc.locationName = name;
            String key = "location_" + name;
            String found = null;

            for (BKKeyValue ext : extra) {
                if (ext.key.equals(key)) {
                    found = ext.value;
                    break;
                }
            }
            if (found == null) {
                return null;
            }
            // Drops the outer brackets: "(1,2),(3,4),(5,6),(7,8)" becomes "1,2),(3,4),(5,6),(7,8".
            found = found.substring(1, found.length() - 1);
            // Splitting that text on the literal "),(" gives "1,2", "3,4", "5,6" and "7,8".
            String[] points = found.split("\\),\\(");
            // Takes at most four points. With only two parts, slots 2 and 3 stay null, and a part
            // that does not split into exactly two numbers also leaves its slot null.
            for (int i = 0; i < 4; i++) {
                if (i < points.length) {
                    String[] cords = points[i].replace("(", "").replace(")", "").split(",");
                    if (cords.length == 2) {
                        loc.points[i] = new Syledex.BKPoint(Float.parseFloat(cords[0]), Float.parseFloat(cords[1]));
                    }
                }
            }

            return loc;
        }
    }


    /**
     * Raw pixel buffer handed to the native decoder; the layout of pixels is given by colorFormat,
     * one of the BKCF_ codes.
     */
    public static class BKImage {
        public byte[] pixels;
        public int width;
        public int height;
        public int colorFormat;

        public BKImage(byte[] pixels, int width, int height, int colorFormat) {
            this.pixels = pixels;
            this.width = width;
            this.height = height;
            this.colorFormat = colorFormat;
        }

        public BKImage(byte[] pixels, int width, int height) {
            this.pixels = pixels;
            this.width = width;
            this.height = height;
            this.colorFormat = BKCF_Grayscale;
        }
    }

    public static class BKImageUtils {
        /**
         * Cuts a possibly rotated quadrilateral out of sourceBitmap into an upright new bitmap.
         * The output size and angle come from the topLeft, topRight and bottomLeft corners only,
         * and marginPercent adds a border on every side. Returns null unless exactly four points
         * are given.
         */
        public static Bitmap cropBitmapFromLocationPoints(Bitmap sourceBitmap, BKPoint[] points, float marginPercent) {
            // Check if points array is null or does not contain 4 points
            if (points == null || points.length != 4) {
                return null;
            }
            // Retrieve points
            BKPoint topLeft = points[0];
            BKPoint topRight = points[1];
            BKPoint bottomRight = points[2];
            BKPoint bottomLeft = points[3];

            // Calculate width and height of the cropped image
            float width = (float) Math.sqrt(Math.pow((topRight.x - topLeft.x), 2) + Math.pow((topRight.y - topLeft.y), 2));
            // Example: topLeft (10,10), topRight (110,10), bottomLeft (10,60) give width 100 and
            // height 50; a marginPercent of 10 then makes marginOffset max(10, 5) = 10 and the
            // output 120 by 70 pixels.
            float height = (float) Math.sqrt(Math.pow((bottomLeft.x - topLeft.x), 2) + Math.pow((bottomLeft.y - topLeft.y), 2));

            // Calculate margin offset based on the larger dimension
            float marginOffset = Math.max(width * marginPercent / 100, height * marginPercent / 100);

            // Calculate rotation angle to bring the top edge to horizontal
            double rotationAngle = Math.atan2(topRight.y - topLeft.y, topRight.x - topLeft.x);
            // atan2 returns radians but Matrix.setRotate takes degrees. A top edge from (0,0) to
            // (10,10) gives 45, and the rotation below turns by -45 to make that edge level.
            rotationAngle = Math.toDegrees(rotationAngle);

            // Create a matrix for transformations
            Matrix translateMatrix = new Matrix();
            // Moves topLeft to the origin so that the rotation turns the region around that
            // corner.
            translateMatrix.setTranslate(-topLeft.x, -topLeft.y);

            Matrix rotateMatrix = new Matrix();
            rotateMatrix.setRotate((float) -rotationAngle);

            Matrix marginMatrix = new Matrix();
            marginMatrix.setTranslate(marginOffset, marginOffset);

            Matrix transformationMatrix = new Matrix();
            // setConcat(rotate, translate) produces rotate × translate, so a point is translated
            // first and rotated second; postConcat then applies the margin shift last, which
            // places topLeft at (marginOffset, marginOffset) in the output.
            transformationMatrix.setConcat(rotateMatrix, translateMatrix);
            transformationMatrix.postConcat(marginMatrix);

            // Create a new bitmap with the desired orientation and dimensions
            Bitmap img = Bitmap.createBitmap((int) (width + 2 * marginOffset), (int) (height + 2 * marginOffset), Bitmap.Config.ARGB_8888);  //rectangle used instead of square

            // Draw the transformed original bitmap onto the new bitmap
            Canvas canvas = new Canvas(img);
            // Whatever the matrix maps outside the new bitmap's bounds is clipped by the canvas;
            // the anti-alias flag smooths edges on rotated drawing.
            canvas.drawBitmap(sourceBitmap, transformationMatrix, new Paint(Paint.ANTI_ALIAS_FLAG));

            // Return the transformed bitmap
            return img;
        }

        /**
         * Picks a converter by the Image's format; any format other than YUV_420_888,
         * FLEX_RGBA_8888 or JPEG throws UnsupportedOperationException.
         */
        public static Bitmap imageToBitmap(Image image) {
            int format = image.getFormat();
            switch (format) {
                case ImageFormat.YUV_420_888:
                    return yuv420ToBitmap(image);
                case ImageFormat.FLEX_RGBA_8888:
                    return rgba8888ToBitmap(image);
                case ImageFormat.JPEG:
                    return jpegToBitmap(image);
                default:
                    throw new UnsupportedOperationException("Unsupported image format: " + format);
            }
        }

        /**
         * Copies the Y, V and U buffers back to back into one array, wraps it as an NV21 YuvImage,
         * JPEG-encodes it and decodes the JPEG into a Bitmap. Sizes come from each buffer's
         * remaining() count, so any row padding the planes carry is copied too.
         */
        private static Bitmap yuv420ToBitmap(Image image) {
            ByteBuffer yBuffer = image.getPlanes()[0].getBuffer();
            ByteBuffer uBuffer = image.getPlanes()[1].getBuffer();
            ByteBuffer vBuffer = image.getPlanes()[2].getBuffer();

            int ySize = yBuffer.remaining();
            int uSize = uBuffer.remaining();
            int vSize = vBuffer.remaining();

            // Sized from the three buffers rather than from width × height × 3 / 2.
            byte[] nv21 = new byte[ySize + uSize + vSize];
            //U and V are swapped
            yBuffer.get(nv21, 0, ySize);
            vBuffer.get(nv21, ySize, vSize);
            uBuffer.get(nv21, ySize + vSize, uSize);

            YuvImage yuvImage = new YuvImage(nv21, ImageFormat.NV21, image.getWidth(), image.getHeight(), null);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Quality 100 keeps compression loss as low as the encoder allows; the bytes are
            // decoded straight back, so the result has the Image's full width and height.
            yuvImage.compressToJpeg(new Rect(0, 0, yuvImage.getWidth(), yuvImage.getHeight()), 100, out);
            byte[] imageBytes = out.toByteArray();
            return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        }

        /**
         * Copies plane 0 straight into a new ARGB_8888 bitmap. copyPixelsFromBuffer reads from the
         * buffer's current position and throws if fewer than width × height × 4 bytes remain.
         */
        private static Bitmap rgba8888ToBitmap(Image image) {
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            Bitmap bitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(buffer);
            return bitmap;
        }

        /**
         * For JPEG, plane 0 holds the whole compressed stream; decodeByteArray returns null when
         * the bytes cannot be decoded.
         */
        private static Bitmap jpegToBitmap(Image image) {
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        /**
         * Builds NV21 bytes in Java: full-resolution luma followed by interleaved V,U pairs at
         * half resolution in both directions. For a 640 by 480 image, ySize is 307200, uvSize is
         * 76800 and the array holds 460800 bytes.
         */
        public static byte[] yuv420888ToNv21(Image image) {
            int width = image.getWidth();
            int height = image.getHeight();
            int ySize = width * height;
            int uvSize = width * height / 4;

            byte[] nv21 = new byte[ySize + uvSize * 2];

            ByteBuffer yBuffer = image.getPlanes()[0].getBuffer(); // Y
            ByteBuffer uBuffer = image.getPlanes()[1].getBuffer(); // U
            ByteBuffer vBuffer = image.getPlanes()[2].getBuffer(); // V

            int rowStride = image.getPlanes()[0].getRowStride();
            int rowStrideV = image.getPlanes()[2].getRowStride();
            int pixelStride = image.getPlanes()[0].getPixelStride();

            // Fast path: when rows carry no padding and luma samples are adjacent, one bulk copy
            // of ySize bytes is enough.
            if (rowStride == width && pixelStride == 1) {
                // Y plane as is
                yBuffer.get(nv21, 0, ySize);
            } else {
                // Y plane with adjustment
                int pos = 0;
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        // Otherwise each sample is read by absolute index; with rowStride 704 and
                        // pixelStride 1, row 2, column 5 reads index 1413, skipping the 64 padding
                        // bytes at the end of each row.
                        nv21[pos++] = yBuffer.get(row * rowStride + col * pixelStride);
                    }
                }
            }

            // UV plane adjustment
            byte[] chromaU = new byte[uBuffer.remaining()];
            // Each get copies from the buffer's position to its limit and advances that position,
            // so a second call on the same Image would read nothing.
            uBuffer.get(chromaU);
            byte[] chromaV = new byte[vBuffer.remaining()];
            vBuffer.get(chromaV);

            // Both chroma arrays are indexed with the V plane's row stride.
            int chromaRowStride = rowStrideV;

            // Interleave V and U samples in NV21 order, two bytes apart in the source planes
            for (int row = 0; row < height / 2; row++) {
                // ySize now acts as the write cursor, starting just after the luma bytes. For even
                // width and height it ends at the array length: 480 / 2 rows of 640 / 2 pairs add
                // 153600 bytes to 307200.
                int rowOffset = row * chromaRowStride;
                for (int col = 0; col < width / 2; col++) {
                    nv21[ySize++] = chromaV[rowOffset]; // V plane
                    nv21[ySize++] = chromaU[rowOffset]; // U plane
                    // Row 1 with a row stride of 640 reads source indices 640, 642, 644 and so on,
                    // writing one V byte then one U byte for each.
                    rowOffset += 2;
                }
            }


            return nv21;
        }

    }

    /**
     * Fallback value for GetVersion.
     */
    public static native String GetLibVersion();

    /**
     * A String field named Version on com.syledex.BuildConfig, when present, overrides the native
     * library version. If the class or field is absent, the native value is returned.
     */
    public static String GetVersion() {
        // Fetched first so it stays the result when any of the three caught exceptions occurs.
        String value = GetLibVersion();
        try {
            Class<?> clazz = Class.forName("com.syledex.BuildConfig");
            Field field = clazz.getField("Version");
            // field.get(null) reads a static field. A static Version field that does not hold a
            // String throws ClassCastException, which this catch does not handle.
            value = (String) field.get(null);
        } catch (NoSuchFieldException | IllegalAccessException | ClassNotFoundException ignored) {
        }
        return value;
    }

    public static native int SetGlobalOption(int option, int value);

    public static native int GetGlobalOption(int option);

    public static native void SetCustomOptionGlobal(String key, int value);

    public static native void SetCustomOption(Config config, String key, int value);

    public static native int GetCustomOption(Config config, String key);

    public static native String GetDeviceId();
    public static native String GetLicensingErrorMessage();
    public static native boolean IsDecoderBusy();

    /**
     * Called only from InitializeWithLicenseKey, which registers the returned Config's per-decoder
     * objects afterwards.
     */
    private static native Config InitializeWithLicenseKeyNoCallback(Context ctx, String key);

    public static native int NV21ToBitmapFast(int width, int height, byte[] nv21, Bitmap bitmap);

    public static native Bitmap Nv21ToRGBABitmap(int width, int height, byte[] nv21, Bitmap bitmap);

    public static native BKImage YUV420888toBKImage(Image image);

    public static native byte[] yuv420888ToNv21(int width, int height, ByteBuffer yBuffer, int yRowStride,
            ByteBuffer uBuffer, int uRowStride, int uPixelStride,
            ByteBuffer vBuffer, int vRowStride, int vPixelStride);

    /**
     * The per-decoder config types below; those with no body carry only the SpecificConfig fields,
     * and the rest add checksum, DPM or expansion switches for their symbology.
     */
    public static class TelepenConfig extends Syledex.SpecificConfig {

    }

    public static class DotcodeConfig extends Syledex.SpecificConfig {

    }

    public static class IDDocumentConfig extends Syledex.SpecificConfig {
        public StandardChecksumType masterChecksumType;
    }

    public static class Databar14Config extends Syledex.SpecificConfig {

    }

    public static class DatabarLimitedConfig extends Syledex.SpecificConfig {

    }

    public static class DatabarExpandedConfig extends Syledex.SpecificConfig {

    }

    public static class PostalIMBConfig extends Syledex.SpecificConfig {

    }

    public static class PostnetConfig extends Syledex.SpecificConfig {

    }

    public static class PlanetConfig extends Syledex.SpecificConfig {

    }

    public static class AustralianPostConfig extends Syledex.SpecificConfig {

    }

    public static class RoyalMailConfig extends Syledex.SpecificConfig {

    }

    public static class KIXConfig extends Syledex.SpecificConfig {

    }

    public static class JapanesePostConfig extends Syledex.SpecificConfig {

    }

    public static class MaxiCodeConfig extends Syledex.SpecificConfig {

    }

    public static class QRConfig extends Syledex.SpecificConfig {
        public boolean dpmMode;
        public boolean multiPartMerge;
    }

    public static class QRMicroConfig extends Syledex.SpecificConfig {
        public boolean dpmMode;
    }

    public static class Code128Config extends Syledex.SpecificConfig {
    }

    public static class Code93Config extends Syledex.SpecificConfig {
    }

    public static class Code39Config extends Syledex.SpecificConfig {
        public Code39ChecksumType checksumType;
    }

    public static class Code32Config extends Syledex.SpecificConfig {
    }


    public static class Datalogic25Config extends Syledex.SpecificConfig {
        public StandardChecksumType checksumType;
    }

    public static class PDF417Config extends Syledex.SpecificConfig {

    }

    public static class PDF417MicroConfig extends Syledex.SpecificConfig {

    }

    public static class COOP25Config extends Syledex.SpecificConfig {
        public StandardChecksumType checksumType;
    }

    public static class IATA25Config extends Syledex.SpecificConfig {
        public StandardChecksumType checksumType;
    }

    public static class ITF14Config extends Syledex.SpecificConfig {

    }

    public static class Interleaved25Config extends Syledex.SpecificConfig {
        public StandardChecksumType checksumType;
    }

    public static class Code25Config extends Syledex.SpecificConfig {
        public StandardChecksumType checksumType;
    }

    public static class Matrix25Config extends Syledex.SpecificConfig {
        public StandardChecksumType checksumType;
    }

    public static class UpcAConfig extends Syledex.SpecificConfig {

    }

    public static class Ean13Config extends Syledex.SpecificConfig {

    }

    public static class Ean8Config extends Syledex.SpecificConfig {

    }

    public static class AztecCompactConfig extends Syledex.SpecificConfig {

    }

    public static class AztecConfig extends Syledex.SpecificConfig {

    }

    public static class MsiConfig extends Syledex.SpecificConfig {
        public MsiChecksumType checksumType;
    }

    public static class Code11Config extends Syledex.SpecificConfig {
        public Code11ChecksumType checksumType;
    }

    public static class CodabarConfig extends Syledex.SpecificConfig {
    }

    public static class UpcEConfig extends Syledex.SpecificConfig {
        public boolean expandToUPCA;
    }

    public static class UpcE1Config extends Syledex.SpecificConfig {
        public boolean expandToUPCA;
    }

    public static class DatamatrixConfig extends Syledex.SpecificConfig {
        public boolean dpmMode;
    }

    /**
     * Fields shared by every per-decoder config. enabled is set by Config.SetEnabledDecoders and
     * read by Config.GetEnabledDecoders.
     */
    public static class SpecificConfig {
        public String typeName;
        public DecoderType decoderType;
        public boolean enabled;
        public boolean licensed;
        public int expectedCount;
        public int minimumLength;
        public int maximumLength;


        /**
         * Returns -1 and leaves both fields unchanged when either bound is negative, or when both
         * are positive and max is below min; otherwise it stores both and returns 0. A zero bound
         * skips the ordering check: (5, 3) is rejected, but (5, 0) and (0, 3) are stored.
         */
        public int setLengthRange(int min, int max) {
            if (min < 0 || max < 0) {
                return -1;
            }
            if ((min > 0 && max > 0) && (max < min)) {
                return -1;
            }
            minimumLength = min;
            maximumLength = max;
            return 0;
        }

    }


    /**
     * Decoding settings passed to the native decode calls. The per-decoder fields are read into
     * allConfigs by InitializeWithLicenseKey, and the list methods below only give useful answers
     * after that and after ConfigInit has run.
     */
    public static class Config {


        public static final int GlobalOption_SetMaximumThreads = 0;
        public static final int GlobalOption_UseGPU = 1;
        public static final int GlobalOption_MulticodeCachingEnabled = 2;
        public static final int GlobalOption_MulticodeCachingDuration = 3;
        public static final int GlobalOption_LazyInitEnable = 4;
        public static final int GlobalOption_RestultLocationPreview = 5;
        public static final int GlobalOption_DisableGPUCompletely = 6;



        /**
         * Per-decoder configs in the order InitializeWithLicenseKey adds them; it is empty on any
         * Config not returned by that method.
         */
        private List<SpecificConfig> allConfigs = new ArrayList<>();
        /**
         * Every DecoderType in declaration order, refilled by ConfigInit.
         */
        private List<DecoderType> allDecoders = new ArrayList<>();

        int handle;

        /**
         * Sets the default region of interest to (0, 0, 100, 100) and rebuilds allDecoders;
         * clearing first keeps a repeated call from adding the 40 types twice.
         */
        void ConfigInit() {
            regionOfInterest = new BKRect(0, 0, 100, 100);
            allDecoders.clear();
            for (DecoderType t : DecoderType.values()) {
                allDecoders.add(t);
            }
        }


        /**
         * Linear search on each config's decoderType field; returns null when nothing matches,
         * including when allConfigs is empty.
         */
        public SpecificConfig GetConfigForDecoder(DecoderType t) {
            for (int i = 0; i < allConfigs.size(); i++) {
                if (allConfigs.get(i).decoderType == t) {
                    return allConfigs.get(i);
                }
            }
            return null;
        }

        /**
         * Changes the existing regionOfInterest in place, so it needs the object that ConfigInit
         * creates and throws NullPointerException while the field is null.
         */
        public void SetRegionOfInterest(float Left, float Top, float Width, float Height) {
            regionOfInterest.left = Left;
            regionOfInterest.top = Top;
            regionOfInterest.width = Width;
            regionOfInterest.height = Height;
        }

        /**
         * Walks allConfigs and, for each enabled config at position i, takes the DecoderType at
         * position i of allDecoders. Example: with configs 0 and 2 enabled, the result has two
         * entries, allDecoders[0] and allDecoders[2].
         */
        public Syledex.DecoderType[] GetEnabledDecoders() {
            DecoderType[] result = new DecoderType[allConfigs.size()];
            int index = 0;
            for (int i = 0; i < allConfigs.size(); i++) {
                if (allConfigs.get(i).enabled) {
                    result[index] = allDecoders.get(i);
                    index++;
                }
            }
            // The first array is sized for the worst case; this copy trims it to the number
            // actually enabled.
            DecoderType[] trimmed = new DecoderType[index];
            for (int i = 0; i < index; i++) {
                trimmed[i] = result[i];
            }

            return trimmed;
        }

        /**
         * Returns a fresh array, so changing it does not touch allDecoders; it is empty until
         * ConfigInit has run.
         */
        public DecoderType[] GetAvailableDecoders() {
            DecoderType[] result = new DecoderType[allDecoders.size()];
            for (int i = 0; i < allDecoders.size(); i++) {
                result[i] = allDecoders.get(i);
            }
            return result;
        }

        /**
         * Disables all 40 per-decoder configs first, so any decoder not listed ends up disabled
         * and an empty array turns every decoder off. Listing a type twice simply sets the same
         * flag again; a null array, a null element or a per-decoder field still null throws
         * NullPointerException.
         */
        public void SetEnabledDecoders(DecoderType[] decoders) {
            Aztec.enabled = false;
            AztecCompact.enabled = false;
            QR.enabled = false;
            QRMicro.enabled = false;
            Code128.enabled = false;
            Code93.enabled = false;
            Code39.enabled = false;
            Code32.enabled = false;
            Telepen.enabled = false;
            Code11.enabled = false;
            Codabar.enabled = false;
            Msi.enabled = false;
            UpcA.enabled = false;
            UpcE.enabled = false;
            UpcE1.enabled = false;
            Ean13.enabled = false;
            Ean8.enabled = false;
            PDF417.enabled = false;
            PDF417Micro.enabled = false;
            Datamatrix.enabled = false;
            Code25.enabled = false;
            Interleaved25.enabled = false;
            ITF14.enabled = false;
            IATA25.enabled = false;
            Matrix25.enabled = false;
            Datalogic25.enabled = false;
            COOP25.enabled = false;
            Dotcode.enabled = false;
            IDDocument.enabled = false;
            Databar14.enabled = false;
            DatabarLimited.enabled = false;
            DatabarExpanded.enabled = false;
            PostalIMB.enabled = false;
            Postnet.enabled = false;
            Planet.enabled = false;
            AustralianPost.enabled = false;
            RoyalMail.enabled = false;
            KIX.enabled = false;
            JapanesePost.enabled = false;
            MaxiCode.enabled = false;

            // Each DecoderType constant has a case here, so every listed type is switched on.
            for (DecoderType decoder : decoders) {
                switch (decoder) {
                    case Aztec:
                        Aztec.enabled = true;
                        break;
                    case AztecCompact:
                        AztecCompact.enabled = true;
                        break;
                    case QR:
                        QR.enabled = true;
                        break;
                    case QRMicro:
                        QRMicro.enabled = true;
                        break;
                    case Code128:
                        Code128.enabled = true;
                        break;
                    case Code93:
                        Code93.enabled = true;
                        break;
                    case Code39:
                        Code39.enabled = true;
                        break;
                    case Code32:
                        Code32.enabled = true;
                        break;
                    case Telepen:
                        Telepen.enabled = true;
                        break;
                    case Code11:
                        Code11.enabled = true;
                        break;
                    case Codabar:
                        Codabar.enabled = true;
                        break;
                    case Msi:
                        Msi.enabled = true;
                        break;
                    case UpcA:
                        UpcA.enabled = true;
                        break;
                    case UpcE:
                        UpcE.enabled = true;
                        break;
                    case UpcE1:
                        UpcE1.enabled = true;
                        break;
                    case Ean13:
                        Ean13.enabled = true;
                        break;
                    case Ean8:
                        Ean8.enabled = true;
                        break;
                    case PDF417:
                        PDF417.enabled = true;
                        break;
                    case PDF417Micro:
                        PDF417Micro.enabled = true;
                        break;
                    case Datamatrix:
                        Datamatrix.enabled = true;
                        break;
                    case Code25:
                        Code25.enabled = true;
                        break;
                    case Interleaved25:
                        Interleaved25.enabled = true;
                        break;
                    case ITF14:
                        ITF14.enabled = true;
                        break;
                    case IATA25:
                        IATA25.enabled = true;
                        break;
                    case Matrix25:
                        Matrix25.enabled = true;
                        break;
                    case Datalogic25:
                        Datalogic25.enabled = true;
                        break;
                    case COOP25:
                        COOP25.enabled = true;
                        break;
                    case Dotcode:
                        Dotcode.enabled = true;
                        break;
                    case Databar14:
                        Databar14.enabled = true;
                        break;
                    case DatabarLimited:
                        DatabarLimited.enabled = true;
                        break;
                    case DatabarExpanded:
                        DatabarExpanded.enabled = true;
                        break;
                    case PostalIMB:
                        PostalIMB.enabled = true;
                        break;
                    case Postnet:
                        Postnet.enabled = true;
                        break;
                    case Planet:
                        Planet.enabled = true;
                        break;
                    case AustralianPost:
                        AustralianPost.enabled = true;
                        break;
                    case RoyalMail:
                        RoyalMail.enabled = true;
                        break;
                    case KIX:
                        KIX.enabled = true;
                        break;
                    case JapanesePost:
                        JapanesePost.enabled = true;
                        break;
                    case MaxiCode:
                        MaxiCode.enabled = true;
                        break;
                    case IDDocument:
                        IDDocument.enabled = true;
                        break;
                }
            }
        }

        /**
         * Per-decoder option objects, one per DecoderType; InitializeWithLicenseKey copies them
         * into allConfigs right after the native call.
         */
        public UpcEConfig UpcE;
        public UpcE1Config UpcE1;
        public AztecConfig Aztec;
        public AztecCompactConfig AztecCompact;
        public QRConfig QR;
        public QRMicroConfig QRMicro;
        public Code128Config Code128;
        public Code93Config Code93;
        public Code39Config Code39;
        public Code32Config Code32;
        public TelepenConfig Telepen;
        public Code11Config Code11;
        public CodabarConfig Codabar;
        public MsiConfig Msi;
        public UpcAConfig UpcA;

        public Ean13Config Ean13;
        public Ean8Config Ean8;
        public PDF417Config PDF417;

        public Datalogic25Config Datalogic25;
        public DatamatrixConfig Datamatrix;

        public Code25Config Code25;
        public Interleaved25Config Interleaved25;
        public ITF14Config ITF14;
        public IATA25Config IATA25;
        public Matrix25Config Matrix25;
        public COOP25Config COOP25;
        public PDF417MicroConfig PDF417Micro;
        public DotcodeConfig Dotcode;
        public IDDocumentConfig IDDocument;
        public Databar14Config Databar14;
        public DatabarLimitedConfig DatabarLimited;
        public DatabarExpandedConfig DatabarExpanded;

        public PostalIMBConfig PostalIMB;
        public PostnetConfig Postnet;
        public PlanetConfig Planet;
        public AustralianPostConfig AustralianPost;
        public RoyalMailConfig RoyalMail;
        public KIXConfig KIX;
        public JapanesePostConfig JapanesePost;
        public MaxiCodeConfig MaxiCode;

        public int maximumResultsCount;
        public boolean enableVINRestrictions;
        public int enableComposite;
        public String encodingCharacterSet;
        public int duplicatesDelayMs;
        /**
         * Given its starting value by ConfigInit; SetRegionOfInterest edits this object rather
         * than replacing it.
         */
        public BKRect regionOfInterest;
        public DecodingSpeed decodingSpeed;
        public boolean upcEanDeblur;
        public boolean enableMisshaped1D;

        public FormattingType formattingType;

    }


    public static native boolean IsStringVINCompliant(String source, int checkDigit);

    public static native Result[] DecodeImage(Syledex.Config config, BKImage image);

	
	/**
	 * BitmapToBKImage treats a return value of 1 as success, in which case pixels holds width ×
	 * height grayscale bytes.
	 */
	public static native int BitmapARGBToGrayscaleArray(Bitmap bmp, byte[] pixels);
    /**
     * Kept weakly so this class does not keep the caller's listener alive; set by
     * InitializeWithLicenseKey and cleared after the first delivered result.
     */
    private static WeakReference<LicenseCheckListener> licenseCheckListener;

    public interface DecodingImageResultListener {
        public void onDecoded(Result[] results, Image image);
    }

    public interface DecodingBKImageResultListener {
        public void onDecoded(Result[] results, BKImage image);
    }

    public static native int DecodeImageAsync(Syledex.Config config, Image image, DecodingImageResultListener listener);
    public static native int DecodeImageAsync(Syledex.Config config, BKImage image, DecodingBKImageResultListener listener);

    /**
     * Checks its arguments, stores the listener, gets a Config from native code and then fills its
     * allConfigs list. Throws IllegalStateException for a null key, a null context or a context
     * that is not the Application; an Activity is therefore rejected.
     */
    public static Config InitializeWithLicenseKey(Context ctx, String pk, LicenseCheckListener listener) {
        if (pk == null) {
            throw new IllegalStateException("Key can't be null");
        }
        if (ctx == null) {
            throw new IllegalStateException("Context can't be null");
        }
        if (!(ctx instanceof Application)) {
            throw new IllegalStateException("Context must be application context");
        }
        // If the caller keeps no other reference to the listener it may be garbage-collected, and
        // then no license result is delivered. A null listener is accepted and means no callback.
        licenseCheckListener = new WeakReference<>(listener);
        Config res = Syledex.InitializeWithLicenseKeyNoCallback(ctx, pk);

        // allConfigs is filled in this fixed order, which is the order GetEnabledDecoders and
        // GetConfigForDecoder walk it.
        res.allConfigs.add(res.Aztec);
        res.allConfigs.add(res.AztecCompact);
        res.allConfigs.add(res.QR);
        res.allConfigs.add(res.QRMicro);
        res.allConfigs.add(res.Code128);
        res.allConfigs.add(res.Code93);
        res.allConfigs.add(res.Code39);
        res.allConfigs.add(res.Codabar);
        res.allConfigs.add(res.Code11);
        res.allConfigs.add(res.Msi);
        res.allConfigs.add(res.UpcA);
        res.allConfigs.add(res.UpcE);
        res.allConfigs.add(res.UpcE1);
        res.allConfigs.add(res.Ean13);
        res.allConfigs.add(res.Ean8);
        res.allConfigs.add(res.PDF417);
        res.allConfigs.add(res.PDF417Micro);
        res.allConfigs.add(res.Datamatrix);
        res.allConfigs.add(res.Code25);
        res.allConfigs.add(res.Interleaved25);
        res.allConfigs.add(res.ITF14);
        res.allConfigs.add(res.IATA25);
        res.allConfigs.add(res.Matrix25);
        res.allConfigs.add(res.Datalogic25);
        res.allConfigs.add(res.COOP25);

        res.allConfigs.add(res.Code32);
        res.allConfigs.add(res.Telepen);

        res.allConfigs.add(res.Dotcode);
        res.allConfigs.add(res.IDDocument);
        res.allConfigs.add(res.Databar14);
        res.allConfigs.add(res.DatabarLimited);
        res.allConfigs.add(res.DatabarExpanded);

        res.allConfigs.add(res.PostalIMB);
        res.allConfigs.add(res.Postnet);
        res.allConfigs.add(res.Planet);
        res.allConfigs.add(res.AustralianPost);
        res.allConfigs.add(res.RoyalMail);
        res.allConfigs.add(res.KIX);
        res.allConfigs.add(res.JapanesePost);
        res.allConfigs.add(res.MaxiCode);
        return res;
    }

    /**
     * Parses the server's reply text into a result; CallServerAsync also calls it with null when
     * there is no usable reply.
     */
    public static native LicenseCheckResult ProccessServerResponse(String response);

    public static class LicenseCheckResult {
        //Message from the server. In case of error this will be some of the error messages form the server.
        public String message;
        //Status Code of the call to the server
        //Since some server calls happen in background handle the result by hooking up LicenseCheckListener
        public int code;

        /**
         * Starts as a failure, with code -1 and message "Error", so any path that fails to
         * overwrite these reports an error.
         */
        LicenseCheckResult() {
            message = "Error";
            code = -1;
        }
    }

    /**
     * Returns at once; the request runs on an AsyncTask, whose execute must be called from the UI
     * thread.
     */
    private static void CallServer(String url) {
        new CallServerAsync().execute(url);
    }

    /**
     * Fetches the license URL off the main thread and reports the outcome to the listener from the
     * background thread, not from onPostExecute.
     */
    private static class CallServerAsync extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... data) {
            LicenseCheckResult res = new LicenseCheckResult();
            // An empty URL skips the network entirely and reports code 0 with "OK".
            if (data[0].length() > 0) {

                try {
                    URL url = new URL(data[0]);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    LicenseCheckResult read;
                    if (urlConnection.getResponseCode() == 200) {
                        // Only HTTP 200 counts as a reply to parse; any other status goes to the
                        // native parser as null.
                        read = Syledex.ProccessServerResponse(readStream(urlConnection.getInputStream()));
                        res = read;
                    } else {
                        res = Syledex.ProccessServerResponse(null);
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    // The native call is made for its side effects only; its result is dropped,
                    // and res gets the fixed error code and message below.
                    Syledex.ProccessServerResponse(null);
                    res.code = -1;
                    res.message = "Error communicating with server.";
                    Log.d("LICENSE_DEBUG", "Error communicating with server");
                } catch (IOException e) {
                    e.printStackTrace();
                    Syledex.ProccessServerResponse(null);
                    res.code = -1;
                    res.message = "Error communicating with server.";
                    Log.d("LICENSE_DEBUG", "Error communicating with server");
                }
            } else {
                res.code = 0;
                res.message = "OK";
            }

            // The listener is told once: after a successful delivery the static reference is
            // cleared, so later checks find it null and stay silent.
            if (licenseCheckListener != null) {
                LicenseCheckListener listener = licenseCheckListener.get();
                if (listener != null) {
                    listener.onLicenseCheck(res);
                    licenseCheckListener = null;
                }
            }
            // The result goes only to the listener; the task's own return value is always null.
            return null;
        }

        @Override
        protected void onPostExecute(String pageContent) {
            super.onPostExecute(pageContent);
        }
    }

    /**
     * Joins the body's lines without separators, so "a\nb" becomes "ab". An IOException while
     * reading is printed, and the text read so far is returned.
     */
    private static String readStream(InputStream inputStream) {
        StringBuffer buffer = new StringBuffer();
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new InputStreamReader(inputStream));
            String line = "";
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return buffer.toString();
    }


    public static interface LicenseCheckListener {
        // Called with the result of the license check
        public void onLicenseCheck(LicenseCheckResult result);
    }

    /**
     * Converts any Bitmap into a grayscale BKImage with one byte per pixel. It tries the native
     * converter on the bitmap itself if it is ARGB_8888, then on an ARGB_8888 copy, and only then
     * computes luminance in Java. The input bitmap is never recycled; only the temporary copy is.
     */
    public static BKImage BitmapToBKImage(Bitmap bmp) {
        {
            Bitmap.Config config = bmp.getConfig(); // determine the pixel format
            int width, height;
            height = bmp.getHeight();
            width = bmp.getWidth();
            // width × height is both the byte count and the pixel count, since each grayscale
            // pixel takes one byte.
            int bytes = (width * height);
            byte[] grayScale = new byte[bytes];
            int result;
            if (config == Bitmap.Config.ARGB_8888) {
                result = Syledex.BitmapARGBToGrayscaleArray(bmp, grayScale);
                if (result == 1) {
                    return new BKImage(grayScale, width, height, BKCF_Grayscale);
                }
            }

            // Fall back to drawing into an ARGB_8888 copy before converting
            Bitmap toBeDecoded = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // Drawing into an ARGB_8888 bitmap converts formats such as RGB_565 into the layout
            // the native converter takes.
            Canvas c = new Canvas(toBeDecoded);
            c.drawBitmap(bmp, 0, 0, new Paint());

            result = Syledex.BitmapARGBToGrayscaleArray(toBeDecoded, grayScale);
            if (result == 1) {
                // Freed as soon as its pixels are no longer needed; the returned image holds only
                // grayScale.
                toBeDecoded.recycle();
                return new BKImage(grayScale, width, height, BKCF_Grayscale);
            }
            // Last resort: read the copy's packed ARGB ints and weight their channels in Java.
            int[] pixelsRGB = new int[bytes];
            toBeDecoded.getPixels(pixelsRGB, 0, width, 0, 0, width, height);

            double r, g, b, v;
            byte[] pixelsGrayscale;
            pixelsGrayscale = new byte[bytes];

            for (int i = 0; i < bytes; ++i) {
                r = (pixelsRGB[i] >> 16) & 255;
                g = (pixelsRGB[i] >> 8) & 255;
                b = pixelsRGB[i] & 255;
                // Alpha is ignored. Pure red (255, 0, 0) gives 76.245, and mid-gray (128, 128,
                // 128) gives 128 because the weights add up to 1.
                v = r * .299 + g * .587 + b * .114;
                if (v < 0) {
                    v = 0;
                }
                if (v > 255) {
                    v = 255;
                }
                // The cast truncates, so 76.245 becomes 76; values above 127 wrap to negative
                // signed bytes but keep their 0 to 255 bit pattern.
                pixelsGrayscale[i] = (byte) v;
            }
            BKImage convertedBKImage = new Syledex.BKImage(pixelsGrayscale, width, height, BKCF_Grayscale);

            toBeDecoded.recycle();


            return convertedBKImage;
        }
    }

}
