/*
 * Runs LViS against the stub back end under Robolectric, covering settings, the realtime session,
 * subscriptions, votes, reconnects and the delay queue. Each test starts and ends with LViS closed
 * and set to the stub host and project. Callbacks hand their results to BlockingQueues, which the
 * test thread polls with timeouts. seen collects observer and callback events as strings, and
 * callback turns a ResultCallback's outcome into one queue item.
 */
package uk.co.evrato.lvis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import java.net.URL;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.Backend;
import uk.co.evrato.enmasse.model.Message;
import uk.co.evrato.enmasse.model.Poll;
import uk.co.evrato.lvis.core.LViS;
import uk.co.evrato.lvis.model.Event;
import uk.co.evrato.lvis.model.elements.RegularPoll;
import uk.co.evrato.lvis.model.elements.base.Element;
import uk.co.evrato.lvis.util.DelayMessage;
import uk.co.evrato.lvis.util.DelayMessageQueue;
import uk.co.evrato.lvis.util.ResultCallback;

@RunWith(RobolectricTestRunner.class)
public class LViSTest {

    /**
     * Filled from the session observer in open, from eventCallback and from poll callbacks; tests
     * read it in order, so a test must skip any entries it does not expect.
     */
    private final BlockingQueue<String> seen = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        Backend.await();
        // As Home does before it opens the session: nothing left from an earlier screen.
        LViS.getInstance().close();
        // The cache directory and project are set again after the close, so each test opens with
        // the same configuration.
        LViS.getInstance().setCacheDir(RuntimeEnvironment.getApplication().getCacheDir().getPath());
        LViS.getInstance().setProject(Backend.HOST, Backend.PROJECT_UUID);
    }

    @After
    public void tearDown() {
        LViS.getInstance().close();
    }

    @Test
    public void loadsTheProjectSettings() throws Exception {
        final BlockingQueue<Object> result = new LinkedBlockingQueue<>();
        LViS.getInstance().loadSettings(callback(result));
        // A timeout gives null, which the instanceof check rejects with "null" as its message.
        Object settings = result.poll(10, TimeUnit.SECONDS);
        assertTrue(String.valueOf(settings), settings instanceof JsonObject);
        assertTrue(((JsonObject) settings).getAsJsonObject("all").has("tabs"));

        // An unknown project id must fail through onFailed, which callback queues with the
        // "failed" prefix.
        LViS.getInstance().setProject(Backend.HOST, "zz-unknown-project");
        LViS.getInstance().loadSettings(callback(result));
        assertTrue(String.valueOf(result.poll(10, TimeUnit.SECONDS)).startsWith("failed"));
    }

    @Test
    public void opensTheRealtimeSessionAndReceivesTheListings() throws Exception {
        open();
        List<Event> events = LViS.getInstance().getAllEvents();
        // The stub serves four events, and "2001" is the one named "Live final".
        assertEquals(4, events.size());
        assertEquals("Live final", LViS.getInstance().findEventById("2001").getName());
        assertTrue(LViS.getInstance().getServerTime() > 0);
    }

    @Test
    public void followsAnEventFromItsHistoryToItsLiveChanges() throws Exception {
        open();
        Event event = LViS.getInstance().findEventById("2001");
        event.registerCallback(eventCallback());
        final BlockingQueue<Object> subscribed = new LinkedBlockingQueue<>();
        LViS.getInstance().subscribe(event, callback(subscribed));
        assertEquals("ok", subscribed.poll(10, TimeUnit.SECONDS));
        // isSubscribed must already be true once the callback has answered.
        assertTrue(event.isSubscribed());
        // Elements from the event's history must arrive: 6001 and 6002 first.
        assertNotNull(awaitElement(event, 6001));
        assertNotNull(awaitElement(event, 6002));

        // The stub publishes element 6003 a few seconds after the event is first watched.
        assertNotNull(awaitElement(event, 6003));
    }

    @Test
    public void aVoteIsCountedAndItsResultsCome() throws Exception {
        open();
        Event event = LViS.getInstance().findEventById("2001");
        final BlockingQueue<Object> subscribed = new LinkedBlockingQueue<>();
        LViS.getInstance().subscribe(event, callback(subscribed));
        assertEquals("ok", subscribed.poll(10, TimeUnit.SECONDS));

        RegularPoll poll = (RegularPoll) awaitElement(event, 6001);
        poll.registerCallback(new RegularPoll.Callback() {
            @Override
            public void onStateChanged(RegularPoll.State state) {
            }

            @Override
            public void onResults() {
                seen.add("results");
            }

            @Override
            public void onVote() {
                seen.add("vote");
            }
        });
        // The first vote must return true, and the repeated one below must return false once
        // hasUserVoted holds.
        assertTrue(poll.vote(new int[]{1}, new int[]{1}));
        // The results may come back from the service before onVote is called.
        java.util.Set<String> both = new java.util.HashSet<>(java.util.Arrays.asList(
                seen.poll(10, TimeUnit.SECONDS), seen.poll(10, TimeUnit.SECONDS)));
        // Both events are taken as a set, so their order does not matter; if either poll times
        // out, a null lands in the set and the assertion fails.
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("vote", "results")), both);
        assertTrue(poll.hasUserVoted());
        // Index 1 must hold at least the vote just cast; the check is at least 1 rather than
        // exactly 1.
        int votesForBen = poll.getResults().get(1).getAsJsonObject().get("votes").getAsInt();
        assertTrue(votesForBen >= 1);
        assertFalse(poll.vote(new int[]{0, 1}, new int[]{1, 1}));
    }

    @Test
    public void anItemThatCantBeReadDoesntHoldUpTheOnesBehindIt() throws Exception {
        final BlockingQueue<Message> delivered = new LinkedBlockingQueue<>();
        DelayMessageQueue queue = new DelayMessageQueue() {
            @Override
            protected void onDelayedMessage(Message message) {
                delivered.add(message);
            }

            @Override
            protected void onDelayedPollMessage(String klass, Poll poll) {
            }
        };
        try {
            // The first body has none of the fields the second carries and can't be read; the
            // queue must still deliver the second one within 5 s.
            queue.add(new DelayMessage(new Message.Builder().header("l-1001", "create", 0).body("{}").build()));
            queue.add(new DelayMessage(new Message.Builder().header("l-1001", "create", 0)
                    .body("{\"id\":5020,\"published_at\":0,\"updated_at\":0}").build()));
            Message message = delivered.poll(5, TimeUnit.SECONDS);
            assertNotNull(message);
            assertTrue(message.getBody(), message.getBody().contains("5020"));
        } finally {
            queue.stop();
        }
    }

    @Test
    public void reconnectsAfterTheServerDropsTheConnection() throws Exception {
        open();
        // The stub endpoint closes its realtime connections, and a 200 answer means it did so.
        HttpsURLConnection drop = (HttpsURLConnection) new URL("https://" + Backend.HOST + "/stub/drop-connections").openConnection();
        assertEquals(200, drop.getResponseCode());
        // The first observer event after the drop must be the scheduled reinit, whose text also
        // carries the backoff in milliseconds.
        assertTrue(seen.poll(15, TimeUnit.SECONDS).startsWith("reinit scheduled"));
        String next;
        do {
            next = seen.poll(30, TimeUnit.SECONDS);
        } while (next != null && !next.startsWith("init"));
        // true marks a reinit, unlike the "init false" of the first open.
        assertEquals("init true", next);
        assertEquals(4, LViS.getInstance().getAllEvents().size());
    }

    private void open() throws InterruptedException {
        LViS.getInstance().open(new LViSObserver() {
            @Override
            public void onInit(boolean reinit) {
                seen.add("init " + reinit);
            }

            @Override
            public void onEventPublished(Event event) {
            }

            @Override
            public void onSettingsChanged() {
            }

            @Override
            public void onScheduleReinit(long backoffMillis) {
                seen.add("reinit scheduled " + backoffMillis);
            }
        });
        // Blocks until the first init, so tests run only on an open session; 15 s without one
        // fails the test.
        assertEquals("init false", seen.poll(15, TimeUnit.SECONDS));
    }

    private static Element awaitElement(Event event, long id) throws InterruptedException {
        // The history is polled every 100 ms for 15 s; null on timeout lets assertNotNull report
        // the missing id.
        long deadline = System.currentTimeMillis() + 15000;
        do {
            for (Element element : event.getHistory()) {
                if (element.getId() == id)
                    return element;
            }
            Thread.sleep(100);
        } while (System.currentTimeMillis() < deadline);
        return null;
    }

    private Event.Callback eventCallback() {
        return new Event.Callback() {
            @Override
            public void onStateChanged(Event.State state) {
            }

            @Override
            public void onUpdated() {
            }

            @Override
            public void onElementPublished(Element element) {
                // Only published elements are recorded, as "published " followed by the id.
                seen.add("published " + element.getId());
            }

            @Override
            public void onElementUpdated(Element element) {
            }

            @Override
            public void onElementRevoked(Element element) {
            }
        };
    }

    private static ResultCallback callback(final BlockingQueue<Object> result) {
        return new ResultCallback() {
            @Override
            public void onSuccess(Object value) {
                // A LinkedBlockingQueue takes no null, so a success without a value is queued as
                // "ok".
                result.add(value != null ? value : "ok");
            }

            @Override
            public void onFailed(String error) {
                // The failure's message follows "failed ", which the settings test matches by
                // prefix.
                result.add("failed " + error);
            }
        };
    }
}
