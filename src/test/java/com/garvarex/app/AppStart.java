/*
 * Drives the app from the command line under Robolectric. It builds MainActivity, which registers
 * the plugins on its engine, and turns the JSON text of the args property into a map. It then
 * sends one method call straight into the engine's messenger. send waits on the main looper for
 * the handler's reply, and the other test classes reuse it. The activity is destroyed at the end,
 * which detaches the plugins.
 */
package com.garvarex.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The start: launches MainActivity and plays the Dart side, sending the call given by -Dchannel,
 * -Dmethod and -Dargs (a JSON object) and printing the reply. -Dmanufacturer sets the device's maker.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        // Without the property, Robolectric's default maker stays in place.
        if (System.getProperty("manufacturer") != null) {
            ShadowBuild.setManufacturer(System.getProperty("manufacturer"));
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Map<String, Object> args = new HashMap<>();
        // A missing args property gives "{}" and so an empty map; nested objects and arrays are
        // passed on as JSONObject and JSONArray, not as Map and List.
        JSONObject json = new JSONObject(System.getProperty("args", "{}"));
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            args.put(key, json.get(key));
        }
        System.out.println(send(controller.get(), System.getProperty("channel"), System.getProperty("method"), args));
        // Destroying the activity detaches every plugin registered on its engine.
        controller.destroy();
    }

    /**
     * Sends a call as the Dart side does and runs the main looper until the reply arrives: the
     * success value, "error CODE: message (details)" or "not implemented".
     */
    public static Object send(FlutterActivity activity, String channel, String method, Map<String, Object> args)
            throws InterruptedException {
        // A one-slot array lets the anonymous Result store the reply. Null means no reply yet, so
        // a success value of null cannot be told from no answer, and the loop then runs its full
        // time.
        Object[] reply = new Object[1];
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().send(channel, new MethodCall(method, args),
            new MethodChannel.Result() {
                public void success(Object result) {
                    reply[0] = result;
                }

                public void error(String errorCode, String errorMessage, Object errorDetails) {
                    reply[0] = "error " + errorCode + ": " + errorMessage + " (" + errorDetails + ")";
                }

                public void notImplemented() {
                    reply[0] = "not implemented";
                }
            });
        // Polls up to 1000 times, 10 ms apart, so for about ten seconds at most. Each pass runs
        // the tasks queued on Robolectric's paused main looper, so a reply posted there from
        // another thread can arrive. If none does, null is returned.
        for (int i = 0; reply[0] == null && i < 1000; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return reply[0];
    }
}
