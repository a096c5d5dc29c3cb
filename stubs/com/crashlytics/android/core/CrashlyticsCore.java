// Stand-in for the crash-reporting SDK (Crashlytics), which no registry here serves: a small
// working replacement with only the members that the app calls.
package com.crashlytics.android.core;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.IOException;

/**
 * Records uncaught exceptions, and tells its listener at the next start that the run before
 * crashed.
 */
public class CrashlyticsCore {
    private static final String CRASH_MARKER = "crashlytics-crash-marker";

    private final CrashlyticsListener listener;

    CrashlyticsCore(CrashlyticsListener listener) {
        this.listener = listener;
    }

    /**
     * Unlike CrashlyticsCore, this stub sends no saved reports at start.
     */
    public void start(Context context) {
        final File marker = new File(context.getFilesDir(), CRASH_MARKER);
        if (marker.delete() && listener != null) {
            listener.crashlyticsDidDetectCrashDuringPreviousExecution();
        }

        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                try {
                    marker.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Crashlytics.report("Fatal", throwable);
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                }
            }
        });
    }

    public static class Builder {
        private CrashlyticsListener listener;

        public Builder listener(CrashlyticsListener listener) {
            this.listener = listener;
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore(listener);
        }
    }
}
