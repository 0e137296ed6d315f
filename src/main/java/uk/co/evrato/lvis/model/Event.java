/*
 * Keeps one event's schedule, its subscription flags and two lists, the Enmasse Poll objects and
 * the LViS elements, and merges incoming elements and polls into them. A poll element is announced
 * only once both the element and the Enmasse poll with the same enmasse id are held. Element
 * callbacks fire only while both channel flags are true. subscribe() asks Enmasse for the "l-" and
 * "p-" channels, and the stored Observer is notified when the setters leave both flags true.
 * unsubscribe() drops both channels and clears the flags, the state and both lists.
 */
package uk.co.evrato.lvis.model;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Observer;

import uk.co.evrato.enmasse.core.Enmasse;
import uk.co.evrato.enmasse.model.Poll;
import uk.co.evrato.enmasse.util.ELog;
import uk.co.evrato.lvis.core.LViS;
import uk.co.evrato.lvis.model.elements.base.BasePoll;
import uk.co.evrato.lvis.model.elements.base.Element;
import uk.co.evrato.lvis.util.Misc;
import uk.co.evrato.lvis.util.ResultCallback;

public class Event {

    /**
     * Subtracted from start_at and end_at wherever they are compared with server milliseconds
     * divided by 1000, so it is used in the same seconds unit.
     */
    private int adaptDelay;
    private boolean on_hold;
    private int extra_time;

    /**
     * Each flag is set by its own setter, and isSubscribed() needs both to be true, so the order
     * the two confirmations arrive in does not matter.
     */
    private boolean isSubToPollChannel;
    private boolean isSubToLiveChannel;

    private String id;
    private String name;
    private String start_at_iso;
    private long start_at;
    private String end_at_iso;
    private long end_at;
    private boolean started;
    private String image_url;
    private String digest;
    private JsonObject custom_fields;

    private State state;

    /**
     * Paired with BasePoll entries of lvisElements by enmasse id in handlePoll.
     */
    private List<Poll> enmassePolls = new ArrayList<>();
    private List<Element> lvisElements = new ArrayList<>();
    private Callback mCallback;

    /**
     * Stored only by subscribe() when a subscription is actually made; clear() does not reset it.
     */
    private Observer subscriptionCallback;

    /**
     * Only one callback is held; a later registration replaces the earlier one.
     */
    public void registerCallback(Callback callback) {
        mCallback = callback;
    }

    public void setSubToPollChannel(boolean isSubscribed) {
        isSubToPollChannel = isSubscribed;
        // The observer is notified every time this setter runs while both flags are true,
        // including a repeated call with true.
        if (isSubscribed() && subscriptionCallback != null) {
            subscriptionCallback.update(null, null);
        }
    }

    public void setSubToLiveChannel(boolean isSubscribed) {
        isSubToLiveChannel = isSubscribed;
        if (isSubscribed() && subscriptionCallback != null) {
            subscriptionCallback.update(null, null);
        }
    }

    public boolean isSubscribed() {
        return isSubToPollChannel && isSubToLiveChannel;
    }

    public void setState(State state) {
        // Only a real change logs and notifies; setting the same state again does nothing.
        if (this.state != state) {
            this.state = state;
            ELog.d(LViS.TAG, "event=" + name + " onStateChanged " + state);
            if(mCallback != null) mCallback.onStateChanged(state);
        }
    }

    public void markUpdated() {
        ELog.d(LViS.TAG, "event=" + name + " onUpdated");
        if(mCallback != null) mCallback.onUpdated();
    }

    public void setStartAt(long start_at) {
        this.start_at = start_at;
    }

    public void setStartAtIso(String start_at_iso) {
        this.start_at_iso = start_at_iso;
    }

    public void setEndAt(long end_at) {
        this.end_at = end_at;
    }

