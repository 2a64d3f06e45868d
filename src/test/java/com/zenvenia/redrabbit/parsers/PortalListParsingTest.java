/*
 * Parses portal replies into inspections with the app's own Gson from InspectionApp.createGson, to
 * pin down which reply shapes its adapters accept. A bare array, an object wrapping the array
 * under "response" and a single object all become a one-element list. Nested lists follow the same
 * rules: defects arrive wrapped, the photo arrives as a single object, and a list field holding
 * null reads as an empty list.
 */
package com.zenvenia.redrabbit.parsers;

import com.google.gson.reflect.TypeToken;
import com.zenvenia.redrabbit.AppTestCase;
import com.zenvenia.redrabbit.InspectionApp;
import com.zenvenia.redrabbit.model.Inspection;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PortalListParsingTest extends AppTestCase {

    /**
     * PropertyName becomes the property reference, Defect_APIs wraps two defects under "response",
     * and Photo_APIs is one bare object rather than an array.
     */
    private static final String INSPECTION = "{\"InspectionUUID\":\"i-1\",\"PropertyName\":\"12 Oak Street\","
            + "\"Defect_APIs\":{\"response\":[{\"DefectUUID\":\"d-1\"},{\"DefectUUID\":\"d-2\"}]},"
            + "\"Photo_APIs\":{\"PhotoUUID\":\"p-1\"}}";

    private List<Inspection> parse(String json) {
        // The anonymous TypeToken subclass keeps the generic List<Inspection> type at runtime, so
        // Gson picks the list adapter.
        return InspectionApp.createGson().fromJson(json, new TypeToken<List<Inspection>>() {}.getType());
    }

    @Test
    public void acceptsABareArrayAWrappedArrayAndASingleObject() {
        for (String reply : new String[]{"[" + INSPECTION + "]", "{\"response\":[" + INSPECTION + "]}", INSPECTION}) {
            List<Inspection> inspections = parse(reply);
            assertEquals(1, inspections.size());
            Inspection inspection = inspections.get(0);
            assertEquals("12 Oak Street", inspection.getPropertyReference());
            assertEquals(2, inspection.getDefectList().size());
            assertEquals("p-1", inspection.getImageList().get(0).getPhotoUUID());
        }
    }

    @Test
    public void readsAListFieldHoldingNullAsNoList() {
        Inspection inspection = parse("[{\"InspectionUUID\":\"i-1\",\"InspectionArea_APIs\":null}]").get(0);
        assertEquals("i-1", inspection.getInspectionUUID());
        // Empty rather than null, so callers can iterate the areas without a null check.
        assertTrue(inspection.getChecklistAreas().isEmpty());
    }
}
