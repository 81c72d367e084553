/*
 * Picks a camera back end and converts camera2 Image frames into BKImage buffers.
 * createBKDCameraManager probes the system CameraManager through isCamera2Supported. It builds a
 * Camera2Manager from the camera ID that probe left in the static lastCameraId, or otherwise a
 * Camera1Manager on camera "0". Because lastCameraId is shared static state written by the probe
 * and read right after it, the two steps belong together. The converters either copy only the Y
 * plane as grayscale or repack all three planes as NV21.
 */
package com.syledex.cameramanager;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.Image;

import com.syledex.Syledex;
import com.syledex.SyledexLog;
import com.syledex.enums.CameraVersion;
import com.syledex.interfaces.SyledexPreviewFramesCallback;
import com.syledex.interfaces.CameraCallback;

import java.lang.ref.WeakReference;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class BKDCameraUtils {
    private final static String logTag = BKDCameraUtils.class.getSimpleName();
    /**
     * The last ID examined by the probe: the first back-facing camera if there is one, otherwise
     * the last ID in the list.
     */
    private static String lastCameraId;

    /**
     * Scans camera IDs and stops at the first back-facing lens; if none faces back, it judges the
     * last camera in the list. It returns true only for LIMITED, FULL or LEVEL_3 hardware. An
     * empty ID list, LEGACY hardware or an access error all give false.
     */
    private static boolean isCamera2Supported(CameraManager manager) {
        boolean mCamera2Supported = false;
        try {
            String[] cameraIds = manager.getCameraIdList();
            CameraCharacteristics characteristics = null;
            for (String id : cameraIds) {
                lastCameraId = id;
                characteristics = manager.getCameraCharacteristics(id);
                if (characteristics.get(CameraCharacteristics.LENS_FACING) ==
                        CameraCharacteristics.LENS_FACING_BACK) {
                    break;
                }
            }
            if (characteristics != null) {
                int level = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                SyledexLog.i(logTag, "INFO_SUPPORTED_HARDWARE_LEVEL: " + level);
                if (level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED ||
                        level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL ||
                        level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3) {
                    mCamera2Supported = true;
                } else {
                    mCamera2Supported = false;
                }
            }
        } catch (CameraAccessException | IllegalArgumentException e) {
            SyledexLog.e(logTag, "camera2 API is not allowed: " + e.getMessage());
        }

        return mCamera2Supported;
    }

    private static CameraVersion getCameraVersion(CameraManager manager) {
        CameraVersion cameraVersion;
        if (BKDCameraUtils.isCamera2Supported(manager)) {
            cameraVersion = CameraVersion.CAMERA_VERSION_2;
        } else {
            cameraVersion = CameraVersion.CAMERA_VERSION_1;
        }
        return cameraVersion;
    }

    /**
     * Copies only the Y plane into a tightly packed width x height array, dropping any row
     * padding.
     */
    public static Syledex.BKImage camera2ImageToGrayScaledBKImage(Image input) {
        int width = input.getWidth();
        int height = input.getHeight();

        byte[] dest = new byte[width * height];
        Image.Plane[] planes = input.getPlanes();
        ByteBuffer yBuffer = planes[0].getBuffer(); // Y

        // For example, width 640 with row stride 704 leaves 64 padding bytes after each row.
        int yRowPadding = planes[0].getRowStride() - width;

        if (yRowPadding > 0) {
            byte[] tempPadding = new byte[yRowPadding];

            for (int row = 0; row < height; row++) {
                yBuffer.get(dest, row * width, width);
                // The last row can end without its padding, so the skip only runs when enough
                // bytes remain.
                if (yBuffer.remaining() >= yRowPadding) {
                    yBuffer.get(tempPadding, 0, yRowPadding);
                }
            }
        } else {
            yBuffer.get(dest, 0, dest.length);
        }
        // Resets the buffer's position and limit after reading.
        yBuffer.clear();

        return new Syledex.BKImage(dest.clone(), width, height);
    }


    /**
     * Builds NV21: the full Y plane, then V and U bytes interleaved at quarter resolution. At 640
     * x 480, ySize is 307200, uvSize is 76800 and the array holds 460800 bytes.
     */
    public static Syledex.BKImage convertYUV_420_888toNV21(Image image) {
        final byte[] nv21;
        final int width = image.getWidth();
        final int height = image.getHeight();
        final int ySize = width * height;
        final int uvSize = width * height / 4;

        nv21 = new byte[ySize + uvSize * 2];

        final Image.Plane yPlane = image.getPlanes()[0]; // Y
        final Image.Plane uPlane = image.getPlanes()[1]; // U
        final Image.Plane vPlane = image.getPlanes()[2]; // V

        final ByteBuffer yBuffer = yPlane.getBuffer();
        final ByteBuffer uBuffer = uPlane.getBuffer();
        final ByteBuffer vBuffer = vPlane.getBuffer();

        int rowStride = yPlane.getRowStride();
        int pos = 0;

        try {
            if (rowStride == width) {
                yBuffer.get(nv21, 0, ySize);
                pos += ySize;
            } else {
                // Starts one stride before zero so the first increment lands on row 0; each later
                // row starts at row x rowStride.
                int yBufferPos = -rowStride;
                for (; pos < ySize; pos += width) {
                    yBufferPos += rowStride;
                    yBuffer.position(yBufferPos);
                    yBuffer.get(nv21, pos, width);
                }
            }
            // The V plane's strides are used to index both the V and U buffers.
            rowStride = vPlane.getRowStride();
            int pixelStride = vPlane.getPixelStride();

            for (int row = 0; row < height / 2; row++) {
                for (int col = 0; col < width / 2; col++) {
                    // With pixel stride 2 and row stride 640, row 1 col 3 reads index 6 + 640 =
                    // 646.
                    int vuPos = col * pixelStride + row * rowStride;
                    nv21[pos++] = vBuffer.get(vuPos);
                    nv21[pos++] = uBuffer.get(vuPos);
                }
            }

            yBuffer.clear();
            vBuffer.clear();
            uBuffer.clear();
        }
        catch (BufferUnderflowException | IndexOutOfBoundsException e) {
            SyledexLog.d(logTag, "YUV_420_888 can't be converted to NV21: " + e.getMessage());
        }

        return new Syledex.BKImage(nv21, image.getWidth(), image.getHeight());
    }

    /**
     * Wraps both callbacks in weak references for the new manager. forceCamera1 skips the probe. A
     * missing CameraManager leaves the version null, which also selects Camera1Manager.
     */
    public static BKDCameraManager createBKDCameraManager(Context context, boolean forceCamera1, SyledexPreviewFramesCallback previewFrameCallback, CameraCallback cameraCallback) {
        BKDCameraManager cameraManager;

        WeakReference<SyledexPreviewFramesCallback> previewFramesCallbackRef = new WeakReference<>(previewFrameCallback);
        WeakReference<CameraCallback> cameraCallbackRef = new WeakReference<>(cameraCallback);

        if (!forceCamera1) {
            CameraManager manager = (CameraManager) context.getApplicationContext().getSystemService(Context.CAMERA_SERVICE);
            CameraVersion cameraVersion = null;
            if (manager != null) {
                cameraVersion = BKDCameraUtils.getCameraVersion(manager);
            }

            if (cameraVersion == CameraVersion.CAMERA_VERSION_2) {
                // Uses the camera ID that the probe just stored in lastCameraId.
                cameraManager = new Camera2Manager(manager, lastCameraId, previewFramesCallbackRef, cameraCallbackRef);
            } else {
                cameraManager = new Camera1Manager("0", previewFramesCallbackRef, cameraCallbackRef);
            }
        } else {
            cameraManager = new Camera1Manager("0", previewFramesCallbackRef, cameraCallbackRef);
        }

        return cameraManager;
    }


}
