/*
 * Holds one copied inspection in the private preference file "InspectionClipboard" so that a later
 * inspection can take its data. addToClipboard overwrites the five stored fields, clearClipboard
 * empties them, and getClipboardEntry reads them back. hasUsableClipboardEntry decides whether the
 * stored copy may be pasted into a given inspection.
 */
package com.zenvenia.redrabbit.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvenia.redrabbit.model.Inspection;
import com.zenvenia.redrabbit.model.InspectionClipboardEntry;

public class InspectionCopyHelper {

    private static SharedPreferences getClipboardPrefs(Context context){
        return context.getSharedPreferences("InspectionClipboard", 0);
    }

    public static void addToClipboard(Context context, Inspection inspection){
        SharedPreferences prefs = getClipboardPrefs(context);

        SharedPreferences.Editor editor = prefs.edit();

        // Each put replaces the previous value, so the clipboard holds at most one inspection;
        // apply writes in the background.
        editor.putString("InspectionUUID", inspection.getInspectionUUID());
        editor.putString("PropertyUUID", inspection.getPropertyUUID());
        editor.putString("PropertyRef", inspection.getPropertyReference());
        editor.putString("InspectionType", inspection.getType());
        editor.putLong("InspectionDate", inspection.getInspectionDate());

        editor.apply();

    }

    public static void clearClipboard(Context context){
        SharedPreferences prefs = getClipboardPrefs(context);

        SharedPreferences.Editor editor = prefs.edit();

        editor.clear();

        editor.apply();

    }

    public static InspectionClipboardEntry getClipboardEntry(Context context){

        SharedPreferences prefs = getClipboardPrefs(context);

        String inspectionUUID = prefs.getString("InspectionUUID",null);
        String propertyUUID = prefs.getString("PropertyUUID",null);
        String propertyRef = prefs.getString("PropertyRef",null);
        String type = prefs.getString("InspectionType",null);
        // On an empty clipboard the entry gets null strings and a date of 0.
        long inspectionDate = prefs.getLong("InspectionDate",0);

        return new InspectionClipboardEntry(inspectionUUID,
                propertyUUID,propertyRef,type,
                inspectionDate);
    }

    /**
     * True only when the property matches the copied one ignoring case, the destination is a
     * different inspection, and its date is later than the copied date. An empty clipboard gives
     * false because equalsIgnoreCase(null) is false. propertyUUID and destinationInspection must
     * be non-null. Example: copied date 1000 and destination date 1000 give false.
     */
    public static boolean hasUsableClipboardEntry(Context context, String propertyUUID, String destinationInspection, long destinationDate){
        return propertyUUID.equalsIgnoreCase( getClipboardPrefs(context).getString("PropertyUUID",null)) &&
                !(destinationInspection.equalsIgnoreCase(getClipboardPrefs(context).getString("InspectionUUID",null))) &&
                destinationDate > getClipboardPrefs(context).getLong("InspectionDate", 0);
    }


}
