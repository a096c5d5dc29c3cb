// Plain stand-in for react-native-maps, which draws with Google Play Services maps that no registry
// here serves: only what this app calls, drawing no map.
package com.airbnb.android.react.maps;

import android.app.Activity;
import android.widget.FrameLayout;

import com.facebook.react.uimanager.ThemedReactContext;

/**
 * The map view, here a plain view group.
 */
public class AirMapView extends FrameLayout {
    /**
     * Activity and manager go unused, unlike react-native-maps.
     */
    public AirMapView(ThemedReactContext context, Activity activity, AirMapManager manager) {
        super(context);
    }
}
