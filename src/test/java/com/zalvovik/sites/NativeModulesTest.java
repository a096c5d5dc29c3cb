/*
 * Checks the app's own native modules under Robolectric: CustomIntentModule's email and reload
 * intents, and when MixpanelModule queues and sends events and profile updates. The Mixpanel test
 * runs a local HTTP server on a free loopback port. It points the library's endpoints at that
 * server through the app's meta-data and reads each request back through posted, which decodes the
 * data field. Modules come from Bridge.module over a fresh context, and activity and host
 * lifecycle steps are driven by hand.
 */
package com.zalvovik.sites;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.StyleSpan;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NativeModulesTest {
    @Test
    public void sendEmailStartsAChooserForAMailtoIntentWithEmptyDefaults() {
        CustomIntentModule module = Bridge.module(Bridge.context(), "CustomIntentAndroid");

        // The body is HTML, and the test expects it to arrive as styled text, not markup.
        module.sendEmail(JavaOnlyMap.of("to", "ana@example.com", "subject", "Hi", "body", "<b>Bold</b>"));

        Application application = RuntimeEnvironment.getApplication();
        // The shadow returns intents started on the application in order. The first is expected to
        // be a chooser wrapping the mail intent.
        Intent chooser = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:ana@example.com", mail.getDataString());
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        Spanned body = (Spanned) mail.getCharSequenceExtra(Intent.EXTRA_TEXT);
        assertEquals("Bold", body.toString());
        // One StyleSpan over the four characters of Bold shows that the b tag became a bold style.
        assertEquals(1, body.getSpans(0, 4, StyleSpan.class).length);

        // An empty map still gives a mailto with no address and empty subject and text, rather
        // than missing extras.
        module.sendEmail(new JavaOnlyMap());
        Intent empty = shadowOf(application).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:", empty.getDataString());
        assertEquals("", empty.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("", empty.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
    }

    @Test
    public void reloadFinishesTheCurrentActivityAndStartsItsOwnIntentAgain() {
        // Started with an intent of its own, so the restarted intent can be compared by identity
        // below.
        Activity activity = Robolectric.buildActivity(Activity.class, new Intent("com.zalvovik.sites.SHOW")).setup().get();
        ReactApplicationContext context = Bridge.context();
        CustomIntentModule module = Bridge.module(context, "CustomIntentAndroid");
        module.reload(); // no activity in the foreground: nothing to reload
        // Makes the activity the context's current one, as a host resume does.
        context.onHostResume(activity);

        module.reload();

        assertTrue(activity.isFinishing());
        // The exact intent object the activity was started with is expected to be started again.
        assertSame(activity.getIntent(), shadowOf(activity).getNextStartedActivity());
    }

    /** The JSON that Mixpanel posted to a path of the local server. */
    private static JSONArray posted(BlockingQueue<String> posts, String path) throws Exception {
        // Polls until a post to path turns up. Posts to other paths are taken off the queue along
        // the way and are not seen by a later call.
        while (true) {
            // Waits up to ten seconds per post; null means nothing arrived, and the test fails.
            String post = posts.poll(10, TimeUnit.SECONDS);
            assertTrue("nothing posted to " + path, post != null);
            // A queued post is the path, a space, then the form body. Splitting on space and &
            // yields each field, and data= holds URL-encoded Base64 of a JSON array.
            for (String field : post.split("[ &]")) {
                if (post.startsWith(path + " ") && field.startsWith("data=")) {
                    return new JSONArray(new String(Base64.getDecoder().decode(
                        URLDecoder.decode(field.substring(5), "UTF-8")), UTF_8));
                }
            }
        }
    }

    @Test
    public void mixpanelQueuesNothingBeforeInitThenEventsAndTheProfileThatTheHostFlushes() throws Exception {
        // Port 0 lets the system pick a free port, which getAddress reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        BlockingQueue<String> posts = new LinkedBlockingQueue<>();
        server.createContext("/", exchange -> {
            posts.add(exchange.getRequestURI().getPath() + " " + new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            // Every request gets status 200 and a one-byte body, 1.
            exchange.sendResponseHeaders(200, 1);
            exchange.getResponseBody().write('1');
            exchange.close();
        });
        server.start();
        try {
            // Mixpanel's own settings point it at the local server.
            String local = "http://127.0.0.1:" + server.getAddress().getPort();
            Bundle settings = new Bundle();
            settings.putString("com.mixpanel.android.MPConfig.EventsEndpoint", local + "/track");
            settings.putString("com.mixpanel.android.MPConfig.PeopleEndpoint", local + "/engage");
            settings.putString("com.mixpanel.android.MPConfig.DecideEndpoint", local + "/decide");
            settings.putBoolean("com.mixpanel.android.MPConfig.DisableFallback", true);
            Application application = RuntimeEnvironment.getApplication();
            // The library reads these settings from the application's meta-data, so they are set
            // before the module first uses it.
            shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName())
                .applicationInfo.metaData = settings;

            ReactApplicationContext context = Bridge.context();
            MixpanelModule mixpanel = Bridge.module(context, "MixpanelManager");
            // Nothing from these calls before sharedInstanceWithToken may be sent: the posts
            // checked below hold none of it, and early is absent from the event's properties.
            mixpanel.track("Before init", null);
            mixpanel.identify("nobody");
            mixpanel.set("plan", "none");
            mixpanel.setEventProp("early", "yes");
            mixpanel.flush();

            mixpanel.sharedInstanceWithToken("token");
            mixpanel.identify("user-7");
            mixpanel.setEventProp("source", "app");
            // typedMap lets the module ask each value's type. The nested map and the array are
            // expected to be left out, and null to be kept as JSON null.
            mixpanel.track("Opened", Bridge.typedMap("zoom", 2.5, "name", "map", "ok", true, "none", null,
                "nested", new JavaOnlyMap(), "list", new JavaOnlyArray()));
            mixpanel.set("plan", "pro");
            // Pausing the host is expected to send the queued event and profile update to the
            // server.
            context.onHostPause();

            JSONArray events = posted(posts, "/track");
            assertEquals(1, events.length());
            JSONObject opened = events.getJSONObject(0);
            assertEquals("Opened", opened.getString("event"));
            JSONObject properties = opened.getJSONObject("properties");
            assertEquals(2.5, properties.getDouble("zoom"), 0);
            assertEquals("map", properties.getString("name"));
            assertTrue(properties.getBoolean("ok"));
            assertTrue(properties.has("none") && properties.isNull("none"));
            assertFalse(properties.has("nested") || properties.has("list") || properties.has("early"));
            assertEquals("app", properties.getString("source"));
            // The identify id goes out as distinct_id on the event and as $distinct_id on the
            // profile update.
            assertEquals("user-7", properties.getString("distinct_id"));
            JSONObject profile = posted(posts, "/engage").getJSONObject(0);
            assertEquals("user-7", profile.getString("$distinct_id"));
            assertEquals("pro", profile.getJSONObject("$set").getString("plan"));

            mixpanel.track("Closed", null);
            // Destroying the host sends what is queued too, here the event tracked after the
            // pause.
            context.onHostDestroy();
            assertEquals("Closed", posted(posts, "/track").getJSONObject(0).getString("event"));
        } finally {
            server.stop(0);
        }
    }
}
