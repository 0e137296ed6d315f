/*
 * Base for fragments that show a React component tied to an LViS event and element. Callers set
 * the event, element and flags through setData and setIsVote before the view is created.
 * getLaunchOptions then merges the subclass's getSpecificLaunchOptions with those flags, a tracker
 * URL, event data, app settings, shown tips and the app-specific options into one JSON string.
 * send posts to a shared main-thread handler and emits a named device event to JavaScript,
 * wrapping the payload with the current live and vote flags.
 */
package co.evrato.mercury.react.ui;

import android.os.Bundle;
import android.os.Handler;

import co.evrato.mercury.MLog;
import co.evrato.mercury.lvisbindings.AppSettings;
import co.evrato.mercury.lvisbindings.ContentTracker;
import co.evrato.mercury.react.core.ReactFragment;
import co.evrato.mercury.tools.DeviceTools;
import co.evrato.mercury.tools.GsonTools;
import co.evrato.mercury.tools.PrefsTools;

import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

import uk.co.evrato.lvis.model.Event;
import uk.co.evrato.lvis.model.elements.base.Element;

public abstract class BaseReactFragment extends ReactFragment {

    /**************************************************************************/
    // vars
    /**************************************************************************/

    private Event event;
    private Element element;
    protected boolean isLive;
    private boolean isTablet;
    private boolean hasPoints;
    protected boolean isVote;
    /**
     * Static, so all instances share it. The no-argument Handler binds to the looper of the thread
     * that first loads this class.
     */
    private static Handler mainHandler = new Handler();

    /**************************************************************************/
    // lifecycle
    /**************************************************************************/

    public BaseReactFragment() {
    }

    /**************************************************************************/
    // public
    /**************************************************************************/

    public void setData(Event event, Element element) {
        // This short form resets live, tablet and points to false and leaves isVote unchanged.
        setData(event, element, false, false, false);
    }

    public void setData(Event event, Element element, boolean isLive, boolean isTablet, boolean hasPoints) {
        this.event = event;
        this.element = element;
        this.isLive = isLive;
        this.isTablet = isTablet;
        this.hasPoints = hasPoints;
    }

    public void setIsVote(boolean isVote) {
        this.isVote = isVote;
    }

    public Event getEvent() {
        return event;
    }

    public Element getElement() {
        return element;
    }

    public boolean isLive() {
        return isLive;
    }

    /**************************************************************************/
    // protected
    /**************************************************************************/

    @Override
    protected Bundle getLaunchOptions() {
        Bundle bundle = new Bundle();
        JsonObject startingOptions = getSpecificLaunchOptions();

        if(startingOptions == null)
            startingOptions = new JsonObject();

        // A null element or event throws by the posted_date or event_id step at the latest. The
        // catch only prints the error, so every key after the failing one is missing from the
        // payload, including the app-specific options.
        try {
            startingOptions.addProperty("is_old", DeviceTools.isOldDevice());
            startingOptions.addProperty("is_live", isLive);
            startingOptions.addProperty("is_vote", isVote);
            startingOptions.addProperty("is_points", hasPoints);
            startingOptions.addProperty("tracker_url", ContentTracker.getBaseUrl(event, element));
            startingOptions.addProperty("is_tablet", isTablet);
            startingOptions.addProperty("posted_date", element.getPublishedAt());
            startingOptions.addProperty("event_id", event.getId());
            // event_settings is left out entirely when the event has no custom fields.
            if(event.getCustomFields() != null)
                startingOptions.add("event_settings", event.getCustomFields());
            startingOptions.add("app_setup", AppSettings.getSettings());

            // The set's toString form, such as "[a, b]", is parsed back as a JSON array of the
            // stored tip keys.
            JsonElement arr = GsonTools.getJsonParser().parse(PrefsTools.readSet("key_shown_tips").toString());

            startingOptions.add("shown_tips", arr);

            // Merged last, so app-specific entries override any earlier key of the same name.
            for (Map.Entry<String, JsonElement> entry : getAppSpecificOptions().entrySet()) {
                startingOptions.add(entry.getKey(), entry.getValue());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        bundle.putString("payload", startingOptions.toString());

        return bundle;
    }

    protected void send(final String TAG, final String name, final String jsonData) {
        // Runs later on the handler's thread. The context is checked at run time, so events sent
        // before React is ready, or after it is torn down, are dropped.
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                if (getReactNativeContext() == null)
                    return;

                JsonObject output = new JsonObject();

                output.addProperty("is_live", isLive);
                output.addProperty("is_vote", isVote);

                // jsonData must be valid JSON; null becomes a JSON null. For example, name "x"
                // with {"a":1} emits {"is_live":false,"is_vote":false,"payload":{"a":1}}.
                output.add("payload", jsonData != null ? GsonTools.getJsonParser().parse(jsonData) : null);

                MLog.d(TAG, "send event=" + name + " data=" + output);

                // The object is emitted as a string, so the JavaScript listener receives
                // serialised JSON.
                getReactNativeContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit(name, output.toString());
            }
        });
    }

    /**
     * Empty hook that subclasses may override.
     */
    public void onJsRendered() {}
    /**
     * May return null; getLaunchOptions then starts from an empty object.
     */
    protected abstract JsonObject getSpecificLaunchOptions();
}
