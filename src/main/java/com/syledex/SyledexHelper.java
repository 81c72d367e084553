/*
 * Converts a SyledexConfig to a JSON string and applies JSON back onto one, and decodes still
 * images into results that carry cropped sub-images. On the write side, configToJSONString nests
 * one node per symbology type and a "general" node under "decoder", then adds display settings at
 * the top level. applyJsonToConfig walks the same layout in the order decoder, arConfig, then
 * top-level keys, and sets only the keys that are present. The template, file and URL loaders each
 * read a whole JSON text, hand it to applyJsonToConfig and report through SyledexConfigCallback;
 * the URL loader works on its own thread and posts its callback to the main looper. Thread limit
 * and multicode caching live in static SyledexConfig state, so reading or writing them affects
 * every config, and scanImage decodes a scaled bitmap on a worker thread before attaching named
 * crops to each result and passing everything to ResultImageUtils.
 */
package com.syledex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.syledex.enums.SyledexARHeaderShowMode;
import com.syledex.enums.SyledexARLocationType;
import com.syledex.enums.SyledexARMode;
import com.syledex.enums.SyledexConfigTemplate;
import com.syledex.enums.SyledexResolution;
import com.syledex.exceptions.SyledexException;
import com.syledex.interfaces.SyledexConfigCallback;
import com.syledex.interfaces.SyledexResultCallback;
import com.syledex.interfaces.ImagePickerFragment;
import com.syledex.overlaymanager.SyledexAROverlayRefresh;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers that turn a SyledexConfig into JSON and back, and load such JSON from the
 * bundled templates, a file or an HTTPS URL. They also decode still images and attach per-result
 * crops.
 */
public class SyledexHelper {

    /**
     * Tag for Log and SyledexLog messages from the JSON and gallery paths; the crop and image
     * helpers log under their own fixed tags instead.
     */
    private static final String LOG_TAG = "SyledexHelper";

