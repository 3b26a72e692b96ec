package com.pelnenix.bearing.client;

import android.app.Application;
import android.content.Context;

import com.pelnenix.util.CrashReporter;

/**
 * The app's Application, named in the manifest. It keeps the application context for the code
 * that has none of its own, and saves a crash report for each uncaught exception.
 */
public class ApplicationDelegate extends Application {

    private static Context context;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();

        // The report is saved first; the handler set before this one still gets the exception.
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable exception) {
                CrashReporter.getInstance().saveCrashReportToFile(exception);
                if (previousHandler != null) {
                    previousHandler.uncaughtException(thread, exception);
                }
            }
        });
    }
}
