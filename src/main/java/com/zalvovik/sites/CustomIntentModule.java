/*
 * Native module "CustomIntentAndroid" that lets JavaScript open an email composer and restart the
 * current activity. sendEmail builds a mailto intent from an optional recipient, subject and HTML
 * body and shows it through a chooser. reload finishes the foreground activity and relaunches it
 * with the intent that originally started it.
 */
package com.zalvovik.sites;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

public class CustomIntentModule extends ReactContextBaseJavaModule {
    Context ctx;

    public CustomIntentModule(ReactApplicationContext reactContext) {
        super(reactContext);
        ctx = reactContext;
    }

    @Override
    public String getName() {
        return "CustomIntentAndroid";
    }

    /**
     * @param map: ReadableMap with the optional keys "to", "subject" and "body"
     */
    @ReactMethod
    public void sendEmail(ReadableMap map) {
        // Any missing key becomes an empty string. An empty map therefore opens a blank composer
        // addressed to plain "mailto:".
        String subject = map.hasKey("subject") ? map.getString("subject") : "";
        String body = map.hasKey("body") ? map.getString("body") : "";
        String to = map.hasKey("to") ? map.getString("to") : "";

        Intent mail = new Intent(Intent.ACTION_SENDTO);
        mail.setType("text/html");
        mail.setData(Uri.parse("mailto:" + to));

        mail.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        // The body is parsed as HTML, so markup is turned into styled text before being handed to
        // the mail app.
        mail.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(body));
        // ctx is the application context, not an Activity. Starting an activity from a
        // non-Activity context requires FLAG_ACTIVITY_NEW_TASK, which is why the chooser gets the
        // flag as well.
        mail.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Intent chooser = Intent.createChooser(mail, "Email:");
        chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(chooser);
    }

    @ReactMethod
    public void reload(){
        // getCurrentActivity returns null when no activity is in the foreground; there is then
        // nothing to reload.
        Activity activity = getCurrentActivity();
        if (activity == null) {
            return;
        }

        // The intent is read before finish() so the activity is relaunched with the same launch
        // intent and extras.
        Intent intent = activity.getIntent();
        activity.finish();
        activity.startActivity(intent);
    }
}
