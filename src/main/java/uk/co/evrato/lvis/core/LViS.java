/*
 * Bridges the Enmasse real-time connection to a single list of events that one shared LViS
 * instance holds. The caller sets the project and then calls open, which starts the delay queue
 * and opens Enmasse with a configuration URL built from the host. On its first init the Enmasse
 * observer subscribes to the listings channel. Every message and poll callback is then buffered in
 * the DelayMessageQueue, which later hands each one back to processMessage or
 * handleDelayedPollMessage. When a reconnect is scheduled, the subscribed events are remembered
 * and their history is replayed as reloaded snapshots on the next init. Calling close tears
 * everything down and drops the instance.
 */
package uk.co.evrato.lvis.core;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import uk.co.evrato.enmasse.EnmasseObserver;
import uk.co.evrato.enmasse.core.Enmasse;
import uk.co.evrato.enmasse.model.Message;
import uk.co.evrato.enmasse.model.Poll;
import uk.co.evrato.enmasse.util.ELog;
import uk.co.evrato.enmasse.util.LocalStorage;
import uk.co.evrato.lvis.LViSApi;
import uk.co.evrato.lvis.LViSObserver;
import uk.co.evrato.lvis.model.Event;
import uk.co.evrato.lvis.model.History;
import uk.co.evrato.lvis.model.Listings;
import uk.co.evrato.lvis.model.Project;
import uk.co.evrato.lvis.model.elements.CombiPoll;
import uk.co.evrato.lvis.model.elements.Data;
import uk.co.evrato.lvis.model.elements.EmotingPoll;
import uk.co.evrato.lvis.model.elements.FlexiPoll;
import uk.co.evrato.lvis.model.elements.Powerbar;
import uk.co.evrato.lvis.model.elements.Prediction;
import uk.co.evrato.lvis.model.elements.RegularPoll;
import uk.co.evrato.lvis.model.elements.SwingPoll;
import uk.co.evrato.lvis.model.elements.Trivia;
import uk.co.evrato.lvis.model.elements.base.BasePoll;
import uk.co.evrato.lvis.model.elements.base.Diametric;
import uk.co.evrato.lvis.model.elements.base.Element;
import uk.co.evrato.lvis.model.elements.base.Quiz;
import uk.co.evrato.lvis.util.DelayMessage;
import uk.co.evrato.lvis.util.DelayMessageQueue;
import uk.co.evrato.lvis.util.ResultCallback;

public class LViS implements LViSApi {
    /**
     * Created on first use by getExecutorService. Cleared in close, so a call after close builds a
     * fresh executor.
     */
    private static ExecutorService executorService;
    public static ExecutorService getExecutorService() {
        if (executorService == null) {
            executorService = Executors.newSingleThreadExecutor();
        }
        return executorService;
    }
    
    public static final String VERSION = "20.0.0";
    public static final String TAG = LViS.class.getSimpleName();

    /**
     * Reset to null by close, so the next getInstance call builds a new instance with an empty
     * event list and a new queue.
     */
    private static LViS instance;

    /**
     * Holds messages and poll actions for the delay set by setDelay, then returns them through the
     * overridden callbacks below. It also notifies tickObserver.
     */
    private DelayMessageQueue delayMessageQueue;
    private Observer tickObserver;

    /**
     * Static, so the values survive close and the reset of the instance. They are set by
     * setProject and read by open and by the listings subscription.
     */
    private static String host;
    private static String projectUuid;

    /**
     * Null until the first "listings" message is parsed, so getProject and getAssets return null
     * before that.
     */
    private Listings listings;

    /**
     * LISTINGS and LIVE have the same value, so an event's live channel and the project's listings
     * channel share one prefix. The eoc handling checks the listings channel first.
     */
    public final class ChannelPrefix {
        public static final String LISTINGS = "l-";
        public static final String LIVE = "l-";
        public static final String POLL = "p-";
    }
    
    /**
     * Filled from the listings when the listings channel first reaches eoc. After that,
     * updateEvents merges it on every reinit.
     */
    private List<Event> events;

    /**
     * Set by open. Every path that notifies it runs only after open has started the queue and
     * Enmasse.
     */
    private LViSObserver observer;

