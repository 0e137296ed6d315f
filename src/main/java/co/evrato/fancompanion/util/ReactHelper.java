/*
 * Answers callbacks from the React Native bridge by routing them into the home screen. Most calls
 * resolve the current detail fragment of the live, latest or vote tab from the isLive and isVote
 * flags and read its event and element. They then update points, open links or video, share, send
 * analytics or drive the voting flow. The Activity passed in is cast to HomeActivity throughout,
 * and onInteractionIncrease, which takes no flags, always uses the live tab.
 */
package co.evrato.fancompanion.util;

import android.app.Activity;

import co.evrato.fancompanion.GATracker;
import co.evrato.fancompanion.R;
import co.evrato.fancompanion.RMApplication;
import co.evrato.fancompanion.ui.HomeActivity;
import co.evrato.mercury.lvisbindings.LViSBridge;
import co.evrato.mercury.lvisbindings.Leaderboard;
import co.evrato.mercury.react.ReactBridge;
import co.evrato.mercury.react.core.ReactFragment;
import co.evrato.mercury.react.ui.BaseReactFragment;
import co.evrato.mercury.react.ui.vote.VoteOpenFragment;
import co.evrato.mercury.tools.SecurePrefsTools;
import co.evrato.mercury.tools.UrlTools;

import uk.co.evrato.lvis.model.Event;
import uk.co.evrato.lvis.model.elements.Data;
import uk.co.evrato.lvis.model.elements.base.Element;

public class ReactHelper extends ReactBridge.Delegate {

    /**
     * The vote tab yields a fragment only when its current detail is a VoteOpenFragment; otherwise
     * isLive picks the live or the latest tab. A null activity gives null, and the callers below
     * treat null as no current item.
     */
    @Override
    public BaseReactFragment getDetailFragment(final Activity activity, final boolean isLive, final boolean isVote) {
        BaseReactFragment detailFragment = null;
        if (activity != null) {
            HomeActivity homeActivity = (HomeActivity) activity;
            if (isVote) {
                ReactFragment voteDetailFragment = homeActivity.getEvratoVoteFragment().getDetailFragment();
                if (voteDetailFragment instanceof VoteOpenFragment) {
                    detailFragment = (VoteOpenFragment) voteDetailFragment;
                }
            } else {
                detailFragment = isLive ? homeActivity.getLiveFragment().getDetailFragment() : homeActivity.getLatestFragment().getDetailFragment();
            }
        }
        return detailFragment;
    }

    /**
     * Each call looks the fragment up again, so the event and element match whatever detail is
     * showing at that moment.
     */
    @Override
    public Event getEvent(final Activity activity, final boolean isLive, final boolean isVote) {
        BaseReactFragment detailFragment = getDetailFragment(activity, isLive, isVote);
        return detailFragment != null ? detailFragment.getEvent() : null;
    }

    @Override
    public Element getElement(final Activity activity, final boolean isLive, final boolean isVote) {
        BaseReactFragment detailFragment = getDetailFragment(activity, isLive, isVote);
        return detailFragment != null ? detailFragment.getElement() : null;
    }

