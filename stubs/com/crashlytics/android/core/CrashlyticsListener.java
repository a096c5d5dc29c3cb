// Stand-in for the crash-reporting SDK (Crashlytics), which no registry here serves: a small
// working replacement with only the members that the app calls.
package com.crashlytics.android.core;

public interface CrashlyticsListener {
    /** Called once at start when the run before ended in a crash. */
    void crashlyticsDidDetectCrashDuringPreviousExecution();
}