    private LViS() {
        events = new ArrayList<>();
        delayMessageQueue = new DelayMessageQueue() {
            @Override
            protected void onDelayedMessage(Message message) {
                processMessage(message);
            }

            @Override
            protected void onDelayedPollMessage(String klass, Poll poll) {
                handleDelayedPollMessage(klass, poll);
            }
        };
        tickObserver = new Observer() {
            @Override
            public void update(Observable o, Object obj) {
                // Dividing by 1000 turns milliseconds into whole seconds, the unit that getStartAt
                // and getEndAt are compared in. For example, 12,345 ms becomes 12.
                long serverTime = LViS.getInstance().getServerTime() / 1000;
                for (Event event : events) {
                    if (!event.isSubscribed()) {
                        continue;
                    }
                    Event.State newState;
                    // With startAt 100 and endAt 200, a started event is ACTIVE at 150 and
                    // FINISHED at 200, because the end bound is exclusive. An event that is not
                    // started stays UPCOMING whatever the time.
                    if (!event.isStarted() || serverTime < event.getStartAt()) {
                        newState = Event.State.UPCOMING;
                    } else if (serverTime < event.getEndAt()) {
                        newState = Event.State.ACTIVE;
                    } else {
                        newState = Event.State.FINISHED;
                    }
                    event.setState(newState);
                    // The state is set first, then any subscribed event whose isProlonged is false
                    // is unsubscribed on the same tick.
                    if (!event.isProlonged()) {
                        unsubscribe(event);
                    }
                }
            }
        };
    }

    public static LViS getInstance() {
        if (instance == null) {
            instance = new LViS();
        }

        return instance;
    }

    /**
     * Messages go through the delay queue instead of being processed as they arrive. This keeps
     * them in step with the configured delay.
     */
    private void enqueueMessage(Message message) {
        DelayMessage delayMessage = new DelayMessage(message);

        delayMessageQueue.add(delayMessage);
    }

    /**
     * klass is one of "p", "stop", "reveal" or "fb", as enqueued by enmasseObserver.
     */
    private void enqueuePollMessage(String klass, Poll poll) {
        DelayMessage delayMessage = new DelayMessage(klass, poll);

        delayMessageQueue.add(delayMessage);
    }
    
    private void processMessage(Message message) {
        switch (message.getKlass()) {
            
            case "listings":
                // Lenient mode lets Gson read a body that is not strictly well-formed JSON.
                JsonReader reader = new JsonReader(new StringReader(message.getBody()));
                reader.setLenient(true);

                try {
                    // reinit is true only after an earlier listings object has reached eoc, which
                    // sets its subscribed flag. fromJson replaces the object, so the flag and the
                    // chosen language are copied onto the new one.
                    boolean reinit = listings != null ? listings.isSubscribed() : false;
                    String currentLanguage = listings != null && listings.getProject() != null ? listings.getProject().getCurrentLanguage() : null;
                    listings = Enmasse.getGson().fromJson(reader, Listings.class);
                    listings.setSubscribed(reinit);
                    if (currentLanguage != null && listings.getProject() != null) {
                        listings.getProject().setCurrentLanguage(currentLanguage);
                    }
                    // On a reinit the events are merged at once. On the first load they are added
                    // only when the listings channel reaches eoc.
                    if (reinit) {
                        updateEvents(listings.getEvents());
                    }
                    checkSettingsChanged(reinit);
                } catch (Exception e) {
                    e.printStackTrace();
                    ELog.d(TAG, "internal error " + (e != null ? e.getMessage() : ""));
                }
                break;

            // An "eoc" on the listings channel triggers the initial setup. The first time, the
            // events are copied without duplicates and onInit(false) is sent. Later eocs send
            // onInit(true) and merge. The listings object is then marked subscribed, so the next
            // listings message is treated as a reinit.
            case "eoc":
                if (message.getChannel().equals(ChannelPrefix.LISTINGS + LViS.projectUuid)) {
                    boolean reinit = listings.isSubscribed();

                    if (!reinit) {
                        for (Event event : listings.getEvents()) {
                            if (!events.contains(event)) {
                                events.add(event);
                            }
                        }
                    }

                    ELog.d(TAG, "onInit" + " " + " reinit=" + reinit + " events=" + events.size());
                    observer.onInit(reinit);
                    if (reinit) {
                        updateEvents(listings.getEvents());
                    }
                    listings.setSubscribed(true);
                } else {
                    // On any other channel, an unsubscribed event whose live or poll channel
                    // equals the message channel gets the matching flag set.
                    for (Event event : events) {
                        if (!event.isSubscribed()) {
                            if (message.getChannel().equals(ChannelPrefix.LIVE + event.getId())) {
                                event.setSubToLiveChannel(true);
                            } else if (message.getChannel().equals(ChannelPrefix.POLL + event.getId())){
                                event.setSubToPollChannel(true);
                            }
                        }
                    }
                }
                break;

            // The element type comes from the body's "type" field. The element is added to the
            // event whose id ends the channel name.
            case "create":
                JsonObject asset = new JsonParser().parse(message.getBody()).getAsJsonObject();
                Element element = ElementFactory.createElement(asset);
                Event event = findEventByChannel(message.getChannel());
                event.addLvisElement(element);
                break;

            // Only the "id" field of the body is used to remove the element.
            case "revoke":
                asset = new JsonParser().parse(message.getBody()).getAsJsonObject();
                long revokeId = asset.get("id").getAsLong();
                event = findEventByChannel(message.getChannel());
                event.removeLvisElement(revokeId);
                break;

            // Snapshots come both from the server and from loadHistorySnapshots. isReloaded
            // decides whether to replace the element or add it.
            case "snapshot":
                asset = new JsonParser().parse(message.getBody()).getAsJsonObject();
                element = ElementFactory.createElement(asset);
                boolean isReloaded = asset.get("isReloaded").getAsBoolean();

                event = findEventByChannel(message.getChannel());

                if (isReloaded) {
                    event.reloadSnapshotElement(element);
                } else {
                    event.addSnapshotElement(element);
                }
                break;

            default:
                ELog.d(TAG, "unknown message=" + message);
                break;
        }
    }
    
