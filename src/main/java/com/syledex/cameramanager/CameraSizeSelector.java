/*
 * Chooses camera stream sizes: an output size from camera2 stream configurations and a preview
 * size from legacy Camera parameters. Both choices work from the display's real size.
 * chooseOutputSize compares sizes as OrientedSize values, reduced to their long and short sides so
 * that portrait and landscape forms compare alike.
 */
package com.syledex.cameramanager;

import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Size;
import android.view.Display;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

class CameraSizeSelector {
    /**
     * Orientation-free view of a size: 1080x1920 and 1920x1080 both have long side 1920 and short
     * side 1080, and the original Size is kept for returning.
     */
    static class OrientedSize {
        OrientedSize(int width, int height) {
            this.size = new Size(width, height);
            this.longSide = Math.max(this.size.getWidth(), this.size.getHeight());
            this.shortSide = Math.min(this.size.getWidth(), this.size.getHeight());
        }

        int getLongSide() {
            return longSide;
        }

        int getShortSide() {
            return shortSide;
        }

        Size getSize() {
            return size;
        }

        private Size size;
        private int longSide, shortSide;
    }

    static OrientedSize getRealDisplaySize(Display display) {
        Point point = new Point();
        display.getRealSize(point);

        return new OrientedSize(point.x, point.y);
    }

    static Size chooseOutputSize(Display display, CameraCharacteristics cameraCharacteristics, Class klass, final Integer format, OrientedSize reference) throws AssertionError {
        OrientedSize screenSize = getRealDisplaySize(display);
        // The screen replaces the reference only if it is smaller on both sides. Example: a
        // 1280x720 screen and a 1920x1080 reference give a 1280x720 reference.
        if (screenSize.getLongSide() < reference.getLongSide()
                && screenSize.getShortSide() < reference.getShortSide()) {
            reference = screenSize;
        }

        StreamConfigurationMap map = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

        assert (map != null);

        // With format null, the class is checked and queried instead. An unsupported format or
        // class ends in AssertionError.
        if (format == null) {
            if (!StreamConfigurationMap.isOutputSupportedFor(klass)) {
                throw new AssertionError("Assertion failed");
            }
        } else {
            if (!map.isOutputSupportedFor(format)) {
                throw new AssertionError("Assertion failed");
            }
        }

        Size[] choices = format == null ? map.getOutputSizes(klass) : map.getOutputSizes(format);
        // Sorted in ascending order of pixel area.
        Arrays.sort(choices, new Comparator<Size>() {
            @Override
            public int compare(Size lhs, Size rhs) {
                return Integer.compare(lhs.getHeight() * lhs.getWidth(), rhs.getHeight() * rhs.getWidth());
            }
        });

        List<OrientedSize> orientedChoices = new ArrayList<>();
        for (Size choice : choices) {
            orientedChoices.add(new OrientedSize(choice.getWidth(), choice.getHeight()));
        }

        // Walks from the largest area down and returns the first size that fits within the
        // reference on both sides. Example: reference 1280x720 with choices 640x480, 1280x720 and
        // 1920x1080 gives 1280x720. If none fits, the smallest is returned.
        for (int i = orientedChoices.size() - 1; i >= 0; i--) {
            if (orientedChoices.get(i).getLongSide() <= reference.getLongSide() &&
                    orientedChoices.get(i).getShortSide() <= reference.getShortSide()) {
                return orientedChoices.get(i).getSize();
            }
        }
        return orientedChoices.get(0).getSize();
    }

    static Size choosePreviewSize(Display display, Camera.Parameters parameters, OrientedSize requestedSize) {
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        OrientedSize screenSize = getRealDisplaySize(display);
        // Long side over short side, so always at least 1; a 2340x1080 screen gives about 2.17.
        float aspectRatio = (float) screenSize.getLongSide() / screenSize.getShortSide();

        // First pass: the closest match to requestedSize by summed width and height distance. Example:
        // 1280x960 against 1280x720 scores 240. Scores of 99999 or more never win, and an empty or
        // all-distant list leaves index at -1.
        int index = -1, diff = 99999;
        for (int i = 0; i < sizes.size(); i++) {
            int d = Math.abs(sizes.get(i).width - requestedSize.getSize().getWidth()) + Math.abs(sizes.get(i).height - requestedSize.getSize().getHeight());
            if (d < diff) {
                index = i;
                diff = d;
            }
        }

        // Among sizes with roughly the requested area, prefer the screen's aspect ratio
        float requestedArea = requestedSize.getSize().getWidth() * requestedSize.getSize().getHeight();
        float ratioDiff = 100;
        for (int i = 0; i < sizes.size(); i++) {
            float ar = (float) sizes.get(i).width / sizes.get(i).height;
            float area = sizes.get(i).width * sizes.get(i).height;
            // Both factors are at least 1, since the larger value is divided by the smaller. A
            // size qualifies when its area is within 10% of the requested area: 1280x768 against
            // 1280x720 gives 983040 / 921600, about 1.067. The starting ratioDiff of 100 lets the
            // first qualifying size win, and a later one replaces it only with a strictly closer
            // ratio. Any qualifying size overrides the first pass's choice.
            float areaFactor = area >= requestedArea ? area / requestedArea : requestedArea / area;
            float ratioFactor = ar >= aspectRatio ? ar / aspectRatio : aspectRatio / ar;
            if (areaFactor < 1.1 && ratioFactor < ratioDiff) {
                index = i;
                ratioDiff = ratioFactor;
            }
        }

        // If neither pass set index, sizes.get(-1) throws IndexOutOfBoundsException.
        return new Size(sizes.get(index).width, sizes.get(index).height);
    }

}
