package uk.co.evrato.enmasse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

import uk.co.evrato.enmasse.core.Enmasse;
import uk.co.evrato.enmasse.model.Message;
import uk.co.evrato.enmasse.util.Backoff;
import uk.co.evrato.lvis.util.ResultsConverter;

public class EnmasseRulesTest {

    @Test
    public void backoffGrowsWithFailuresAndStartsOverAfterASuccess() {
        Backoff backoff = new Backoff();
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
        assertTrue(backoff.getBackoff() <= 72000);
        backoff.trackSuccess();
        assertEquals(0, backoff.getBackoff());
    }

    @Test
    public void aMessageIsSentAsChannelKlassTimestampBody() {
        Message vote = new Message.Builder().header("p-2001", "v").body("9001|2:1").build();
        assertEquals("p-2001/v/0/9001|2:1", vote.toString());
        Message received = new Message.Builder().header("l-1", "create", 1700000000L).body("{\"a\":\"b/c\"}").build();
        assertEquals("l-1/create/1700000000/{\"a\":\"b/c\"}", received.toString());
    }

    @Test
    public void flexiPollCountersGiveOptionResults() {
        JsonArray results = ResultsConverter.countersToResults("poll", new int[]{1, 3});
        assertEquals(2, results.size());
        assertEquals(75, results.get(1).getAsJsonObject().get("percentage").getAsInt());
        assertNull(ResultsConverter.countersToResults("data", new int[]{1}));
    }

    /**
     * LViS.open starts its delay queue, whose first tick asks for the client on its own thread,
     * while the opening thread asks for it too: both must get the one client that open connects
     * and close ends.
     */
    @Test
    public void threadsThatAskAtOnceAfterACloseGetOneClient() throws Exception {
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
            start.countDown();
            for (Thread thread : threads)
                thread.join();
            assertEquals("round " + round, 1, clients.size());
        }
        Enmasse.getInstance().close();
    }
}