    /**
     * Merges a fresh event list, relying on Event.equals. With [A,B] held and [B,C] arriving, C is
     * appended and published, B is updated in place, and A is dropped, leaving [B,C]. A dropped
     * event that is still subscribed becomes FINISHED but is not unsubscribed.
     */
    private void updateEvents(List<Event> eventsFromApi) {
        for (Event eventFromApi : eventsFromApi) {
            if (!events.contains(eventFromApi)) {
                events.add(eventFromApi);
                ELog.d(TAG, "onEventPublished event=" + eventFromApi.getName());
                observer.onEventPublished(eventFromApi);
            } else {
                updateEvent(eventFromApi);
            }
        }
        
        List<Event> eventsToUnsub = new ArrayList<>();

        for (Event event : events) {
            if (!eventsFromApi.contains(event)) {
                eventsToUnsub.add(event);
            }
        }

        events.removeAll(eventsToUnsub);
        for (Event event : eventsToUnsub) {
            if (event.isSubscribed()) {
                event.setState(Event.State.FINISHED);
                // Keep it subscribed
            }
        }
    }

    /**
     * Digests are compared before update copies the new data over the held event. A subscribed
     * event with a changed digest is marked updated only if its current state already equals
     * ACTIVE when started, or UPCOMING otherwise.
     */
    private void updateEvent(Event updatedEvent) {
        Event eventSubscriber = findEventById(updatedEvent.getId());
        boolean updated = !updatedEvent.getDigest().equals(eventSubscriber.getDigest());
        boolean subscribed = eventSubscriber.isSubscribed();
        eventSubscriber.update(updatedEvent);
        if (subscribed && updated) {
            Event.State newState = eventSubscriber.isStarted()
                    ? Event.State.ACTIVE : Event.State.UPCOMING;
            if (eventSubscriber.getState() == newState) {
                eventSubscriber.markUpdated();
            }
        }
    }

    /**
     * The == comparisons match because each klass value comes from a string literal in
     * enmasseObserver, and equal literals are one interned object in Java. "p" adds the poll, "fb"
     * reveals results, "reveal" shows the correct option and "stop" stops the poll.
     */
    private void handleDelayedPollMessage(String klass, Poll poll) {
        if (klass == "p") {
            Event event = findEventByChannel(poll.getChannel());
            event.addEnmassePoll(poll);
        } else if (klass == "fb") {
            Event event = findEventByChannel(poll.getChannel());
            BasePoll basePoll = event.findPollById(poll.getPollId());
            PollStateHelper.revealResults(basePoll);
        } else if (klass == "reveal") {
            Event event = findEventByChannel(poll.getChannel());
            BasePoll basePoll = event.findPollById(poll.getPollId());
            int correctOption = poll.getCorrectOption();
            PollStateHelper.revealCorrectOption(basePoll, correctOption);
        } else if (klass == "stop") {
            Event event = findEventByChannel(poll.getChannel());
            PollStateHelper.stopPoll(event.findPollById(poll.getPollId()));
        }
    }
    
