/*
 * Reads one row of experiment flags from a content provider whose authority is the app's package
 * name plus a fixed suffix, and returns them as a pipe-joined string or an empty string. The
 * single static method first resolves the provider through the package manager and rejects it if
 * it belongs to another package, then queries three integer columns and formats the first row.
 * Every failure path, including any thrown error, yields the empty result, and logging happens
 * only when needLog is true.
 */
package com.privotix.sdk.google;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class SidekickExperimentInfoReader {

    private static final String TAG = "SidekickExperimentInfo";
    private static final String EMPTY_RESULT = "";

    private static final String AUTHORITY_SUFFIX = ".gpdeku.contentprovider0";

    private static final String URI_PATH = "sidekickexperimentdata";

    private static final String COL_IN_TREATMENT = "in_treatment";
    private static final String COL_IN_CONTROL = "in_control";
    private static final String COL_SIDEKICK_RENDERED = "sidekick_rendered";
    private static final String SEPARATOR = "|";

    private static final String[] PROJECTION = {
            COL_IN_TREATMENT,
            COL_IN_CONTROL,
            COL_SIDEKICK_RENDERED
    };

    /**
     * Only the static method is used, so no instances can be created.
     */
    private SidekickExperimentInfoReader() { }

    /**
     * The context must be non-null: the call on the next line runs before the try block, so a null
     * context throws out of this method instead of returning empty.
     */
    public static String ReadContentProvider(Context context, boolean needLog) {
        ContentResolver resolver = context.getContentResolver();
        try {
            String authority = context.getPackageName() + AUTHORITY_SUFFIX;
            PackageManager manager = context.getPackageManager();
            ProviderInfo info = manager.resolveContentProvider(authority, 0);

            if (info == null) {
                if (needLog) {
                    Log.w(TAG, "No provider found for authority: " + authority);
                }
                return EMPTY_RESULT;
            } else {
                // Only trust a provider that belongs to this app's own package
                String providerPackageName = info.packageName;
                if (!context.getPackageName().equals(providerPackageName)) {
                    if (needLog) {
                        Log.e(TAG, "ReadContentProvider, Unexpected provider package for "
                                + authority
                                + ": " + providerPackageName
                                + ". Expected: " + context.getPackageName()
                                + ". Returning empty result.");
                    }
                    return EMPTY_RESULT;
                }
            }

            // The URI is built from the same package-plus-suffix authority checked above, so the
            // provider that passed the package check is the one queried.
            Uri uri = Uri.parse("content://" + context.getPackageName()
                    + AUTHORITY_SUFFIX + "/" + URI_PATH);
            Cursor cursor = resolver.query(uri, PROJECTION, null, null, null);

            if (cursor == null) {
                if (needLog) {
                    Log.i(TAG, "ReadContentProvider, Query returned null cursor for " + uri);
                }
                return EMPTY_RESULT;
            }

            try {
                // Only the first row is read and any further rows are ignored; an empty cursor
                // falls through to the final empty return.
                if (cursor.moveToFirst()) {
                    // A missing column throws IllegalArgumentException here; the finally still
                    // closes the cursor and the outer catch turns it into the empty result.
                    int inTreatmentIdx = cursor.getColumnIndexOrThrow(COL_IN_TREATMENT);
                    int inControlIdx = cursor.getColumnIndexOrThrow(COL_IN_CONTROL);
                    int sidekickRenderedIdx = cursor.getColumnIndexOrThrow(
                            COL_SIDEKICK_RENDERED);

                    int inTreatment = cursor.getInt(inTreatmentIdx);
                    int inControl = cursor.getInt(inControlIdx);
                    int sidekickRendered = cursor.getInt(sidekickRenderedIdx);

                    // For column values 1, 0 and 1 this returns "1|0|1".
                    return inTreatment + SEPARATOR
                            + inControl + SEPARATOR
                            + sidekickRendered;
                } else {
                    if (needLog) {
                        Log.i(TAG, "ReadContentProvider, No data found at " + uri);
                    }
                }
            } finally {
                cursor.close();
            }
        } catch (Throwable t) {
            if (needLog) {
                Log.e(TAG, "ReadContentProvider, Error querying content provider", t);
            }
        }
        return EMPTY_RESULT;
    }
}
