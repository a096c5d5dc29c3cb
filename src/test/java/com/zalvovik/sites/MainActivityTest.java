/*
 * Checks MainActivity under Robolectric: what its first start shows and stores, that a stored
 * version survives a later start, and the order and contents of the React packages it returns.
 * start is also used by CrashReportingTest to begin a new run. It sets SoLoader's test mode and
 * then builds the activity through setup. The version tests read the auto-updater's private shared
 * preferences, fetched again before each test.
 */
package com.zalvovik.sites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.ViewGroup;

import com.BV.LinearGradient.LinearGradientPackage;
import com.aerofs.reactnativeautoupdater.ReactNativeAutoUpdaterPackage;
import com.facebook.react.ReactPackage;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.soloader.SoLoader;
import com.oblador.vectoricons.VectorIconsPackage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The auto-updater's preferences file, which the version tests read and write.
     */
    private SharedPreferences preferences;

    @Before
    public void setUp() {
        preferences = RuntimeEnvironment.getApplication().getSharedPreferences(
            "React_Native_Auto_Updater_Shared_Preferences", Context.MODE_PRIVATE);
    }

    static MainActivity start() {
        SoLoader.setInTestMode();
        // setup runs the activity through create, start and resume, so its views are in place when
        // this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void firstLaunchStoresTheBundledVersionAndShowsTheReactRootView() {
        MainActivity activity = start();

        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof ReactRootView);
        // On a first launch, with nothing stored, the bundled version 1.0.0 is expected to be
        // stored.
        assertEquals("1.0.0", preferences.getString("React_Native_Auto_Updater_Stored_Version", null));
    }

    @Test
    public void aLaterLaunchKeepsTheStoredVersion() {
        // commit writes synchronously, so the value is in place before the activity reads it.
        preferences.edit().putString("React_Native_Auto_Updater_Stored_Version", "1.0.3").commit();

        start();

        assertEquals("1.0.3", preferences.getString("React_Native_Auto_Updater_Stored_Version", null));
    }

    @Test
    public void packagesComeInTheirOrderWithTheAppsModulesAndViews() {
        // get without setup only constructs the activity; getPackages is called without any
        // lifecycle step.
        List<ReactPackage> packages = Robolectric.buildActivity(MainActivity.class).get().getPackages();

        // Each position is asserted, since code picks packages by index, as the map test below
        // takes index 2.
        assertEquals(6, packages.size());
        assertTrue(packages.get(0) instanceof LinearGradientPackage);
        assertTrue(packages.get(1) instanceof MainReactPackage);
        assertTrue(packages.get(2) instanceof CustomAirMapPackage);
        assertTrue(packages.get(3) instanceof ReactNativeAutoUpdaterPackage);
        assertTrue(packages.get(4) instanceof RNCustomPackage);
        assertTrue(packages.get(5) instanceof VectorIconsPackage);

        ReactApplicationContext context = Bridge.context();
        List<String> names = new ArrayList<>();
        for (NativeModule module : packages.get(4).createNativeModules(context)) {
            names.add(module.getName());
        }
        for (ViewManager manager : packages.get(4).createViewManagers(context)) {
            names.add(manager.getName());
        }
        // Module names come first, then view manager names, each in the package's own order.
        assertEquals(List.of("CustomIntentAndroid", "CrashlyticsManager", "MixpanelManager",
            "RNLineChartView", "RNBarChartView"), names);
    }

    @Test
    public void theMapPackageHandsOutCustomAirMapViews() {
        ReactPackage maps = Robolectric.buildActivity(MainActivity.class).get().getPackages().get(2);

        for (ViewManager manager : maps.createViewManagers(Bridge.context())) {
            if (manager.getName().equals("AIRMap")) {
                // The AIRMap manager must hand out CustomAirMapView, which shows the package at
                // index 2 builds CustomAirMapManager.
                assertTrue(manager.createView(Bridge.themedContext(), null) instanceof CustomAirMapView);
                return;
            }
        }
        // Reached only when no manager returns the name AIRMap.
        fail("no AIRMap manager");
    }
}