    /**
     * Rotates about the origin and lets createBitmap size the output to the rotated bounds, with
     * filtering on. A 90 or 270 degree turn therefore swaps the sides: an 80x30 input at 270
     * degrees comes back 30x80. The source bitmap is not changed, and its one caller here applies
     * it to the blurred fallback crop in scanImage.
     */
    private static Bitmap rotateBitmap(Bitmap source, int angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Returns null instead of throwing when the bitmap or points are null, when the bitmap has a
     * non-positive dimension, or when the crop utility rejects the input with
     * IllegalArgumentException. Other runtime exceptions from the crop still reach the caller.
     * Every caller in this class passes a margin of 0, and a null result ends up as "no image",
     * because addImage only logs it.
     */
    private static Bitmap cropBitmapToPoints(Bitmap bitmap, Syledex.BKPoint[] points, Integer margin) {
        if (bitmap == null || points == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            // Handle the case where bitmap or points are invalid
            Log.e("BitmapError", "Invalid bitmap or points for cropping.");
            return null;
        }

        try {
            return Syledex.BKImageUtils.cropBitmapFromLocationPoints(bitmap, points, margin);
        } catch (IllegalArgumentException e) {
            // Log the error if cropping fails
            Log.e("BitmapError", "Error cropping bitmap: " + e.getMessage());
            return null;
        }
    }
    /**
     * Keeps the aspect ratio and returns the same instance when neither side exceeds 3000 pixels.
     * A null bitmap throws NullPointerException at the first getWidth call.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap) {
        int maxDimension = Math.max(bitmap.getWidth(), bitmap.getHeight());

        if (maxDimension <= 3000) {
            return bitmap;
        }

        // The divisor grows by one for every full 3000 pixels of the longer side and is capped at
        // 4 above 7000. For example, 4000x3000 gives floor(1.33)+1 = 2, so 2000x1500; 6500 gives
        // 3, so 2166 after integer division; 9000 gives 4, so 2250. Because of the cap, a side
        // longer than 12000 still exceeds 3000 after scaling: 20000 becomes 5000.
        int dividerFactor = (maxDimension > 7000) ? 4 : (int) (Math.floor((double) maxDimension / 3000) + 1);

        // Integer division truncates, so a width of 6001 over divisor 3 yields 2000 and the
        // fraction is dropped rather than rounded.
        int newWidth = bitmap.getWidth() / dividerFactor;
        int newHeight = bitmap.getHeight() / dividerFactor;

        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    /**
     * Grows the array by exactly one through a full copy, so the input array is left as it was and
     * only the returned array holds the new entry. A null input counts as empty, giving a
     * one-element result. Keys are not checked, so adding a descriptor under a key already present
     * appends a second entry rather than replacing the first.
     */
    public static Syledex.BKImageDescriptor[] addImageDescriptor(Syledex.BKImageDescriptor[] array, Syledex.BKImageDescriptor descriptor) {
        if (array == null) {
            // Initialize with an empty array if null
            array = new Syledex.BKImageDescriptor[0];
        }

        Syledex.BKImageDescriptor[] newArray = new Syledex.BKImageDescriptor[array.length + 1];
        System.arraycopy(array, 0, newArray, 0, array.length);
        newArray[array.length] = descriptor;
        return newArray;
    }

    /**
     * The new array is built from imageArray, not from result.images, and is then stored in
     * result.images; callers here pass result.images so earlier entries survive. A null bitmap
     * leaves result.images untouched and is only logged, which is how failed crops from
     * cropBitmapToPoints are skipped.
     */
    public static void addImage(Bitmap bitmap, String key, Syledex.BKImageDescriptor[] imageArray, Syledex.Result result) {
        if (bitmap != null) {
            Syledex.BKImageDescriptor descriptor = new Syledex.BKImageDescriptor(bitmap, key);
            result.images = addImageDescriptor(imageArray, descriptor);
        } else {
            // Log and handle the case where the bitmap is null
            Log.e("ImageError", "Attempted to add a null image with name: " + key);
        }
    }

    /**
     * Looks the location up by key among the result's extras, crops it with no margin and stores
     * it under imageKey; when the extra is absent nothing happens. Any exception is caught and
     * logged, so one bad extra does not stop the caller.
     */
    public static void processAdditionalImages(Bitmap bitmap, Syledex.Result result, String key, String imageKey) {
        try {

            // getLocationFromExtras is called twice with the same key, once as a presence check
            // and once to read the points.
            if (result.getLocationFromExtras(key) != null) {
                Syledex.BKPoint[] points = result.getLocationFromExtras(key).points;
                Bitmap croppedBitmap = cropBitmapToPoints(bitmap, points, 0);
                addImage(croppedBitmap, imageKey, result.images, result);
            }
        } catch (Exception e) {
            // Log any errors encountered during image processing
            Log.e("ImageProcessingError", "Error processing " + imageKey + " image: " + e.getMessage());
        }
    }

    /**
     * Builds the "decoder" node that applyDecoderConfig reads back, with per-type nodes keyed by
     * typeName beside a "general" node inside it. Nothing under "arConfig" is written here, so
     * feeding this output to applyJsonToConfig leaves the AR settings as they are.
     */
    private static void fillConfigJson(SyledexConfig config, JSONObject configJson) {
        JSONObject decoderJson = new JSONObject();
        writeSpecificConfigs(config.getDecoderConfig(), decoderJson);
        putGeneralConfig(config, decoderJson);
        putJsonField("decoder", decoderJson, configJson);
    }

    /**
     * A JSONException from put, which org.json raises for example for a NaN or infinite double,
     * only drops that key and logs at debug level, so serialization always yields a string. With
     * org.json a null value removes the key instead of storing JSON null, so a null
     * encodingCharacterSet is absent from the output.
     */
    private static void putJsonField(String key, Object object, JSONObject jsonObject) {
        try {
            jsonObject.put(key, object);
        } catch (JSONException e) {
            SyledexLog.d(LOG_TAG, key + " is not added in config json: " + e.getMessage());
        }
    }

    /**
     * Does nothing when callback is null. The exception wraps message and cause, and message may
     * itself be null when it comes from getMessage of an exception that has none. With
     * runOnMainThread the call is posted to the main looper and runs later on the UI thread, so
     * the caller returns before onFail fires; otherwise onFail runs on the calling thread before
     * this method returns.
     */
    private static void notifyFailure(SyledexConfigCallback callback, String message, Throwable cause, boolean runOnMainThread) {
        if (callback != null) {
            if (runOnMainThread) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onFail(new SyledexException(message, cause));
                        }
                    }
                });
            } else {
                callback.onFail(new SyledexException(message, cause));
            }
        }
    }

    /**
     * Follows the same threading rules as notifyFailure: a posted onSuccess runs later on the main
     * thread, a direct one runs on the caller's thread, and a null callback is ignored.
     */
    private static void notifySuccess(SyledexConfigCallback callback, boolean runOnMainThread) {
        if (callback != null) {
            if (runOnMainThread) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }
                });
            } else {
                callback.onSuccess();
            }
        }
    }

    /**
     * jsonObject here is the whole "decoder" node and "general" is taken from inside it, so a
     * missing "general" throws JSONException; applyDecoderConfig checks for it first. Keys are
     * applied one at a time, so when a later key throws, the earlier ones have already changed the
     * config. A value of the wrong JSON type, such as a string that cannot be parsed for an int
     * key, throws JSONException from the getter.
     */
    private static void applyGeneralConfig(final SyledexConfig config, final JSONObject jsonObject) throws JSONException {
        JSONObject generalObj = jsonObject.getJSONObject("general");

        // The thread limit is static SyledexConfig state, so this applies to all configs, not only
        // the one passed in. A setter rejection becomes a JSONException carrying the setter's
        // message.
        if (generalObj.has("maxThreads")) {
            try {
                SyledexConfig.SetThreadsLimit(generalObj.getInt("maxThreads"));
            } catch (IllegalArgumentException e) {
                throw new JSONException("maxThreads node is not correct. " + e.getMessage());
            }
        }
        if (generalObj.has("decodingSpeed")) {
            // The enum is looked up by the stored integer with valueOf, the counterpart of the
            // ordinal written by generalConfigToJson. A number that valueOf does not map gives
            // null and is turned into JSONException below.
            config.getDecoderConfig().decodingSpeed = Syledex.DecodingSpeed.valueOf(generalObj.getInt("decodingSpeed"));
            if (config.getDecoderConfig().decodingSpeed == null) {
                throw new JSONException("decodingSpeed node is not correct");
            }
        }
        // Any one of the four roi keys triggers reading all four with getInt, so all four must be
        // present: an object with only "roi_x" throws JSONException for "roi_y". The values go to
        // setRegionOfInterest as x, y, width, height, matching the left, top, width and height
        // written by generalConfigToJson.
        if (generalObj.has("roi_x") || generalObj.has("roi_y") || generalObj.has("roi_w") || generalObj.has("roi_h")) {
            try {
                config.setRegionOfInterest(generalObj.getInt("roi_x"), generalObj.getInt("roi_y"),
                        generalObj.getInt("roi_w"), generalObj.getInt("roi_h"));
            } catch (IllegalArgumentException e) {
                throw new JSONException("ROI nodes are not correct. " + e.getMessage());
            }
        }
        if (generalObj.has("formattingType")) {
            config.getDecoderConfig().formattingType = Syledex.FormattingType.valueOf(generalObj.getInt("formattingType"));
            if (config.getDecoderConfig().formattingType == null) {
                throw new JSONException("formattingType node is not correct");
            }
        }
        // duplicatesDelayMs, enableComposite and encodingCharacterSet are assigned without any
        // range or value check.
        if (generalObj.has("duplicatesDelayMs")) {
            config.getDecoderConfig().duplicatesDelayMs = generalObj.getInt("duplicatesDelayMs");
        }
        if (generalObj.has("enableComposite")) {
            config.getDecoderConfig().enableComposite = generalObj.getInt("enableComposite");
        }
        if (generalObj.has("encodingCharacterSet")) {
            config.getDecoderConfig().encodingCharacterSet = generalObj.getString("encodingCharacterSet");
        }
        // The multicode caching flag and duration are static SyledexConfig settings shared by
        // every config, like maxThreads.
        if (generalObj.has("multicodeCachingEnabled")) {
            try {
                SyledexConfig.SetMulticodeCachingEnabled(generalObj.getBoolean("multicodeCachingEnabled"));
            } catch (IllegalArgumentException e) {
                throw new JSONException("multicodeCachingEnabled node is not correct. " + e.getMessage());
            }
        }
        if (generalObj.has("multicodeCachingDuration")) {
            try {
                SyledexConfig.SetMulticodeCachingDuration(generalObj.getInt("multicodeCachingDuration"));
            } catch (IllegalArgumentException e) {
                throw new JSONException("multicodeCachingDuration node is not correct. " + e.getMessage());
            }
        }
        // getBoolean also accepts the strings "true" and "false" in any letter case, because
        // org.json converts them.
        if (generalObj.has("enableMisshaped1D")) {
            config.getDecoderConfig().enableMisshaped1D = generalObj.getBoolean("enableMisshaped1D");
        }

        if (generalObj.has("upcEanDeblur")) {
            config.getDecoderConfig().upcEanDeblur = generalObj.getBoolean("upcEanDeblur");
        }

        if (generalObj.has("enableVINRestrictions")) {
            config.getDecoderConfig().enableVINRestrictions = generalObj.getBoolean("enableVINRestrictions");
        }
        // scanImage overwrites maximumResultsCount with 200 on the same decoder config, so a value
        // set here lasts only until the next still-image scan that uses this config.
        if(generalObj.has("maximumResultsCount")) {
            config.getDecoderConfig().maximumResultsCount = generalObj.getInt("maximumResultsCount");

        }
    }


    /**
     * Enum-valued nodes hold the enum's ordinal and are used as an index into values(). Reordering
     * SyledexARMode, SyledexAROverlayRefresh, SyledexARLocationType or SyledexARHeaderShowMode
     * changes what stored configs mean. Setter rejections and ordinals outside the enum are
     * rethrown as JSONException.
     */
    private static void applyArConfig(final SyledexConfig config, final JSONObject jsonObj) throws JSONException {
        // Keys are independent and applied in the order below, and an exception leaves the earlier
        // AR settings applied. For example, arMode 7 against an enum with fewer constants raises
        // ArrayIndexOutOfBoundsException, reported as "arMode node is not correct"; a negative
        // index fails the same way.
        if (jsonObj.has("arMode")) {
            try {
                config.arConfig.setARModeEnabled(SyledexARMode.values()[jsonObj.getInt("arMode")]);
            } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
                throw new JSONException("arMode node is not correct. " + e.getMessage());
            }
        }

        if (jsonObj.has("resultDisappearanceDelayMs")) {
            try {
                config.arConfig.setResultDisappearanceDelayMs(jsonObj.getInt("resultDisappearanceDelayMs"));
            } catch (IllegalArgumentException e) {
                throw new JSONException("resultDisappearanceDelayMs node is not correct. " + e.getMessage());
            }
        }

        if (jsonObj.has("locationTransitionSpeed")) {
            try {
                // Doubles are narrowed to float, so precision beyond float is lost. A rejection by
                // the setter, raised as IllegalArgumentException, is wrapped in JSONException.
                config.arConfig.setLocationTransitionSpeed((float) jsonObj.getDouble("locationTransitionSpeed"));
            } catch (IllegalArgumentException e) {
                throw new JSONException("locationTransitionSpeed node is not correct. " + e.getMessage());
            }
        }

        if (jsonObj.has("overlayRefresh")) {
            try {
                config.arConfig.setOverlayRefresh(SyledexAROverlayRefresh.values()[jsonObj.getInt("overlayRefresh")]);
            } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
                throw new JSONException("overlayRefresh node is not correct. " + e.getMessage());
            }
        }

        if (jsonObj.has("locationType")) {
            try {
                config.arConfig.setLocationType(SyledexARLocationType.values()[jsonObj.getInt("locationType")]);
            } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
                throw new JSONException("locationType node is not correct. " + e.getMessage());
            }
        }

        if (jsonObj.has("doubleTapToFreezeEnabled")) {
            try {
                config.arConfig.setDoubleTapToFreezeEnabled(jsonObj.getBoolean("doubleTapToFreezeEnabled"));
            } catch (IllegalArgumentException e) {
                throw new JSONException("doubleTapToFreezeEnabled node is not correct. " + e.getMessage());
            }
        }

        if (jsonObj.has("headerShowMode")) {
            try {
                config.arConfig.setHeaderShowMode(SyledexARHeaderShowMode.values()[jsonObj.getInt("headerShowMode")]);
            } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
                throw new JSONException("headerShowMode node is not correct. " + e.getMessage());
            }
        }

        // Colors are read as plain ints, the same form the top-level color keys use.
        if (jsonObj.has("selectedLocationColor")) {
            try {
                config.arConfig.setSelectedLocationColor(jsonObj.getInt("selectedLocationColor"));
            } catch (IllegalArgumentException e) {
                throw new JSONException("selectedLocationColor node is not correct. " + e.getMessage());
            }
        }

        if (jsonObj.has("nonSelectedLocationColor")) {
            try {
                config.arConfig.setNonSelectedLocationColor(jsonObj.getInt("nonSelectedLocationColor"));
            } catch (IllegalArgumentException e) {
                throw new JSONException("nonSelectedLocationColor node is not correct. " + e.getMessage());
            }
        }

        if (jsonObj.has("selectedLocationLineWidth")) {
            try {
                config.arConfig.setSelectedLocationLineWidth((float) jsonObj.getDouble("selectedLocationLineWidth"));
            } catch (IllegalArgumentException e) {
                throw new JSONException("selectedLocationLineWidth node is not correct. " + e.getMessage());
            }
        }

        if (jsonObj.has("nonSelectedLocationLineWidth")) {
            try {
                config.arConfig.setNonSelectedLocationLineWidth((float) jsonObj.getDouble("nonSelectedLocationLineWidth"));
            } catch (IllegalArgumentException e) {
                throw new JSONException("nonSelectedLocationLineWidth node is not correct. " + e.getMessage());
            }
        }

        if (jsonObj.has("headerHeight")) {
            try {
                config.arConfig.setHeaderHeight((float) jsonObj.getDouble("headerHeight"));
            } catch (IllegalArgumentException e) {
                throw new JSONException("headerHeight node is not correct. " + e.getMessage());
            }
        }

        if (jsonObj.has("headerMaxTextHeight")) {
            try {
                config.arConfig.setHeaderMaxTextHeight((float) jsonObj.getDouble("headerMaxTextHeight"));
            } catch (IllegalArgumentException e) {
                throw new JSONException("headerMaxTextHeight node is not correct. " + e.getMessage());
            }
        }

        if (jsonObj.has("headerMinTextHeight")) {
            try {
                config.arConfig.setHeaderMinTextHeight((float) jsonObj.getDouble("headerMinTextHeight"));
            } catch (IllegalArgumentException e) {
                throw new JSONException("headerMinTextHeight node is not correct. " + e.getMessage());
            }
        }

        if (jsonObj.has("headerTextColorSelected")) {
            try {
                config.arConfig.setHeaderTextColorSelected(jsonObj.getInt("headerTextColorSelected"));
            } catch (IllegalArgumentException e) {
                throw new JSONException("headerTextColorSelected node is not correct. " + e.getMessage());
            }
        }

        if (jsonObj.has("headerTextColorNonSelected")) {
            try {
                config.arConfig.setHeaderTextColorNonSelected(jsonObj.getInt("headerTextColorNonSelected"));
            } catch (IllegalArgumentException e) {
                throw new JSONException("headerTextColorNonSelected node is not correct. " + e.getMessage());
            }
        }

        if (jsonObj.has("headerHorizontalTextMargin")) {
            try {
                config.arConfig.setHeaderHorizontalTextMargin((float) jsonObj.getDouble("headerHorizontalTextMargin"));
            } catch (IllegalArgumentException e) {
                throw new JSONException("headerHorizontalTextMargin node is not correct. " + e.getMessage());
            }
        }

        if (jsonObj.has("headerVerticalTextMargin")) {
            try {
                config.arConfig.setHeaderVerticalTextMargin((float) jsonObj.getDouble("headerVerticalTextMargin"));
            } catch (IllegalArgumentException e) {
                throw new JSONException("headerVerticalTextMargin node is not correct. " + e.getMessage());
            }
        }

        // getString converts a non-string value such as a number to its text form instead of
        // failing.
        if (jsonObj.has("headerTextFormat")) {
            try {
                config.arConfig.setHeaderTextFormat(jsonObj.getString("headerTextFormat"));
            } catch (IllegalArgumentException e) {
                throw new JSONException("headerTextFormat node is not correct. " + e.getMessage());
            }
        }
    }

    /**
     * Applies decoder config.
     */
    private static void applyDecoderConfig(final SyledexConfig config, final JSONObject jsonObject) throws JSONException {
        // Per-type nodes go first and the "general" node second. A decoder node without "general"
        // leaves the general settings as they are.
        readSpecificConfigs(config.getDecoderConfig(), jsonObject);

        if (jsonObject.has("general")) {
            applyGeneralConfig(config, jsonObject);
        }
    }

    /**
     * The checksum is written as the enum ordinal, and applySpecificConfig reads it back through
     * MsiChecksumType.valueOf(int). The two only agree as long as that lookup maps each ordinal to
     * the same constant.
     */
    private static JSONObject msiConfigToJson(final Syledex.MsiConfig msiConfig) {
        JSONObject jsonObj = specificConfigToJson(msiConfig);

        putJsonField("checksum", msiConfig.checksumType.ordinal(), jsonObj);

        return jsonObj;
    }

    /**
     * expandToUPCA is written as a boolean and read back with getBoolean only for UpcE and UpcE1
     * configs.
     */
    private static JSONObject upcEConfigToJson(final Syledex.UpcEConfig upcEConfig) {
        JSONObject jsonObj = specificConfigToJson(upcEConfig);

        putJsonField("expandToUPCA", upcEConfig.expandToUPCA, jsonObj);

        return jsonObj;
    }

    private static JSONObject upcE1ConfigToJson(final Syledex.UpcE1Config upcE1Config) {
        JSONObject jsonObj = specificConfigToJson(upcE1Config);

        putJsonField("expandToUPCA", upcE1Config.expandToUPCA, jsonObj);

        return jsonObj;
    }

    /**
     * Uses the same ordinal encoding as msiConfigToJson; the value is read back through
     * Code11ChecksumType.valueOf(int).
     */
    private static JSONObject code11ConfigToJson(final Syledex.Code11Config code11Config) {
        JSONObject jsonObj = specificConfigToJson(code11Config);

        putJsonField("checksum", code11Config.checksumType.ordinal(), jsonObj);

        return jsonObj;
    }

    /**
     * The value is read back through Code39ChecksumType.valueOf(int).
     */
    private static JSONObject code39ConfigToJson(final Syledex.Code39Config code39Config) {
        JSONObject jsonObj = specificConfigToJson(code39Config);

        putJsonField("checksum", code39Config.checksumType.ordinal(), jsonObj);

        return jsonObj;
    }

    /**
     * The Code25, Interleaved25, IATA25, Matrix25, Datalogic25 and COOP25 configs hold a
     * StandardChecksumType. Here and in the writers below, the ordinal of that enum is written,
     * and StandardChecksumType.valueOf(int) reads it back.
     */
    private static JSONObject code25ConfigToJson(final Syledex.Code25Config code25Config) {
        JSONObject jsonObj = specificConfigToJson(code25Config);

        putJsonField("checksum", code25Config.checksumType.ordinal(), jsonObj);

        return jsonObj;
    }

    private static JSONObject interleaved25ConfigToJson(final Syledex.Interleaved25Config interleaved25Config) {
        JSONObject jsonObj = specificConfigToJson(interleaved25Config);

        putJsonField("checksum", interleaved25Config.checksumType.ordinal(), jsonObj);

        return jsonObj;
    }

    private static JSONObject iata25ConfigToJson(final Syledex.IATA25Config iata25Config) {
        JSONObject jsonObj = specificConfigToJson(iata25Config);

        putJsonField("checksum", iata25Config.checksumType.ordinal(), jsonObj);

        return jsonObj;
    }

    private static JSONObject matrix25ConfigToJson(final Syledex.Matrix25Config matrix25Config) {
        JSONObject jsonObj = specificConfigToJson(matrix25Config);

        putJsonField("checksum", matrix25Config.checksumType.ordinal(), jsonObj);

        return jsonObj;
    }

    private static JSONObject datalogic25ConfigToJson(final Syledex.Datalogic25Config datalogic25Config) {
        JSONObject jsonObj = specificConfigToJson(datalogic25Config);

        putJsonField("checksum", datalogic25Config.checksumType.ordinal(), jsonObj);

        return jsonObj;
    }

    private static JSONObject coop25ConfigToJson(final Syledex.COOP25Config coop25Config) {
        JSONObject jsonObj = specificConfigToJson(coop25Config);

        putJsonField("checksum", coop25Config.checksumType.ordinal(), jsonObj);

        return jsonObj;
    }

    /**
     * Wraps generalConfigToJson so that the "general" node sits inside the decoder node, where
     * applyDecoderConfig looks for it.
     */
    private static void putGeneralConfig(SyledexConfig config, JSONObject jsonObject) {
        JSONObject generalConfigObj = generalConfigToJson(config);
        putJsonField("general", generalConfigObj, jsonObject);
    }

    /**
     * SetEnabledDecoders receives an empty array before any node is read. Each type's enabled
     * value then comes only from its own config object, and it is changed only where that type's
     * node has an "enabled" key. Nodes are looked up by name, so key order in the JSON does not
     * matter.
     */
    private static void readSpecificConfigs(Syledex.Config config, JSONObject jsonObject) throws JSONException {
        config.SetEnabledDecoders(new Syledex.DecoderType[0]);

        applySpecificConfig(config.Aztec, jsonObject);
        applySpecificConfig(config.MaxiCode, jsonObject);
        applySpecificConfig(config.AztecCompact, jsonObject);
        applySpecificConfig(config.QR, jsonObject);
        applySpecificConfig(config.QRMicro, jsonObject);
        applySpecificConfig(config.Code128, jsonObject);
        applySpecificConfig(config.Code93, jsonObject);
        applySpecificConfig(config.Code39, jsonObject);
        applySpecificConfig(config.Codabar, jsonObject);
        applySpecificConfig(config.Code11, jsonObject);
        applySpecificConfig(config.Msi, jsonObject);
        applySpecificConfig(config.UpcA, jsonObject);
        applySpecificConfig(config.UpcE, jsonObject);
        applySpecificConfig(config.UpcE1, jsonObject);
        applySpecificConfig(config.Ean13, jsonObject);
        applySpecificConfig(config.Ean8, jsonObject);
        applySpecificConfig(config.PDF417, jsonObject);
        applySpecificConfig(config.PDF417Micro, jsonObject);
        applySpecificConfig(config.Datamatrix, jsonObject);
        applySpecificConfig(config.Code25, jsonObject);
        applySpecificConfig(config.Interleaved25, jsonObject);
        applySpecificConfig(config.ITF14, jsonObject);
        applySpecificConfig(config.IATA25, jsonObject);
        applySpecificConfig(config.Matrix25, jsonObject);
        applySpecificConfig(config.Datalogic25, jsonObject);
        applySpecificConfig(config.COOP25, jsonObject);
        applySpecificConfig(config.Code32, jsonObject);
        applySpecificConfig(config.Telepen, jsonObject);
        applySpecificConfig(config.Dotcode, jsonObject);
        applySpecificConfig(config.Databar14, jsonObject);
        applySpecificConfig(config.DatabarExpanded, jsonObject);
        applySpecificConfig(config.DatabarLimited, jsonObject);
        applySpecificConfig(config.PostalIMB, jsonObject);
        applySpecificConfig(config.Postnet, jsonObject);
        applySpecificConfig(config.Planet, jsonObject);
        applySpecificConfig(config.AustralianPost, jsonObject);
        applySpecificConfig(config.RoyalMail, jsonObject);
        applySpecificConfig(config.KIX, jsonObject);
        applySpecificConfig(config.JapanesePost, jsonObject);

        // IDDocument is read last. A node missing "masterChecksum" makes applySpecificConfig
        // throw, but only after every other type has been applied.
        applySpecificConfig(config.IDDocument, jsonObject);
    }

    /**
     * Every node gets "enabled", length-range types also get the minimum and maximum, and the
     * checksum and expandToUPCA writers add their one extra key. Keys are the typeName strings,
     * matching what applySpecificConfig looks up.
     */
    private static void writeSpecificConfigs(Syledex.Config config, JSONObject jsonObject) {
        putJsonField(config.Aztec.typeName, specificConfigToJson(config.Aztec), jsonObject);
        putJsonField(config.MaxiCode.typeName, specificConfigToJson(config.MaxiCode), jsonObject);
        putJsonField(config.AztecCompact.typeName, specificConfigToJson(config.AztecCompact), jsonObject);
        putJsonField(config.QR.typeName, specificConfigToJson(config.QR), jsonObject);
        putJsonField(config.QRMicro.typeName, specificConfigToJson(config.QRMicro), jsonObject);
        putJsonField(config.Code128.typeName, specificConfigToJson(config.Code128), jsonObject);
        putJsonField(config.Code93.typeName, specificConfigToJson(config.Code93), jsonObject);
        putJsonField(config.Code39.typeName, code39ConfigToJson(config.Code39), jsonObject);
        putJsonField(config.Codabar.typeName, specificConfigToJson(config.Codabar), jsonObject);
        putJsonField(config.Code11.typeName, code11ConfigToJson(config.Code11), jsonObject);
        putJsonField(config.Msi.typeName, msiConfigToJson(config.Msi), jsonObject);
        putJsonField(config.UpcA.typeName, specificConfigToJson(config.UpcA), jsonObject);
        putJsonField(config.UpcE.typeName, upcEConfigToJson(config.UpcE), jsonObject);
        putJsonField(config.UpcE1.typeName, upcE1ConfigToJson(config.UpcE1), jsonObject);
        putJsonField(config.Ean13.typeName, specificConfigToJson(config.Ean13), jsonObject);
        putJsonField(config.Ean8.typeName, specificConfigToJson(config.Ean8), jsonObject);
        putJsonField(config.PDF417.typeName, specificConfigToJson(config.PDF417), jsonObject);
        putJsonField(config.PDF417Micro.typeName, specificConfigToJson(config.PDF417Micro), jsonObject);
        putJsonField(config.Datamatrix.typeName, specificConfigToJson(config.Datamatrix), jsonObject);
        putJsonField(config.Code25.typeName, code25ConfigToJson(config.Code25), jsonObject);
        putJsonField(config.Interleaved25.typeName, interleaved25ConfigToJson(config.Interleaved25), jsonObject);
        putJsonField(config.ITF14.typeName, specificConfigToJson(config.ITF14), jsonObject);
        putJsonField(config.IATA25.typeName, iata25ConfigToJson(config.IATA25), jsonObject);
        putJsonField(config.Matrix25.typeName, matrix25ConfigToJson(config.Matrix25), jsonObject);
        putJsonField(config.Datalogic25.typeName, datalogic25ConfigToJson(config.Datalogic25), jsonObject);
        putJsonField(config.COOP25.typeName, coop25ConfigToJson(config.COOP25), jsonObject);
        putJsonField(config.Code32.typeName, specificConfigToJson(config.Code32), jsonObject);
        putJsonField(config.Telepen.typeName, specificConfigToJson(config.Telepen), jsonObject);
        putJsonField(config.Dotcode.typeName, specificConfigToJson(config.Dotcode), jsonObject);
        putJsonField(config.IDDocument.typeName, specificConfigToJson(config.IDDocument), jsonObject);
        // Must follow the IDDocument put above: it adds "masterChecksum" into that freshly stored
        // node, fetched back with optJSONObject. Enabled maps to 1 and every other value to 0,
        // which mirrors the reader's rule that only 1 means Enabled.
        putJsonField("masterChecksum", config.IDDocument.masterChecksumType == Syledex.StandardChecksumType.Enabled ? 1 : 0, jsonObject.optJSONObject(config.IDDocument.typeName));
        putJsonField(config.Databar14.typeName, specificConfigToJson(config.Databar14), jsonObject);
        putJsonField(config.DatabarExpanded.typeName, specificConfigToJson(config.DatabarExpanded), jsonObject);
        putJsonField(config.DatabarLimited.typeName, specificConfigToJson(config.DatabarLimited), jsonObject);
        putJsonField(config.PostalIMB.typeName, specificConfigToJson(config.PostalIMB), jsonObject);
        putJsonField(config.Postnet.typeName, specificConfigToJson(config.Postnet), jsonObject);
        putJsonField(config.Planet.typeName, specificConfigToJson(config.Planet), jsonObject);
        putJsonField(config.AustralianPost.typeName, specificConfigToJson(config.AustralianPost), jsonObject);
        putJsonField(config.RoyalMail.typeName, specificConfigToJson(config.RoyalMail), jsonObject);
        putJsonField(config.KIX.typeName, specificConfigToJson(config.KIX), jsonObject);
        putJsonField(config.JapanesePost.typeName, specificConfigToJson(config.JapanesePost), jsonObject);
    }

    /**
     * Only these types get minimumLength and maximumLength written; nodes of other types carry
     * just "enabled" plus any type-specific key. The reader accepts the range keys for any type
     * and leaves the check to setLengthRange.
     */
    private static boolean supportsLengthRange(Syledex.SpecificConfig specificConfig) {
        return specificConfig instanceof Syledex.Code128Config
                || specificConfig instanceof Syledex.Code93Config
                || specificConfig instanceof Syledex.Code39Config
                || specificConfig instanceof Syledex.CodabarConfig
                || specificConfig instanceof Syledex.Code11Config
                || specificConfig instanceof Syledex.MsiConfig
                || specificConfig instanceof Syledex.Code25Config
                || specificConfig instanceof Syledex.Interleaved25Config
                || specificConfig instanceof Syledex.IATA25Config
                || specificConfig instanceof Syledex.Matrix25Config
                || specificConfig instanceof Syledex.Datalogic25Config
                || specificConfig instanceof Syledex.COOP25Config
                || specificConfig instanceof Syledex.Code32Config
                || specificConfig instanceof Syledex.TelepenConfig;
    }

    /**
     * Lines are joined with nothing between them, so line breaks vanish. That is harmless between
     * JSON tokens, but a number broken across two lines would fuse: "12" followed by "34" reads as
     * 1234. The reader uses the platform default charset, UTF-8 on Android. An empty resource
     * gives "", which the caller reports as template not found.
     */
    private static String readTemplatesResource(Context context) throws Exception {
        try (InputStreamReader streamReader = new InputStreamReader(context.getResources().openRawResource(R.raw.templates));
             BufferedReader br = new BufferedReader(streamReader)) {
            StringBuilder content = new StringBuilder();

            String line;
            while ((line = br.readLine()) != null) {
                content.append(line);
            }

            return content.toString();
        }
    }

    /**
     * Unlike readTemplatesResource, this appends a newline after each line, including the last, so
     * the text keeps its line structure. An empty stream yields "", which new JSONObject rejects
     * with JSONException. Closing the reader also closes the wrapped stream.
     */
    private static String readStreamToString(InputStream stream) throws Exception {
        try (InputStreamReader streamReader = new InputStreamReader(stream);
             BufferedReader br = new BufferedReader(streamReader)) {
            StringBuilder stringBuilder = new StringBuilder();

            String line;
            while ((line = br.readLine()) != null) {
                stringBuilder.append(line).append("\n");
            }

            return stringBuilder.toString();
        }
    }

    /**
     * A missing or unreadable path throws, for example FileNotFoundException, and
     * applyConfigSettingsFromFile turns that into a failure callback.
     */
    private static String readFileToString(String configFilePath) throws Exception {
        File file = new File(configFilePath);
        try (FileInputStream fis = new FileInputStream(file)) {
            return readStreamToString(fis);
        }
    }

    /**
     * Performs blocking network I/O and is called only from the worker thread of
     * applyConfigSettingsFromURL. Because of the cast, only https URLs work: an http URL throws
     * ClassCastException, which the caller catches and reports as a failure. Only the connect step
     * has the 15000 ms limit; the read timeout is left at the connection default.
     */
    private static String fetchUrlToString(String url) throws Exception {
        URL connectUrl = new URL(url);
        HttpsURLConnection connection = (HttpsURLConnection) connectUrl.openConnection();
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(15000);
        connection.connect();
        // Any status outside 200–299, such as 404 or 500, returns null instead of throwing, and
        // the caller turns null into "URL connection failed". getResponseCode returns the cached
        // status on its second call.
        if(!(connection.getResponseCode() >= 200 && connection.getResponseCode() < 300)){

            return null;
        }

        try (InputStream in = connection.getInputStream()) {
            return readStreamToString(in);
        }
    }

    /**
     * A null string means the source could not be read and is reported with nullMessage. Text that
     * is not valid JSON, or JSON that applyJsonToConfig rejects, throws JSONException to the
     * caller, which reports it; keys applied before the error stay in the config. Success is
     * reported only after every key has been applied.
     */
    private static void applyJsonStringToConfig(String jsonString, SyledexConfig config, SyledexConfigCallback callback, String nullMessage, boolean runOnMainThread) throws JSONException {
        if (jsonString != null) {
            JSONObject json = new JSONObject(jsonString);
            applyJsonToConfig(config, json);
            notifySuccess(callback, runOnMainThread);
        } else {
            notifyFailure(callback, nullMessage, null, runOnMainThread);
        }
    }

    /**
     * Reads the node named by config.typeName and sets only the keys it has; absent keys leave
     * current values.
     */
    private static void applySpecificConfig(final Syledex.SpecificConfig config, final JSONObject jsonObject) throws JSONException {
        JSONObject currentTypeJson;
        if (jsonObject.has(config.typeName)) {
            currentTypeJson = jsonObject.getJSONObject(config.typeName);

            if (currentTypeJson.has("enabled")) {
                config.enabled = currentTypeJson.getBoolean("enabled");
            }

            // -1 marks "not given", so a JSON value of -1 cannot be told apart from an absent key.
            int minimumLength = -1;
            int maximumLength = -1;

            if (currentTypeJson.has("minimumLength")) {
                minimumLength = currentTypeJson.getInt("minimumLength");
            }

            if (currentTypeJson.has("maximumLength")) {
                maximumLength = currentTypeJson.getInt("maximumLength");
            }

            // The range is applied only when both bounds are present: {"minimumLength": 4} alone
            // changes nothing. setLengthRange signals rejection by returning -1, which becomes a
            // JSONException naming the type.
            if (minimumLength != -1 && maximumLength != -1) {
                if (config.setLengthRange(minimumLength, maximumLength) == -1) {
                    throw new JSONException(config.typeName + " length range nodes are not correct");
                }
            }

            // Each checksum-capable type maps the integer through its own valueOf(int), and a
            // number it does not map yields null and a JSONException. Types not listed ignore the
            // key.
            if (currentTypeJson.has("checksum")) {
                int checksum = currentTypeJson.getInt("checksum");

                if (config instanceof Syledex.MsiConfig) {
                    ((Syledex.MsiConfig) config).checksumType = Syledex.MsiChecksumType.valueOf(checksum);
                    if (((Syledex.MsiConfig) config).checksumType == null) {
                        throw new JSONException(config.typeName + " checksum node is not correct");
                    }
                } else if (config instanceof Syledex.Code11Config) {
                    ((Syledex.Code11Config) config).checksumType = Syledex.Code11ChecksumType.valueOf(checksum);
                    if (((Syledex.Code11Config) config).checksumType == null) {
                        throw new JSONException(config.typeName + " checksum node is not correct");
                    }
                } else if (config instanceof Syledex.Code39Config) {
                    ((Syledex.Code39Config) config).checksumType = Syledex.Code39ChecksumType.valueOf(checksum);
                    if (((Syledex.Code39Config) config).checksumType == null) {
                        throw new JSONException(config.typeName + " checksum node is not correct");
                    }
                } else if (config instanceof Syledex.Code25Config) {
                    ((Syledex.Code25Config) config).checksumType = Syledex.StandardChecksumType.valueOf(checksum);
                    if (((Syledex.Code25Config) config).checksumType == null) {
                        throw new JSONException(config.typeName + " checksum node is not correct");
                    }
                } else if (config instanceof Syledex.Interleaved25Config) {
                    ((Syledex.Interleaved25Config) config).checksumType = Syledex.StandardChecksumType.valueOf(checksum);
                    if (((Syledex.Interleaved25Config) config).checksumType == null) {
                        throw new JSONException(config.typeName + " checksum node is not correct");
                    }
                } else if (config instanceof Syledex.IATA25Config) {
                    ((Syledex.IATA25Config) config).checksumType = Syledex.StandardChecksumType.valueOf(checksum);
                    if (((Syledex.IATA25Config) config).checksumType == null) {
                        throw new JSONException(config.typeName + " checksum node is not correct");
                    }
                } else if (config instanceof Syledex.Matrix25Config) {
                    ((Syledex.Matrix25Config) config).checksumType = Syledex.StandardChecksumType.valueOf(checksum);
                    if (((Syledex.Matrix25Config) config).checksumType == null) {
                        throw new JSONException(config.typeName + " checksum node is not correct");
                    }
                } else if (config instanceof Syledex.Datalogic25Config) {
                    ((Syledex.Datalogic25Config) config).checksumType = Syledex.StandardChecksumType.valueOf(checksum);
                    if (((Syledex.Datalogic25Config) config).checksumType == null) {
                        throw new JSONException(config.typeName + " checksum node is not correct");
                    }
                } else if (config instanceof Syledex.COOP25Config) {
                    ((Syledex.COOP25Config) config).checksumType = Syledex.StandardChecksumType.valueOf(checksum);
                    if (((Syledex.COOP25Config) config).checksumType == null) {
                        throw new JSONException(config.typeName + " checksum node is not correct");
                    }
                }
            }


            // The key is ignored for any type other than UpcE and UpcE1.
            if (currentTypeJson.has("expandToUPCA")) {
                boolean expandToUPCA = currentTypeJson.getBoolean("expandToUPCA");

                if (config instanceof Syledex.UpcEConfig) {
                    ((Syledex.UpcEConfig) config).expandToUPCA = expandToUPCA;
                } else if (config instanceof Syledex.UpcE1Config) {
                    ((Syledex.UpcE1Config) config).expandToUPCA = expandToUPCA;
                }
            }

            // Any integer other than 1, including 2 or -1, sets dpmMode to false. The three blocks
            // each handle one config type, Datamatrix, QR and QRMicro, and a node for any other
            // type ignores the key.
            if (currentTypeJson.has("dpmMode")) {
                int dpmMode = currentTypeJson.getInt("dpmMode");

                if (config instanceof Syledex.DatamatrixConfig) {
                    ((Syledex.DatamatrixConfig) config).dpmMode = dpmMode == 1;
                }
            }

            if (currentTypeJson.has("dpmMode")) {
                int dpmMode = currentTypeJson.getInt("dpmMode");

                if (config instanceof Syledex.QRConfig) {
                    ((Syledex.QRConfig) config).dpmMode = dpmMode == 1;
                }
            }

            if (currentTypeJson.has("dpmMode")) {
                int dpmMode = currentTypeJson.getInt("dpmMode");

                if (config instanceof Syledex.QRMicroConfig) {
                    ((Syledex.QRMicroConfig) config).dpmMode = dpmMode == 1;
                }
            }

            // For IDDocument, masterChecksum is mandatory once its node exists, because getInt
            // throws JSONException when the key is absent. Only 1 selects Enabled; 0, 2 or any
            // other number selects Disabled.
            if (config instanceof Syledex.IDDocumentConfig) {
                Syledex.IDDocumentConfig docConfig = (Syledex.IDDocumentConfig) config;
                int mode = currentTypeJson.getInt("masterChecksum");

                docConfig.masterChecksumType = (mode == 1) ? Syledex.StandardChecksumType.Enabled : Syledex.StandardChecksumType.Disabled;
            }
        }

        // This runs whether or not the type's own node existed. "Postal IMB" and "KIX" are
        // accepted as alternative keys for the types whose trimmed typeName is "Intelligent Mail"
        // or "PostNL KIX". Only "enabled" is read from them, and since this runs after the main
        // node, it overrides an "enabled" from the typeName node.
        if (jsonObject.has("Postal IMB")) {
            if (config.typeName.trim().equals("Intelligent Mail")) {
                currentTypeJson = jsonObject.getJSONObject("Postal IMB");

                if (currentTypeJson.has("enabled"))
                    config.enabled = currentTypeJson.getBoolean("enabled");
            }
        }

        if (jsonObject.has("KIX")) {
            if (config.typeName.trim().equals("PostNL KIX")) {
                currentTypeJson = jsonObject.getJSONObject("KIX");

                if (currentTypeJson.has("enabled"))
                    config.enabled = currentTypeJson.getBoolean("enabled");
            }
        }
    }



    /**
     * The output is one JSON object: "decoder" from fillConfigJson plus the display keys below.
     * barcodeThumbnailOnResult and thresholdBetweenDuplicatesScans appear both here and inside
     * "general", but applyJsonToConfig reads only the top-level copies. A non-finite width is
     * dropped by putJsonField.
     */
    public static String configToJSONString(final SyledexConfig config) {
        JSONObject jsonObject = new JSONObject();
        fillConfigJson(config, jsonObject);

        putJsonField("locationLineColor", config.getLocationLineColor(), jsonObject);
        putJsonField("locationLineWidth", config.getLocationLineWidth(), jsonObject);

        putJsonField("roiLineColor", config.getRoiLineColor(), jsonObject);
        putJsonField("roiLineWidth", config.getRoiLineWidth(), jsonObject);
        putJsonField("roiOverlayBackgroundColor", config.getRoiOverlayBackgroundColor(), jsonObject);

        putJsonField("closeSessionOnResultEnabled", config.isCloseSessionOnResultEnabled(), jsonObject);
        putJsonField("imageResultEnabled", config.isImageResultEnabled(), jsonObject);
        putJsonField("locationInImageResultEnabled", config.isLocationInImageResultEnabled(), jsonObject);
        putJsonField("locationInPreviewEnabled", config.isLocationInPreviewEnabled(), jsonObject);
        putJsonField("pinchToZoomEnabled", config.isPinchToZoomEnabled(), jsonObject);
        putJsonField("regionOfInterestVisible", config.isRegionOfInterestVisible(), jsonObject);
        // The resolution is stored as its ordinal, and applyJsonToConfig indexes
        // SyledexResolution.values() with it. Reordering the enum changes what saved configs
        // mean.
        putJsonField("syledexResolution", config.getSyledexResolution().ordinal(), jsonObject);

        putJsonField("beepOnSuccessEnabled", config.isBeepOnSuccessEnabled(), jsonObject);
        putJsonField("vibrateOnSuccessEnabled", config.isVibrateOnSuccessEnabled(), jsonObject);
        putJsonField("barcodeThumbnailOnResult", config.getThumbnailOnResulEnabled(), jsonObject);
        putJsonField("thresholdBetweenDuplicatesScans", config.getThresholdBetweenDuplicatesScans(), jsonObject);

        // scanningIndicatorAnimation, width and color round-trip through the same keys read at the
        // end of applyJsonToConfig.
        putJsonField("scanningIndicatorAnimation", config.getScanningIndicatorAnimation(), jsonObject);

        putJsonField("scanningIndicatorWidth", config.getScanningIndicatorWidth(), jsonObject);

        putJsonField("scanningIndicatorColor", config.getScanningIndicatorColor(), jsonObject);

        return jsonObject.toString();
    }

    /**
     * Enum-valued settings are written as ordinals, and the region of interest as its left, top,
     * width and height under roi_x, roi_y, roi_w and roi_h. Three values come from static state,
     * so two configs serialized one after the other report the same maxThreads and caching
     * settings.
     */
    private static JSONObject generalConfigToJson(SyledexConfig config) {
        JSONObject generalConfigObj = new JSONObject();

        // maxThreads and multicode caching come from static SyledexConfig state, not from this
        // config.
        putJsonField("maxThreads", SyledexConfig.GetThreadsLimit(), generalConfigObj);
        putJsonField("decodingSpeed", config.getDecoderConfig().decodingSpeed.ordinal(), generalConfigObj);
        putJsonField("roi_x", config.getRegionOfInterest().left, generalConfigObj);
        putJsonField("roi_y", config.getRegionOfInterest().top, generalConfigObj);
        putJsonField("roi_w", config.getRegionOfInterest().width, generalConfigObj);
        putJsonField("roi_h", config.getRegionOfInterest().height, generalConfigObj);
        putJsonField("formattingType", config.getDecoderConfig().formattingType.ordinal(), generalConfigObj);
        putJsonField("duplicatesDelayMs", config.getDecoderConfig().duplicatesDelayMs, generalConfigObj);
        putJsonField("encodingCharacterSet", config.getDecoderConfig().encodingCharacterSet, generalConfigObj);
        putJsonField("multicodeCachingEnabled", SyledexConfig.IsMulticodeCachingEnabled(), generalConfigObj);
        putJsonField("multicodeCachingDuration", SyledexConfig.GetMulticodeCachingDuration(), generalConfigObj);
        putJsonField("barcodeThumbnailOnResult", config.getThumbnailOnResulEnabled(), generalConfigObj);
        putJsonField("thresholdBetweenDuplicatesScans", config.getThresholdBetweenDuplicatesScans(), generalConfigObj);
        putJsonField("enableComposite", config.getDecoderConfig().enableComposite, generalConfigObj);

        return generalConfigObj;
    }


    /**
     * Produces the base node shared by all type writers; the type-specific writers add their extra
     * key to the object returned here.
     */
    private static JSONObject specificConfigToJson(Syledex.SpecificConfig config) {
        JSONObject jsonObj = new JSONObject();

        putJsonField("enabled", config.enabled, jsonObj);

        if (supportsLengthRange(config)) {
            putJsonField("minimumLength", config.minimumLength, jsonObj);
            putJsonField("maximumLength", config.maximumLength, jsonObj);
        }

        return jsonObj;
    }


    /**
     * Every key is optional, so {} leaves the config unchanged, while a present key of the wrong
     * type throws JSONException from its getter. Settings are written straight into config with no
     * rollback, so whatever was applied before an exception stays. The decoder node goes first,
     * and it includes the static thread and caching settings.
     */
    public static void applyJsonToConfig(SyledexConfig config, JSONObject json) throws JSONException {
        if (json.has("decoder")) {
            applyDecoderConfig(config, json.getJSONObject("decoder"));
        }

        if (json.has("arConfig")) {
            applyArConfig(config, json.getJSONObject("arConfig"));
        }

        if (json.has("locationLineColor")) {
            config.setLocationLineColor(json.getInt("locationLineColor"));
        }

        // Widths are read as doubles and narrowed to float, so integer JSON values such as 3 are
        // accepted too.
        if (json.has("locationLineWidth")) {
            config.setLocationLineWidth((float) json.getDouble("locationLineWidth"));
        }

        if (json.has("roiLineColor")) {
            config.setRoiLineColor(json.getInt("roiLineColor"));
        }

        if (json.has("roiLineWidth")) {
            config.setRoiLineWidth((float) json.getDouble("roiLineWidth"));
        }

        if (json.has("roiOverlayBackgroundColor")) {
            config.setRoiOverlayBackgroundColor(json.getInt("roiOverlayBackgroundColor"));
        }

        if (json.has("closeSessionOnResultEnabled")) {
            config.setCloseSessionOnResultEnabled(json.getBoolean("closeSessionOnResultEnabled"));
        }

        if (json.has("imageResultEnabled")) {
            config.setImageResultEnabled(json.getBoolean("imageResultEnabled"));
        }

        if (json.has("locationInImageResultEnabled")) {
            config.setLocationInImageResultEnabled(json.getBoolean("locationInImageResultEnabled"));
        }

        if (json.has("locationInPreviewEnabled")) {
            config.setLocationInPreviewEnabled(json.getBoolean("locationInPreviewEnabled"));
        }

        if (json.has("pinchToZoomEnabled")) {
            config.setPinchToZoomEnabled(json.getBoolean("pinchToZoomEnabled"));
        }

        if (json.has("regionOfInterestVisible")) {
            config.setRegionOfInterestVisible(json.getBoolean("regionOfInterestVisible"));
        }

        // Only an out-of-range index is converted here. Any value from 0 to values().length - 1
        // selects that constant by position, matching the ordinal written by configToJSONString.
        if (json.has("syledexResolution")) {
            try {
                config.setSyledexResolution(SyledexResolution.values()[json.getInt("syledexResolution")]);
            } catch (ArrayIndexOutOfBoundsException e) {
                throw new JSONException("syledexResolution node is not correct. " + e.getMessage());
            }
        }

        if (json.has("beepOnSuccessEnabled")) {
            config.setBeepOnSuccessEnabled(json.getBoolean("beepOnSuccessEnabled"));
        }

        if (json.has("vibrateOnSuccessEnabled")) {
            config.setVibrateOnSuccessEnabled(json.getBoolean("vibrateOnSuccessEnabled"));
        }

        if (json.has("thresholdBetweenDuplicatesScans")) {
            config.setThresholdBetweenDuplicatesScans(json.getInt("thresholdBetweenDuplicatesScans"));
        }

        if (json.has("barcodeThumbnailOnResult")) {
            config.setThumbnailOnResultEnabled(json.getBoolean("barcodeThumbnailOnResult"));
        }

        if (json.has("scanningIndicatorAnimation")) {
            config.setScanningIndicatorAnimation(json.getInt("scanningIndicatorAnimation"));
        }

        if (json.has("scanningIndicatorWidth")) {
            config.setScanningIndicatorWidth(json.getInt("scanningIndicatorWidth"));
        }

        if (json.has("scanningIndicatorColor")) {
            config.setScanningIndicatorColor(json.getInt("scanningIndicatorColor"));
        }

        // getBoolean also accepts the strings "true" or "false" here.
        if (json.has("scanningIndicatorAlwaysVisible")) {
            config.setScanningIndicatorAlwaysVisible(json.getBoolean("scanningIndicatorAlwaysVisible"));
        }
    }

    /**
     * Runs synchronously on the calling thread, including the resource read, and calls the
     * callback on that thread. The raw resource is one JSON object whose top-level keys are
     * template keys, and an empty resource or a missing key produces "Template <key> not found".
     * Other errors report the exception's message and its cause, which is null when the exception
     * has none, and also print the stack trace.
     */
    public static void applyConfigSettingsFromTemplate(Context context, final SyledexConfig config, SyledexConfigTemplate configTemplate, SyledexConfigCallback callback) {
        try {
            String templatesString = readTemplatesResource(context);
            if (!templatesString.isEmpty()) {
                JSONObject templates = new JSONObject(templatesString);

                if (templates.has(configTemplate.getKey())) {
                    JSONObject templateJson = templates.getJSONObject(configTemplate.getKey());
                    applyJsonToConfig(config, templateJson);
                    // Success is reported only once the whole template has been applied, and the
                    // return skips the not-found report below.
                    notifySuccess(callback, false);
                    return;
                }
            }
            notifyFailure(callback, "Template " + configTemplate.getKey() + " not found", null, false);
        } catch (Exception e) {
            notifyFailure(callback, e.getMessage(), e.getCause(), false);
            e.printStackTrace();
        }
    }

    /**
     * Synchronous like the template loader: file reading, parsing and the callback all run on the
     * calling thread. Read errors, JSON errors and rejected values all arrive as onFail with the
     * exception's message.
     */
    public static void applyConfigSettingsFromFile(final SyledexConfig config, String file_path, SyledexConfigCallback callback) {
        try {
            String configFromFile = readFileToString(file_path);
            applyJsonStringToConfig(configFromFile, config, callback, "Read from file failed", false);
        } catch (Exception e) {
            notifyFailure(callback, e.getMessage(), e.getCause(), false);
        }
    }

    /**
     * Returns at once, because a new thread is started per call to fetch, parse and apply, so
     * config is written from that background thread. Both success and failure are posted to the
     * main looper, so the callbacks run on the UI thread after the config has been updated.
     */
    public static void applyConfigSettingsFromURL(final SyledexConfig config, String url, SyledexConfigCallback callback) {
        new Thread() {
            @Override
            public void run() {
                try {
                    String remoteJsonString = fetchUrlToString(url);
                    applyJsonStringToConfig(remoteJsonString, config, callback, "URL connection failed", true);
                } catch (Exception e) {
                    notifyFailure(callback, e.getMessage(), e.getCause(), true);
                }
            }
        }.start();
    }

    /**
     * Adds a full-screen FrameLayout with a generated id to the activity's content and places an
     * ImagePickerFragment in it. The listener scans a picked bitmap, then removes both the
     * fragment and the container whether or not a bitmap arrived. A cancelled pick, or an
     * exception thrown synchronously by scanImage, is only logged, and the result callback is not
     * called. The fragment add and remove go through commit, which the FragmentManager carries out
     * asynchronously.
     */
    public static void scanFromGallery(FragmentActivity activity, final SyledexConfig config, final SyledexResultCallback callback, Context context) {
        final FrameLayout fragmentContainer = new FrameLayout(context);
        // generateViewId supplies an id that does not collide with build-time R.id values, giving
        // the transaction below a container id to target.
        fragmentContainer.setId(View.generateViewId());
        activity.addContentView(fragmentContainer, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        final ImagePickerFragment fragment = new ImagePickerFragment();
        fragment.setOnImagePickedListener(bitmap -> {
            if (bitmap != null) {
                try {
                    scanImage(bitmap, config, callback, context);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Error during scanning: " + e.getMessage());
                }
            } else {
                Log.e(LOG_TAG, "Image picking failed or was canceled.");
            }
            // Runs once the scan has been started, not finished, because scanImage returns as soon
            // as its worker thread is running.
            activity.getSupportFragmentManager().beginTransaction().remove(fragment).commit();
            ((ViewGroup) fragmentContainer.getParent()).removeView(fragmentContainer);
        });
        activity.getSupportFragmentManager().beginTransaction()
                .add(fragmentContainer.getId(), fragment, "ImagePickerFragment")
                .commit();
    }

    /**
     * Two steps run on the calling thread: scaling, and forcing locationInImageResultEnabled on
     * the caller's config. Decoding and cropping run on a new worker thread, and the results reach
     * callback through ResultImageUtils.notifyScanningFinished, called from that thread. A null
     * bitmap throws NullPointerException from scaleBitmap before any thread starts.
     */
    public static void scanImage(Bitmap bitmap, final SyledexConfig config, SyledexResultCallback callback, Context context) throws NullPointerException{
        final Bitmap finalBitmap = scaleBitmap(bitmap);

        // Set on the passed config, not a copy, so it stays enabled for later sessions that reuse
        // it.
        config.setLocationInImageResultEnabled(true);

        new Thread() {
            @Override
            public void run() {
                long timeStart = System.currentTimeMillis();
                Syledex.BKImage bkImage = Syledex.BitmapToBKImage(finalBitmap);
                // These three writes also go to the caller's config: the decoder ROI becomes (0,
                // 0, 100, 100), appliedRegion is cleared and the result cap becomes 200. All three
                // stay in effect after the scan, replacing any ROI set through applyGeneralConfig.
                config.getDecoderConfig().SetRegionOfInterest(0.0f, 0.0f, 100.0f, 100.0f);
                config.appliedRegion = null;
                config.getDecoderConfig().maximumResultsCount = 200;

                Syledex.Result[] results = Syledex.DecodeImage(config.getDecoderConfig(), bkImage);
                long timeEnd = System.currentTimeMillis();



                if (results.length > 0) {
                    // The annotated copy is built only when something decoded. resBitmaps and
                    // resBlurredBitmaps are indexed like results.
                    Bitmap annotatedBitmap = ResultImageUtils.createAnnotatedBitmap(results, finalBitmap, true, config.getLocationLineColor(), config.getLocationLineWidth());
                    Bitmap[] resBitmaps = new Bitmap[results.length];
                    Bitmap[] resBlurredBitmaps = new Bitmap[results.length];

                    // For each result, resBitmaps[i] is taken from the "picture" extra if present,
                    // else from the "main" extra, else from a blurred crop of result.location
                    // rotated by 270 degrees. A result with both extras uses "picture" here and
                    // still gets its "main" crop added further down.
                    for (int i = 0; i < results.length; i++) {
                        Syledex.Result result = results[i];
                        try {
                            if (result.getLocationFromExtras("picture") != null) {
                                Syledex.BKPoint[] points = results[i].getLocationFromExtras("picture").points;
                                resBitmaps[i] = cropBitmapToPoints(finalBitmap, points, 0);
                            } else if (results[i].getLocationFromExtras("main") != null) {
                                Syledex.BKPoint[] points = results[i].getLocationFromExtras("main").points;
                                resBitmaps[i] = cropBitmapToPoints(finalBitmap, points, 0);
                            } else {
                                // The last integer argument differs between the two
                                // createBlurredCrop calls: 0 here for resBitmaps and 1 below for
                                // the "main" image. The two calls produce separate bitmaps.
                                resBitmaps[i] = ResultImageUtils.createBlurredCrop(finalBitmap, result.location.points, 10f, 1.0f / 100.0f, 0, context);
                                resBitmaps[i] = rotateBitmap(resBitmaps[i],270);

                            }

                            // With a "main" extra, the image stored as "main" is that extra's crop,
                            // added below. Without one it is a fresh blurred crop that is not
                            // rotated.
                            if (results[i].getLocationFromExtras("main") != null) {
                                resBlurredBitmaps[i] = resBitmaps[i];
                            } else {
                                resBlurredBitmaps[i] = ResultImageUtils.createBlurredCrop(finalBitmap, result.location.points, 10f, 1.0f / 100.0f, 1, context);
                                addImage(resBlurredBitmaps[i], "main", results[i].images, result);
                            }

                        } catch (Exception e) {
                            // A failure in this block is logged and the loop goes on.
                            // resBitmaps[i] or resBlurredBitmaps[i] may stay null, and the extra
                            // crops below are still attempted.
                            Log.e("ResultCallbackError", "Error handling result at index " + i, e);
                        }

                        // The "picture", "signature", "document" and "main" crops are each
                        // appended when the result's extras carry that location. Each key is added
                        // at most once per result by this loop, because the blurred "main" above
                        // is added only when no "main" extra exists. A failed crop returns null
                        // and addImage skips it.
                        if (result.getLocationFromExtras("picture") != null) {
                            Syledex.BKPoint[] points = results[i].getLocationFromExtras("picture").points;
                            Bitmap croppedBitmap = cropBitmapToPoints(finalBitmap, points, 0);
                            addImage(croppedBitmap, "picture", results[i].images, result);
                        }

                        if (result.getLocationFromExtras("signature") != null) {
                            Syledex.BKPoint[] points = results[i].getLocationFromExtras("signature").points;
                            Bitmap croppedBitmap = cropBitmapToPoints(finalBitmap, points, 0);
                            addImage(croppedBitmap, "signature", results[i].images, result);
                        }

                        if (result.getLocationFromExtras("document") != null) {
                            Syledex.BKPoint[] points = results[i].getLocationFromExtras("document").points;
                            Bitmap croppedBitmap = cropBitmapToPoints(finalBitmap, points, 0);
                            addImage(croppedBitmap, "document", results[i].images, result);
                        }

                        // When the extra exists, this is where "main" is added, since the block
                        // above skipped addImage in that case.
                        if (result.getLocationFromExtras("main") != null) {
                            Syledex.BKPoint[] points = results[i].getLocationFromExtras("main").points;
                            Bitmap croppedBitmap = cropBitmapToPoints(finalBitmap, points, 0);
                            addImage(croppedBitmap, "main", results[i].images, result);
                        }
                    }

                    // resBitmaps lines up index by index with results and may contain nulls where
                    // a crop failed. annotatedBitmap was built from all results with the config's
                    // location line color and width.
                    ResultImageUtils.notifyScanningFinished(callback, results, resBitmaps, annotatedBitmap);
                } else {
                    // With no results there are no per-result bitmaps, so null is passed, and the
                    // scaled image is passed only when imageResultEnabled is set on the config.
                    ResultImageUtils.notifyScanningFinished(callback, results, null, config.isImageResultEnabled() ? finalBitmap : null);
                }
            }


        }.start();

    }



}
