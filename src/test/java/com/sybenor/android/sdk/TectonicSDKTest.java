/*
 * Runs TectonicSDKBridge end to end against the stub voting service. The SDK is a shared instance;
 * each test attaches itself, waits for a connection event, and sends requests whose callbacks fill
 * blocking queues. The answers only arrive while ServiceHost.deliver is called, so the waiting
 * helpers call it in a loop with short polls until an item shows up or a deadline passes. The
 * admin helper reads and changes the stub's state over HTTPS, which lets tests set accounts and
 * variables and read vote counts. State left on the stub, such as a device's sign-in, carries over
 * to later tests.
 */
package com.sybenor.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sybenor.android.sdk.event.TectonicConnectionEvent;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import co.evrato.mercury.tools.PrefsTools;
import host.ServiceHost;
import stubserver.Backend;

/**
 * The Tectonic SDK against the stub voting service, through TecService and its JS core in J2V8.
 * J2V8 has no Arm build, so on an Arm machine these tests can't run and are skipped.
 */
@RunWith(RobolectricTestRunner.class)
public class TectonicSDKTest {

    /**
     * Connection events from the sticky subscription arrive here, so they include one already
     * posted before the test attached.
     */
    private final BlockingQueue<TectonicConnectionEvent> connections = new LinkedBlockingQueue<>();
    private TectonicSDKBridge sdk;

    @Before
    public void setUp() throws Exception {
        // Skips every test on machines other than x86-64, before the stub or the SDK is touched.
        Assume.assumeTrue("J2V8 has no Arm build", System.getProperty("os.arch").matches("amd64|x86_64"));
        Backend.await();
        PrefsTools.setAppContext(RuntimeEnvironment.getApplication());
        sdk = TectonicSDKBridge.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // setUp stops early when the assumption fails, and sdk is then null.
        if (sdk != null)
            sdk.detach(this, false);
    }

    @Subscribe(sticky = true)
    public void onTectonicConnectionChange(TectonicConnectionEvent event) {
        connections.add(event);
    }

    @Test
    public void connectsAndReceivesTheVars() throws Exception {
        JSONObject vars = connect();
        assertFalse(vars.getJSONObject("userAccount").getBoolean("authenticated"));
        assertEquals(3, vars.getInt("devicesPerAccount"));
        assertEquals(3, vars.getJSONObject("primaryVote").getJSONArray("contestants").length());
        assertTrue(sdk.isConnected());
    }

    @Test
    public void aListenerIsToldOfAChangeMadeOnTheService() throws Exception {
        connect();
        final BlockingQueue<JSONObject> updates = new LinkedBlockingQueue<>();
        // The null error queue means a failed update would show up only as a timeout.
        sdk.addListener("liveMessage", callback(updates, null));
        admin("/stub/tectonic/vars", "{\"liveMessage\":\"We are live\"}");
        JSONObject update = updates.poll(10, TimeUnit.SECONDS);
        assertNotNull(update);
        assertEquals("We are live", update.getString("liveMessage"));
        sdk.clearListeners();
    }

    @Test
    public void loginIsAnsweredByTheService() throws Exception {
        connect();
        BlockingQueue<TectonicException> errors = new LinkedBlockingQueue<>();
        sdk.login("licence-data", "signature", callback(new LinkedBlockingQueue<JSONObject>(), errors));
        // The stub answers this sign-in with error code 515.
        assertEquals(515, await(errors).getErrorCode());
    }

    @Test
    public void votesAndPollAnswersAreCountedByTheService() throws Exception {
        // The device ID becomes the stub account name "device-sdk-voter" that the admin calls
        // below change.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-sdk-voter");
        connect();
        int before = count("contestantVotes", "12");
        BlockingQueue<JSONObject> results = new LinkedBlockingQueue<>();
        BlockingQueue<TectonicException> errors = new LinkedBlockingQueue<>();
        // Only a signed-in device votes, and the show's variables can't sign it in.
        admin("/stub/tectonic/vars", "{\"userAccount.authenticated\":true}");
        sdk.vote(12, 1, callback(results, errors));
        assertEquals(401, await(errors).getErrorCode());
        admin("/stub/tectonic/accounts/device-sdk-voter", "{\"authenticated\":true}");
        sdk.vote(12, 1, callback(results, errors));
        assertTrue(await(results).getBoolean("success"));
        // One accepted vote for contestant 12 raises its count by exactly one.
        assertEquals(before + 1, count("contestantVotes", "12"));

        sdk.vote(13, 1, callback(results, errors));
        // Contestant 13 is refused with 400.
        assertEquals(400, await(errors).getErrorCode());

        JSONObject answer = new JSONObject().put("questionId", 71).put("answerIds", new JSONArray().put(712));
        JSONObject poll = new JSONObject().put("pollId", 7).put("answers", new JSONArray().put(answer));
        int answersBefore = count("answerCounts", "712");
        sdk.submitPoll(poll, callback(results, errors));
        assertTrue(await(results).getBoolean("success"));
        assertEquals(answersBefore + 1, count("answerCounts", "712"));
        sdk.submitPoll(poll, callback(results, errors));
        // Sending the same poll a second time is refused as a duplicate with 409.
        assertEquals(409, await(errors).getErrorCode());
        sdk.submitPoll(new JSONObject().put("pollId", 8).put("answers", new JSONArray()), callback(results, errors));
        // A poll with no answers is refused with 406.
        assertEquals(406, await(errors).getErrorCode());
        // Signed out again, the device can't vote; once that answer is in, the core knows it too,
        // and the next test's core is this device's.
        admin("/stub/tectonic/accounts/device-sdk-voter", "{\"authenticated\":false}");
        sdk.vote(12, 1, callback(results, errors));
        assertEquals(401, await(errors).getErrorCode());
    }

