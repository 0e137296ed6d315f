/*
 * Checks TecService and its helpers one at a time: the error code of a result posted on the
 * EventBus, the service's key-value storage for the script, the message that TectonicException
 * builds from a server error, and the release of J2V8 handles when JSON is converted to and from
 * script values. The test class subscribes itself to the bus only for the test that waits on a
 * posted result.
 */
package com.sybenor.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;
import com.sybenor.android.sdk.event.JsonResultEvent;
import com.sybenor.android.sdk.js.JsWrapper;
import com.sybenor.android.sdk.utils.GenUtils;

import java.lang.reflect.Method;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * An error inside TecService reaches the caller with the code that the service gives it; the
 * script's storage, the service's error answers and the values handed to the script.
 */
@RunWith(RobolectricTestRunner.class)
public class TecServiceTest {

    private final BlockingQueue<JsonResultEvent> results = new LinkedBlockingQueue<>();

    @Subscribe
    public void onResult(JsonResultEvent event) {
        results.add(event);
    }

    @Test
    public void anInternalErrorReachesTheCallerAsMinus1004() throws Exception {
        EventBus.getDefault().register(this);
        try {
            TecService service = Robolectric.buildService(TecService.class).get();
            // returnError is private, so reflection reaches it without going through a script
            // call.
            Method returnError = TecService.class.getDeclaredMethod("returnError", String.class, Exception.class);
            returnError.setAccessible(true);
            returnError.invoke(service, "method-1", new IllegalStateException("no result"));
            // If nothing is posted within five seconds, poll gives null and the next line fails.
            JsonResultEvent event = results.poll(5, TimeUnit.SECONDS);
            assertEquals("method-1", event.getMethodID());
            assertEquals(-1004, event.getError().getErrorCode());
        } finally {
            EventBus.getDefault().unregister(this);
        }
    }

    @Test
    public void theScriptsStorageReadsEachKeyAsStoredAndRemovesIt() {
        TecService service = Robolectric.buildService(TecService.class).get();
        // LocalStorage is an inner class, so it is created through a service instance.
        TecService.LocalStorage storage = service.new LocalStorage();
        storage.set("vote", "Ada");
        storage.set("vote-count", 3);
        storage.set("last-vote", "Ben");
        assertEquals("Ada", storage.get("vote"));
        // The boxed Integer 3 must come back as an Integer; a string or a long would not be equal.
        assertEquals(3, storage.get("vote-count"));
        assertEquals("Ben", storage.get("last-vote"));
        storage.remove("vote");
        assertNull(storage.get("vote"));
        // Removing "vote" must leave "vote-count", which begins with the same text.
        assertEquals(3, storage.get("vote-count"));
    }

    @Test
    public void aServerErrorKeepsItsMessageWhereverItStands() throws Exception {
        assertEquals("Voting is closed (406)", TectonicException.create(new JSONObject("{\"details\":{\"code\":406,\"message\":\"Voting is closed\"}}")).getMessage());
        // Here the message sits beside details rather than inside it, and the code still comes
        // from details.
        TectonicException topLevel = TectonicException.create(new JSONObject("{\"details\":{\"code\":407},\"message\":\"No votes left\"}"));
        assertEquals("No votes left (407)", topLevel.getMessage());
        assertEquals(407, topLevel.getErrorCode());
        // With no message anywhere, the text is built from the code, giving "Error: 400 (400)".
        assertEquals("Error: 400 (400)", TectonicException.create(new JSONObject("{\"details\":{\"code\":400}}")).getMessage());
    }

    /**
     * Values handed between Java and the script's engine are released once used, or each would
     * hold its engine's memory. J2V8 has no Arm build, so on an Arm machine this is skipped.
     */
    @Test
    public void convertingAndPrintingNestedValuesLeavesNoHandleBehind() throws Exception {
        Assume.assumeTrue("J2V8 has no Arm build", System.getProperty("os.arch").matches("amd64|x86_64"));
        V8 v8 = V8.createV8Runtime();
        try {
            JSONObject json = new JSONObject("{\"vote\":{\"options\":[1,{\"id\":2}]},\"rounds\":[[3]]}");
            // The count is taken before any conversion, so every handle made later has to be
            // released for it to match again.
            long before = v8.getObjectReferenceCount();
            V8Object object = JsWrapper.convert(v8, json);
            V8Array rounds = JsWrapper.convert(v8, json.getJSONArray("rounds"));
            assertEquals(json.toString(), JsWrapper.convertObject(object).toString());
            assertEquals("[[3]]", JsWrapper.convertArray(rounds).toString());
            GenUtils.print(object);
            GenUtils.print(rounds);
            object.release();
            rounds.release();
            assertEquals(before, v8.getObjectReferenceCount());
        } finally {
            // release(false) ends the runtime without J2V8's own leak check, which the count
            // comparison replaces.
            v8.release(false);
        }
    }
}
