package uk.co.evrato.lvis;

import uk.co.evrato.lvis.model.Event;

/**
 * onInit gets reinit=false on the first complete listings load. It gets true on every later load
 * after a reconnect.
 */
public interface LViSObserver {

    /**
     * Called when list of events is available
     */
    void onInit(boolean reinit);

    /**
     * Called when new event is discovered.
     *
     * @param event Just publised event
     */
    void onEventPublished(Event event);

    /**
     * Called when settings changed.
     */
    void onSettingsChanged();

    /**
     * Called when a re-connect is scheduled.
     *
     * @param backoffMillis back-off duration for automatic re-connect.
     */
    void onScheduleReinit(long backoffMillis);
}
