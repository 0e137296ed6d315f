/*
 * Picks the grid item whose video view is most visible and plays that view's tagged URL through
 * one shared ExoPlayer. maybePlayVideo asks findMostVisiblePlayer for an item position and view,
 * then starts playback there, resumes the same item, or pauses when nothing qualifies.
 * startPlayback creates the player on first use, moves its output from the previously playing view
 * to the new one, mutes it and prepares a source built from the URL. The player, the view it
 * renders into and the playing position are shared state that pause, resume and stop also act on.
 */
package co.evrato.itv.videoplayer.grid;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.GridLayoutManager;
import android.util.Log;
import android.util.Pair;
import android.view.View;

import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

/**
 * Plays the most visible video of a grid, switching a single
 * lazily created ExoPlayer between the item views.
 */
public class GridVideoPlayer
{

    private static final String TAG = GridVideoPlayer.class.getSimpleName();

    /**
     * Created on first playback and then reused, and null until then, which pause, resume and stop
     * check for.
     */
    private SimpleExoPlayer player;
    /**
     * The view the player currently renders into, passed as the old target on the next switch.
     */
    private GridVideoPlayerView playerView;

    /**
     * Adapter position of the playing item, or -1 when none, so the next qualifying item is
     * restarted rather than resumed.
     */
    private int currentIndex = -1;

    private SimpleExoPlayer getOrCreatePlayer(Context context)
    {
        if (player == null) {
            player = ExoPlayerFactory.newSimpleInstance(context, new DefaultTrackSelector());
            // Play when ready is set only once here, so each later prepare starts playback as soon
            // as media is ready.
            player.setPlayWhenReady(true);
        }
        return player;
    }

    private MediaSource createMediaSource(Context context, String url)
    {
        DefaultBandwidthMeter bandwidthMeterA = new DefaultBandwidthMeter();
        DefaultDataSourceFactory mediaDataSourceFactory = new DefaultDataSourceFactory(
                context,
                Util.getUserAgent(context, GridVideoPlayer.class.getSimpleName()),
                bandwidthMeterA);
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        // Only the URL path is checked, so a query string after .m3u8 still selects HLS; any other
        // path goes through the extractor source.
        String path = Uri.parse(url).getPath();
        MediaSource videoSource = path.endsWith(".m3u8")
                ? new HlsMediaSource(
                Uri.parse(url), mediaDataSourceFactory, null, null)
                : new ExtractorMediaSource(
                Uri.parse(url), mediaDataSourceFactory, extractorsFactory, null, null);
        return videoSource;
    }

    private void startPlayback(Context context, String url, GridVideoPlayerView view)
    {
        Log.d(TAG, "play url=" + url);

        SimpleExoPlayer playet = getOrCreatePlayer(context);
        // Runs before playerView is reassigned, because the old field value is the view to detach.
        GridVideoPlayerView.switchTargetView(playet, playerView, view);
        view.requestFocus();
        // Each new item starts muted, and byUser false keeps onToggleMute from being reported.
        view.toggleMute(true, false);
        playet.prepare(createMediaSource(context, url));
        playerView = view;
    }

    /**
     * Checks {@code RecyclerView} items and finds the most visible video in it
     * to start playback.
     */
    public void maybePlayVideo(Context context, GridLayoutManager layoutManager, int[] resIds)
    {
        Pair<Integer, GridVideoPlayerView> targetPair = findMostVisiblePlayer(layoutManager, resIds);
        if (targetPair.second != null) {
            // A different item restarts from its own URL; the same item only resumes, keeping its
            // position.
            if (targetPair.first != currentIndex) {
                currentIndex = targetPair.first;
                startPlayback(context, (String) targetPair.second.getTag(), targetPair.second);
            }
            else {
                resume();
            }
        }
        else {
            pause();
            currentIndex = -1;
            if (playerView != null) {
                // Showing the shutter also reports onVideoStop for the view that was playing.
                playerView.changeShutterVisibility(true);
            }
        }
    }

    public long getPosition()
    {
        return player.getCurrentPosition();
    }

    public void pause()
    {
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    public void resume()
    {
        if (player != null) {
            player.setPlayWhenReady(true);
        }
    }

    public void stop()
    {
        pause();
        currentIndex = -1;
        if (player != null) {
            player.stop();
        }
        if (playerView != null) {
            playerView.changeShutterVisibility(true);
        }
    }

    private Pair<Integer, GridVideoPlayerView> findMostVisiblePlayer(GridLayoutManager layoutManager,
            int[] resIds)
    {
        // Starts below any real percent, so the first qualifying view is taken; later views
        // replace it only when strictly more visible, so ties keep the earlier one.
        float maxPercent = -1;
        GridVideoPlayerView targetPlayerView = null;
        int targetIndex = -1;

        int firstVisibleIndex = layoutManager.findFirstVisibleItemPosition();
        int lastVisibleIndex = layoutManager.findLastVisibleItemPosition();
        // Negative positions mean no items are laid out, and the result is (-1, null).
        if (firstVisibleIndex < 0 || lastVisibleIndex < 0) {
            return new Pair<>(targetIndex, targetPlayerView);
        }

        for (int i = firstVisibleIndex; i <= lastVisibleIndex; i++) {
            View view = layoutManager.findViewByPosition(i);
            float currentPercent;
            // Only the first and last visible positions are measured; every item between them
            // counts as 100 percent.
            if (i == firstVisibleIndex || i == lastVisibleIndex) {
                currentPercent = getVisibilityPercent(true, view);
            }
            else {
                currentPercent = getVisibilityPercent(false, view);
            }

            // Items at 15 percent or less are never picked. For example, a first item at 60 and a
            // middle item at 100 yield the middle item.
            if (currentPercent > 15) {
                for (int resId : resIds) {
                    GridVideoPlayerView playerView =
                            (GridVideoPlayerView) view.findViewById(resId);
                    // A candidate needs a visible view with a tag, since the tag is the URL that
                    // startPlayback plays.
                    if (playerView != null && playerView.getVisibility() == View.VISIBLE
                            && playerView.getTag() != null) {
                        if (currentPercent > maxPercent) {
                            maxPercent = currentPercent;
                            targetPlayerView = playerView;
                            targetIndex = i;
                        }
                    }
                }
            }
        }

        return new Pair<>(targetIndex, targetPlayerView);
    }

    private float getVisibilityPercent(boolean partialView, View view)
    {
        if (partialView) {
            // The part of the view inside its parent counts. For example, height 400 and y -100
            // give 75, and so do height 400 and y 700 in a parent 1000 high.
            float top = view.getY();
            float visible = Math.min(top + view.getHeight(), ((View) view.getParent()).getHeight()) - Math.max(top, 0);
            float percent = 100 * visible / view.getHeight();
            return percent;
        }
        else {
            return 100;
        }
    }
}
