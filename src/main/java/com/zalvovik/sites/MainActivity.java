/*
 * Host activity for the React Native app, built on an auto-updater base activity that serves the
 * JS bundle from assets or from a downloaded update. onCreate first seeds the updater's stored
 * version from the bundled metadata, then runs the base setup, then starts Crashlytics. The
 * Crashlytics listener reports a crash from the previous run into CrashlyticsModule's static flag.
 * The remaining overrides configure the updater and register the native packages available to JS.
 * The updater settings cover bundle and metadata asset names, the remote metadata URL, the base
 * for relative download URLs, update type and frequency, and whether progress is shown.
 */
package com.zalvovik.sites;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.BV.LinearGradient.LinearGradientPackage;
import com.aerofs.reactnativeautoupdater.ReactNativeAutoUpdater;
import com.aerofs.reactnativeautoupdater.ReactNativeAutoUpdaterActivity;
import com.aerofs.reactnativeautoupdater.ReactNativeAutoUpdaterPackage;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.crashlytics.android.core.CrashlyticsListener;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.oblador.vectoricons.VectorIconsPackage;

import io.fabric.sdk.android.Fabric;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import org.json.JSONObject;

public class MainActivity extends ReactNativeAutoUpdaterActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Runs before super.onCreate so the stored version is already present when the base class's
    // setup runs.
    preventUselessFirstUpdate();

    super.onCreate(savedInstanceState);

    CrashlyticsListener crashListener = new CrashlyticsListener() {
      @Override
      public void crashlyticsDidDetectCrashDuringPreviousExecution() {
        // A crash from the previous run was detected
        CrashlyticsModule.hasSubmittedCrashReport = true;
      }
    };

    CrashlyticsCore core = new CrashlyticsCore.Builder()
      .listener(crashListener)
      .build();

    // Fabric is started with the custom core so the listener above is attached to this Crashlytics
    // instance.
    Fabric.with(this, new Crashlytics.Builder().core(core).build());
  }


  /**
   * On first launch, stores the version of the bundled metadata as the
   * current one, so the bundled version is not downloaded again.
   */
  private void preventUselessFirstUpdate() {
    SharedPreferences preferences = this.getApplicationContext().getSharedPreferences(
      "React_Native_Auto_Updater_Shared_Preferences",
      Context.MODE_PRIVATE
    );
    String currentVersionStr = preferences.getString(
      "React_Native_Auto_Updater_Stored_Version",
      null
    );
    // A null value means no version has been stored yet, as on a first launch or after app data is
    // cleared. Otherwise the method does nothing.
    if (currentVersionStr == null) {
      SharedPreferences.Editor editor = preferences.edit();

      try {
        // Reads the bundled metadata asset into a buffer sized by available(), then decodes it as
        // UTF-8 JSON.
        InputStream is = getApplicationContext().getAssets().open(getMetadataAssetName());

        int size = is.available();
        byte[] buffer = new byte[size];
        is.read(buffer);
        is.close();
        String json = new String(buffer, "UTF-8");
        JSONObject obj = new JSONObject(json);

        // Only the "version" field is kept. It is written under the same file and key read above,
        // so later launches skip this block.
        editor.putString("React_Native_Auto_Updater_Stored_Version", obj.getString("version"));
        editor.apply();

      } catch(Exception e) {
        // On any failure (missing asset, malformed JSON, no "version" key) nothing is stored, so
        // the next launch tries again.
        e.printStackTrace();
      }
    }
  }


  @Override
  protected String getMainComponentName() {
    return "sitesMobile";
  }

  @Override
  protected boolean getUseDeveloperSupport() {
      // With developer support off, React Native loads the bundle from getBundleAssetName or an
      // update instead of a development server.
      return false;
  }

    @Override
    protected List<ReactPackage> getPackages() {
        // CustomAirMapPackage is the only package constructed with this activity.
        return Arrays.<ReactPackage>asList(
                new LinearGradientPackage(),
                new MainReactPackage(),
                new CustomAirMapPackage(this),
                new ReactNativeAutoUpdaterPackage(),
                new RNCustomPackage(),
                new VectorIconsPackage()
        );
    }

  @Nullable
  @Override
  protected String getBundleAssetName() {
    return "js/main.jsbundle";
  }

  @Override
  protected String getUpdateMetadataUrl() {
    return "https://updates.example/android/metadata.json";
  }

  @Override
  protected String getMetadataAssetName() {
    return "js/metadata.json";
  }

  @Override
  protected String getHostnameForRelativeDownloadURLs() {
    return "https://updates.example/android/";
  }

  @Override
  protected ReactNativeAutoUpdater.ReactNativeAutoUpdaterUpdateType getAllowedUpdateType() {
    // Restricts updates to the PATCH type and checks for them on every launch (EACH_TIME), without
    // showing progress.
    return ReactNativeAutoUpdater.ReactNativeAutoUpdaterUpdateType.PATCH;
  }

  @Override
  protected ReactNativeAutoUpdater.ReactNativeAutoUpdaterFrequency getUpdateFrequency() {
    return ReactNativeAutoUpdater.ReactNativeAutoUpdaterFrequency.EACH_TIME;
  }

  @Override
  protected boolean getShowProgress() {
    return false;
  }
}
