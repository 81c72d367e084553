/*
 * Turns NV21 camera frames and decoded barcode results into display bitmaps, mainly by drawing on
 * a decoded frame and then cropping and rotating it to the view. createResultImage and
 * createArImage each decode into their own static bitmap, draw on it, and pass it to
 * cropAndRotate. Before drawing, createResultImage strokes location outlines, and createArImage
 * darkens the frame and calls drawArOverlay. drawArOverlay draws a border and header for each
 * barcode through drawBoundingBoxHeader, or through drawEdgeBackground then drawEdgeText; the
 * header text comes from formatResultText and is fitted with ellipsize. The static bitmaps are
 * reused across calls and reallocated only when the frame size changes, so toThumbnail's result is
 * overwritten by its next call. The other helpers drop repeated results within a timeout, post
 * results to the main thread, and blur the area around a barcode polygon.
 */
package com.syledex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.Log;

import com.syledex.Syledex.BKImage;
import com.syledex.Syledex.BKKeyValue;
import com.syledex.Syledex.BKLocation;
import com.syledex.Syledex.BKPoint;
import com.syledex.Syledex.Result;
import com.syledex.enums.SyledexARHeaderShowMode;
import com.syledex.enums.SyledexARLocationType;
import com.syledex.enums.SyledexResolution;
import com.syledex.interfaces.SyledexResultCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class ResultImageUtils {
    /**
     * Log tag passed to SyledexLog for every debug message in this class.
     */
    private final static String TAG = "c";
    /**
     * Frame buffer reused by createArImage; it is reallocated when it has been recycled or when
     * the frame dimensions change.
     */
    private static Bitmap arBitmap;

    /**
     * Unrotated output of the latest createBlurredCrop call; each call replaces it, and the
     * rotated copy is what is returned.
     */
    static Bitmap cropBitmap;
    /**
     * Frame buffer reused by createResultImage under the same reallocation rule as arBitmap.
     */
    private static Bitmap rotatedBitmap;
    /**
     * Frame buffer reused by toThumbnail and returned directly, so every caller shares one bitmap
     * and the next call overwrites it.
     */
    private static Bitmap thumbnailBitmap;
    /**
     * Working text size for drawEdgeText; it is recomputed at the start of each call and then
     * reduced in place while the label is fitted.
     */
    private static float textSize;
    /**
     * Produces one location per result in the same order, so an empty array gives an empty array
     * and indices line up with the input.
     */
    static BKLocation[] extractLocations(Syledex.Result[] results) {
        BKLocation[] locations = new BKLocation[results.length];
        for (int i = 0; i < results.length; i++) {
            locations[i] = results[i].location;
        }
        return locations;
    }
    /**
     * Decodes the frame into the shared thumbnailBitmap and returns that same object, not a copy;
     * bad dimensions make createBitmap throw IllegalArgumentException, and the method returns
     * null.
     */
    static Bitmap toThumbnail(BKImage syledexImage) {
        Bitmap thumbnail;
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                // Reallocating only on a size change lets frames of the same size reuse one
                // ARGB_8888 buffer instead of allocating per frame.
                if (thumbnailBitmap == null || thumbnailBitmap.getWidth()!= syledexImage.width || thumbnailBitmap.getHeight()!= syledexImage.height){
                    thumbnailBitmap = Bitmap.createBitmap(syledexImage.width,syledexImage.height,Bitmap.Config.ARGB_8888);
                    SyledexLog.d(TAG,"thumbnail image is created: ");

                }

                // thumbnailBitmap is passed as the decode target, which is why it can be returned
                // afterwards as the thumbnail.
                Syledex.NV21ToBitmapFast(syledexImage.width,syledexImage.height,syledexImage.pixels, thumbnailBitmap);
                thumbnail = thumbnailBitmap;
            }
            catch (IOException | IllegalArgumentException e) {
                SyledexLog.d(TAG,"Result image is not created: "+e.getMessage());
                thumbnail = null;
            }

        return thumbnail;
    }

    /**
     * Decodes the frame, strokes the given locations on it in frame coordinates, then crops and
     * rotates. Rotation codes map as 1 to 0°, 3 to 180°, 2 to 270°, and any other value, including
     * 0, to 90°; on IllegalArgumentException it returns null.
     */
    static Bitmap createResultImage(BKImage syledexImage, int rotation, int resizedImageWidth, int resizedImageHeight, int originalImageWidth, int originalImageHeight, BKLocation[] locations ,int location_color,float line_width) {
        Bitmap resultImage = null;
        try {
            // A recycled bitmap can no longer be drawn into, so it is dropped here and the size
            // check below allocates a new one.
            if (rotatedBitmap != null && rotatedBitmap.isRecycled()) {
                rotatedBitmap = null;
            }
            if (rotatedBitmap == null || rotatedBitmap.getWidth()!= syledexImage.width || rotatedBitmap.getHeight()!= syledexImage.height){
                rotatedBitmap = Bitmap.createBitmap(syledexImage.width,syledexImage.height,Bitmap.Config.ARGB_8888);
            }
            Syledex.NV21ToBitmapFast(syledexImage.width,syledexImage.height,syledexImage.pixels, rotatedBitmap);

            // Outlines are drawn before rotation, so the location points must be in the pixel
            // space of the unrotated frame.
            if (rotatedBitmap!=null && locations != null) {
                drawLocations(rotatedBitmap, locations,location_color,line_width);
            }
            // cropAndRotate returns a new bitmap when it succeeds, but on a failed crop it returns
            // rotatedBitmap itself, which the next call overwrites.
            switch (rotation) {
                case 3:
                    resultImage = cropAndRotate(rotatedBitmap, 180f, resizedImageWidth, resizedImageHeight, originalImageWidth, originalImageHeight);
                    break;
                case 1:
                    resultImage = cropAndRotate(rotatedBitmap, 0f, resizedImageWidth, resizedImageHeight, originalImageWidth, originalImageHeight);
                    break;
                case 2:
                    resultImage = cropAndRotate(rotatedBitmap, 270f, resizedImageWidth, resizedImageHeight, originalImageWidth, originalImageHeight);
                    break;
                default:
                    resultImage = cropAndRotate(rotatedBitmap, 90f, resizedImageWidth, resizedImageHeight, originalImageWidth, originalImageHeight);
                    break;
            }
        }
        catch (IllegalArgumentException e) {
            SyledexLog.d(TAG,"Result image is not created: "+e.getMessage());
            resultImage = null;
        }
        return resultImage;
    }

    /**
     * Builds the AR preview: it decodes into arBitmap, darkens it, draws the overlay, then crops
     * and rotates the same way as createResultImage. Sizes given in crop units are converted to
     * frame pixels with imageResizedScale before drawing, and any IllegalArgumentException results
     * in null.
     */
    static Bitmap createArImage(ArrayList<Result[]> textLinesHolder,BKImage syledexImage, List<BarcodeCacheEntry> currentBarcodes,int rotation, int resizedImageWidth, int resizedImageHeight, int imageBGColorTitle, float lineRectThickness,
                                              int imageBGColorTitleSelected, int textColor, int titleColor, SyledexARHeaderShowMode headerShowType,
                                              float lineRectThicknessHighlighted, float headerWidth, float imageMinTextSize, float imageMaxTextSize, float verticalMargin, float imageHorizontalMargin,
                                              SyledexARLocationType locationType ,int cropImageWidth,int cropImageHeight,int originalImageWidth,int originalImageHeight, String formatArImageText,SyledexResolution imageResolution) {
        Bitmap resultImageArLive = null;
        try {
            if (arBitmap != null && arBitmap.isRecycled()) {
                arBitmap = null;
            }
            if (arBitmap == null || arBitmap.getWidth()!= syledexImage.width || arBitmap.getHeight()!= syledexImage.height){
                arBitmap = Bitmap.createBitmap(syledexImage.width,syledexImage.height,Bitmap.Config.ARGB_8888);
            }
           // For rotation 0 or 2 the frame is sideways relative to the crop, so the crop height
           // lies along the frame width. Example: a 1080x1920 crop at rotation 0 gives
           // areaHorizontal 1920 and areaVertical 1080.
           int  areaHorizontal = (rotation == 0 || rotation == 2) ? cropImageHeight : cropImageWidth;
            int areaVertical = (rotation == 0 || rotation == 2) ? cropImageWidth : cropImageHeight;
          // Frame pixels per crop unit, using the smaller axis ratio. Example: a 1280x720 frame
          // against 1920x1080 gives min(0.667, 0.667) = 0.667, so a 3-unit line becomes 2 frame
          // pixels.
          float  imageResizedScale = Math.min((float) syledexImage.width / areaHorizontal,(float) syledexImage.height / areaVertical);
            Syledex.NV21ToBitmapFast(syledexImage.width,syledexImage.height,syledexImage.pixels, arBitmap);

            if (arBitmap != null){
                Canvas canvas = new Canvas(arBitmap);
                Paint paint = new Paint();
                // Create a ColorMatrix to darken the bitmap
                ColorMatrix colorMatrix = new ColorMatrix(new float[]{
                        0.7f, 0, 0, 0, 0,
                        0, 0.7f, 0, 0, 0,
                        0, 0, 0.7f, 0, 0,
                        0, 0, 0, 1, 0
                });

                // The matrix multiplies R, G and B by 0.7 and keeps alpha, so a channel of 200
                // becomes 140; the next draw applies it by painting the bitmap onto itself.
                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
                paint.setColorFilter(filter);

                // Draw the darkened bitmap onto the canvas
                canvas.drawBitmap(arBitmap, 0, 0, paint);
                Log.d("horizontal margin", ""+imageHorizontalMargin);

                // Every size argument is scaled into frame pixels. The frame width and height fill
                // the resizedImageWidth and resizedImageHeight slots, and drawArOverlay later uses
                // them to size the text.
                drawArOverlay(textLinesHolder,arBitmap,currentBarcodes,rotation,syledexImage.width,syledexImage.height,imageBGColorTitle,lineRectThickness * imageResizedScale,imageBGColorTitleSelected,textColor,titleColor,headerShowType,lineRectThicknessHighlighted * imageResizedScale,headerWidth * imageResizedScale,imageMinTextSize * imageResizedScale,imageMaxTextSize * imageResizedScale,verticalMargin * imageResizedScale,imageHorizontalMargin * imageResizedScale,locationType,formatArImageText,originalImageHeight,originalImageWidth,imageResolution);

            }

            // Same rotation-code mapping as in createResultImage, but the crop size comes from
            // cropImageWidth and cropImageHeight.
            switch (rotation) {
                case 3:
                    resultImageArLive = cropAndRotate(arBitmap, 180f, cropImageWidth, cropImageHeight, originalImageWidth, originalImageHeight);
                    break;
                case 1:
                    resultImageArLive = cropAndRotate(arBitmap, 0f, cropImageWidth, cropImageHeight, originalImageWidth, originalImageHeight);
                    break;
                case 2:
                    resultImageArLive = cropAndRotate(arBitmap, 270f, cropImageWidth, cropImageHeight, originalImageWidth, originalImageHeight);
                    break;
                default:
                    resultImageArLive = cropAndRotate(arBitmap, 90f, cropImageWidth, cropImageHeight, originalImageWidth, originalImageHeight);
                    break;
            }
        }
        catch (IllegalArgumentException e) {
            SyledexLog.d(TAG,"Result image is not created: "+e.getMessage());
            resultImageArLive = null;
        }
        return resultImageArLive;
    }

    /**
     * Draws on a mutable copy so the caller's bitmap stays unchanged. Outlines are added only when
     * areLocationsShown is true, and an IllegalStateException or IllegalArgumentException results
     * in null.
     */
    static Bitmap createAnnotatedBitmap(Result[] results, Bitmap originalBitmap, boolean areLocationsShown,int location_color,float line_width) {
        Bitmap annotatedBitmap = null;
        try {
            annotatedBitmap = originalBitmap.copy(originalBitmap.getConfig(), true);
            if (areLocationsShown) {
                drawLocations(annotatedBitmap, extractLocations(results),location_color,line_width);
            }
        }
        catch (IllegalStateException | IllegalArgumentException e) {
            SyledexLog.d(TAG,"Result image is not created: "+e.getMessage());
            annotatedBitmap = null;
        }
        return annotatedBitmap;
    }

    /**
     * Adds every location polygon to one Path and strokes it once with a single paint. Nothing is
     * drawn for a null bitmap or a null or empty array, and drawing errors are logged and
     * swallowed.
     */
    static void drawLocations(Bitmap barcodeImage, BKLocation[] locations,int location_color,float line_width) {
        try {

            if (barcodeImage != null && (locations != null && locations.length > 0)) {
                Canvas canvas = new Canvas(barcodeImage);
                Path path = new Path();
                for (BKLocation location : locations) {
                    // The first point gets a moveTo and then a lineTo to itself, a zero-length
                    // segment. Each later point is joined to the previous one, and close() joins
                    // back to the first.
                    for (int i = 0; i < location.points.length; i++) {
                        if (i == 0) {
                            path.moveTo(location.points[i].x,
                                    location.points[i].y);
                        }
                        path.lineTo(location.points[i].x,
                                location.points[i].y);
                    }
                    path.close();
                }
                Paint paint = new Paint();
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(location_color);

                // The stroke scales with the bitmap width relative to 1920 px and is never thinner
                // than 1. Example: line_width 4 on a 1280-wide bitmap gives 2.67; on a 320-wide
                // bitmap it gives 0.67, which is raised to 1.
                Float strokeWidthLineAR = (line_width / 1920.0f) * barcodeImage.getWidth();
                if (strokeWidthLineAR < 1) {
                    strokeWidthLineAR = 1.0f;
                }


                paint.setStrokeWidth(strokeWidthLineAR);

                canvas.drawPath(path, paint);
            }
        }
        catch (IllegalStateException | IllegalArgumentException e) {
            SyledexLog.d(TAG,"Drawing results locations failed: "+e.getMessage());
        }
    }



    /**
     * Draws one border per barcode on the given bitmap, and a header when the show mode allows it.
     * In BOUNDINGBOX mode the border is an axis-aligned rectangle with a side header. In TIGHT
     * mode it is the quadrilateral, with a header strip along one edge chosen by
     * HeaderEdgeHelper.headerEdgeStartIndex. Any other location type draws nothing.
     */
    public static void drawArOverlay(ArrayList<Result[]> textLinesHolder ,Bitmap image, List<BarcodeCacheEntry> currentBarcodes, int rotation,
                                                 int resizedImageWidth, int resizedImageHeight, int imageBGColorTitle, float lineRectThickness,
                                                 int imageBGColorTitleSelected, int textColor, int titleColor, SyledexARHeaderShowMode headerShowType,
                                                 float lineThicknessHighlighted, float headerWidth, float imageMinTextSize, float imageMaxTextSize,float verticalMargin
            ,float imageHorizontalMargin, SyledexARLocationType imageLocationForArBoxMode, String formatArImageText ,int originalImageHeight,int originalImageWidth, SyledexResolution imageResolution) {

        Canvas canvas = new Canvas(image);

        Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setAlpha(255);




        for (BarcodeCacheEntry barcode : currentBarcodes) {
            // Get polygon corners and convert to float coordinates
            BKPoint[] barcodeLocation = barcode.currentLocation.points;
            // Only the first four corners are used, and entries with a null point array or fewer
            // than four points are skipped.
            if (barcodeLocation == null || barcodeLocation.length < 4) continue;

            PointF[] cgPoints = new PointF[4];
            for (int i = 0; i < 4; i++) {
                cgPoints[i] = new PointF(barcodeLocation[i].x, barcodeLocation[i].y);
            }

            if (imageLocationForArBoxMode == SyledexARLocationType.BOUNDINGBOX) {
                // Calculate the bounding box
                float minX = Float.MAX_VALUE;
                float minY = Float.MAX_VALUE;
                float maxX = Float.MIN_VALUE;
                float maxY = Float.MIN_VALUE;

                for (PointF cgPoint : cgPoints) {
                    if (cgPoint.x < minX) minX = cgPoint.x;
                    if (cgPoint.y < minY) minY = cgPoint.y;
                    if (cgPoint.x > maxX) maxX = cgPoint.x;
                    if (cgPoint.y > maxY) maxY = cgPoint.y;
                }

                RectF boundingBox = new RectF(minX, minY, maxX, maxY);
                borderPaint.setStyle(Paint.Style.STROKE);
                // This mode strokes 1 px thinner than the given thickness, so 3 becomes 2.
                // drawEdgeBackground subtracts the same 1 px when it extends its strip.
                borderPaint.setStrokeWidth(barcode.isSelected ? lineThicknessHighlighted - 1 : lineRectThickness - 1);
                borderPaint.setColor(barcode.isSelected ? imageBGColorTitleSelected : imageBGColorTitle);
                borderPaint.setAlpha(255);

                canvas.drawRect(boundingBox, borderPaint);

                // Here ONSELECTED shows the header only for selected barcodes. The 0.01 passed as
                // headerHeight extends the side header by 1% of the box height above and below.
                if (headerShowType == SyledexARHeaderShowMode.ALWAYS ||
                        (headerShowType == SyledexARHeaderShowMode.ONSELECTED && barcode.isSelected)) {


                    drawBoundingBoxHeader(textLinesHolder,canvas, boundingBox, barcode.textualData,barcode.isSelected, imageBGColorTitle,imageBGColorTitleSelected, textColor,titleColor, 255f,
                            lineRectThickness, lineThicknessHighlighted, headerWidth, imageMinTextSize, imageMaxTextSize,
                            imageHorizontalMargin, verticalMargin, 0.01f ,formatArImageText  );

                }
            } else if (imageLocationForArBoxMode == SyledexARLocationType.TIGHT) {
                // Create a Path from the barcode's corner points
                Path barcodePath = new Path();
                // Corners are joined in array order 0-1-2-3, so the outline follows the order the
                // detector supplies.
                barcodePath.moveTo(cgPoints[0].x, cgPoints[0].y);
                for (int i = 1; i < 4; i++) {
                    barcodePath.lineTo(cgPoints[i].x, cgPoints[i].y);
                }
                barcodePath.close();

                // Draw the border
                borderPaint.setStyle(Paint.Style.STROKE);
                // TIGHT mode uses the full thickness, and its alpha is taken from the chosen
                // colour rather than forced to 255.
                borderPaint.setStrokeWidth(barcode.isSelected ? lineThicknessHighlighted : lineRectThickness);
                borderPaint.setColor(barcode.isSelected ? imageBGColorTitleSelected : imageBGColorTitle);
                if (barcode.isSelected) {
                    borderPaint.setAlpha(Color.alpha(imageBGColorTitleSelected));
                } else {
                    borderPaint.setAlpha(Color.alpha(imageBGColorTitle));
                }


                canvas.drawPath(barcodePath, borderPaint);

                // In this branch any mode other than ALWAYS shows the header only for a selected
                // barcode, whichever mode it is.
                if (headerShowType == SyledexARHeaderShowMode.ALWAYS || barcode.isSelected) {
                    // Draw the header for the selected barcode
                    int point1,point2;
                    // Index 0 uses edge 0-1, index 2 uses edge 2-3, and indices 1 and 3 use edges
                    // 1-2 and 3-0 only for 2D types, otherwise edge 0-1; any other value draws no
                    // header. drawEdgeText receives titleColor and textColor in swapped slots. It
                    // also receives the bitmap width as viewWidth, originalImageWidth as
                    // viewHeight and resizedImageWidth as originImageWidth.
                    if ( HeaderEdgeHelper.headerEdgeStartIndex == 0){
                        point1 = 0;
                        point2 = 1;
                        drawEdgeBackground(canvas, cgPoints[point1], cgPoints[point2], barcode.isSelected, imageBGColorTitle, imageBGColorTitleSelected,
                                lineRectThickness, lineThicknessHighlighted, headerWidth);
                        drawEdgeText(textLinesHolder,canvas, barcode.textualData, cgPoints[point1], cgPoints[point2], titleColor, 255f,
                                headerWidth, imageMinTextSize, imageMaxTextSize, imageHorizontalMargin, verticalMargin,barcode.isSelected,textColor, formatArImageText ,image.getWidth(), originalImageWidth,resizedImageWidth,imageResolution);

                    }else if ( HeaderEdgeHelper.headerEdgeStartIndex == 1){
                        if (is2DBarcode(barcode)) {
                            point1 = 1;
                            point2 = 2;
                            drawEdgeBackground(canvas, cgPoints[point1], cgPoints[point2], barcode.isSelected, imageBGColorTitle, imageBGColorTitleSelected,
                                    lineRectThickness, lineThicknessHighlighted, headerWidth);
                            drawEdgeText(textLinesHolder,canvas, barcode.textualData, cgPoints[point1], cgPoints[point2], titleColor, 255f,
                                    headerWidth, imageMinTextSize, imageMaxTextSize, imageHorizontalMargin, verticalMargin,barcode.isSelected,textColor, formatArImageText ,image.getWidth(), originalImageWidth,resizedImageWidth,imageResolution);

                        } else {
                            point1 = 0;
                            point2 = 1;
                            drawEdgeBackground(canvas, cgPoints[point1], cgPoints[point2], barcode.isSelected, imageBGColorTitle, imageBGColorTitleSelected,
                                    lineRectThickness, lineThicknessHighlighted, headerWidth);
                            drawEdgeText(textLinesHolder,canvas, barcode.textualData, cgPoints[point1], cgPoints[point2], titleColor, 255f,
                                    headerWidth, imageMinTextSize, imageMaxTextSize, imageHorizontalMargin, verticalMargin,barcode.isSelected,textColor, formatArImageText ,image.getWidth(), originalImageWidth,resizedImageWidth,imageResolution);

                        }

                    }else if ( HeaderEdgeHelper.headerEdgeStartIndex == 2){
                        point1 = 2;
                        point2 = 3;
                        drawEdgeBackground(canvas, cgPoints[point1], cgPoints[point2], barcode.isSelected, imageBGColorTitle, imageBGColorTitleSelected,
                                lineRectThickness, lineThicknessHighlighted, headerWidth);
                        drawEdgeText(textLinesHolder,canvas, barcode.textualData, cgPoints[point1], cgPoints[point2], titleColor, 255f,
                                headerWidth, imageMinTextSize, imageMaxTextSize, imageHorizontalMargin, verticalMargin,barcode.isSelected,textColor, formatArImageText ,image.getWidth(), originalImageWidth,resizedImageWidth,imageResolution);

                    }else if ( HeaderEdgeHelper.headerEdgeStartIndex == 3){
                        if (is2DBarcode(barcode)) {
                            point1 = 3;
                            point2 = 0;
                            drawEdgeBackground(canvas, cgPoints[point1], cgPoints[point2], barcode.isSelected, imageBGColorTitle, imageBGColorTitleSelected,
                                    lineRectThickness, lineThicknessHighlighted, headerWidth);
                            drawEdgeText(textLinesHolder,canvas, barcode.textualData, cgPoints[point1], cgPoints[point2], titleColor, 255f,
                                    headerWidth, imageMinTextSize, imageMaxTextSize, imageHorizontalMargin, verticalMargin,barcode.isSelected,textColor, formatArImageText ,image.getWidth(), originalImageWidth,resizedImageWidth,imageResolution);

                        } else {
                            point1 = 0;
                            point2 = 1;
                            drawEdgeBackground(canvas, cgPoints[point1], cgPoints[point2], barcode.isSelected, imageBGColorTitle, imageBGColorTitleSelected,
                                    lineRectThickness, lineThicknessHighlighted, headerWidth);
                            drawEdgeText(textLinesHolder,canvas, barcode.textualData, cgPoints[point1], cgPoints[point2], titleColor, 255f,
                                    headerWidth, imageMinTextSize, imageMaxTextSize, imageHorizontalMargin, verticalMargin,barcode.isSelected,textColor, formatArImageText ,image.getWidth(), originalImageWidth,resizedImageWidth,imageResolution);

                        }

                    }





                     }
            }
        }
    }
    /**
     * Case-sensitive substring test on the type name, with null giving false. Because each longer
     * name contains a shorter one (for example "QR Micro" contains "QR"), the match depends on
     * Aztec, QR, PDF 417, Data Matrix, Dotcode and MaxiCode.
     */
    private static boolean is2DBarcode(BarcodeCacheEntry barcode) {
        // Common 2D barcode type names as Strings
        String barcodeType = barcode.barcodeType;
        if (barcodeType == null) return false;
        
        return barcodeType.contains("Aztec") ||
               barcodeType.contains("Aztec Compact") ||
               barcodeType.contains("QR") ||
               barcodeType.contains("QR Micro") ||
               barcodeType.contains("PDF 417") ||
               barcodeType.contains("PDF 417 Micro") ||
               barcodeType.contains("Data Matrix") ||
               barcodeType.contains("Dotcode") ||
               barcodeType.contains("MaxiCode");
    }

    /**
     * Fills a strip headerWidth wide on the left of the box, running its full height plus
     * headerHeight times that height at both ends. The label is drawn rotated by -90°, so the
     * strip's length limits the text width and headerWidth limits its height.
     */
    private static void drawBoundingBoxHeader(ArrayList<Result[]> textLinesHolder,Canvas canvas, RectF boundingBox, String title,boolean isSelected, int imageBGColorTitle,int imageBGColorTitleSelected,
                                              int textColor,int titleTextColor, float titleAlpha, float lineRectThickness, float lineThicknessHighlighted,
                                              float headerWidth, float imageMinTextSize, float imageMaxTextSize, float horizontalMargin,
                                              float verticalMargin, float headerHeight , String formatArImageText ) {

        Result[][] textLinesHolderTemp;
        // A null holder is treated as empty, so no text is found and an empty label is drawn.
        if (textLinesHolder == null) {
            textLinesHolderTemp = new Result[0][]; // Default to an empty 2D array
        } else {
            // Convert ArrayList<Result[]> to Result[][]
            textLinesHolderTemp = textLinesHolder.toArray(new Result[0][]);
        }
        // Calculate header dimensions (in the rotated coordinate system)
        float boxLeft = boundingBox.left;
        float boxTop = boundingBox.top;
        float boxBottom = boundingBox.bottom;
        float boxHeight = boxBottom - boxTop;
        // Example: a 200 px tall box with headerHeight 0.01 extends the header 2 px beyond each
        // end, so headerLengthInView becomes 204.
        float scaledHeaderHeight = boxHeight * headerHeight;

        // Header rect in rotated coordinate system
        float headerLeft = boxLeft - headerWidth;
        float headerTop = boxTop - scaledHeaderHeight;
        float headerRight = boxLeft;
        float headerBottom = boxBottom + scaledHeaderHeight;

        // Draw the header rectangle
        Path headerPath = new Path();
        headerPath.moveTo(headerLeft, headerTop);
        headerPath.lineTo(headerRight, headerTop);
        headerPath.lineTo(headerRight, headerBottom);
        headerPath.lineTo(headerLeft, headerBottom);
        headerPath.close();

        Paint headerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        headerPaint.setStyle(Paint.Style.FILL);
        headerPaint.setColor(isSelected ? imageBGColorTitleSelected : imageBGColorTitle);
        headerPaint.setAlpha((int) titleAlpha);

        canvas.drawPath(headerPath, headerPaint);

        // Set up text paint
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(isSelected ? textColor : titleTextColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setAlpha((int) titleAlpha);

        // Calculate text size based on header height
        float headerLengthInView = headerBottom - headerTop;
        // The size grows with the strip length, reaching imageMaxTextSize at 230 px, and is
        // clamped to the min and max. Example: 204 / 230 × 40 = 35.5 with min 12 and max 40 gives
        // 35.5.
        float calculatedTextSize = Math.max(imageMinTextSize, Math.min(imageMaxTextSize, headerLengthInView / 230f * imageMaxTextSize));
        textPaint.setTextSize(calculatedTextSize);

        // Prepare text from the first result whose text matches the title
        String result = "";
        // Searches the arrays in order and formats the first non-null entry whose text equals the
        // title; if none matches, the label stays "".
        outerLoop:
        for (Result[] resultArray : textLinesHolderTemp) {
            if (resultArray == null) continue;
            for (Result textLine : resultArray) {
                if (textLine != null && textLine.textualData != null && textLine.textualData.equals(title)) {
                    result = formatResultText(textLine,formatArImageText);
                    break outerLoop;
                }
            }
        }

        // Adjust text size if it's too wide after rotation
        float availableDisplayHeight = headerLengthInView - (horizontalMargin * 2);
        float availableDisplayWidth = headerWidth - (verticalMargin * 2);


        Paint.FontMetrics fontMetricsTest = textPaint.getFontMetrics();
        float textHeightTest = fontMetricsTest.descent - fontMetricsTest.ascent;
        // If the line height is larger than the strip's usable width, the size is scaled by the
        // ratio but kept at or above imageMinTextSize. Example: height 46 against 30 px of room
        // gives a factor of 0.652.
        if (textHeightTest > availableDisplayWidth) {
            float scaleFactorTest = availableDisplayWidth / textHeightTest;
            float adjustedTextSizeTest = Math.max(imageMinTextSize, calculatedTextSize * scaleFactorTest);
            textPaint.setTextSize(adjustedTextSizeTest);
            fontMetricsTest = textPaint.getFontMetrics();
            float newTextHeightTest = fontMetricsTest.descent - fontMetricsTest.ascent;
        }



        // The text is cut to fit along the rotated strip, and the final paint size is used for the
        // measurement.
        String finalText = ellipsize(result, textPaint, availableDisplayHeight);

        // Calculate text position
        float textCenterX = headerLeft + headerWidth / 2f;
        float textCenterY = headerTop + headerLengthInView / 2f;

        Paint.FontMetrics textMetrics = textPaint.getFontMetrics();
        // ascent is negative, so subtracting the mean of ascent and descent moves the baseline
        // enough to centre the glyphs on textCenterY.
        float textYOffset = textCenterY - (textMetrics.ascent + textMetrics.descent) / 2f;

        // Save canvas state before rotation
        canvas.save();

        // Rotate the canvas for text drawing
        canvas.rotate(-90f, textCenterX, textCenterY);

        // Draw the text on the rotated canvas
        canvas.drawText(finalText, textCenterX, textYOffset, textPaint);

        // Restore canvas state after rotation
        canvas.restore();
    }
    /**
     * Fills a template from a result. [barcode_type] and [barcode_text] take the type name and
     * text, [key] takes the matching extra value, and a placeholder with no extra is removed
     * together with the non-space text attached to it. Example: "[barcode_type]: [barcode_text]
     * Lot:[lot]" with type QR, text ABC and no lot gives "QR: ABC".
     */
    public static String formatResultText(Result textLine, String formatArImageText) {
        // A null result or a null template gives an empty string rather than an exception.
        if (textLine == null || formatArImageText == null)
            return "";

        // First replace basic barcode type and text placeholders
        String formattedText = formatArImageText.replace("[barcode_type]", textLine.barcodeTypeName != null ? textLine.barcodeTypeName : "");
        formattedText = formattedText.replace("[barcode_text]", textLine.textualData != null ? textLine.textualData : "");

        // Extract all other placeholders used in the format
        Set<String> allPlaceholders = new HashSet<>();
        // Keys are taken from the template only, so bracketed text inside the barcode data is not
        // collected. The removal step below, however, runs on the substituted text.
        Pattern pattern = Pattern.compile("\\[([^\\]]+)\\]");
        Matcher matcher = pattern.matcher(formatArImageText);
        while (matcher.find()) {
            String key = matcher.group(1);
            if (!"barcode_type".equals(key) && !"barcode_text".equals(key)) {
                allPlaceholders.add(key);
            }
        }

        // Get all available extra keys from the result
        Set<String> availableKeys = new HashSet<>();
        // A key counts as available even when its value is null. Such a placeholder is neither
        // removed nor replaced, so it stays in the text as written.
        if (textLine.extra != null) {
            for (BKKeyValue extra : textLine.extra) {
                if (extra != null && extra.key != null) {
                    availableKeys.add(extra.key);
                }
            }
        }

        // Process all placeholders - remove any that don't have values
        for (String placeholder : allPlaceholders) {
            // Non-space text glued to either side goes with it. Example: "123 Lot:[lot]" and
            // "123 [lot]" with no "lot" extra both become "123".
            if (!availableKeys.contains(placeholder)) {
                // Remove the placeholder together with the non-space text attached to it
                formattedText = formattedText.replaceAll("[^\\s]*" + Pattern.quote("[" + placeholder + "]") + "[^\\s]*", "").trim();
            }
        }

        // Now replace the values for keys that do exist
        if (textLine.extra != null) {
            for (BKKeyValue extra : textLine.extra) {
                if (extra == null || extra.key == null || extra.value == null)
                    continue;

                // Replacement is literal. When keys repeat, the first non-null value fills every
                // occurrence, because later entries no longer find the placeholder.
                String placeholder = "[" + extra.key + "]";
                String value = extra.value;

                // Only replace if we have a value
                formattedText = formattedText.replace(placeholder, value);
            }
        }

        // Clean up multiple spaces and trim
        formattedText = formattedText.replaceAll("\\s+", " ").trim();

        // Runs of whitespace left by removed placeholders have already been collapsed to single
        // spaces and the ends trimmed.
        return formattedText;
    }
    /**
     * Fills a parallelogram headerWidth deep on the side given by the perpendicular (uy, -ux).
     * With y pointing down, an edge running left to right gets its strip above it.
     */
    private static void drawEdgeBackground(Canvas canvas, PointF start, PointF end,boolean isSelected, int imageBGColorTitle,
                                           int imageBGColorTitleSelected, float lineRectThickness, float lineThicknessHighlighted,float headerWidth) {
        // Calculate the direction and perpendicular vectors
        float dx = end.x - start.x;
        float dy = end.y - start.y;
        float length = (float)Math.sqrt(dx * dx + dy * dy);

        // A zero-length edge has no direction, so nothing is drawn.
        if (length == 0) return; // Avoid division by zero

        // Normalized direction vector
        float ux = dx / length;
        float uy = dy / length;

        // Perpendicular vector (rotate by 90 degrees)
        float px = uy;  // Perpendicular x-component
        float py = -ux;   // Perpendicular y-component

        // Extend the edge by half the border width at both ends
        float strokeWidth = isSelected ? lineThicknessHighlighted - 1 : lineRectThickness - 1;
        float borderOffsetX = strokeWidth * dx / (length * 2);
        float borderOffsetY = strokeWidth * dy / (length * 2);

        PointF innerStart = new PointF(
                start.x - borderOffsetX,
                start.y - borderOffsetY
        );
        PointF innerEnd = new PointF(
                end.x + borderOffsetX,
                end.y + borderOffsetY
        );

        // Calculate the four corners of the header rectangle

                Log.d("headerHe Bitmap", ""+headerWidth);
        // Moving the extended edge by headerWidth along the unit perpendicular gives the far side
        // of the strip.
        float headerOffsetX = px * headerWidth;
        float headerOffsetY = py * headerWidth;

        // Parallelogram points
        PointF p1 = new PointF(innerStart.x, innerStart.y);
        PointF p2 = new PointF(innerEnd.x, innerEnd.y);
        PointF p3 = new PointF(innerEnd.x + headerOffsetX, innerEnd.y + headerOffsetY);
        PointF p4 = new PointF(innerStart.x + headerOffsetX, innerStart.y + headerOffsetY);

        // Create a path for the parallelogram
        Path headerPath = new Path();
        headerPath.moveTo(p1.x, p1.y);
        headerPath.lineTo(p2.x, p2.y);
        headerPath.lineTo(p3.x, p3.y);
        headerPath.lineTo(p4.x, p4.y);
        headerPath.close();

        // Set up paint for the background
        Paint headerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        headerPaint.setStyle(Paint.Style.FILL);
        headerPaint.setColor(isSelected ? imageBGColorTitleSelected : imageBGColorTitle);

        // The paint alpha is set from the chosen colour's own alpha, so translucent header colours
        // stay translucent.
        if (isSelected) {
            headerPaint.setAlpha(Color.alpha(imageBGColorTitleSelected));
        } else {
            headerPaint.setAlpha(Color.alpha(imageBGColorTitle));
        }

        // Draw the parallelogram
        canvas.drawPath(headerPath, headerPaint);
    }


    /**
     * Fits the formatted label into the strip along an edge and draws it parallel to that edge,
     * clipped to the strip. The callers pass the bitmap width as viewWidth, the original image
     * width as viewHeight and the frame width as originImageWidth. textLinesHolder must be
     * non-null.
     */
    private static void drawEdgeText(ArrayList<Result[]> textLinesHolder,Canvas canvas, String title, PointF start, PointF end, int textColor, float titleAlpha,
                                     float headerWidth, float imageMinTextSize, float imageMaxTextSize, float horizontalMargin, float verticalMargin, boolean isSelected, int titleColor ,String formatArImageText,int viewWidth,int viewHeight,int originImageWidth,SyledexResolution resolution) {
        // Calculate the direction and angle of the edge
        float dx = end.x - start.x;
        float dy = end.y - start.y;
        float length = (float)Math.sqrt(dx * dx + dy * dy);
        // The edge angle in degrees, from atan2 in screen coordinates, is used later to rotate the
        // canvas so the text runs along the edge.
        float angle = (float)Math.toDegrees(Math.atan2(dy, dx));

        // Calculate text size
        float lengthInHeightNew = (float)  Math.sqrt(dx * dx + dy * dy)  * ((float)viewHeight/viewWidth);



        // FHD sizing: scaled length ÷ (originImageWidth / viewHeight × 45) × max. Example:
        // viewWidth 1280, viewHeight 1920, originImageWidth 1280 and a 10 px edge give 15 ÷ 30 ×
        // 40 = 20 before clamping.
        if (resolution == SyledexResolution.FHD) {
            textSize = Math.max(imageMinTextSize, Math.min(imageMaxTextSize,
                    lengthInHeightNew / ((float) originImageWidth / viewHeight * 45f) * imageMaxTextSize));
        } else  {
            // Sizing for other resolutions. Example: viewWidth 1280 and a 20 px edge give 20/1280
            // × 1080 ÷ 64 × 40 ≈ 10.5, which is raised to a minimum of 12.
            textSize = Math.max(imageMinTextSize, Math.min(imageMaxTextSize, length / viewWidth * 1080 / (viewWidth / 20f) * imageMaxTextSize));
        }


        String result = "";
        Log.d("horizontal margin", ""+horizontalMargin);

        // Set up text paint
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(isSelected ? titleColor : textColor);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAlpha((int) titleAlpha);
        // The loop iterates over a snapshot of the list, so later changes to textLinesHolder don't
        // affect it.
        ArrayList<Result[]> tempTextLinesHolder = new ArrayList<>(textLinesHolder);

        // Extract the result text; only the first match of each array is considered
        outerLoop:
        for (Result[] resultArray : tempTextLinesHolder) {
            // Within each array only the first entry whose text equals the title is formatted. If
            // that formatting gives an empty string, the search moves on to the next array;
            // otherwise it stops.
            for (Result textLine : resultArray) {
                if (textLine.textualData == null||!textLine.textualData.equals(title)){
                    continue;
                }
                result = formatResultText(textLine, formatArImageText);
                if (!result.isEmpty()) break outerLoop;
                break;
            }
        }

        // Adjust text size if it's too wide
        float availableWidth = length - (horizontalMargin * 2);
        // Shrinks the text in 0.5 steps until it fits between the edge margins or reaches
        // imageMinTextSize; ellipsize then cuts off any excess.
        while (textPaint.measureText(result) > availableWidth && textSize > imageMinTextSize) {
            textSize -= 0.5f;
            textPaint.setTextSize(textSize);
        }

        // Truncate text if necessary
        String finalText = ellipsize(result, textPaint, availableWidth);

        // Calculate perpendicular vector for header background
        float ux = dx / length;
        float uy = dy / length;
        float px = uy;  // Perpendicular x-component
        float py = -ux;   // Perpendicular y-component

        // Create a parallelogram for the text background
        Path headerPath = new Path();
        // The same strip as drawEdgeBackground, without the end extension; here it only serves as
        // the clip for the text.
        headerPath.moveTo(start.x, start.y);
        headerPath.lineTo(end.x, end.y);
        headerPath.lineTo(end.x + px * headerWidth, end.y + py * headerWidth);
        headerPath.lineTo(start.x + px * headerWidth, start.y + py * headerWidth);
        headerPath.close();

        Paint.FontMetrics fontMetric = textPaint.getFontMetrics();
        float textHeight = fontMetric.descent - fontMetric.ascent;
        float availableTextHeight=0;
        // HD subtracts the full vertical margins and FHD subtracts them reduced by 0.2 each. For
        // any other resolution the room stays 0, so the check below shrinks the text to
        // imageMinTextSize.
        if (resolution == SyledexResolution.HD){
            availableTextHeight = headerWidth - (verticalMargin*2);
        }else if (resolution == SyledexResolution.FHD) {
            availableTextHeight = headerWidth - ((verticalMargin-0.2f)*2);
        }


        // If the line is taller than the strip, the size is scaled down by the ratio and kept at
        // or above the minimum. The text is then ellipsized again, because the change in size
        // changes its width.
        if (textHeight > availableTextHeight) {
            float scaleFactor = availableTextHeight / textHeight;
             textSize = Math.max(imageMinTextSize, textSize * scaleFactor);
            textPaint.setTextSize(textSize);
            fontMetric = textPaint.getFontMetrics();
            textHeight = fontMetric.descent - fontMetric.ascent;
            finalText = ellipsize(result, textPaint, availableWidth);
        }

        Log.d("TextHeight", "Text height in pixels: " + textHeight);
        float dx12 = (start.x + px * headerWidth) - start.x;
        float dy12 = (start.y + py * headerWidth) - start.y;
        double headerWidthInPixels = Math.sqrt(dx12 * dx12 + dy12 * dy12);

        Log.d("TextHeight", "Text height in pixels: " + textHeight);

        // Calculate text position (centered on the edge)
        float horizontalOffsetX = dx / length * horizontalMargin;
        float horizontalOffsetY = dy / length * horizontalMargin;

        PointF newStart = new PointF(
                start.x + horizontalOffsetX,
                start.y + horizontalOffsetY
        );

        PointF newEnd = new PointF(
                end.x - horizontalOffsetX,
                end.y - horizontalOffsetY
        );

        float centerX = (newStart.x + newEnd.x) / 2;
        float centerY = (newStart.y + newEnd.y) / 2;
        // verticalMargin + (headerWidth - 2·verticalMargin) / 2 equals headerWidth / 2, which
        // places the text in the middle of the strip. Example: width 40 with margin 5 gives 20.
        float offsetX = px * (verticalMargin + (headerWidth - (verticalMargin*2))/2);
        float offsetY = py * (verticalMargin + (headerWidth - (verticalMargin*2))/2);
        float textX = centerX + offsetX;
        float textY = centerY + offsetY;

        Paint.FontMetrics textMetrics = textPaint.getFontMetrics();
        // Moves the baseline by half of ascent + descent, so the glyphs are centred on the strip's
        // midline.
        float textYOffset = textY - (textMetrics.ascent + textMetrics.descent) / 2;

        // Save canvas state
        canvas.save();

        // Clip to the header path and draw the text
        canvas.clipPath(headerPath);
        // The clip is applied before the rotation, so it stays on the unrotated strip. The
        // rotation is about the text point, so the text turns in place.
        canvas.rotate(angle, textX, textY);
        canvas.drawText(finalText, textX, textYOffset, textPaint);

        // Restore canvas state
        canvas.restore();

    }


    /**
     * Removes one character at a time until the prefix plus "..." fits, and returns "..." alone
     * when no prefix fits. Text that already fits is returned unchanged, including the empty
     * string whenever maxWidth is at least 0.
     */
    private static String ellipsize(String text, Paint paint, float maxWidth) {
        if (paint.measureText(text) <= maxWidth) return text;

        String ellipsis = "...";
        float ellipsisWidth = paint.measureText(ellipsis);
        int maxChars = text.length();

        while (maxChars > 0) {
            String truncated = text.substring(0, maxChars);
            if (paint.measureText(truncated) + ellipsisWidth <= maxWidth) {
                return truncated + ellipsis;
            }
            maxChars--;
        }

        return ellipsis;
    }


    /**
     * Orientation code 1 leaves the bitmap as it is, 2 gives 90 + 180 = 270°, 3 gives 180°, and
     * any other value gives 90°. This matches the rotation mapping in createResultImage and
     * createArImage, and it always returns a new bitmap created with filtering.
     */
    private static Bitmap rotateBitmap(Bitmap source, int cameraOrientation) {
        Matrix matrix = new Matrix();
        switch(cameraOrientation) {
            case 1:
                break;
            case 2:
                matrix.postRotate(90);
                matrix.postRotate(180);
                break;
            case 3:
                matrix.postRotate(180);
                break;
            default:
                matrix.postRotate(90);
                break;
        }
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);

    }

    /**
     * Centre-crops the source to the resized-to-original proportion on each axis, then rotates.
     * For 90° and 270° the source axes are swapped relative to the original image, so each
     * original dimension is scaled against the opposite source side. On IllegalArgumentException
     * it returns the source unchanged.
     */
    public static Bitmap cropAndRotate(Bitmap srcImageAll, float angle, int resizedImageWidth, int resizedImageHeight, int originalImageWidth, int originalImageHeight) {
        int startXBeforeRotate = 0;
        int startYBeforeRotate = 0;
        int widthForRotation = srcImageAll.getWidth();
        int heightForRotation = srcImageAll.getHeight();

        if (angle != 0.0F && angle != 180.0F) {
            if (resizedImageWidth != originalImageWidth) {
                // Example: for a 90° turn of a 1280x720 source with original 1080x1920 and resized
                // height 1600, the width axis uses factor 1280/1920 = 0.667. startX is then
                // floor(160 × 0.667) = 106 and the width is floor(1600 × 0.667) = 1066.
                float resizeFactorOne = ((float)srcImageAll.getHeight() / (float)originalImageWidth);
                startYBeforeRotate = (int) Math.floor(((float)(originalImageWidth - resizedImageWidth) / 2.0F) * resizeFactorOne);
                heightForRotation = (int) Math.floor(resizedImageWidth * resizeFactorOne);
            }

            if (resizedImageHeight != originalImageHeight) {
                float resizeFactorTwo = ((float)srcImageAll.getWidth() / (float)originalImageHeight);
                startXBeforeRotate = (int) Math.floor(((float)(originalImageHeight - resizedImageHeight) / 2.0F) * resizeFactorTwo);
                widthForRotation = (int) Math.floor(resizedImageHeight * resizeFactorTwo);
            }
        } else {
            // Without an axis swap each axis scales by its own source side. Example: source width
            // 1280, original 1280 and resized 1000 give startX 140 and width 1000.
            if (resizedImageWidth != originalImageWidth) {
                float resizeFactorOne = ((float)srcImageAll.getWidth() / (float)originalImageWidth);
                startXBeforeRotate = (int) Math.floor(((float)(originalImageWidth - resizedImageWidth) / 2.0F) * resizeFactorOne);
                widthForRotation = (int) Math.floor(resizedImageWidth * resizeFactorOne);
            }

            if (resizedImageHeight != originalImageHeight) {
                float resizeFactorTwo = ((float)srcImageAll.getHeight() / (float)originalImageHeight);
                startYBeforeRotate = (int) Math.floor(((float)(originalImageHeight - resizedImageHeight) / 2.0F) * resizeFactorTwo);
                heightForRotation = (int) Math.floor(resizedImageHeight * resizeFactorTwo);
            }
        }

        try {
            Bitmap croppedBitmap;
            // For 0° the crop is taken without a matrix; other angles rotate the crop with
            // filtering.
            if (angle == 0.0F) {
                croppedBitmap = Bitmap.createBitmap(srcImageAll, startXBeforeRotate, startYBeforeRotate, widthForRotation, heightForRotation);
            } else {
                Matrix matrix = new Matrix();
                matrix.postRotate(angle);
                croppedBitmap = Bitmap.createBitmap(srcImageAll, startXBeforeRotate, startYBeforeRotate, widthForRotation, heightForRotation, matrix, true);
            }

            if (croppedBitmap != null) {
                return croppedBitmap;
            }

        } catch (IllegalArgumentException e) {
            // A crop region outside the source makes createBitmap throw. The input bitmap is then
            // returned, and for the callers in this class that is a shared static buffer.
            SyledexLog.d(TAG, "Bitmap rotation failed: " + e.getMessage());
        }

        // If src was not rotated or if any error occurred, just return the input one
        return srcImageAll;
    }

    /**
     * Posts delivery to the main looper, so scanningFinished always runs on the UI thread. The
     * callback null check happens when the Runnable runs, and the arrays and bitmap are passed on
     * as they are.
     */
    static void notifyScanningFinished(SyledexResultCallback resultCallback, Result[] results, Bitmap[] images, Bitmap fullImage) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (resultCallback != null) {
                    resultCallback.scanningFinished(results, images, fullImage);
                }
            }
        });
    }
    /**
     * Keeps results whose text is new, or whose last accepted time is older than the timeout, and
     * updates latestResults in place with a (time, text) entry for each accepted result. A
     * negative timeout blocks repeats permanently. Values above 2147483 seconds wrap the int
     * millisecond product.
     */
    static Syledex.Result[] filterRepeatedResults(ArrayList<Pair<Date, String>> latestResults,
                                                   Syledex.Result[] results,
                                                   int timeoutSeconds) {
        ArrayList<Syledex.Result> validResults = new ArrayList<>();
        int timeoutInMilliseconds = timeoutSeconds * 1000; // Convert seconds to milliseconds

        // Create a list to hold updated entries that need to be added
        List<Pair<Date, String>> additionsToResults = new ArrayList<>();

        for (Syledex.Result result : results) {
            Pair<Date, String> found = null;
            boolean resultFound = false;

            // Check if the result text is already present in latestResults
            for (Pair<Date, String> pair : latestResults) {
                // Matching is by exact text against the first stored pair, whatever its age.
                if (pair.second.equals(result.textualData)) {
                    found = pair;
                    resultFound = true;
                    break;
                }
            }

            // A new text is accepted and timestamped right away, so a second copy later in the
            // same batch finds it with almost no elapsed time and is dropped.
            if (!resultFound) {
                // If the result is not found, add it to validResults and add a new entry to latestResults
                validResults.add(result);
                latestResults.add(new Pair<>(new Date(), result.textualData));
            } else if (found != null) {
                // If the result is found, check the timestamp
                Date discoverDate = found.first;
                Date currentDate = new Date();
                // Check if the time difference exceeds the timeout in milliseconds
                if ((currentDate.getTime() - discoverDate.getTime()) > timeoutInMilliseconds && timeoutInMilliseconds >= 0) {
                    // If more than the timeout has passed, add it to validResults
                    validResults.add(result);
                    // The old pair is removed now, and its replacement is queued and appended only
                    // after the loop.
                    latestResults.remove(found);
                    additionsToResults.add(new Pair<>(new Date(), result.textualData));
                }
            }
        }

        // Add all updated entries back into latestResults
        latestResults.addAll(additionsToResults);

        Syledex.Result[] resultArray = new Syledex.Result[validResults.size()];
        resultArray = validResults.toArray(resultArray);
        return resultArray;
    }


    /**
     * Crops the points' bounding box, grown by expansionPercentage of its mean side, and blurs
     * that crop. The pixels inside the polygon are then copied back sharp, and the result is
     * turned with rotateBitmap. points must contain at least one point.
     */
    public static Bitmap createBlurredCrop(Bitmap originalBitmap , BKPoint[] points, float expansionPercentage, float sigmaPercentage, int rotationAngle, Context context) {
        float minX = points[0].x;
        float minY = points[0].y;
        float maxX = points[0].x;
        float maxY = points[0].y;
        for (int i = 1; i < points.length; i++) {
            float x = points[i].x;
            float y = points[i].y;

            if (x < minX) minX = x;
            if (x > maxX) maxX = x;
            if (y < minY) minY = y;
            if (y > maxY) maxY = y;
        }
        float expansionValue ;

        // Example: a 100x60 box gives a mean side of 80, so 10% expands each side by 8 and the
        // crop becomes 116x76.
        float avgWidthHeight = (((maxX - minX)+(maxY - minY)) / 2f);
        expansionValue = avgWidthHeight  * (expansionPercentage / 100f);

        // Apply the expansion value
        minX = minX - expansionValue;
        minY = minY - expansionValue;
        maxX = maxX + expansionValue;
        maxY = maxY + expansionValue;

        float cropWidth = maxX - minX;
        float cropHeight = maxY - minY;

        // A box whose expanded width is not positive falls back to a 1x1 bitmap.
        if (cropWidth > 0){
            cropBitmap = Bitmap.createBitmap((int) cropWidth, (int) cropHeight, Bitmap.Config.ARGB_8888);
        }else {
            cropBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }

        float tolerance = 0f;

        Path path = new Path();
        // The polygon is shifted into crop coordinates, so a corner at (minX, minY) maps to (0,
        // 0).
        path.moveTo(points[0].x - minX + tolerance, points[0].y - minY + tolerance);
        for (int i = 1; i < points.length; i++) {
            path.lineTo(points[i].x - minX + tolerance, points[i].y - minY + tolerance);
        }
        path.close();
        // Create a rectangle path for the outer boundary
        Path outerBoundary = new Path();
        outerBoundary.moveTo(0, 0);
        outerBoundary.lineTo(cropWidth, 0);
        outerBoundary.lineTo(cropWidth, cropHeight);
        outerBoundary.lineTo(0, cropHeight);
        outerBoundary.close();

        Canvas canvas = new Canvas(cropBitmap);
        // Clears the crop to transparent, so any area the draw below leaves untouched stays
        // see-through.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR); // Transparent background

        canvas.clipPath(outerBoundary, Region.Op.INTERSECT);
        // Source and destination rectangles
        Rect srcRect = new Rect((int) minX, (int) minY, (int) (minX + cropWidth), (int) (minY + cropHeight));
        Rect dstRect = new Rect(0, 0, (int) cropWidth, (int) cropHeight);
        // Draw original bitmap region into canvas

        canvas.drawBitmap(originalBitmap, srcRect, dstRect, null);


        // Convert Bitmap to Renderscript Allocation
        RenderScript rs = RenderScript.create(context);
        try {
            Allocation input = Allocation.createFromBitmap(rs, cropBitmap);
            Allocation output = Allocation.createTyped(rs, input.getType());

            // Create script intrinsic blur
            ScriptIntrinsicBlur scriptIntrinsicBlur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            float radius ;
            // The radius scales with the mean crop side and is clamped to 0..25, where 0 leaves the
            // crop unblurred. Example: a 116x76 crop at 20% gives 19.2.
            radius = (((cropWidth  +cropHeight) / 2f) * (sigmaPercentage / 100f));

           if (cropWidth > 0){
               if (radius <= 0) {
                   radius = 0f;  // Clamp min: the blur takes only 0 < r <= 25
         
               } else if (radius > 25) {
                   scriptIntrinsicBlur.setRadius(25f);  // Clamp max

               } else {
                   scriptIntrinsicBlur.setRadius(radius);
               }
           }


            // The blur runs when the radius is positive, and in the zero-width fallback. A zero
            // radius skips it, so cropBitmap keeps its sharp copy.
            if (radius > 0 || cropWidth <= 0) {
                scriptIntrinsicBlur.setInput(input);
                // Apply the blur
                scriptIntrinsicBlur.forEach(output);
                // The blurred output overwrites cropBitmap in place, and the canvas below keeps
                // drawing on it.
                output.copyTo(cropBitmap);
            }
        } finally {
            rs.destroy();
        }

        // Narrows the clip to the polygon and draws the original pixels again, so only the ring
        // between the polygon and the crop edge stays blurred.
        canvas.clipPath(path, Region.Op.INTERSECT);
        canvas.drawBitmap(originalBitmap, srcRect, dstRect, null);

        // rotationAngle is an orientation code, not degrees: 1 means none, 2 means 270°, 3 means
        // 180°, and anything else means 90°. cropBitmap keeps the unrotated version.
        return rotateBitmap(cropBitmap, rotationAngle);
    }
}
