/*
 * Keeps one crash report file in the app's internal files directory and lets the user share it.
 * saveCrashReportToFile overwrites that file with a UTC timestamp, app and build identifiers, the
 * selected event when one exists, and the stack trace. crashReportExists checks for the file, and
 * sendCrashReportViaEmail attaches it through a FileProvider URI to a chooser for a send intent.
 * All three go through getCrashFile, so they read and write the same path.
 */
package com.pelnenix.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class CrashReporter {
    private static CrashReporter instance;

    /**
     * Created on the first call and reused afterwards.
     */
    public static CrashReporter getInstance() {
        if (instance == null) {
            instance = new CrashReporter();
        }
        return instance;
    }

    public void saveCrashReportToFile(Throwable exception) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
        // Both the formatter and the calendar use UTC, so the zone suffix shows UTC whatever the
        // device setting.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String crashDate = "CC App Crash Date: " + sdf.format(Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTime());
        String crashOid = "CC App Oid: " + ApplicationDelegate.getContext().getString(R.string.cc_application_oid);
        String buildEnvironment = "CC Build Environment: " + ApplicationDelegate.getContext().getString(R.string.cc_environment);
        String buildVersion = "CC Build Sha: " + ErrorTracker.loadBuildVersionFromBundle(ApplicationDelegate.getContext());
        String releaseVersion = "CC Release Version: " + ApplicationDelegate.getContext().getString(R.string.cc_release_version);
        String eventOid = "CC Event Oid: " + Event.getSelectedEventOid();

        File outputFile = getCrashFile();

        // Deleting first means the file only ever holds the latest crash.
        if (outputFile.exists()) {
            outputFile.delete();
        }

        if (outputFile.getParentFile() != null && !outputFile.getParentFile().exists()) {
            outputFile.getParentFile().mkdirs();
        }

        // An IOException from createNewFile or the PrintWriter is caught and the method returns
        // without reporting it.
        try {
            outputFile.createNewFile();
            PrintWriter printWriter = new PrintWriter(outputFile);

            printWriter.println(crashDate);
            printWriter.println(crashOid);
            printWriter.println(buildEnvironment);
            printWriter.println(buildVersion);
            printWriter.println(releaseVersion);
            // The event line is written only when the selected event oid is non-empty.
            if (!TextUtils.isEmpty(Event.getSelectedEventOid())) {
                printWriter.println(eventOid);
            }
            // println adds its own line break after the two, leaving blank lines between the
            // header and the stack trace.
            printWriter.println("\n\n");

            exception.printStackTrace(printWriter);
            printWriter.close();
        } catch (IOException e) {
        }
    }

    public boolean crashReportExists() {
        return getCrashFile().exists();
    }

    @NonNull
    private File getCrashFile() {
        return new File(ApplicationDelegate.getContext().getFilesDir(), "crash_report.txt");
    }

    public void sendCrashReportViaEmail() {
        Context context = ApplicationDelegate.getContext();
        Intent sendIntent = new Intent(Intent.ACTION_SEND);

        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { getEmailRecipient() });
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getCrashReportEmailSubject());
        sendIntent.putExtra(Intent.EXTRA_TEXT, getCrashReportEmailBody());
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The read grant lets the receiving app open the attached content URI.
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        File crashFile = getCrashFile();
        // Without a report file the message is still offered, just with no attachment.
        if(crashFile.exists()) {
            Uri fileUri = FileProvider.getUriForFile(context, "com.pelnenix.appy5IfcJo2wk.file.provider", crashFile);
            sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        }

        try {
            // The chooser also gets NEW_TASK, since the context used may not be an activity.
            context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.universal_action_chooser)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch(ActivityNotFoundException ex) {
            // When no app can handle the send, a short toast is shown instead of letting the
            // exception escape.
            Toast.makeText(context, R.string.no_email_app_toast, Toast.LENGTH_SHORT).show();
        }
    }

    protected String getEmailRecipient() {
        String emailRecipient = "app-support@support.example";
        // App-level admins get the report addressed to their own display email; everyone else gets
        // the fixed support address.
        if (User.getInstance().isAdminAtAppLevel()) {
            emailRecipient = User.getInstance().getDisplayEmail();
        }

        return emailRecipient;
    }

    protected String getCrashReportEmailSubject() {
        String appDisplayName = ApplicationDelegate.getContext().getString(R.string.app_display_name);
        // The subject and body resources are format strings filled with the app display name.
        return ApplicationDelegate.getContext().getString(R.string.crash_report_email_subject, appDisplayName);
    }

    protected String getCrashReportEmailBody() {
        String appDisplayName = ApplicationDelegate.getContext().getString(R.string.app_display_name);
        return ApplicationDelegate.getContext().getString(R.string.crash_report_email_body, appDisplayName);
    }
}
