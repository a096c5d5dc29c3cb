/*
 * Exposes crash reporting to JavaScript as "CrashlyticsManager". JS can ask whether a crash from
 * the previous run was detected, report JS errors as Crashlytics exceptions, add log lines, and
 * attach the user's identity and custom key values. The two static flags are state shared with
 * MainActivity, whose Crashlytics listener sets hasSubmittedCrashReport.
 * isFirstCrashSubmissionCheck tells JS whether this is the first query since the process started.
 */
package com.zalvovik.sites;

import com.crashlytics.android.Crashlytics;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

public class CrashlyticsModule extends ReactContextBaseJavaModule {

    public CrashlyticsModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "CrashlyticsManager";
    }

    /**
     * Static so that the listener created in MainActivity.onCreate can set it without a module
     * instance. Nothing in this class resets it.
     */
    static boolean hasSubmittedCrashReport = false;
    // Cleared by the first call to checkForCrashSubmission
    static boolean isFirstCrashSubmissionCheck = true;

    @ReactMethod
    public void checkForCrashSubmission(Callback callback) {
        // The callback receives (crash detected, first check). For example, after a crash the
        // first call yields (true, true) and later calls yield (true, false).
        callback.invoke(
            CrashlyticsModule.hasSubmittedCrashReport,
            CrashlyticsModule.isFirstCrashSubmissionCheck
        );
        CrashlyticsModule.isFirstCrashSubmissionCheck = false;
    }

    @ReactMethod
    public void recordError(ReadableMap error) {
        // An error is logged only when all four keys are present. A map missing any of them
        // records nothing, but its isFatal flag is still honoured.
        if (error.hasKey("line") && error.hasKey("name") && error.hasKey("stack") && error.hasKey("reason")) {
            Crashlytics.logException(new JavaScriptError(error));
        }
        if (error.hasKey("isFatal") && error.getBoolean("isFatal")) {
            // A fatal JS error ends the process with status 0 right after the logging step above.
            System.exit(0);
        }
    }

    @ReactMethod
    public void log(String message) {
        Crashlytics.log(message);
    }

    @ReactMethod
    public void setUserIdentifier(String userIdentifier) {
        Crashlytics.setUserIdentifier(userIdentifier);
    }

    @ReactMethod
    public void setUserName(String userName) {
        Crashlytics.setUserName(userName);
    }

    @ReactMethod
    public void setUserEmail(String userEmail) {
        Crashlytics.setUserEmail(userEmail);
    }

    @ReactMethod
    public void setBool(String key, Boolean boolVal) {
        Crashlytics.setBool(key, boolVal);
    }

    @ReactMethod
    public void setString(String key, String stringVal) {
        Crashlytics.setString(key, stringVal);
    }

    @ReactMethod
    public void setNumber(String key, Float number) {
        Crashlytics.setFloat(key, number);
    }


    /**
     * Carries the JS error as a Throwable with one synthetic stack frame. The class name is "name:
     * reason", the method is the JS stack prefixed by a space, the file is "JSBundle" and the line
     * number is the JS line. getInt and getString rely on recordError having checked the keys.
     */
    private class JavaScriptError extends Throwable {
        JavaScriptError(ReadableMap error) {
            int line = error.getInt("line");
            String name = error.getString("name");
            String stack = error.getString("stack");
            String reason = error.getString("reason");

            setStackTrace(new StackTraceElement[] {
                new StackTraceElement(name + ": " + reason, " " + stack, "JSBundle", line)
            });
        }
    }
}