    /**
     * Linear search by exact id. Returns null when no event has that id.
     */
    public Event findEventById(String eventId) {
        for (Event event : events) {
            if (event.getId().equals(eventId)) {
                return event;
            }
        }

        return null;
    }

    /**
     * Returns the first event whose id ends the channel name, so "p-" and "l-" channels of one
     * event both resolve to it. Returns null when none matches.
     */
    public Event findEventByChannel(String channel) {
        for (Event event : events) {
            if (channel.endsWith(event.getId())) {
                return event;
            }
        }

        return null;
    }

    @Override
    public void setCacheDir(String cacheDirPath) {
        Enmasse.getInstance().setCacheDir(cacheDirPath);
    }

    /**
     * Must be called before open, because open builds the configuration URL from host and the
     * listings channel from uuid.
     */
    @Override
    public void setProject(String host, String uuid) {
        ELog.d(TAG, "setProject " + host + " " + uuid);

        LViS.host = host;
        LViS.projectUuid = uuid;
    }

    @Override
    public void loadSettings(ResultCallback callback) {
        Project.loadSettings(callback);
    }

    /**
     * The tick observer is registered and the queue started before Enmasse opens. That way the
     * first messages always find a running queue.
     */
    @Override
    public void open(LViSObserver observer) {
        this.observer = observer;
        delayMessageQueue.registerTickObserver(tickObserver);
        delayMessageQueue.start();
        String url = "https://" + host + "/config/enmasse.json";
        Enmasse.getInstance().open(url, enmasseObserver);
    }

    public String getCacheDirPath() {
        return Enmasse.getInstance().getCacheDirPath();
    }

    public Project getProject() {
        return listings != null ? listings.getProject() : null;
    }

    public String getProjectUuid() {
        return projectUuid;
    }

    public String getHost() {
        return host;
    }

    @Override
    public List<Event> getAllEvents() {
        // Returns the internal list itself, so later merges and close are visible through it.
        return events;
    }

    @Override
    public long getServerTime() {
        return Enmasse.getInstance().getServerTime();
    }

    @Override
    public void setDelay(int delayMillis) {
        delayMessageQueue.setDelay(delayMillis);
    }

