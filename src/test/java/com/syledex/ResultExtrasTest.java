/*
 * Tests how a Result turns its key/value extras into named locations, and how formatResultText
 * fills bracketed placeholders from the barcode text and the extras. Keys beginning with location_
 * give locations named by the rest of the key, listed in name order, whose four (x,y) pairs become
 * points; other keys are ignored, and a name with no such extra gives null.
 */
package com.syledex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ResultExtrasTest {
    /**
     * Shared extra builder, also used by StillImageTest; it sets the public key and value fields
     * directly.
     */
    static Syledex.BKKeyValue kv(String key, String value) {
        Syledex.BKKeyValue kv = new Syledex.BKKeyValue();
        kv.key = key;
        kv.value = value;
        return kv;
    }

    @Test
    public void locationsComeFromTheExtrasInNameOrder() {
        Syledex.Result result = new Syledex.Result();
        result.extra = new Syledex.BKKeyValue[] {
                kv("location_picture", "(1,2),(3,4),(5,6),(7,8)"),
                kv("Document Type", "P"),
                kv("location_Main", "(10,20),(30,40),(50,60),(70,80)"),
        };

        assertEquals(Arrays.asList("Main", "picture"), result.getLocationsNamesFromExtra());
        List<Syledex.BKLocation> locations = result.getLocationsFromExtras();
        assertEquals(2, locations.size());
        // Main comes first, and points[3] is the fourth pair in each string: (70,80) for Main and
        // (7,8) for picture.
        assertEquals("Main", locations.get(0).locationName);
        assertEquals(70f, locations.get(0).points[3].x, 0f);
        assertEquals(8f, locations.get(1).points[3].y, 0f);
        assertNull(result.getLocationFromExtras("signature"));
    }

    @Test
    public void aPlaceholderWithoutItsExtraDropsOnlyItselfAndWhatIsGluedToIt() {
        Syledex.Result result = new Syledex.Result();
        result.textualData = "123";
        result.extra = new Syledex.BKKeyValue[] {kv("lot", "L7")};
        // Only the missing placeholder and the space separating it go: "Lot:" stays glued to the
        // filled [lot], and a name with spaces and parentheses still counts as one placeholder.
        assertEquals("123", ResultImageUtils.formatResultText(result, "[barcode_text] [expiry]"));
        assertEquals("Lot:L7", ResultImageUtils.formatResultText(result, "Lot:[lot] [expiry]"));
        assertEquals("123", ResultImageUtils.formatResultText(result, "[barcode_text] [Weight (kg)]"));
    }

    @Test
    public void noExtrasGiveNoLocations() {
        Syledex.Result result = new Syledex.Result();
        // A Result with no extras gives an empty list rather than an exception.
        assertEquals(0, result.getLocationsNamesFromExtra().size());
        assertNull(result.getLocationFromExtras("Main"));
    }
}
