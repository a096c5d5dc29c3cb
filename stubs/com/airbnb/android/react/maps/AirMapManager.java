// Plain stand-in for react-native-maps, which draws with Google Play Services maps that no registry
// here serves: only what this app calls, drawing no map.
package com.airbnb.android.react.maps;

import android.app.Activity;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;

public class AirMapManager extends ViewGroupManager<AirMapView> {
    private final Activity activity;

    public AirMapManager(Activity activity, AirMapMarkerManager markerManager,
                         AirMapPolylineManager polylineManager,
                         AirMapPolygonManager polygonManager,
                         AirMapCircleManager circleManager) {
        this.activity = activity;
    }

    @Override
    public String getName() {
        return "AIRMap";
    }

    @Override
    protected AirMapView createViewInstance(ThemedReactContext context) {
        return new AirMapView(context, activity, this);
    }
}