    /**
     * The active screen is reported to the bridge first, and the emoji toggle then runs on the UI
     * thread because it changes views. Emojis show only for a Data element that is not an
     * advertorial and whose reactions set is not -1; any other element, or none at all, hides
     * them. The latest tab's fragment gets the toggle whatever isLive says.
     */
    @Override
    public void onBaseJsRendered(final Activity activity, final boolean isLive, final boolean isVote) {
        if (RMApplication.reactBridge != null && activity != null) {
            HomeActivity homeActivity = (HomeActivity) activity;
            RMApplication.reactBridge.sendActiveScreenChanged(homeActivity.getCurrentScreen());
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Element element = getElement(activity, isLive, isVote);
                    boolean show = element instanceof Data && !LViSBridge.Parser.getDataAdvertorial(element) && LViSBridge.Parser.getReactionsSet(element) != -1;
                    ((HomeActivity) activity).getLatestFragment().changeEmojisVisibility(show);
                }
            });
        }
    }

    @Override
    public void onProfileRedirect(final Activity activity) {
        if (activity != null) {
            ((HomeActivity) activity).closeMenuItemChildFragment();
        }
    }

    /**
     * Global leaderboard points always grow by delta, and the current element is marked as having
     * earned points, but the per-event points total is raised only for the live tab.
     */
    @Override
    public void onScoreIncrease(final Activity activity, final boolean isLive, final boolean isVote, final int delta) {
        Leaderboard.increaseUserPointsBy(delta, null, false);
        PointsHelper.markElementHasPoints(getElement(activity, isLive, isVote));
        Event event = getEvent(activity, isLive, isVote);
        if (isLive && event != null) {
            PointsHelper.increasePoints(event, delta);
        }
    }

    /**
     * Interactions are always counted against the live tab's event, and nothing happens if no
     * event is showing there.
     */
    @Override
    public void onInteractionIncrease(final Activity activity) {
        Event event = getEvent(activity, true, false);
        if (event != null) {
            PointsHelper.increaseInteractions(event);
        }
    }

    @Override
    public void onOpenVideoByUrl(final Activity activity, final String videoUrl) {
        if (activity != null) {
            VideoHelper.openExternalVideoPlayer(activity, videoUrl, true, false);
        }
    }

    /**
     * Shares only when the activity, event and element are all present.
     */
    @Override
    public void onShare(final Activity activity, final boolean isLive, final boolean isVote) {
        Event event = getEvent(activity, isLive, isVote);
        Element element = getElement(activity, isLive, isVote);
        if (activity != null && event != null && element != null) {
            ShareHelper.share(activity, event, element);
        }
    }

    @Override
    public void onScroll(final Activity activity, final double dy) {
        ((HomeActivity) activity).getLatestFragment().onScrolledVertically(dy);
    }

    /**
     * With a toolbar, the URL opens inside the app, tinted with the primary colour; otherwise it
     * is handed to an external app.
     */
    @Override
    public void onOpenUrl(final Activity activity, final String url, final boolean withToolbar) {
        if (withToolbar) {
            UrlTools.openUrlInternally(activity, url, R.color.colorPrimary);
        } else {
            UrlTools.openUrlExternally(activity, url);
        }
    }

    @Override
    public void onOpenUri(final Activity activity, final String uri) {
        ((HomeActivity) activity).openAnyURI(uri);
    }

    /**
     * Maps each known tag to an analytics event. Ad and banner events take their label from the
     * current element, music events use the value passed in, and unknown tags are ignored.
     */
    @Override
    public void onReactAction(final Activity activity, final boolean isLive, final boolean isVote, final String tag, final String value) {
        Element element = getElement(activity, isLive, isVote);
        switch (tag) {
            case "on-swipe-ad-click":
                RMApplication.globalTracker.trackEvent(GATracker.Category.AD, GATracker.Action.CLICK, LViSBridge.Parser.getSwiperAdTitle(element));
                break;
            case "on-swipe-ad-impression":
                RMApplication.globalTracker.trackEvent(GATracker.Category.AD, GATracker.Action.IMPRESSION, LViSBridge.Parser.getSwiperAdTitle(element));
                break;
            case "on-top-banner-click":
                RMApplication.globalTracker.trackEvent(GATracker.Category.AD_BANNER, GATracker.Action.CLICK, LViSBridge.Parser.getBannerAdTitle(element));
                break;
            case "on-top-banner-impression":
                RMApplication.globalTracker.trackEvent(GATracker.Category.AD_BANNER, GATracker.Action.IMPRESSION, LViSBridge.Parser.getBannerAdTitle(element));
                break;
            case "on-music-playlist-click":
                RMApplication.globalTracker.trackEvent(GATracker.Category.PLAYLIST, GATracker.Action.CLICK, value);
                break;
            case "on-music-track-click":
                RMApplication.globalTracker.trackEvent(GATracker.Category.TRACK, GATracker.Action.CLICK, value);
                break;
        }
    }

    /**
     * The ticket is saved to secure preferences before the vote tab registers the user with it.
     */
    @Override
    public void onSaveRegistrationTicket(final Activity activity, final String ticket) {
        SecurePrefsTools.writeString("key_registration_ticket", ticket);
        ((HomeActivity) activity).getEvratoVoteFragment().registerUserFromReactNative(ticket);
    }

    @Override
    public void onStartVoting(final Activity activity) {
        ((HomeActivity) activity).getEvratoVoteFragment().startVotingFlow();
    }
}