    /**
     * Reports success at once if the event is already subscribed or already has history. Otherwise
     * it loads the history, queues its snapshots as not reloaded, then subscribes and reports
     * success once the event's observer fires. Only a history-load failure reaches onFailed.
     */
    @Override
    public void subscribe(final Event event, final ResultCallback callback) {
        ELog.d(TAG, "subscribe event=" + event.getName());
        if (event.isSubscribed() || event.getHistory().size() > 0) {
            callback.onSuccess(null);
            return;
        }
        event.loadHistory(new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                loadHistorySnapshots((History) result, false);

                event.subscribe(new Observer() {
                    @Override
                    public void update(Observable o, Object arg) {
                        ELog.d(TAG, "event=" + event.getName() + " subscribed");
                        callback.onSuccess(null);
                    }
                });
            }

            @Override
            public void onFailed(String errorMessage) {
                ELog.d(TAG, "event=" + event.getName() + " failed to subscribe reason=" + errorMessage);
                callback.onFailed(errorMessage);
            }
        });
    }

    @Override
    public void unsubscribe(Event event) {
        ELog.d(TAG, "unsubscribe event=" + event.getName());
        event.unsubscribe();
    }

    /**
     * Each timeline entry is rebuilt as an element, serialized again with isReloaded added, and
     * wrapped as a "snapshot" message on the event's live channel. It is then passed to
     * adaptSnapshot, so processMessage later treats it like a server snapshot. A null history does
     * nothing.
     */
    private void loadHistorySnapshots(History history, boolean reloaded) {
        if (history == null)
            return;
        ELog.d(TAG, "event=" + history.getConfig().getName() + " setHistory" + " snapshotsCount=" + history.getTimeline().size());
        for (JsonObject json : history.getTimeline()) {
            Element element = ElementFactory.createElement(json);
            JsonObject assetWithIsReloaded = Enmasse.getGson().toJsonTree(element).getAsJsonObject();
            assetWithIsReloaded.addProperty("isReloaded", reloaded);
            Message asset = new Message.Builder()
                    .header(ChannelPrefix.LIVE + history.getConfig().getId(), "snapshot")
                    .body(assetWithIsReloaded.toString())
                    .build();
            delayMessageQueue.adaptSnapshot(new DelayMessage(asset));
        }
    }

    /**
     * The order tears down local state before closing Enmasse. host and projectUuid are static, so
     * they remain set for a later open.
     */
    @Override
    public void close() {
        ELog.d(TAG, "close");
        events.clear();
        delayMessageQueue.stop();
        if (executorService != null) {
            executorService.shutdownNow();
            executorService = null;
        }
        Enmasse.getInstance().close();
        instance = null;
    }
    
    public JsonObject getAssets() {
        return listings != null ? listings.getAssets() : null;
    }


    private EnmasseObserver enmasseObserver = new EnmasseObserver() {
        @Override
        public void onInit(boolean reinit) {
            ELog.d(TAG, "onEnmasseInit reinit=" + reinit);
            // The listings channel is subscribed only on the first init. On a reinit, the events
            // saved in onScheduleReinit reload their history instead.
            if (!reinit) {
                Enmasse.getInstance().subscribe(ChannelPrefix.LISTINGS + projectUuid);
            }
            if (reinit && eventsToReload != null) {
                // A copy is passed and the field is then cleared, so the next scheduled reconnect
                // saves a new list.
                handleEventsToReload(new ArrayList<>(eventsToReload));
                eventsToReload = null;
            }
        }

        @Override
        public void onScheduleReinit(long backoffMillis) {
            ELog.d(TAG, "onEnmasseScheduleReinit backoff=" + String.format("%.1fs", backoffMillis / 1000F));
            observer.onScheduleReinit(backoffMillis);
            // Only the first scheduled reconnect before an init saves the subscribed events.
            // Repeated back-offs keep that first list.
            if (eventsToReload == null) {
                saveEventsToReload();
            }
        }

        @Override
        public void onMessageReceived(Message message) {
            ELog.d(TAG, "onEnmasseMessageReceived " + message);
            enqueueMessage(message);
        }

        @Override
        public void onPollCreated(final Poll poll) {
            ELog.d(TAG, "onEnmassePollCreated poll=" + poll.getPollId());
            enqueuePollMessage("p", poll);
            // Later poll lifecycle events are queued under their own class. This gives them the
            // same delay as the poll's creation.
            poll.registerCallback(new Poll.Callback() {
                @Override
                public void onStopped() {
                    enqueuePollMessage("stop", poll);
                }

                @Override
                public void onRevealed() {
                    enqueuePollMessage("reveal", poll);
                }

                @Override
                public void onVotesBreakdown() {
                    enqueuePollMessage("fb", poll);
                }
            });

        }
    };

    /**
     * Compares the project's settings digest with the one stored in LocalStorage. For example, if
     * "a" is stored and "b" arrives on a reinit, onSettingsChanged fires and "b" is stored. On the
     * first load the new digest is stored without notifying. A null digest returns before anything
     * is stored.
     */
    private void checkSettingsChanged(boolean reinit) {
        String appSettingsDigest = getProject().getAppSettingsDigest();

        if (appSettingsDigest == null) {
            return;
        }

        String appSettingsDigestPrev = LocalStorage.readString("key_settings_digest");
        boolean changed = !appSettingsDigest.equals(appSettingsDigestPrev);
        if (reinit && changed) {
            ELog.d(TAG, "onSettingsChanged");
            observer.onSettingsChanged();
        }
        LocalStorage.writeString("key_settings_digest", appSettingsDigest);
    }

    /**
     * Null when no reconnect is pending. Otherwise it holds the events that were subscribed when
     * the reconnect was scheduled.
     */
    private List<Event> eventsToReload;

    private void saveEventsToReload() {
        eventsToReload = getSubscribedEvents();
        ELog.d(TAG, "saveEventsToReload " + eventsToReload.size());
    }

    private List<Event> getSubscribedEvents() {
        List<Event> subEvents = new ArrayList<Event>();
        for (Event event : events) {
            if (event.isSubscribed()) {
                subEvents.add(event);
            }
        }
        return subEvents;
    }

    /**
     * The parameter hides the field of the same name. Each event reloads its history, and
     * snapshots are queued with reloaded set to true. Failures are only logged.
     */
    private void handleEventsToReload(List<Event> eventsToReload) {

        ELog.d(TAG, "handleEventsToReload " + eventsToReload.size());

        for (final Event event : eventsToReload) {
            event.loadHistory(new ResultCallback() {
                @Override
                public void onSuccess(Object result) {
                    loadHistorySnapshots((History) result, true);
                }

                @Override
                public void onFailed(String errorMessage) {
                    ELog.d(TAG, "handleEventsToReload event=" + event.getName()
                            + " failed to load history=" + errorMessage);
                }
            });
        }
    }

    /**
     * Applies poll lifecycle changes by concrete type. A null poll fails every instanceof check,
     * so these methods do nothing for it.
     */
    static class PollStateHelper {
        private static void revealResults(BasePoll poll) {
            if (poll != null) {
                poll.revealResults();
            }
        }

        /**
         * Only Prediction and Trivia take a correct option. Other types are left unchanged.
         */
        public static void revealCorrectOption(BasePoll poll, int correctOptionNumber) {
            if (poll instanceof Prediction) {
                ((Prediction) poll).revealCorrectOption(correctOptionNumber);
                ((Prediction) poll).setState(Quiz.State.Revealed);
            } else if (poll instanceof Trivia) {
                ((Trivia) poll).revealCorrectOption(correctOptionNumber);
                ((Trivia) poll).setState(Quiz.State.Revealed);
            }
        }

        /**
         * Types not listed here are left unchanged.
         */
        public static void stopPoll(BasePoll poll) {
            if (poll instanceof RegularPoll) {
                ((RegularPoll) poll).setState(RegularPoll.State.Stopped);
            } else if (poll instanceof Prediction) {
                ((Prediction) poll).setState(Quiz.State.Stopped);
            } else if (poll instanceof Trivia) {
                ((Trivia) poll).setState(Quiz.State.Stopped);
            } else if (poll instanceof Powerbar) {
                ((Powerbar) poll).setState(Powerbar.State.Stopped);
            } else if (poll instanceof CombiPoll) {
                ((CombiPoll) poll).setState(CombiPoll.State.Stopped);
            } else if (poll instanceof EmotingPoll) {
                ((EmotingPoll) poll).setState(Diametric.State.Stopped);
            } else if (poll instanceof SwingPoll) {
                ((SwingPoll) poll).setState(Diametric.State.Stopped);
            }
        }
    }

    /**
     * Maps the "type" field to an element class, for example "dpoll" to SwingPoll and "poll" to
     * FlexiPoll. An unrecognized type returns null.
     */
    static class ElementFactory {
        private static Element createElement(JsonObject json) {
            String type = json.get("type").getAsString();
            Element element = null;
            
            if (type.equals("rpoll")) {
                element = Enmasse.getGson().fromJson(json, RegularPoll.class);
            } else if (type.equals("prediction")) {
                element = Enmasse.getGson().fromJson(json, Prediction.class);
            } else if (type.equals("trivia")) {
                element = Enmasse.getGson().fromJson(json, Trivia.class);
            } else if (type.equals("data")) {
                element = Enmasse.getGson().fromJson(json, Data.class);
            } else if (type.equals("powerbar")) {
                element = Enmasse.getGson().fromJson(json, Powerbar.class);
            } else if (type.equals("cpoll")) {
                element = Enmasse.getGson().fromJson(json, CombiPoll.class);
            } else if (type.equals("emo")) {
                element = Enmasse.getGson().fromJson(json, EmotingPoll.class);
            } else if (type.equals("dpoll")) {
                element = Enmasse.getGson().fromJson(json, SwingPoll.class);
            } else if (type.equals("poll")) {
                element = Enmasse.getGson().fromJson(json, FlexiPoll.class);
            }
            
            return element;
        }
    }

}
