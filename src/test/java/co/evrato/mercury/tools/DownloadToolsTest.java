/*
 * Downloads through DownloadTools into the cache of an activity and reads the callback's path
 * argument from a queue. A good image gives a non-empty file; a path the stub does not serve gives
 * a null path every time, which shows that the failed answer was not kept as a cached file.
 */
package co.evrato.mercury.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.Backend;

/**
 * A video or sound is downloaded once into the cache; an error answer is never kept as the file.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadToolsTest {

    @Test
    public void aFileIsCachedButAnErrorAnswerIsNot() throws Exception {
        Backend.await();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BlockingQueue<String> paths = new LinkedBlockingQueue<>();
        String banner = "https://127.0.0.1/img/ada.png";
        // String.valueOf turns a null path into "null", which the queue accepts where it would
        // reject a null element.
        DownloadTools.downloadAndCache(activity, banner, ".png", (o, path) -> paths.add(String.valueOf(path)));
        String cached = paths.poll(10, TimeUnit.SECONDS);
        assertTrue(new File(cached).length() > 0);

        String missing = "https://127.0.0.1/img/no-such-banner.mp4";
        // Two calls: if the first had cached the error answer, the second would give a file path
        // instead of null.
        for (int call = 0; call < 2; call++) {
            DownloadTools.downloadAndCacheMp4(activity, missing, (o, path) -> paths.add(String.valueOf(path)));
            assertEquals("call " + call, "null", paths.poll(10, TimeUnit.SECONDS));
        }
    }
}
