/*
 * Builds the React Native view managers for maps and offers no native or JavaScript modules. It
 * keeps the activity given to the constructor for every later call to createViewManagers. Each
 * call makes a new marker, polyline, polygon and circle manager, then a CustomAirMapManager built
 * from the activity and those same four, and returns all five.
 */
package com.zalvovik.sites;

import android.app.Activity;

import com.airbnb.android.react.maps.AirMapCircleManager;
import com.airbnb.android.react.maps.AirMapMarkerManager;
import com.airbnb.android.react.maps.AirMapPolygonManager;
import com.airbnb.android.react.maps.AirMapPolylineManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registers the map view managers, with CustomAirMapManager as the map; no modules.
 */
public class CustomAirMapPackage implements ReactPackage {
    /**
     * Kept from construction and handed to each map manager this package builds, so all of them
     * share one activity.
     */
    private final Activity activity;

    public CustomAirMapPackage(Activity activity) {
        this.activity = activity;
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    @Override
    public List<Class<? extends JavaScriptModule>> createJSModules() {
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        AirMapMarkerManager markerManager = new AirMapMarkerManager();
        AirMapPolylineManager polylineManager = new AirMapPolylineManager();
        AirMapPolygonManager polygonManager = new AirMapPolygonManager();
        AirMapCircleManager circleManager = new AirMapCircleManager();
        // The map manager gets the same four instances that are returned beside it, not copies.
        CustomAirMapManager mapManager = new CustomAirMapManager(
            activity, markerManager, polylineManager, polygonManager, circleManager);

        // The explicit type argument makes this a List<ViewManager> rather than a list of whatever
        // type Java would infer from the five managers.
        return Arrays.<ViewManager>asList(
            mapManager, markerManager, polylineManager, polygonManager, circleManager);
    }
}
