/*
 * Bridges analytics calls from JavaScript, registered as "MixpanelManager", to a Mixpanel
 * instance. sharedInstanceWithToken must be called first. Until then the instance field is null
 * and track, identify, set, flush and setEventProp silently do nothing. The module registers
 * itself as a lifecycle listener so queued events are flushed whenever the host pauses or is
 * destroyed. Event properties from JS are converted to a JSONObject by parseProps, which keeps
 * only scalar values.
 */
package com.zalvovik.sites;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONException;
import org.json.JSONObject;

public class MixpanelModule extends ReactContextBaseJavaModule implements LifecycleEventListener {
    /**
     * Null until a token has been supplied. Every bridged method and the lifecycle flush check it
     * first.
     */
    MixpanelAPI mixpanel = null;
    ReactApplicationContext ctx;

    public MixpanelModule(ReactApplicationContext reactContext) {
        super(reactContext);

        // Registering in the constructor means the pause and destroy flushes cover the module's
        // whole lifetime.
        reactContext.addLifecycleEventListener(this);
        this.ctx = reactContext;
    }

    @Override
    public String getName() {
        return "MixpanelManager";
    }

    @Override
    public void onHostResume() {
        // Do nothing
    }

    @Override
    public void onHostPause() {
        // Pausing reuses the destroy path, so pending events are flushed each time the app leaves
        // the foreground.
        onHostDestroy();
    }

    @Override
    public void onHostDestroy() {
        if (mixpanel != null) {
            mixpanel.flush();
        }
    }

    /**
     * Initializes Mixpanel; other calls do nothing until this has been called
     */
    @ReactMethod
    public void sharedInstanceWithToken(String token) {
        // A later call replaces the held instance with the one for the new token.
        this.mixpanel = MixpanelAPI.getInstance(this.ctx, token);
    }

    @ReactMethod
    public void track(String event, ReadableMap properties) throws JSONException {
        if(mixpanel != null) {
            // A null properties map sends the event without properties rather than an empty
            // object.
            if (properties == null) {
                mixpanel.track(event);
            } else {
                mixpanel.track(event, parseProps(properties));
            }
        }
    }

    @ReactMethod
    public void identify(String uniqueId) {
        if (mixpanel != null) {
            // The same id is applied to both events and the People profile, so later set() calls
            // update that user's profile.
            mixpanel.identify(uniqueId);
            mixpanel.getPeople().identify(uniqueId);
        }
    }

    @ReactMethod
    public void set(String parameterKey, String value) {
        if(mixpanel != null) {
            this.mixpanel.getPeople().set(parameterKey, value);
        }
    }

    @ReactMethod
    public void flush() {
        if(mixpanel != null) {
            mixpanel.flush();
        }
    }

    /**
     * Sets a super property for all events
     */
    @ReactMethod
    public void setEventProp(String key, String value) throws JSONException {
        if(mixpanel != null) {
            // Each call registers a one-key object. Super properties are added to those already
            // registered, and a repeated key takes the newer value.
            JSONObject superProps = new JSONObject();
            superProps.put(key, value);
            mixpanel.registerSuperProperties(superProps);
        }
    }

    /**
     * Copies each top-level scalar entry into a JSONObject. For example, {count: 3, tags: ["a"],
     * ok: true, x: null} becomes {"count": 3.0, "ok": true, "x": null}.
     */
    private JSONObject parseProps(ReadableMap properties) throws JSONException {
        JSONObject mixpanelProperties = new JSONObject();
        ReadableMapKeySetIterator it = properties.keySetIterator();
        String key;
        while(it.hasNextKey()) {
            key = it.nextKey();
            ReadableType t = properties.getType(key);

            switch(t) {
                // Nested maps and arrays are dropped entirely, not flattened.
                case Map:
                case Array:
                    break;
                case Number:
                    // Every number is read as a double, so an integer 3 is sent as 3.0.
                    mixpanelProperties.put(key, properties.getDouble(key));
                    break;
                case String:
                    mixpanelProperties.put(key, properties.getString(key));
                    break;
                case Boolean:
                    mixpanelProperties.put(key, properties.getBoolean(key));
                    break;
                case Null:
                    mixpanelProperties.put(key, JSONObject.NULL);
                    break;
                default:
                    break;
            }
        }
        return mixpanelProperties;
    }
}
