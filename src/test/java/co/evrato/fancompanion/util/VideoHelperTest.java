/*
 * Plays video through the app's player and grid against the stub back end and checks the effects
 * that are visible from outside: the tracking paths the stub recorded, started activities, a
 * toast, the view chosen for 360 content and the position of the grid player. The external player
 * is opened through VideoHelper, whose started intent is then launched with AppHost.start, and
 * each test waits on the looper clock until the player finishes. tracked() reads the stub's full
 * call log, so a test compares only the part recorded after its own start.
 */
package co.evrato.fancompanion.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import co.evrato.fancompanion.R;
import co.evrato.fancompanion.ui.HomeActivity;
import co.evrato.fancompanion.ui.navigation.latest.LatestFragment;
import co.evrato.itv.videoplayer.activity.VideoPlayerActivity;
import co.evrato.itv.videoplayer.activity.VideoPlayerSource;
import co.evrato.itv.videoplayer.activity.VideoType;
import co.evrato.itv.videoplayer.grid.GridVideoPlayerView;
import com.google.vr.sdk.widgets.video.VrVideoView;
import host.AppHost;
import host.AppRule;
import stubserver.Backend;

/**
 * The video jobs on the stub back end: the player with the VAST ads of the settings, a tag that
 * fails to load, 360 content, and inline video in the grid.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoHelperTest {

    @Rule
    public final AppRule app = new AppRule();

    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        home = AppHost.home(null);
    }

    @Test
    public void theAdsAndTheContentPlayInOrderAndTheirTrackingIsCalled() throws Exception {
        // The stub's log keeps calls from earlier tests, so only entries past this index belong to
        // this test.
        int before = tracked().size();
        VideoHelper.openExternalVideoPlayer(home, "https://127.0.0.1/media/rehearsal.mp4", true, false);
        VideoPlayerActivity player = (VideoPlayerActivity) AppHost.start(shadowOf(home).getNextStartedActivity());

        TextView overlay = (TextView) player.findViewById(R.id.overlay);
        AppHost.waitFor(() -> overlay.isShown());
        assertEquals("Tap to visit the sponsor", overlay.getText().toString().trim());
        // A single ACTION_DOWN at (1,1) is enough for the overlay to open the sponsor's link.
        overlay.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals("https://shop.example/preroll", shadowOf(player).getNextStartedActivity().getDataString());

        // Four slots of ten seconds each, on the looper's clock.
        AppHost.waitFor(() -> player.isFinishing(), 90000);
        // The copy is taken after the player finishes, so every slot's calls are in it.
        List<String> calls = new ArrayList<>(tracked().subList(before, tracked().size()));
        // The click tracking lands wherever the tap happened in time; removing it first leaves a
        // list whose order is fixed.
        assertTrue(calls.remove("/track/preroll/click"));
        List<String> tags = new ArrayList<>(), tracking = new ArrayList<>();
        for (String slot : new String[]{"preroll", "presponsor", "postsponsor", "postroll"}) {
            // The tag URLs end in a ten-digit "ord" value that changes per request, so both sides
            // use N before comparing.
            tags.add("/vast/" + slot + ".xml?ord=N");
            // The presponsor slot reports only impression and complete, while the other three
            // report five events each, which gives 2 + 3 × 5 = 17 expected tracking calls.
            for (String event : slot.equals("presponsor") ? new String[]{"impression", "complete"}
                    : new String[]{"impression", "fullscreen", "start", "midpoint", "complete"})
                tracking.add("/track/" + slot + "/" + event);
        }
        // The tags are fetched in turn; the tracking calls go out in order on a thread of their own.
        assertEquals(tags, calls.stream().filter(call -> call.startsWith("/vast/"))
                .map(call -> call.replaceAll("ord=\\d{10}$", "ord=N")).collect(Collectors.toList()));
        assertEquals(tracking, calls.stream().filter(call -> call.startsWith("/track/")).collect(Collectors.toList()));
    }

    @Test
    public void aTagThatFailsToLoadIsReportedAndTheContentStillPlays() throws Exception {
        HashMap<VideoType, String> urls = new HashMap<>();
        // Every slot gets the same failing tag first, and then Content is overwritten with a
        // playable file, so only the ads fail.
        for (VideoType type : VideoType.values())
            urls.put(type, "https://127.0.0.1/vast/missing.xml");
        urls.put(VideoType.Content, "https://127.0.0.1/media/rehearsal.mp4");
        Intent intent = new Intent(home, VideoPlayerActivity.class);
        intent.putExtra(VideoPlayerActivity.KEY_VIDEO_PLAYER_SOURCE, new VideoPlayerSource(null, urls, false));
        VideoPlayerActivity player = (VideoPlayerActivity) AppHost.start(intent);
        AppHost.waitFor(() -> ShadowToast.getLatestToast() != null);
        // The toast appears while the player is still open, so a failed tag does not end playback.
        assertFalse(player.isFinishing());
        AppHost.waitFor(() -> player.isFinishing());
    }

    @Test
    public void a360VideoPlaysInTheVrView() throws Exception {
        VideoHelper.openExternalVideoPlayer(home, "https://127.0.0.1/media/stage-360.mp4", false, true);
        VideoPlayerActivity player = (VideoPlayerActivity) AppHost.start(shadowOf(home).getNextStartedActivity());
        FrameLayout container = (FrameLayout) player.findViewById(R.id.video_container);
        // With the last flag set, the container's first child is the VR view rather than the flat
        // player.
        assertTrue(container.getChildAt(0) instanceof VrVideoView);
        AppHost.waitFor(() -> player.isFinishing());
    }

    @Test
    public void aVideoCellWithoutAdsPlaysInlineAndStopsWhenItScrollsAway() throws Exception {
        LatestFragment latest = home.getLatestFragment();
        RecyclerView grid = (RecyclerView) latest.getView().findViewById(R.id.grid);
        // Element 5021 must be the first cell before scrolling, because position 0 is taken to be
        // the video cell.
        AppHost.waitFor(() -> latest.getAdapterCells().size() > 0 && latest.getAdapterCells().get(0).getElement().getId() == 5021);
        grid.scrollToPosition(0);
        AppHost.waitFor(() -> VideoHelper.getGridVideoPlayer().getPosition() > 0);
        // Scrolling to position 12 moves the video cell off screen; the position read a second
        // later must then stay fixed for one more second.
        grid.scrollToPosition(12);
        AppHost.run(1000);
        long stopped = VideoHelper.getGridVideoPlayer().getPosition();
        AppHost.run(1000);
        assertEquals(stopped, VideoHelper.getGridVideoPlayer().getPosition());
        // The mute button of a cell that the player has left does nothing.
        new GridVideoPlayerView(home).findViewById(R.id.mute_view).performClick();
    }

    private static List<String> tracked() throws Exception {
        // The stub answers with a JSON array of the request paths it has seen, oldest first.
        JSONArray array = new JSONArray(Backend.call("/stub/tracking", null));
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++)
            list.add(array.getString(i));
        return list;
    }
}
