package com.zalvovik.sites;

import android.app.Activity;

import com.airbnb.android.react.maps.AirMapManager;
import com.airbnb.android.react.maps.AirMapView;
import com.facebook.react.uimanager.ThemedReactContext;

/**
 * The map view that CustomAirMapManager hands out, made with the activity.
 */
public class CustomAirMapView extends AirMapView {
    /**
     * Adds nothing to AirMapView; MainActivityTest checks that the AIRMap manager hands out this
     * type.
     */
    public CustomAirMapView(ThemedReactContext context, Activity activity, AirMapManager manager) {
        super(context, activity, manager);
    }
}
