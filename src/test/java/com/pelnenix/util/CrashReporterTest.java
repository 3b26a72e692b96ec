/*
 * Robolectric tests for CrashReporter. They fire the default uncaught-exception handler and check
 * the single crash file it writes in the app's files directory. They also capture the chooser
 * intent from sendCrashReportViaEmail to check the recipient, subject, body and attachment. Event
 * and User are shared singletons, so tearDown resets them after each test.
 */
package com.pelnenix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {

    private final Application application = (Application) ApplicationDelegate.getContext();

    @After
    public void tearDown() {
        // These singletons outlive a single test, so leftover event or admin state would change
        // later reports and recipients.
        Event.setSelectedEventOid(null);
        User.getInstance().setAdminAtAppLevel(false);
        User.getInstance().setDisplayEmail(null);
    }

    private static void crash(String message) {
        // Calls the process-wide default handler directly, which runs the crash path without
        // ending the test thread.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException(message));
    }

    private List<String> report() throws Exception {
        return Files.readAllLines(new File(application.getFilesDir(), "crash_report.txt").toPath());
    }

    private Intent sentEmail() {
        // The reporter wraps its send intent in a chooser, so this unwraps one level and checks
        // both actions.
        Intent chooser = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    @Test
    public void uncaughtExceptionSavesTheLatestReport() throws Exception {
        // Each test starts with a fresh app files directory, so no report exists yet.
        assertFalse(CrashReporter.getInstance().crashReportExists());

        crash("first");
        assertTrue(CrashReporter.getInstance().crashReportExists());
        List<String> lines = report();
        assertTrue(lines.get(0).startsWith("CC App Crash Date: "));
        // With no event selected, indices 5 to 7 are blank and the exception line sits at index 8.
        assertEquals(List.of("CC App Oid: local-application", "CC Build Environment: development", "CC Build Sha: local-build",
                "CC Release Version: 1.0.0", "", "", ""), lines.subList(1, 8));
        assertEquals("java.lang.IllegalStateException: first", lines.get(8));

        Event.setSelectedEventOid("e7");
        crash("second");
        lines = report();
        // Selecting an event fills index 5 and shifts the rest down one, so the exception moves
        // from index 8 to index 9.
        assertEquals("CC Event Oid: e7", lines.get(5));
        assertEquals("java.lang.IllegalStateException: second", lines.get(9));
        // The second crash overwrites the file instead of appending to it.
        assertFalse(lines.contains("java.lang.IllegalStateException: first"));
    }

    @Test
    public void sendsTheReportByEmail() {
        // With no saved report and no admin user, the default recipient is used and there is no
        // attachment.
        CrashReporter.getInstance().sendCrashReportViaEmail();
        Intent send = sentEmail();
        assertArrayEquals(new String[] { "app-support@support.example" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Bearing crash report", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("The attached crash report is from Bearing.", send.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

        // A saved report plus an app-level admin switches the recipient to the admin's email and
        // attaches the file through a content URI.
        CrashReporter.getInstance().saveCrashReportToFile(new IllegalStateException("crash"));
        User.getInstance().setAdminAtAppLevel(true);
        User.getInstance().setDisplayEmail("admin@example.com");
        CrashReporter.getInstance().sendCrashReportViaEmail();
        send = sentEmail();
        assertArrayEquals(new String[] { "admin@example.com" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        Uri attachment = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.pelnenix.appy5IfcJo2wk.file.provider", attachment.getAuthority());

        // Makes startActivity fail when no activity resolves, so the reporter shows a toast
        // instead.
        shadowOf(application).checkActivities(true);
        CrashReporter.getInstance().sendCrashReportViaEmail();
        assertEquals("No email app is installed", ShadowToast.getTextOfLatestToast());
    }
}
