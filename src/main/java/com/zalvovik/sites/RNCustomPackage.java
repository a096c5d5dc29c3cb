/*
 * Registers this package's native pieces with React Native: three native modules built around the
 * shared application context, plus line-chart and bar-chart view managers. No JavaScript modules
 * are exposed.
 */
package com.zalvovik.sites;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RNCustomPackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // A fresh list is built on each call, so each context gets its own module instances.
    List<NativeModule> modules = new ArrayList<>();
    modules.add(new CustomIntentModule(reactContext));
    modules.add(new CrashlyticsModule(reactContext));
    modules.add(new MixpanelModule(reactContext));
    return modules;
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Arrays.<ViewManager>asList(
      new RNLineChartViewManager(),
      new RNBarChartViewManager()
    );
  }

  @Override
  public List<Class<? extends JavaScriptModule>> createJSModules() {
    return Collections.emptyList();
  }
}