    @Test
    public void aQuestionReachesTheService() throws Exception {
        connect();
        BlockingQueue<JSONObject> results = new LinkedBlockingQueue<>();
        sdk.question("Sam", "sam@example.org", null, "Why can't I vote?", "https://127.0.0.1/logs/1.txt", callback(results, null));
        assertTrue(await(results).getBoolean("success"));
        String state = admin("/stub/tectonic/state", null);
        // The state text is passed as the assertion message, so a failure shows what the stub
        // holds.
        assertTrue(state, state.contains("Why can't I vote?"));
    }

    @Test
    public void aFailedGeoCheckGivesItsCode() throws Exception {
        // The reset and the cleared sticky events make the attach below start a new connection
        // instead of reusing the one other tests left behind.
        ServiceHost.reset();
        EventBus.getDefault().removeAllStickyEvents();
        // Service ID 2 makes the geo check fail; the finally block restores ID 1 for the tests
        // that follow.
        sdk.setServiceID(2);
        try {
            sdk.attach(this);
            TectonicConnectionEvent event = awaitConnection();
            assertFalse(event.isConnected());
            assertEquals(-1005, event.getError().getErrorCode());
        } finally {
            sdk.setServiceID(1);
            ServiceHost.reset();
            EventBus.getDefault().removeAllStickyEvents();
        }
    }

    private JSONObject connect() throws Exception {
        sdk.attach(this);
        TectonicConnectionEvent event = awaitConnection();
        assertTrue(String.valueOf(event), event.isConnected());
        return event.getVars();
    }

    private TectonicConnectionEvent awaitConnection() throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            ServiceHost.deliver();
            TectonicConnectionEvent event = connections.poll(100, TimeUnit.MILLISECONDS);
            // Events with ERROR_UNKNOWN are passed over as interim; the first one that is
            // connected or carries a specific code is returned.
            if (event != null && (event.isConnected() || event.getError().getErrorCode() != TectonicException.ERROR_UNKNOWN))
                return event;
        }
        // Thirty seconds with no usable event fails the test instead of leaving it waiting.
        throw new AssertionError("No connection event");
    }

    private static <T> T await(BlockingQueue<T> queue) throws Exception {
        // Requests get fifteen seconds, half the connection deadline.
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            ServiceHost.deliver();
            T item = queue.poll(100, TimeUnit.MILLISECONDS);
            if (item != null)
                return item;
        }
        throw new AssertionError("No answer from the service");
    }

    private static TectonicSDK.Callback<JSONObject> callback(final BlockingQueue<JSONObject> results,
                                                            final BlockingQueue<TectonicException> errors) {
        return new TectonicSDK.Callback<JSONObject>() {
            @Override
            protected void onSuccess(JSONObject result) {
                results.add(result);
            }

            @Override
            protected void onError(TectonicException error) {
                // A null error queue drops errors, so the caller then waits on results until the
                // deadline.
                if (errors != null)
                    errors.add(error);
            }
        };
    }

    private static int count(String table, String key) throws Exception {
        JsonObject counts = new JsonParser().parse(admin("/stub/tectonic/state", null)).getAsJsonObject().getAsJsonObject(table);
        // A key that is not yet in the table counts as 0, so the first vote for a contestant gives
        // 1.
        return counts.has(key) ? counts.get(key).getAsInt() : 0;
    }

    private static String admin(String path, String body) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://" + Backend.HOST + path).openConnection();
        // A body makes the call a POST that writes the JSON; without one it is a GET that reads
        // state.
        if (body != null) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            // The "\A" delimiter makes Scanner return the whole response as one token.
            return scanner.useDelimiter("\\A").next();
        }
    }
}
