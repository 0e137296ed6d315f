package com.sybenor.android.sdk;

import static org.junit.Assert.assertEquals;

import com.sybenor.android.sdk.event.JsonResultEvent;

import java.lang.reflect.Method;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * An error inside TecService reaches the caller with the code that the service gives it.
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
            Method returnError = TecService.class.getDeclaredMethod("returnError", String.class, Exception.class);
            returnError.setAccessible(true);
            returnError.invoke(service, "method-1", new IllegalStateException("no result"));
            JsonResultEvent event = results.poll(5, TimeUnit.SECONDS);
            assertEquals("method-1", event.getMethodID());
            assertEquals(-1004, event.getError().getErrorCode());
        } finally {
            EventBus.getDefault().unregister(this);
        }
    }
}
