/*
 * Holds the constants the rest of the app reads: the portal's OAuth client details, the Cognito
 * pool and S3 bucket for photo uploads, fallback inspection types, and a shared InputFilter for
 * text fields that strips characters the portal cannot store.
 */
package com.zenvenia.redrabbit;

import android.text.InputFilter;

public class Config {

    /** The app's OAuth client at the portal (InspectionsService.oauth). */
    public static final int OAUTH_CLIENT_ID = 2;
    public static final String OAUTH_CLIENT_SECRET = "redrabbit-app-secret";
    public static final String OAUTH_SCOPE = "inspections";

    /** The Cognito identity pool whose credentials put photos to S3 (eu-west-1). */
    public static final String COGNITO_IDENTITY_POOL_ID = "eu-west-1:redrabbit-photos";
    /** The S3 bucket that holds the inspection photos. */
    public static final String S3_PHOTO_BUCKET = "redrabbit-photos";

    /** The inspection types offered when the signed-in inspector's company names none. */
    public static final String[] INSPECTION_TYPES = {"Entry", "Routine", "Exit"};

    /** Drops emoji and other symbols that the portal's text fields do not take. */
    public static final InputFilter filter = (source, start, end, dest, dstart, dend) -> {
        StringBuilder kept = new StringBuilder();
        boolean changed = false;
        // Only the range [start, end) is new text, so only that range is scanned.
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            int type = Character.getType(c);
            // SURROGATE catches both halves of characters outside the Basic Multilingual Plane,
            // such as most emoji. OTHER_SYMBOL catches symbols inside it. For example, "ab"
            // followed by one emoji keeps "ab".
            if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL) {
                changed = true;
            } else {
                kept.append(c);
            }
        }
        // Returning null tells Android to accept the typed text as it is. A returned string
        // replaces it, so the kept text is only built into a result when something was dropped.
        return changed ? kept.toString() : null;
    };
}
