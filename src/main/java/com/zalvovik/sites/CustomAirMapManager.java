/*
 * Map view manager that keeps the Activity it was built with and returns CustomAirMapView
 * instances in place of the base map view. Everything else is inherited from AirMapManager and its
 * marker, polyline, polygon and circle managers.
 */
package com.zalvovik.sites;

import android.app.Activity;

import com.airbnb.android.react.maps.AirMapCircleManager;
import com.airbnb.android.react.maps.AirMapManager;
import com.airbnb.android.react.maps.AirMapMarkerManager;
import com.airbnb.android.react.maps.AirMapPolygonManager;
import com.airbnb.android.react.maps.AirMapPolylineManager;
import com.airbnb.android.react.maps.AirMapView;
import com.facebook.react.uimanager.ThemedReactContext;

public class CustomAirMapManager extends AirMapManager {
    Activity reactActivity;

    public CustomAirMapManager(Activity ctx, AirMapMarkerManager markerManager,
                         AirMapPolylineManager polylineManager,
                         AirMapPolygonManager polygonManager,
                               AirMapCircleManager circleManager) {
        super(ctx, markerManager, polylineManager, polygonManager, circleManager);
        this.reactActivity = ctx;
    }

    @Override
    protected AirMapView createViewInstance(ThemedReactContext context) {
        // The base class's view is built and discarded. The view actually returned gets the stored
        // Activity and this manager.
        super.createViewInstance(context);
        return new CustomAirMapView(context, reactActivity, this);
    }
}
