/*
 * Tests the reader against rows inserted through the app's content resolver, at the package's
 * gpdeku.contentprovider0 authority and the sidekickexperimentdata path. A full row comes back as
 * its three flags joined by |. Every failure case gives an empty string rather than an exception.
 */
package com.privotix.sdk.google;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentValues;
import android.content.ContextWrapper;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SidekickExperimentInfoReaderTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void insert(Integer... flags) {
        String[] columns = {"in_treatment", "in_control", "sidekick_rendered"};
        ContentValues row = new ContentValues();
        // Only the first flags.length columns are set, so insert(1, 0) leaves sidekick_rendered
        // out of the row.
        for (int i = 0; i < flags.length; i++) row.put(columns[i], flags[i]);
        app.getContentResolver().insert(Uri.parse("content://" + app.getPackageName()
                + ".gpdeku.contentprovider0/sidekickexperimentdata"), row);
    }

    @Test
    public void readsTheFirstRow() {
        insert(1, 0, 1);
        // Flags 1, 0, 1 in column order give "1|0|1".
        assertEquals("1|0|1", SidekickExperimentInfoReader.ReadContentProvider(app, true));
    }

    @Test
    public void anyFailureGivesAnEmptyResult() {
        // Each of these three cases is expected to give "": no row yet, a row lacking a column,
        // and a context that reports another package name.
        assertEquals("", SidekickExperimentInfoReader.ReadContentProvider(app, true));
        insert(1, 0);
        assertEquals("", SidekickExperimentInfoReader.ReadContentProvider(app, true));
        // Only getPackageName differs from the app, so the reader builds its URI with an authority
        // that no provider in this app registers.
        ContextWrapper otherApp = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.example.other";
            }
        };
        assertEquals("", SidekickExperimentInfoReader.ReadContentProvider(otherApp, true));
    }
}
