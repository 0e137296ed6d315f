package uk.co.evrato.lvis;

import java.util.List;

import uk.co.evrato.lvis.model.Event;
import uk.co.evrato.lvis.util.ResultCallback;

/**
 * Entry point implemented by LViS. setProject must come before open, because open builds the
 * config URL from the stored host and subscribes to the listings channel named by the uuid. close
 * also drops the singleton, so the next LViS.getInstance call creates a fresh one.
 */
public interface LViSApi {

    /**
     * Set base dir for on-disk cache
     *
     * @param cacheDirPath cache directory path
     */
    void setCacheDir(String cacheDirPath);

    /**
     * Set project
     *
     * @param host hostname
     * @param uuid project uuid
     */
    void setProject(String host, String uuid);

    /**
     * Load project settings
     *
     * @param callback settings callback
     */
    void loadSettings(ResultCallback callback);

    /**
     * Opens connection to the LViS
     *
     * @param observer observes lifecycle changes
     */
    void open(LViSObserver observer);

    /**
     * Closes connection to LViS and clears all events
     */
    void close();

    /**
     * Returns current server time on real-time channel
     *
     * @return server time
     */
    long getServerTime();

    /**
     * Returns list of all discovered events
     *
     * @return events
     */
    List<Event> getAllEvents();

    /**
     * Subscribes to event channel to get real-time feed.
     *
     * @param event event to subscribe
     * @param callback subscription callback
     */
    void subscribe(Event event, ResultCallback callback);

    /**
     * Unsubscribes from event
     *
     * @param event event to unsubscribe. Event won't be removed and
     *              can be subscribed back.
     */
    void unsubscribe(Event event);

    /**
     * Set delay for real-time messages
     *
     * @param delayMillis message delay in milliseconds
     */
    void setDelay(int delayMillis);
}
