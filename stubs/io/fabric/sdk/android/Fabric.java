// Stand-in for the crash-reporting SDK (Fabric), which no registry here serves: a small working
// replacement with only the members that the app calls.
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

/**
 * Starts the given kits for the app.
 */
public class Fabric {
    public static void with(Context context, Crashlytics... kits) {
        for (Crashlytics kit : kits) {
            kit.core.start(context);
        }
    }
}
