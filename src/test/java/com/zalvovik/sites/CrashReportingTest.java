/*
 * Checks CrashlyticsModule through the log lines under the tag Crashlytics, which Robolectric's
 * ShadowLog records. nonFatals keeps only the lines starting with Non-fatal, so each item it
 * returns is one report. The first test drives the module's static crash flags across two activity
 * starts. The others check which JS errors become reports and what context goes with them.
 */
package com.zalvovik.sites;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.JavaOnlyMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CrashReportingTest {
    /**
     * JUnit makes a new test instance per test, so each test gets its own module over a fresh
     * context.
     */
    private final CrashlyticsModule crashlytics = Bridge.module(Bridge.context(), "CrashlyticsManager");

    /**
     * Carries all four keys of a full error; the second call in the second test leaves out reason.
     */
    private static final JavaOnlyMap JS_ERROR = JavaOnlyMap.of(
        "line", 42, "name", "TypeError", "stack", "render@main.jsbundle", "reason", "x is undefined");

    private static List<ShadowLog.LogItem> nonFatals() {
        List<ShadowLog.LogItem> reports = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Crashlytics")) {
            if (item.msg.startsWith("Non-fatal")) {
                reports.add(item);
            }
        }
        return reports;
    }

    @Test
    public void aCrashInOneRunIsSeenAtTheNextStart() {
        // A new process starts with the module's flags as they are declared.
        CrashlyticsModule.hasSubmittedCrashReport = false;
        // The flags are static, so without this reset, values left by an earlier test would carry
        // into this one.
        CrashlyticsModule.isFirstCrashSubmissionCheck = true;
        List<Object[]> answers = new ArrayList<>();

        MainActivityTest.start();
        crashlytics.checkForCrashSubmission(answers::add);
        // Asked twice in one run. The first answer is false, true; the second answer's second
        // value is false, so the first-check flag is spent after one call.
        crashlytics.checkForCrashSubmission(answers::add);
        // Calls whatever default handler is installed after the start, as an uncaught crash would.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException());
        MainActivityTest.start();
        crashlytics.checkForCrashSubmission(answers::add);

        assertArrayEquals(new Object[] {false, true}, answers.get(0));
        assertEquals(false, answers.get(1)[1]);
        // After the next start, the first value is true: the crash from the earlier run is seen.
        assertEquals(true, answers.get(2)[0]);
    }

    @Test
    public void aFullJsErrorIsReportedAsANonFatalAndAPartialOneIsNot() {
        crashlytics.recordError(JS_ERROR);
        // Without reason, this error is expected to produce no report, so exactly one report
        // remains.
        crashlytics.recordError(JavaOnlyMap.of("line", 7, "name", "TypeError", "stack", "render@main.jsbundle"));

        List<ShadowLog.LogItem> reports = nonFatals();
        assertEquals(1, reports.size());
        // The JS error is mapped onto a stack frame. Name and reason form the class name, the
        // stack with a leading space the method name, JSBundle the file name, and line the line
        // number.
        StackTraceElement frame = reports.get(0).throwable.getStackTrace()[0];
        assertEquals("TypeError: x is undefined", frame.getClassName());
        assertEquals(" render@main.jsbundle", frame.getMethodName());
        assertEquals("JSBundle", frame.getFileName());
        assertEquals(42, frame.getLineNumber());
    }

    @Test
    public void logLinesTheUserAndKeysGoWithTheReport() {
        crashlytics.log("opened the map");
        crashlytics.setUserIdentifier("u-7");
        crashlytics.setUserName("Ana");
        crashlytics.setUserEmail("ana@example.com");
        crashlytics.setBool("premium", true);
        crashlytics.setString("screen", "map");
        crashlytics.setNumber("zoom", 2.5f);
        crashlytics.recordError(JS_ERROR);

        // Everything set before the error is expected in the text of its one report.
        String report = nonFatals().get(0).msg;
        for (String part : List.of("opened the map", "u-7", "Ana", "ana@example.com", "premium=true",
                "screen=map", "zoom=2.5")) {
            assertTrue(report, report.contains(part));
        }
    }
}
