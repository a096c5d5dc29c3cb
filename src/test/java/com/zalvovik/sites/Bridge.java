/*
 * Builds the contexts and typed maps that React Native's bridge gives native code, so tests can
 * drive modules and view managers without a running app. context wraps the Robolectric application
 * as it is. themedContext puts SoLoader in test mode and attaches a proxy CatalystInstance. module
 * and viewManager find RNCustomPackage's products by getName and fail with the name as the message
 * when nothing matches. Each lookup builds a new package, so every call returns a fresh instance.
 */
package com.zalvovik.sites;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.soloader.SoLoader;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * What React Native's bridge hands the native side, for tests: its contexts, and maps that answer
 * getType as the bridge's maps do.
 */
final class Bridge {
    /**
     * No CatalystInstance is attached here; module and viewManager use it as it comes.
     */
    static ReactApplicationContext context() {
        return new ReactApplicationContext(RuntimeEnvironment.getApplication());
    }

    /** A themed context over a CatalystInstance that answers nothing, as view managers get it. */
    static ThemedReactContext themedContext() {
        SoLoader.setInTestMode();
        ReactApplicationContext context = context();
        // Every proxied method returns null, with two exceptions. A method returning
        // ReactQueueConfiguration gets a second proxy whose methods all return null. A method
        // returning a primitive boolean gets false, because a null return cannot be unboxed for
        // it.
        context.initializeWithInstance((CatalystInstance) Proxy.newProxyInstance(
            Bridge.class.getClassLoader(), new Class<?>[] {CatalystInstance.class},
            (proxy, method, args) -> method.getReturnType() == ReactQueueConfiguration.class
                ? Proxy.newProxyInstance(Bridge.class.getClassLoader(),
                    new Class<?>[] {ReactQueueConfiguration.class}, (queues, m, a) -> null)
                : method.getReturnType() == boolean.class ? false : null));
        // The one context serves as both the base context and the React application context.
        return new ThemedReactContext(context, context);
    }

    @SuppressWarnings("unchecked")
    static <T extends NativeModule> T module(ReactApplicationContext context, String name) {
        // A new package per lookup, so two calls with the same name give two different module
        // objects.
        for (NativeModule module : new RNCustomPackage().createNativeModules(context)) {
            if (module.getName().equals(name)) {
                // The cast is unchecked, so asking for the wrong T fails with ClassCastException
                // in the caller, not here.
                return (T) module;
            }
        }
        throw new AssertionError(name);
    }

    @SuppressWarnings("unchecked")
    static <T extends ViewManager> T viewManager(String name) {
        // Uses a plain context, not the themed one, since only the managers' names are needed.
        for (ViewManager manager : new RNCustomPackage().createViewManagers(context())) {
            if (manager.getName().equals(name)) {
                return (T) manager;
            }
        }
        throw new AssertionError(name);
    }

    /** A map from keys and values that, like the bridge's maps, tells the type of each value. */
    static ReadableMap typedMap(Object... keysAndValues) {
        Map<String, Object> values = new HashMap<>();
        // Reads the arguments as key, value pairs. An odd count makes keysAndValues[i + 1] throw
        // ArrayIndexOutOfBoundsException, and a key that is not a String fails the cast.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            values.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        JavaOnlyMap map = new JavaOnlyMap() {
            @Override
            public ReadableType getType(String name) {
                Object value = values.get(name);
                // Boolean and Number are tested before String. Anything that matches none of them,
                // a JavaOnlyMap included, reports Map. An absent key reports Null too. For
                // example, 2.5 gives Number, and a null value gives Null.
                return value == null ? ReadableType.Null
                    : value instanceof Boolean ? ReadableType.Boolean
                    : value instanceof Number ? ReadableType.Number
                    : value instanceof String ? ReadableType.String
                    : value instanceof ReadableArray ? ReadableType.Array : ReadableType.Map;
            }
        };
        // merge puts the values into the map for its getters, while getType answers from the
        // separate values copy built above.
        map.merge(JavaOnlyMap.of(keysAndValues));
        return map;
    }
}