    public void setEndAtIso(String end_at_iso) {
        this.end_at_iso = end_at_iso;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getStartAt() {
        return start_at;
    }

    public String getStartAtIso() {
        return start_at_iso;
    }

    public long getEndAt() {
        return end_at;
    }

    public String getEndAtIso() {
        return end_at_iso;
    }

    public int getExtraTime() {
        return extra_time;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isProlonged() {
        // Example: end_at 1000, adaptDelay 10, extra_time 60 gives true while the server time in
        // seconds is below 1050.
        return (LViS.getInstance().getServerTime() / 1000) < (getEndAt() - getAdaptDelay() + getExtraTime());
    }

    public boolean isOnHold() {
        return on_hold;
    }

    public String getImageUrl() {
        return Misc.fixUrl(image_url);
    }

    public JsonObject getCustomFields() {
        String currentLanguage = LViS.getInstance().getProject().getCurrentLanguage();
        // custom_fields maps language codes to objects, and the entry for the project's current
        // language is returned.
        return custom_fields.get(currentLanguage).getAsJsonObject();
    }

    public String getDigest() {
        return digest;
    }

    public State getState() {
        return state;
    }

    public void addEnmassePoll(Poll enmassePoll) {
        // A poll already held (by Poll.equals) is replaced at its index, so the list keeps one
        // entry and handlePoll reports an update rather than a creation.
        boolean update = enmassePolls.contains(enmassePoll);
        if (!update) {
            enmassePolls.add(enmassePoll);
        } else {
            // replace updated enmasse poll
            enmassePolls.set(enmassePolls.indexOf(enmassePoll), enmassePoll);
        }
        // Nothing fires here unless the matching LViS poll element is also present.
        handlePoll(enmassePoll.getPollId(), update);
    }

    public void addLvisElement(Element element) {
        boolean update = lvisElements.contains(element);
        if (!update) {
            lvisElements.add(element);
        } else {
            // check whether update is outdated (i.e older then current)
            Element current = lvisElements.get(lvisElements.indexOf(element));
            // Equal or older updates are dropped: with current updatedAt 200, an incoming 200 is
            // ignored and an incoming 201 is merged.
            if (current.getUpdatedAt() >= element.getUpdatedAt()) {
                ELog.d(LViS.TAG, "element=" + element.getId() + " ignore update");
                return;
            }
            // The held object is mutated in place, so references already handed to callbacks see
            // the new data.
            current.update(element);
        }
        // Poll elements go through handlePoll, which waits for the Enmasse poll. Other elements
        // fire directly, and the incoming object rather than the merged one is passed.
        if (element instanceof BasePoll) {
            handlePoll(((BasePoll) element).getEnmasseId(), update);
        } else {
            if (!update) {
                fireElementCreatedCallback(element);
            } else {
                fireElementUpdatedCallback(element);
            }
        }
    }

    /**
     * Adds without duplicate checks or callbacks, and gives each poll element a fresh Poll built
     * from its enmasse id.
     */
    public void addSnapshotElement(Element element) {
        if (element instanceof BasePoll) {
            BasePoll savedPoll = (BasePoll) element;
            Poll enmassePoll = new Poll(savedPoll.getEnmasseId());
            enmassePolls.add(enmassePoll);
            savedPoll.setEnmassePoll(enmassePoll);
        }
        lvisElements.add(element);
    }

    public void reloadSnapshotElement(Element element) {
        if (element instanceof BasePoll) {
            BasePoll reloadedPoll = (BasePoll) element;
            // The element is linked to this newly built Poll even when an equal one is already in
            // the list.
            Poll enmassePoll = new Poll(reloadedPoll.getEnmasseId());
            // A poll that an earlier load stored is not added again.
            if (!enmassePolls.contains(enmassePoll)) enmassePolls.add(enmassePoll);
            reloadedPoll.setEnmassePoll(enmassePoll);
        }

        // An unseen element is added and announced. A known one is only merged and announced when
        // it is strictly newer.
        if (!lvisElements.contains(element)) {
            lvisElements.add(element);
            fireElementCreatedCallback(element);
            return;
        }

        // if was updated when loading - update
        Element current = lvisElements.get(lvisElements.indexOf(element));
        // Strict comparison: equal updatedAt values leave the held element untouched.
        if (element.getUpdatedAt() > current.getUpdatedAt()) {
            current.update(element);
            fireElementUpdatedCallback(element);
        }
    }

    /**
     * An unknown id is silently ignored.
     */
    public void removeLvisElement(long elementId) {
        Element element = findElementById(elementId);
        if (element != null) {
            lvisElements.remove(element);
            fireElementRevokedCallback(element);
        }
    }

    /**
     * Both lookups use the enmasse id, so the second of the two arrivals triggers the callback.
     * Example: the element arrives first and finds no poll, so nothing fires; the Enmasse poll
     * then arrives with update false and fires a creation.
     */
    private void handlePoll(long enmasseId, boolean update) {
        Poll enmassePoll = findEnmassePollById(enmasseId);
        BasePoll lvisPoll = findPollById(enmasseId);
        if (lvisPoll != null && enmassePoll != null) {
            lvisPoll.setEnmassePoll(enmassePoll);
            if (!update) {
                fireElementCreatedCallback(lvisPoll);
            } else {
                fireElementUpdatedCallback(lvisPoll);
            }
        }
    }

    /**
     * Returns a new sorted list and leaves lvisElements in arrival order. Poll elements are
     * skipped until they report themselves initialised.
     */
    public List<Element> getHistory() {
        List<Element> history = new ArrayList<>();

        // add all elements except polls that are not initialised yet
        for (Element element : lvisElements) {
            if (element instanceof BasePoll && !((BasePoll) element).isInitialized()) continue;
            history.add(element);
        }

        // sort in order of time published then id
        Collections.sort(history, new Comparator<Element>() {
            @Override
            public int compare(Element lhs, Element rhs) {
                // Ties on publishedAt fall back to id: with equal publishedAt and ids 12 and 9,
                // the result is 3, so id 9 comes first.
                return lhs.getPublishedAt() == rhs.getPublishedAt() ?
                        (int) (lhs.getId() - rhs.getId()) :
                        (int) (lhs.getPublishedAt() - rhs.getPublishedAt());
            }
        });

        return history;
    }

    private Poll findEnmassePollById(long enmasseId) {
        for (Poll enmassePoll : enmassePolls) {
            if (enmassePoll.getPollId() == enmasseId) {
                return enmassePoll;
            }
        }
        return null;
    }

    public BasePoll findPollById(long enmasseId) {
        for (Element element : lvisElements) {
            if (element instanceof BasePoll && ((BasePoll) element).getEnmasseId() == enmasseId) {
                return (BasePoll) element;
            }
        }
        return null;
    }

    public Element findElementById(long id) {
        for (Element element : lvisElements) {
            if (element.getId() == id) {
                return element;
            }
        }
        return null;
    }

    /**
     * All three fire methods drop the notification, without queueing it, unless both channels are
     * subscribed.
     */
    private void fireElementCreatedCallback(Element element) {
        if (isSubscribed()) {
            ELog.d(LViS.TAG, "event=" + name + " onElementPublished " + element.getClass().getSimpleName() + "=" + element.getId());
            if (mCallback != null) mCallback.onElementPublished(element);
        }
    }

    private void fireElementUpdatedCallback(Element element) {
        if (isSubscribed()) {
            ELog.d(LViS.TAG, "event=" + name + " onElementUpdated " + element.getClass().getSimpleName() + "=" + element.getId());
            if (mCallback != null) mCallback.onElementUpdated(element);
        }
    }

    private void fireElementRevokedCallback(Element element) {
        if (isSubscribed()) {
            ELog.d(LViS.TAG, "event=" + name + " onElementRevoked " + element.getClass().getSimpleName() + "=" + element.getId());
            if (mCallback != null) mCallback.onElementRevoked(element);
        }
    }

    /**
     * Copies only the server-sent descriptive fields. It leaves id, state, flags, both lists,
     * adaptDelay and extra_time alone, and it does not call markUpdated().
     */
    public void update(Event other) {
        name = other.name;
        start_at = other.start_at;
        start_at_iso = other.start_at_iso;
        end_at = other.end_at;
        end_at_iso = other.end_at_iso;
        started = other.started;
        on_hold = other.on_hold;
        image_url = other.image_url;
        custom_fields = other.custom_fields;
        digest = other.digest;
    }

    /**
     * The registered Callback and subscriptionCallback survive, so a later subscription reuses
     * them unless they are replaced.
     */
    public void clear() {
        isSubToPollChannel = false;
        isSubToLiveChannel = false;
        state = null;
        enmassePolls.clear();
        lvisElements.clear();
    }

    public int getAdaptDelay() {
        return adaptDelay;
    }

    public void setAdaptDelay(int adaptDelay) {
        this.adaptDelay = adaptDelay;
    }

    /**
     * Static helper that fetches an event's history.json on the shared executor.
     */
    static class HistoryLoader {

        private static final int LOAD_HISTORY_TIMEOUT_MILLIS = 5000;

        private HistoryLoader() {
        }

        private static void loadHistory(final Event event, final ResultCallback callback) {
            String host = LViS.getInstance().getHost();
            // The path uses the first two characters of the id as a directory, so the id must have
            // at least two characters.
            final String url = "https://" + host + "/events/" + event.getId().substring(0, 2) + "/" + event.getId() + "/history.json";
            ELog.d(LViS.TAG, "event=" + event.getName() + " loadHistory url=" + url);
            // The HTTP call runs on the executor thread, and the callback is invoked from that
            // thread.
            LViS.getExecutorService().execute(new Runnable() {
                @Override
                public void run() {
                    loadHistory(url, callback);
                }
            });
        }

        private static void loadHistory(String url, ResultCallback callback) {
            try {
                String response = uk.co.evrato.enmasse.util.Misc.httpGet(url, LOAD_HISTORY_TIMEOUT_MILLIS);
                ELog.d(LViS.TAG, "historyLoaded json=" + response);

                // Any exception, including a Gson parse error, reaches onFailed with the exception
                // message.
                History history = Enmasse.getGson().fromJson(response, History.class);
                callback.onSuccess(history);
            } catch (Exception e) {
                e.printStackTrace();
                callback.onFailed(e.getMessage());
            }
        }
    }

    public interface Callback {

        void onStateChanged(State state);

        void onUpdated();

        void onElementPublished(Element element);

        void onElementUpdated(Element element);

        void onElementRevoked(Element element);
    }

    /**
     * Event time states
     */
    public enum State {

        /**
         * Event is upcoming
         */
        UPCOMING,
        /**
         * Event is ACTIVE
         */
        ACTIVE,
        /**
         * Event is finished
         */
        FINISHED
    }


    public void loadHistory(ResultCallback callback) {
        // Example: history_ignore 300, start_at 1000 and adaptDelay 10 give 1290, so history is
        // fetched only once the server time in seconds passes 1290. Otherwise onSuccess(null) is
        // called synchronously.
        int ignoreElementAt = LViS.getInstance().getProject().getHistoryIgnore() + ((int) getStartAt() - getAdaptDelay());
        boolean needToLoadHistory = (LViS.getInstance().getServerTime() / 1000 > ignoreElementAt);
        ELog.d(LViS.TAG, "event=" + getName() + " needToLoadHistory=" + needToLoadHistory);
        if (needToLoadHistory) {
            HistoryLoader.loadHistory(this, callback);
        } else {
            callback.onSuccess(null);
        }
    }

    public void subscribe(Observer callback) {
        // When the event is no longer prolonged, the observer is notified at once on the caller's
        // thread and is not stored.
        boolean needToSubscribe = isProlonged();
        ELog.d(LViS.TAG, "event=" + getName() + " needToSubscribe=" + needToSubscribe);
        if (needToSubscribe) {
            subscriptionCallback = callback;
            Enmasse.getInstance().subscribe("l-" + getId());
            Enmasse.getInstance().subscribe("p-" + getId());
        } else {
            callback.update(null, null);
        }
    }

    /**
     * Unsubscribing also empties the lists and flags, so a later subscribe starts from nothing.
     */
    public void unsubscribe() {
        Enmasse.getInstance().unsubscribe("l-" + getId());
        Enmasse.getInstance().unsubscribe("p-" + getId());
        clear();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Event event = (Event) o;
        return id.equals(event.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
