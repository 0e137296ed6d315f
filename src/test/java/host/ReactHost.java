/*
 * Stands in for React Native's JavaScript in tests. bridge invokes a method of the app's react
 * bridge by name, passing a map built from JSON. emitted, names and last read the list of events
 * that the current React context recorded, in the order they were sent.
 */
package host;

import android.app.Activity;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableNativeMap;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import co.evrato.fancompanion.RMApplication;

/**
 * The JavaScript's side of the React screens: calls the bridge's methods as the JavaScript calls
 * them, and reads back the events that the app sent it.
 */
public final class ReactHost {

    private ReactHost() {
    }

    /**
     * Calls the bridge method with the parameters that the JavaScript would hand it (JSON).
     */
    public static void bridge(String method, String params) throws Exception {
        // The method is looked up by name with one ReadableMap parameter, so a method with any
        // other signature is not found and getMethod throws.
        RMApplication.reactBridge.getClass().getMethod(method, ReadableMap.class)
                .invoke(RMApplication.reactBridge, new ReadableNativeMap(new JSONObject(params)));
    }

    /**
     * The events sent to the JavaScript so far, each as its name and data.
     */
    public static List<String[]> emitted(Activity activity) {
        return ((ReactApplication) activity.getApplication()).getReactNativeHost().getReactInstanceManager()
                .getCurrentReactContext().getEmittedEvents();
    }

    /**
     * The names of the events sent since the given count of them.
     */
    public static List<String> names(Activity activity, int from) {
        List<String> names = new ArrayList<>();
        List<String[]> emitted = emitted(activity);
        // from is an index into all events so far: saving emitted(...).size() before an action and
        // passing it here gives just that action's events.
        for (String[] event : emitted.subList(from, emitted.size()))
            names.add(event[0]);
        return names;
    }

    /**
     * The data of the last event of that name, or null.
     */
    public static String last(Activity activity, String name) {
        String data = null;
        for (String[] event : emitted(activity)) {
            // The loop runs to the end, so a later event of the same name replaces an earlier
            // one's data.
            if (event[0].equals(name))
                data = event[1];
        }
        return data;
    }
}
