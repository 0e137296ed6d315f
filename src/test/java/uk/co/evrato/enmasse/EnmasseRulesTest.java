/*
 * Checks Enmasse and LViS rules that run without Robolectric or a server. These cover the Backoff
 * delays, Message's wire text, ResultsConverter and Misc.calculatePercentages on counters, and how
 * the client's connection observer reads texts. They also check that concurrent getInstance calls
 * after a close yield one client. The two tests on Enmasse's singleton close it at the end, so
 * later tests start without a connection.
 */
package uk.co.evrato.enmasse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

import uk.co.evrato.enmasse.core.Enmasse;
import uk.co.evrato.enmasse.model.Message;
import uk.co.evrato.enmasse.model.Poll;
import uk.co.evrato.enmasse.util.Backoff;
import uk.co.evrato.lvis.util.Misc;
import uk.co.evrato.lvis.util.ResultsConverter;

public class EnmasseRulesTest {

    @Test
    public void backoffGrowsWithFailuresAndStartsOverAfterASuccess() {
        Backoff backoff = new Backoff();
        // A fresh Backoff waits 0 ms; the bounds below allow up to 20% above 1000 ms after one
        // failure and above 4000 ms after three.
        assertEquals(0, backoff.getBackoff());
        backoff.trackFailure();
        long first = backoff.getBackoff();
        backoff.trackFailure();
        backoff.trackFailure();
        long third = backoff.getBackoff();
        assertTrue(first >= 1000 && first <= 1200);
        assertTrue(third >= 4000 && third <= 4800);
        for (int i = 0; i < 40; i++)
            backoff.trackFailure();
        // Forty more failures must keep the delay at or below 72 000 ms, so the delay has a
        // ceiling.
        assertTrue(backoff.getBackoff() <= 72000);
        backoff.trackSuccess();
        assertEquals(0, backoff.getBackoff());
    }

    @Test
    public void aMessageIsSentAsChannelKlassTimestampBody() {
        Message vote = new Message.Builder().header("p-2001", "v").body("9001|2:1").build();
        // With no timestamp given, the header writes 0. A body may itself hold "/" and "|", as the
        // second message shows, without being escaped.
        assertEquals("p-2001/v/0/9001|2:1", vote.toString());
        Message received = new Message.Builder().header("l-1", "create", 1700000000L).body("{\"a\":\"b/c\"}").build();
        assertEquals("l-1/create/1700000000/{\"a\":\"b/c\"}", received.toString());
    }

    @Test
    public void flexiPollCountersGiveOptionResults() {
        JsonArray results = ResultsConverter.countersToResults("poll", new int[]{1, 3});
        assertEquals(2, results.size());
        // Option counters 1 and 3 make 4 votes, so the second option's 3 votes give 75 percent.
        assertEquals(75, results.get(1).getAsJsonObject().get("percentage").getAsInt());
        // A type other than "poll" gives null instead of results.
        assertNull(ResultsConverter.countersToResults("data", new int[]{1}));
    }

    /**
     * A text from the realtime server that isn't a message, or a poll that can't be read, is
     * dropped; a tally's rows go to the breakdown ids in the order that the server gave them.
     */
    @Test
    public void receivedTextsAreReadOrDroppedAndATallyKeepsTheServersOrder() throws Exception {
        Enmasse enmasse = Enmasse.getInstance();
        try {
            Field field = Enmasse.class.getDeclaredField("connectionObserver");
            field.setAccessible(true);
            Object observer = field.get(enmasse);
            // The observer is private, so it is reached by reflection and fed texts as the
            // transport would feed them, with no connection. Any exception it threw would come
            // back as an InvocationTargetException and fail the test.
            Method receive = observer.getClass().getMethod("onTransportMessageReceived", String.class);
            receive.setAccessible(true);
            receive.invoke(observer, "not a message");
            receive.invoke(observer, "p-1/p/1700000000/9001|broken");
            // The poll that can't be read is not kept.
            assertNull(enmasse.findPollById(9001));
            receive.invoke(observer, "p-1/p/1700000000/9002|1700000000|2|Who wins?|Ada:Ben||0|1|30");
            receive.invoke(observer, "p-1/fb/1700000001/9002|fin|z:1:a:1|1:2:3:4|5");
            Poll poll = enmasse.findPollById(9002);
            // The tally's rows are split in order: source z takes the first two counters and
            // source a the next two.
            assertArrayEquals(new int[]{1, 2}, poll.getCountersPerSource().get("z"));
            assertArrayEquals(new int[]{3, 4}, poll.getCountersPerSource().get("a"));
        } finally {
            enmasse.close();
        }
    }

    @Test
    public void percentagesAddUpTo100EvenWhenSmallSharesRoundToNothing() {
        // Three equal shares of 33.3 would add up to 99, so one of them is raised to 34 for a
        // total of 100.
        assertArrayEquals(new int[]{34, 33, 33}, Misc.calculatePercentages(new int[]{1, 1, 1}));
        // 1000 of 1040 is about 96%, and each 4 is under 0.4%, which rounds to 0; all 100 points
        // are expected on the first.
        assertArrayEquals(new int[]{100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                Misc.calculatePercentages(new int[]{1000, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4}));
    }

    /**
     * LViS.open starts its delay queue, whose first tick asks for the client on its own thread,
     * while the opening thread asks for it too: both must get the one client that open connects
     * and close ends.
     */
    @Test
    public void threadsThatAskAtOnceAfterACloseGetOneClient() throws Exception {
        // A race like this shows only on some runs, so the check is repeated 100 times, each after
        // a close so that the instance is created anew.
        for (int round = 0; round < 100; round++) {
            Enmasse.getInstance().close();
            Set<Enmasse> clients = ConcurrentHashMap.newKeySet();
            CountDownLatch start = new CountDownLatch(1);
            Thread[] threads = new Thread[4];
            for (int i = 0; i < threads.length; i++) {
                threads[i] = new Thread(() -> {
                    try {
                        start.await();
                        clients.add(Enmasse.getInstance());
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                });
                threads[i].start();
            }
            // The latch holds the four threads until all have started, then releases them together
            // so that their getInstance calls overlap.
            start.countDown();
            for (Thread thread : threads)
                thread.join();
            assertEquals("round " + round, 1, clients.size());
        }
        Enmasse.getInstance().close();
    }
}
