// Plain stand-in for react-native-maps, which draws with Google Play Services maps that no registry
// here serves: only what this app calls, drawing no map.
package com.airbnb.android.react.maps;

import android.view.View;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;

public class AirMapCircleManager extends SimpleViewManager<View> {
    @Override
    public String getName() {
        return "AIRMapCircle";
    }

    @Override
    protected View createViewInstance(ThemedReactContext context) {
        // Plain View; react-native-maps makes an AirMapCircle.
        return new View(context);
    }
}
