// Stand-in for the crash-reporting SDK (Crashlytics), which no registry here serves: a small
// working replacement with only the members that the app calls.
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the user, the keys and the log lines of this run, and writes them with each reported
 * exception to the Android log.
 */
public class Crashlytics {
    private static final String TAG = "Crashlytics";

    private static final Map<String, String> keys = new LinkedHashMap<>();
    private static final List<String> logLines = new ArrayList<>();
    private static String userIdentifier;
    private static String userName;
    private static String userEmail;

    public final CrashlyticsCore core;

    Crashlytics(CrashlyticsCore core) {
        this.core = core;
    }

    public static synchronized void log(String message) {
        // Grows without limit here, unlike Crashlytics, which caps its log.
        logLines.add(message);
    }

    public static synchronized void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public static synchronized void setUserName(String name) {
        userName = name;
    }

    public static synchronized void setUserEmail(String email) {
        userEmail = email;
    }

    public static void setBool(String key, boolean value) {
        setString(key, String.valueOf(value));
    }

    public static void setFloat(String key, float value) {
        setString(key, String.valueOf(value));
    }

    public static synchronized void setString(String key, String value) {
        keys.put(key, value);
    }

    public static void logException(Throwable throwable) {
        report("Non-fatal", throwable);
    }

    /** Writes one report: its kind, the user, the keys and the log lines, with the stack trace. */
    public static synchronized void report(String kind, Throwable throwable) {
        // Writes only to the Android log; Crashlytics uploads reports.
        Log.e(TAG, kind + "\nuser: " + userIdentifier + ", " + userName + ", " + userEmail
            + "\nkeys: " + keys + "\nlog: " + logLines, throwable);
    }

    public static class Builder {
        private CrashlyticsCore core;

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(core);
        }
    }
}
