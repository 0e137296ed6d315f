/*
 * Runs a voting screen that shows one of six panels (register, voting closed, vote, ad unlock,
 * thanks, no connection), chosen from a JSON snapshot of server variables that arrives through
 * TectonicSDKBridge. A sticky connection event supplies the snapshot, which is turned into a
 * sorted contestant array; per-key listeners are then registered, and onTectonicResponse copies
 * the vote credit counts into fields. When the account is not authenticated, a licensing check
 * runs whose signed data is passed to login; otherwise chooseScreenToShow picks the panel. Voting
 * goes from the vote button to a confirm dialog, then a vote call, then a fresh screen choice and
 * a thank-you dialog. Listener callbacks, dialogs and screens all share the credit and vote-state
 * fields, and every panel switch starts with hideAllScreens.
 */
package co.evrato.fancompanion.ui.navigation.vote.tectonic;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import co.evrato.fancompanion.Flavors;
import co.evrato.fancompanion.GATracker;
import co.evrato.fancompanion.R;
import co.evrato.fancompanion.RMApplication;
import co.evrato.fancompanion.model.Contestant;
import co.evrato.fancompanion.ui.HomeActivity;
import co.evrato.fancompanion.ui.navigation.vote.tectonic.util.VotePagerXTransformer;
import co.evrato.fancompanion.ui.navigation.vote.tectonic.util.VotePagerZTransformer;
import co.evrato.fancompanion.util.GlobalHelper;
import co.evrato.fancompanion.util.ShaderUtils;
import co.evrato.mercury.MLog;
import co.evrato.mercury.lvisbindings.AppSettings;
import co.evrato.mercury.tools.DownloadTools;
import co.evrato.mercury.tools.FontTools;
import co.evrato.mercury.tools.NetworkTools;
import co.evrato.mercury.tools.PopupTools;
import co.evrato.mercury.tools.PrefsTools;
import co.evrato.mercury.tools.UrlTools;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.google.android.vending.licensing.util.Base64;
import com.squareup.picasso.Picasso;
import com.sybenor.android.sdk.TectonicException;
import com.sybenor.android.sdk.TectonicLogManager;
import com.sybenor.android.sdk.TectonicSDK;
import com.sybenor.android.sdk.TectonicSDKBridge;
import com.sybenor.android.sdk.event.TectonicConnectionEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import me.relex.circleindicator.CircleIndicator;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TectonicVoteFragment extends Fragment {
    public static final String TAG = TectonicVoteFragment.class.getSimpleName();
    private static final byte[] salt = new byte[]{ };

    /**
     * Each Handler is created with the thread that builds the fragment (the main thread), so their
     * runnables run there. This one handles the 3-second auto-dismiss of dialogs.
     */
    private Handler mainHandler = new Handler();
    /**
     * Drives only adCountdownRunnable, so onPause and hideAllScreens can cancel the countdown
     * without touching other delayed work.
     */
    private Handler timerHandler = new Handler();
    /**
     * Re-enables the vote button 5 seconds after each vote is sent.
     */
    private Handler voteHandler = new Handler();

    /**
     * Starts empty rather than null, so length checks in getCurrentContestant, isVoteAvailable and
     * showContestants work before any data arrives. The whole array is replaced each time a new
     * snapshot is parsed.
     */
    private Contestant[] contestants = new Contestant[]{};

    private TectonicSDKBridge tectonicSdkBridge;

    /**
     * Latest full variable snapshot. chooseScreenToShow reads "primaryVote" from it, so it is null
     * until the first connected event. A call made before then ends in that method's catch block
     * and showError.
     */
    private JSONObject tectonicVars;
    private AlertDialog errorDialog;
    /**
     * Number substituted into the voting-closed text through String.format in
     * showVotingNotOpenScreen.
     */
    private int devicesPerAccount;
    private String liveMessage;

    /**
     * When true, ad votes stay locked until the user goes through the unlock dialog. When false,
     * the userAccount listener claims sponsor credits on its own once free votes run out.
     */
    private boolean customStatus;
    /**
     * One-shot flag read and then cleared by showContestants. When set, the pager goes back to the
     * first contestant instead of keeping the current page.
     */
    private boolean resetPageOnShow;

    /**
     * Credit counters copied from the snapshot's top level and its "userAccount" object.
     * getSpentVotes and getVotesLeft derive the displayed numbers from them.
     */
    private int maxFreeVotes;
    private int maxAdVotes;
    private int freeVotesLeft;
    private int sponsorVotesLeft;
    /**
     * Cleared locally when claimSponsorCredits succeeds and reloaded with every full snapshot.
     * didSeeAd is defined as its negation.
     */
    private boolean canClaimSponsorCredits;

    private LicenseChecker licenseChecker;
    private View registerScreen;
    private View votingClosedScreen;
    private View voteScreen;
    private View thanksScreen;
    private View noConnectionScreen;
    private View voteAdScreen;
    private ViewPager pager;
    private CircleIndicator indicator;
    private ProgressBar registerProgress;
    private Button registerButton;
    private Button voteButton;
    private View continueButton;
    private TextView continueText;
    private TextView continueCounter;
    private TextView votesLeftTitle;
    private LinearLayout ticksLayout;
    private LinearLayout ticksUsedLayout;

    /**
     * Refreshed from "primaryVote" on every chooseScreenToShow. The continue button and the unlock
     * dialog read voteVisible to decide between the vote screen and a fresh screen choice.
     */
    private boolean voteOpen;
    private boolean voteVisible;
    /**
     * Seconds left on the ad screen before Continue is enabled. adCountdownRunnable counts it down
     * and showVoteAdScreen sets it.
     */
    private int continueCountdown;

    /**
     * True from showVoteAdScreen until the continue button is tapped or the vote closes. While it
     * is set, chooseScreenToShow returns to the ad screen ahead of every other choice.
     */
    private boolean adShowing = false;

    /**
     * Popup banner image, click URL and target, set in setAds and used by the unlock, confirm and
     * unlocked dialogs.
     */
    private String popupBanner;
    private String popupClickUrl;
    private String popupTarget;

    /**
     * Only one vote-related dialog reference is kept. Each new dialog overwrites it, so
     * closeDialog and the delayed dismiss runnables act on the most recent one.
     */
    private AlertDialog voteDialog, liveMessageDialog;

    /**
     * Separate timestamps for the two tap guards, so tapping Confirm within a second of the
     * vote-button tap is not rejected as a repeat.
     */
    private long lastActionTime = 0;
    private long lastConfirmTime = 0;

    /**
     * Copies of the popup settings used by the vote-confirmed dialog. setAds fills them from the
     * same values as the popup fields.
     */
    private String popupClickUrlCopy, popupTargetCopy;
    private String popupBannerUrl;

    /**
     * Runs once per second while the ad screen is up. Each run shows the current count and then
     * decrements it, re-posting itself while the count is still at least 0. From 5 it runs six
     * times (5 down to 0), and the run that drops the count to -1 enables Continue, about 5
     * seconds after the first post. When chooseScreenToShow re-posts it with the count already
     * below 0, the first run enables the button at once.
     */
    private Runnable adCountdownRunnable = new Runnable() {
        @Override
        public void run() {
            // Posted runnables can fire after the fragment leaves its activity. The guard stops
            // them from touching views in that state.
            if (isAdded()) {
                continueButton.setEnabled(false);
                continueButton.setAlpha(0.6f);
                continueText.setText(R.string.continue_to_voting);
                continueCounter.setText(String.format(Locale.getDefault(), "", continueCountdown));
                continueCountdown--;
                if (continueCountdown >= 0) {
                    timerHandler.postDelayed(adCountdownRunnable, 1000);
                } else {
                    continueText.setText(R.string.continue_to_voting_active);
                    continueCounter.setVisibility(View.GONE);
                    continueButton.setEnabled(true);
                    continueButton.setAlpha(1f);
                }
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The phone and tablet layouts must both supply every view id that onViewCreated looks up.
        return RMApplication.isTablet ?
                inflater.inflate(R.layout.fragment_vote_tablet, container, false) :
                inflater.inflate(R.layout.fragment_vote, container, false);
    }

    /**
     * Binds all views, applies fonts, texts and flavour styling, wires the pager and buttons, and
     * ends on the register screen with its spinner. That screen stays until a connection event
     * leads to a screen choice.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        registerScreen = view.findViewById(R.id.screen_register_to_vote);
        votingClosedScreen = view.findViewById(R.id.screen_voting_not_open);
        voteScreen = view.findViewById(R.id.screen_vote);
        voteAdScreen = view.findViewById(R.id.screen_vote_ad);
        thanksScreen = view.findViewById(R.id.screen_thanks_for_voting);
        noConnectionScreen = view.findViewById(R.id.screen_no_connection);
        pager = (ViewPager) view.findViewById(R.id.pager);
        ticksLayout = (LinearLayout) view.findViewById(R.id.ticks_layout);
        ticksUsedLayout = (LinearLayout) view.findViewById(R.id.ticks_used_layout);
        indicator = (CircleIndicator) view.findViewById(R.id.indicator);
        registerProgress = (ProgressBar) view.findViewById(R.id.progress_register_to_vote);
        registerButton = (Button) view.findViewById(R.id.button_register_to_vote);
        voteButton = (Button) view.findViewById(R.id.button_vote);
        continueButton = view.findViewById(R.id.button_continue_to_voting);
        continueText = (TextView) view.findViewById(R.id.continue_to_voting_text);
        continueCounter = (TextView) view.findViewById(R.id.continue_to_voting_counter);
        votesLeftTitle = (TextView) view.findViewById(R.id.votes_left_title);

        // The red gradient colours are used only by the XF_UK flavour branches below.
        int gradientStart = ContextCompat.getColor(getActivity(), R.color.gradient_red_start);
        int gradientEnd = ContextCompat.getColor(getActivity(), R.color.gradient_red_end);

        TextView registerTitle = (TextView) registerScreen.findViewById(R.id.title);
        TextView registerInfo = (TextView) registerScreen.findViewById(R.id.info);
        FontTools.setFont(getActivity(), registerTitle, getString(R.string.fontVoteTitle));
        FontTools.setFont(getActivity(), registerInfo, getString(R.string.fontVoteText));
        FontTools.setFont(getActivity(), registerButton, getString(R.string.fontVoteButton));
        if (Flavors.isXF_UK()) {
            ShaderUtils.applyGradientShader(registerTitle, gradientStart, gradientEnd);
            registerTitle.setShadowLayer(18, 1, 1, gradientEnd);
        }
        registerTitle.setText(AppSettings.getString("android_register_to_vote_title_text"));
        registerInfo.setText(Html.fromHtml(AppSettings.getString("android_register_to_vote_description_text")));

        TextView noConnectionText = (TextView) noConnectionScreen.findViewById(R.id.text);
        FontTools.setFont(getActivity(), noConnectionText, getString(R.string.fontVoteText));

        TextView votingClosedTitle = (TextView) votingClosedScreen.findViewById(R.id.title);
        FontTools.setFont(getActivity(), votingClosedTitle, getString(R.string.fontVoteTitle));
        FontTools.setFont(getActivity(), (TextView) votingClosedScreen.findViewById(R.id.info), getString(R.string.fontVoteText));
        if (Flavors.isXF_UK()) {
            ShaderUtils.applyGradientShader(votingClosedTitle, gradientStart, gradientEnd);
            votingClosedTitle.setShadowLayer(18, 1, 1, gradientEnd);
        }
        votingClosedTitle.setText(AppSettings.getString("ad_voting_closed_title"));
        FontTools.setFont(getActivity(), votesLeftTitle, getString(R.string.fontVoteTitle));
        if (Flavors.isXF_UK()) {
            ShaderUtils.applyGradientShader(votesLeftTitle, gradientStart, gradientEnd);
            votesLeftTitle.setShadowLayer(18, 1, 1, gradientEnd);
        }

        TextView thanksTitle = (TextView) thanksScreen.findViewById(R.id.voting_thanks_title);
        TextView thanksInfo = (TextView) thanksScreen.findViewById(R.id.voting_thanks_info);
        TextView thanksMoreWaysText = (TextView) thanksScreen.findViewById(R.id.text_more_ways);
        Button moreWaysButton = (Button) thanksScreen.findViewById(R.id.button_more_ways_to_vote);
        FontTools.setFont(getActivity(), thanksTitle, getString(R.string.fontVoteTitle));
        FontTools.setFont(getActivity(), thanksInfo, getString(R.string.fontVoteText));
        FontTools.setFont(getActivity(), thanksMoreWaysText, getString(R.string.fontVoteText));
        thanksTitle.setText(AppSettings.getString("voting_thanks_title_text"));
        thanksInfo.setText(Html.fromHtml(AppSettings.getString("voting_thanks_subtitle_text")));
        // The same boolean drives both views in opposite directions, so exactly one of the "more
        // ways" text and the "more ways" button is visible.
        thanksMoreWaysText.setVisibility(getResources().getBoolean(R.bool.voteShowMoreWaysButton) ? View.GONE : View.VISIBLE);
        moreWaysButton.setVisibility(getResources().getBoolean(R.bool.voteShowMoreWaysButton) ? View.VISIBLE : View.GONE);
        moreWaysButton.setText(AppSettings.getString("ad_voting_more_ways_to_vote_text"));
        moreWaysButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UrlTools.openUrlExternally(getActivity(), AppSettings.getString("ad_voting_more_ways_to_vote_url"));
            }
        });
        if (Flavors.isXF_UK()) {
            GlobalHelper.stylizeDialogTitle(getActivity(), thanksTitle);
        }

        FontTools.setFont(getActivity(), voteButton, getString(R.string.fontVoteButton));
        FontTools.setFont(getActivity(), (TextView) noConnectionScreen.findViewById(R.id.text), getString(R.string.fontVoteText));

        // initViews and initListeners rely on the pager and buttons bound above.
        initViews();
        initListeners();

        FontTools.setFont(getActivity(), continueText, getString(R.string.fontVoteButton));
        FontTools.setFont(getActivity(), continueCounter, getString(R.string.fontVoteButton));
        if (Flavors.isXF_UK()) {
            ShaderUtils.applyGradientShader(continueCounter, gradientStart, gradientEnd);
            continueCounter.setShadowLayer(9, 1, 1, gradientEnd);
        }
        // Continue starts disabled. Only adCountdownRunnable enables it, once the countdown has
        // passed zero.
        continueButton.setEnabled(false);
        continueButton.setAlpha(0.6f);
        // adShowing is cleared before anything else so that chooseScreenToShow does not return to
        // the ad. If the vote is still visible, the vote screen and the unlocked dialog are shown
        // directly; otherwise the screen is chosen again from the snapshot.
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                voteAdScreen.setVisibility(View.GONE);
                adShowing = false;
                if (voteVisible) {
                    showVoteScreen();
                    showVotesUnlockedDialog();
                } else {
                    chooseScreenToShow();
                }
            }
        });
        // Shows the register screen with its spinner straight away, because registration or login
        // may start as soon as the first connection event arrives.
        showRegisterToVoteScreen();
        setAds();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtain the Tectonic SDK bridge
        tectonicSdkBridge = TectonicSDKBridge.getInstance(getActivity());
        TectonicLogManager.getInstance().logEntry("init", null, null);
        MLog.d(TAG, "mTectonicSDKBridge initialised");
    }

    @Override
    public void onPause() {
        super.onPause();
        timerHandler.removeCallbacks(adCountdownRunnable);
    }

    @Override
    public void onResume() {
        // Attaches on every resume but detaches only in onDestroyView, so the fragment stays
        // attached while paused.
        super.onResume();
        tectonicSdkBridge.attach(this);
        MLog.d(TAG, "mTectonicSDKBridge attach");
    }

    @Override
    public void onDestroyView() {
        licensingDestroy();
        tectonicSdkBridge.detach(this);
        MLog.d(TAG, "mTectonicSDKBridge detach, voteOpen: " + voteOpen);
        super.onDestroyView();
    }

    private void initViews() {
        // A negative page margin makes neighbouring contestant pages overlap the current one. With
        // a 20px item padding, tablets get -40px and phones get (int)(-58.0) = -58px. Keeping 3
        // offscreen pages on each side avoids rebuilding them during swipes.
        if (isAdded()) {
            pager.setClipToPadding(false);
            pager.setOffscreenPageLimit(3);
            final int positionOffsetInt = RMApplication.isTablet ?
                    -getResources().getDimensionPixelSize(R.dimen.voting_item_padding) * 2 :
                    (int) (-getResources().getDimensionPixelSize(R.dimen.voting_item_padding) * 2.9);
            pager.setPageMargin(positionOffsetInt);
            pager.setPageTransformer(false, getPageTransformer());
        }
    }

    /**
     * The XF_UK flavour uses the Z transformer and every other flavour uses the X transformer.
     */
    private ViewPager.PageTransformer getPageTransformer() {
        return co.evrato.fancompanion.Flavors.isXF_UK() ?
                new VotePagerZTransformer() : new VotePagerXTransformer();
    }

    private void initListeners() {
        // The spinner is shown and the button disabled before register() begins, so a second tap
        // cannot start another registration while one is running.
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRegisterToVoteProgress();
                register();
            }
        });
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                // Keeps the vote button label in step with the contestant being swiped to.
                if (getCurrentContestant() != null) {
                    voteButton.setText(getString(R.string.vote_for, getCurrentContestant().name));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });
    }

    /**
     * Returns null while the array is empty; otherwise returns the contestant at the pager's
     * current index.
     */
    private @Nullable Contestant getCurrentContestant() {
        return contestants.length > 0 ? contestants[pager.getCurrentItem()] : null;
    }

    /**
     * Voting is offered only when the combined free and ad allowance is positive and at least one
     * eligible contestant was parsed.
     */
    private boolean isVoteAvailable() {
        return (maxFreeVotes + maxAdVotes) > 0 && contestants != null && contestants.length > 0;
    }

    /**
     * Claiming sponsor credits stands for having watched the ad: once the claim has succeeded and
     * the flag is false, the ad counts as seen.
     */
    private boolean didSeeAd() {
        return !canClaimSponsorCredits;
    }

    /**
     * The ad gate applies only with customStatus on, no free votes left, and sponsor credits still
     * unclaimed.
     */
    private boolean needToSeeAd() {
        return customStatus && freeVotesLeft == 0 && !didSeeAd();
    }

    private int getTotalVotes() {
        return maxFreeVotes + maxAdVotes;
    }

    /**
     * Worked cases with maxFreeVotes 3 and maxAdVotes 2: freeVotesLeft 1 gives 3-1 = 2 spent; free
     * 0 with sponsorVotesLeft 1 gives 5-1 = 4; free 0, sponsor 0 and credits still claimable gives
     * 3 (the ad votes are not yet granted); free 0, sponsor 0 and credits already claimed gives
     * all 5.
     */
    private int getSpentVotes() {
        if (freeVotesLeft == 0) {
            if (sponsorVotesLeft > 0) {
                // some sponsor credits have already been spent
                return getTotalVotes() - sponsorVotesLeft;
            } else if (canClaimSponsorCredits) {
                // all free votes spent, sponsor credits can still be claimed
                return maxFreeVotes;
            } else {
                return getTotalVotes();
            }
        } else {
            return maxFreeVotes - freeVotesLeft;
        }
    }

    /**
     * For the cases above, the votes left are 3, 1, 2 and 0. Zero sends chooseScreenToShow to the
     * thanks screen.
     */
    private int getVotesLeft() {
        return getTotalVotes() - getSpentVotes();
    }

    /**
     * Every show method starts here. Besides hiding all six panels, it cancels the ad countdown
     * and resets the register button, so any caller that wants the countdown must post it again
     * afterwards.
     */
    private void hideAllScreens() {
        votingClosedScreen.setVisibility(View.GONE);
        registerScreen.setVisibility(View.GONE);
        voteScreen.setVisibility(View.GONE);
        thanksScreen.setVisibility(View.GONE);
        noConnectionScreen.setVisibility(View.GONE);
        voteAdScreen.setVisibility(View.GONE);
        timerHandler.removeCallbacks(adCountdownRunnable);
        hideRegisterToVoteProgress();
    }

    private void showRegisterToVoteScreen() {
        // Each screen switch goes through runOnUiThread, because SDK callbacks may call these
        // methods from another thread.
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideAllScreens();
                    registerScreen.setVisibility(View.VISIBLE);
                    showRegisterToVoteProgress();
                }
            });
        }
    }

    /**
     * The central screen decision, based on the snapshot and the credit fields. It first starts or
     * stops the host activity's open-vote timer, which assumes the host is a HomeActivity. After
     * that, a showing ad takes priority, then open, visible and available voting (thanks screen if
     * no votes are left, vote screen otherwise), and finally the closed screen. A missing JSON key
     * raises an exception that is routed to showError.
     */
    private void chooseScreenToShow() {
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject primaryVote = tectonicVars.getJSONObject("primaryVote");
                        voteOpen = primaryVote.getBoolean("voteOpen");
                        voteVisible = primaryVote.getBoolean("voteVisible");
                        if (voteOpen && voteVisible && isVoteAvailable()) {
                            ((HomeActivity) getActivity()).startOpenVoteTimer();
                        } else {
                            ((HomeActivity) getActivity()).stopOpenVoteTimer();
                        }
                        // Returning to the ad screen posts the countdown again without resetting
                        // continueCountdown, so it carries on from the remaining count.
                        if (adShowing) {
                            hideAllScreens();
                            voteAdScreen.setVisibility(View.VISIBLE);
                            timerHandler.post(adCountdownRunnable);
                        } else if (voteOpen && voteVisible && isVoteAvailable()) {
                            if (getVotesLeft() == 0) {
                                showThanksForVotingScreen();
                            } else {
                                showVoteScreen();
                            }
                        } else {
                            showVotingNotOpenScreen();
                        }
                    } catch (Exception e) {
                        MLog.d(TAG, "chooseScreenToShow error=" + e.getMessage());
                        showError(e);
                    }
                }
            });
        }
    }

    /**
     * Returns true when a tap comes within 1000ms of the last accepted tap. Rejected taps do not
     * move the timestamp, so the window is measured from the last accepted one. Accepted at
     * 10000ms, a tap at 10600 is rejected and one at 11050 is accepted. The vote button and the
     * unlock button share this guard.
     */
    private boolean checkActionDoubleClick() {
        if ((SystemClock.elapsedRealtime() - lastActionTime) < 1000) {
            return true;
        }
        lastActionTime = SystemClock.elapsedRealtime();
        return false;
    }

    /**
     * Same one-second rule, tracked separately, for the confirm button of the vote dialog.
     */
    private boolean checkActionConfirmDoubleClick() {
        if ((SystemClock.elapsedRealtime() - lastConfirmTime) < 1000) {
            return true;
        }
        lastConfirmTime = SystemClock.elapsedRealtime();
        return false;
    }

    /**
     * Rebuilds the contestant pages and the tick row every time the screen is shown, then sets a
     * new click listener on the vote button. The indicator is bound after the adapter is set, so
     * its dots match the current contestant count.
     */
    private void showVoteScreen() {
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideAllScreens();
                    hideRegisterToVoteProgress();
                    voteScreen.setVisibility(View.VISIBLE);
                    showContestants();
                    showVotesLeft();
                    if (getCurrentContestant() != null) {
                        voteButton.setText(getString(R.string.vote_for, getCurrentContestant().name));
                    }
                    voteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // prevent double tap
                            if (!checkActionDoubleClick()) {
                                // With the ad gate active, the tap opens the unlock dialog instead
                                // of the confirm dialog.
                                if (needToSeeAd()) {
                                    showVotesUnlockDialog();
                                } else {
                                    showVoteConfirmDialog(getCurrentContestant());
                                }
                            }
                        }
                    });
                    indicator.setViewPager(pager);
                }
            });
        }
    }

    /**
     * Fills the closed-screen text by formatting the configured string with devicesPerAccount,
     * then rendering it as HTML.
     */
    private void showVotingNotOpenScreen() {
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideAllScreens();
                    votingClosedScreen.setVisibility(View.VISIBLE);
                    ((TextView) votingClosedScreen.findViewById(R.id.info)).setText(Html.fromHtml(String.format(AppSettings.getString("ad_voting_closed_text"), devicesPerAccount)));
                }
            });
        }
    }

    private void showContestants() {
        // The page index is read before the adapter is replaced, because setting a new adapter can
        // move the pager's current item.
        int currentPageIndex = pager.getCurrentItem();
        if (contestants.length > 0) {
            VoteContestantAdapter adapter = new VoteContestantAdapter(getChildFragmentManager(), contestants);
            pager.setAdapter(adapter);
        } else {
            pager.setAdapter(null);
        }
        // Exceptions from setCurrentItem are swallowed, so an index the new adapter cannot show
        // leaves the pager where it is. The flag is cleared after one use either way.
        if (resetPageOnShow) {
            try {
                pager.setCurrentItem(0);
            } catch (Exception e) {
            }
        } else {
            try {
                pager.setCurrentItem(currentPageIndex);
            } catch (Exception e) {
            }
        }
        resetPageOnShow = false;
    }

    /**
     * Draws one tick for each vote in the total allowance. The first maxFreeVotes ticks, and the
     * ad ticks once unlocked, show as voted when their index is below the spent count. Example:
     * maxFree 3, maxAd 2, customStatus on, credits unclaimed and free votes 0 gives 3 spent, so
     * ticks 0 to 2 are voted and ticks 3 and 4 are locked.
     */
    private void showVotesLeft() {
        int votesSpent = getSpentVotes();
        ticksLayout.removeAllViews();
        for (int i = 0; i < getTotalVotes(); i++) {
            View tick = View.inflate(getActivity(), R.layout.view_tick_lock, null);
            ImageView tickImageView = (ImageView) tick.findViewById(R.id.tick);
            // free votes
            if (i < maxFreeVotes) {
                setTickImageDependPosition(i, votesSpent, tickImageView);
            } else { // ad votes
                // Ad ticks show a lock only while the ad gate applies. Without customStatus they
                // are drawn like free ticks.
                if (!didSeeAd() && customStatus) {
                    // advert not shown
                    tickImageView.setImageResource(R.drawable.vote_tick_locked);
                } else {
                    setTickImageDependPosition(i, votesSpent, tickImageView);
                }
            }
            ticksLayout.addView(tick);
        }
        if (isAdded()) {
            // Uses the singular string only when exactly one vote remains. The isAdded check
            // protects the getString calls.
            votesLeftTitle.setText(getVotesLeft() == 1 ?
                    getString(R.string.free_vote_left, getVotesLeft()) :
                    getString(R.string.free_votes_left, getVotesLeft()));
            FontTools.setFont(getActivity(), votesLeftTitle, getString(R.string.fontVoteTitle));
        }
    }

    /**
     * Because votes are spent in order, ticks fill up from the left: every tick before votesSpent
     * is voted and the rest are open.
     */
    private void setTickImageDependPosition(int tickPosition, int votesSpent, ImageView tickImageView) {
        if (tickPosition < votesSpent) {
            // used vote
            tickImageView.setImageResource(R.drawable.vote_tick_voted);
        } else {
            // free vote
            tickImageView.setImageResource(R.drawable.vote_tick_unlocked);
        }
    }

    /**
     * Marks every tick as voted without reading the counters, because the thanks screen is reached
     * only when no votes are left.
     */
    private void showVotesUsed() {
        ticksUsedLayout.removeAllViews();
        for (int i = 0; i < getTotalVotes(); i++) {
            View tick = View.inflate(getActivity(), R.layout.view_tick_lock, null);
            ImageView tickImageView = (ImageView) tick.findViewById(R.id.tick);
            tickImageView.setImageResource(R.drawable.vote_tick_voted);
            ticksUsedLayout.addView(tick);
        }
    }

    private void showNoConnectionScreen() {
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideAllScreens();
                    noConnectionScreen.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Reads the countdown length from settings and falls back to 5 when the setting cannot be
     * parsed as an integer. The runnable is posted after hideAllScreens, since that method removes
     * it. adShowing is set so that later screen choices keep the ad in place.
     */
    private void showVoteAdScreen() {
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideAllScreens();
                    voteAdScreen.setVisibility(View.VISIBLE);
                    int continueTimeout = 5;
                    try {
                        continueTimeout = Integer.valueOf(AppSettings.getString("ad_voting_unlock_banner_timeout"));
                    } catch (Exception e) {
                        MLog.d(TAG, "can't parse ad timeout: " + e.toString());
                    }
                    continueCountdown = continueTimeout;
                    continueCounter.setVisibility(View.VISIBLE);
                    timerHandler.post(adCountdownRunnable);
                    adShowing = true;
                }
            });
        }
    }

    /**
     * Thanks screen, with the ticks all shown as used.
     */
    private void showThanksForVotingScreen() {
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideAllScreens();
                    thanksScreen.setVisibility(View.VISIBLE);
                    showVotesUsed();
                }
            });
        }
    }

    /**
     * Disabling the button while the spinner shows blocks repeat registrations. The hide method
     * below undoes both steps.
     */
    private void showRegisterToVoteProgress() {
        registerProgress.setVisibility(View.VISIBLE);
        registerButton.setEnabled(false);
        registerButton.setAlpha(0.6f);
    }

    private void hideRegisterToVoteProgress() {
        registerProgress.setVisibility(View.GONE);
        registerButton.setEnabled(true);
        registerButton.setAlpha(1f);
    }

    /**
     * Builds the non-cancelable unlock dialog and stores it in voteDialog so closeDialog can
     * dismiss it. The title shows the current getVotesLeft value.
     */
    private void showVotesUnlockDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCancelable(false);
        View votesUnlockDialog = View.inflate(getActivity(), R.layout.dialog_votes_unlock, null);
        final ImageView popupBannerView = (ImageView) votesUnlockDialog.findViewById(R.id.popup_banner);
        setBannerImage(popupBannerView, popupBanner);
        setBannerClick(popupBannerView, popupClickUrl, popupTarget, GATracker.Action.CLICK, "Medium Banner");
        TextView dialogTitle = (TextView) votesUnlockDialog.findViewById(R.id.text);
        FontTools.setFont(getActivity(), dialogTitle, getString(R.string.fontVoteTitle));
        dialogTitle.setText(getString(R.string.votes_unlock_title, getVotesLeft()));
        if (co.evrato.fancompanion.Flavors.isXF_UK()) {
            GlobalHelper.stylizeDialogTitle(getActivity(), dialogTitle);
        }
        Button cancelButton = (Button) votesUnlockDialog.findViewById(R.id.cancel);
        Button unlockButton = (Button) votesUnlockDialog.findViewById(R.id.unlock);
        FontTools.setFont(getActivity(), cancelButton, getString(R.string.fontVoteButton));
        FontTools.setFont(getActivity(), unlockButton, getString(R.string.fontVoteButton));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                voteDialog.cancel();
            }
        });
        unlockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlocking needs a network connection and passes the shared tap guard. While the
                // vote is visible, sponsor credits are claimed before the ad screen opens, and the
                // countdown only delays the Continue button. Otherwise the screen is chosen again.
                if (!NetworkTools.isConnected(getActivity())) {
                    PopupTools.showToast(getContext(), getString(R.string.error_no_internet_connection));
                } else {
                    if (!checkActionDoubleClick()) {
                        voteDialog.cancel();
                        if (voteVisible) {
                            claimSponsorCredits();
                            showVoteAdScreen();
                        } else {
                            chooseScreenToShow();
                        }
                    }
                }
            }
        });
        builder.setView(votesUnlockDialog);
        voteDialog = builder.create();
        voteDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        voteDialog.show();
        GlobalHelper.fixDialogWidth(getContext(), voteDialog);
    }

    /**
     * The contestant is fixed when the dialog opens, so swiping the pager afterwards does not
     * change who receives the vote. The name is upper-cased with the default locale for the
     * prompt.
     */
    private void showVoteConfirmDialog(final Contestant contestant) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCancelable(false);
        View confirmDialog = View.inflate(getActivity(), R.layout.dialog_vote_confirm, null);
        final ImageView popupBannerView = (ImageView) confirmDialog.findViewById(R.id.popup_banner);
        setBannerImage(popupBannerView, popupBanner);
        setBannerClick(popupBannerView, popupClickUrl, popupTarget, GATracker.Action.CLICK, "Medium Banner");
        TextView confirmText = (TextView) confirmDialog.findViewById(R.id.text);
        FontTools.setFont(getActivity(), confirmText, getString(R.string.fontVoteTitle));
        confirmText.setText(getString(R.string.voting_for, contestant.name.toUpperCase()));
        if (co.evrato.fancompanion.Flavors.isXF_UK()) {
            GlobalHelper.stylizeDialogTitle(getActivity(), confirmText);
        }
        Button cancelButton = (Button) confirmDialog.findViewById(R.id.cancel);
        Button confirmButton = (Button) confirmDialog.findViewById(R.id.confirm);
        FontTools.setFont(getActivity(), cancelButton, getString(R.string.fontVoteButton));
        FontTools.setFont(getActivity(), confirmButton, getString(R.string.fontVoteButton));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                voteDialog.cancel();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming requires a network connection and uses its own tap guard. The dialog
                // closes before the vote call is made.
                if (!NetworkTools.isConnected(getActivity())) {
                    PopupTools.showToast(getContext(), getString(R.string.error_no_internet_connection));
                } else {
                    // prevent double tap
                    if (!checkActionConfirmDoubleClick()) {
                        voteDialog.cancel();
                        voteForContestant(contestant);
                    }
                }
            }
        });
        builder.setView(confirmDialog);
        voteDialog = builder.create();
        voteDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        voteDialog.show();
        GlobalHelper.fixDialogWidth(getContext(), voteDialog);
    }

    /**
     * Re-enables the vote button ahead of the 5-second fallback in voteForContestant. The dialog's
     * banner comes from the copied popup settings, and Picasso loads it a second time when the URL
     * is not empty.
     */
    private void showVoteConfirmedDialog(final Contestant contestant) {
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    voteButton.setEnabled(true);
                    voteButton.setAlpha(1f);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setCancelable(false);
                    View thanksDialog = View.inflate(getActivity(), R.layout.dialog_vote_confirmed, null);
                    final ImageView popupBannerView = (ImageView) thanksDialog.findViewById(R.id.popup_banner);
                    MLog.d(TAG, "showVoteConfirmedDialog::mThanksDialogBannerUrl: " + popupBannerUrl);
                    setBannerImage(popupBannerView, popupBannerUrl);
                    setBannerClick(popupBannerView, popupClickUrlCopy, popupTargetCopy, GATracker.Action.CLICK, "Thank you");
                    if (!TextUtils.isEmpty(popupBannerUrl)) {
                        Picasso.with(getActivity()).load(UrlTools.fixUrl(popupBannerUrl)).into(popupBannerView);
                    }

                    TextView title = (TextView) thanksDialog.findViewById(R.id.title);
                    TextView votesLeftText = (TextView) thanksDialog.findViewById(R.id.text);
                    FontTools.setFont(getActivity(), title, getString(R.string.fontVoteTitle));
                    FontTools.setFont(getActivity(), votesLeftText, getString(R.string.fontVoteText));
                    if (co.evrato.fancompanion.Flavors.isXF_UK()) {
                        GlobalHelper.stylizeDialogTitle(getActivity(), title);
                    }

                    // The remaining count is wrapped in an HTML span and inserted into the string
                    // resource, and Html.fromHtml renders the result. Exactly one vote left picks
                    // the one-vote wording; 0, 2 or more pick the general wording.
                    String heighlightedVotesLeftNumber = String.format( "<span style=\"color: #00bdff; font-weight:bold\">%1$d</span>", getVotesLeft());
                    votesLeftText.setText(Html.fromHtml(getVotesLeft() != 1 ?
                            getString(R.string.thanks_for_voting_dialog_text, contestant.name, heighlightedVotesLeftNumber) :
                            getString(R.string.thanks_for_voting_dialog_text_one_vote, contestant.name, heighlightedVotesLeftNumber)
                    ));
                    builder.setView(thanksDialog);
                    voteDialog = builder.create();
                    voteDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                    voteDialog.show();
                    GlobalHelper.fixDialogWidth(getContext(), voteDialog);
                    // Dismisses after 3 seconds whatever dialog voteDialog refers to at that
                    // moment, if the fragment is still added.
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded()) {
                                voteDialog.dismiss();
                            }
                        }
                    }, 3000L);
                }
            });
        }
    }

    /**
     * Shown after Continue on the ad screen, with the popup banner. It auto-dismisses after 3
     * seconds in the same way as the confirmed dialog.
     */
    private void showVotesUnlockedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCancelable(false);
        View votesUnlockedDialog = View.inflate(getActivity(), R.layout.dialog_votes_unlocked, null);
        TextView title = (TextView) votesUnlockedDialog.findViewById(R.id.title);
        TextView votesLeftText = (TextView) votesUnlockedDialog.findViewById(R.id.text);
        FontTools.setFont(getActivity(), title, getString(R.string.fontVoteTitle));
        FontTools.setFont(getActivity(), votesLeftText, getString(R.string.fontVoteText));
        if (co.evrato.fancompanion.Flavors.isXF_UK()) {
            GlobalHelper.stylizeDialogTitle(getActivity(), title);
        }
        final ImageView popupBannerView = (ImageView) votesUnlockedDialog.findViewById(R.id.popup_banner);
        setBannerImage(popupBannerView, popupBanner);
        setBannerClick(popupBannerView, popupClickUrl, popupTarget, GATracker.Action.CLICK, "Medium Banner");
        builder.setView(votesUnlockedDialog);
        voteDialog = builder.create();
        voteDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        voteDialog.show();
        GlobalHelper.fixDialogWidth(getContext(), voteDialog);
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    voteDialog.dismiss();
                }
            }
        }, 3000L);
    }

    /**
     * Always re-enables the vote and register buttons first. SDK errors map to dialog texts by
     * code: 406 closed, 110 device-limit message under the system-error title, 515 registration
     * failed, 402 device-limit title and message, and any other code the generic text. Other
     * exceptions produce a toast, with the message appended when the exception is not null.
     */
    private void showError(final Exception e) {
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    voteButton.setEnabled(true);
                    voteButton.setAlpha(1f);
                    hideRegisterToVoteProgress();

                    if (e instanceof TectonicException) {
                        int errorCode = ((TectonicException) e).getErrorCode();

                        String errorTitle = getString(R.string.vote_system_error);
                        String errorMsg = getString(R.string.generic_error);

                        if (errorCode == 406) {
                            errorTitle = getString(R.string.vote_closed_title);
                            errorMsg = getString(R.string.vote_closed_body);
                        } else if (errorCode == 110) {
                            errorMsg = getString(R.string.device_limit_reached);
                        } else if (errorCode == 515) {
                            errorTitle = getString(R.string.registration_unsuccessful);
                            errorMsg = getString(R.string.could_not_register_your_device);
                        } else if (errorCode == 402) {
                            errorTitle = getString(R.string.device_limit_reached_title);
                            errorMsg = getString(R.string.registered_maximum_number_of_devices);
                        }

                        showErrorDialog(errorTitle, errorMsg);
                    } else {
                        String error = getString(R.string.generic_error);
                        PopupTools.showToast(getContext(), error + (e != null ? ("\n" + e.getMessage()) : ""));
                    }
                }
            });
        }
    }

    /**
     * Non-cancelable dialog for a geo-blocked connection. Its Close button ends the app process
     * rather than just the dialog.
     */
    private void showGeoBlockingError(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        View errorDialog = View.inflate(getActivity(), R.layout.dialog_error, null);
        TextView title = (TextView) errorDialog.findViewById(R.id.title);
        TextView body = (TextView) errorDialog.findViewById(R.id.text);
        Button button = (Button) errorDialog.findViewById(R.id.button);
        button.setText(R.string.close);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        title.setText(R.string.error);
        body.setText(R.string.error_geo_location);
        FontTools.setFont(getActivity(), title, getString(R.string.fontVoteTitle));
        FontTools.setFont(getActivity(), body, getString(R.string.fontVoteText));
        FontTools.setFont(getActivity(), button, getString(R.string.fontVoteButton));
        builder.setView(errorDialog);
        AlertDialog dialog = builder.create();
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.show();
        GlobalHelper.fixDialogWidth(getContext(), dialog);
    }

    /**
     * Dismisses any previous error dialog, so at most one error dialog is on screen at a time.
     */
    private void showErrorDialog(String title, String error) {
        if (errorDialog != null) {
            errorDialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
        builder.setTitle(title);
        builder.setMessage(error);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        errorDialog = builder.create();
        errorDialog.show();
    }

    private void register() {
        MLog.d(TAG, "register");
        TectonicLogManager.getInstance().logEntry("register", null, null);
        String deviceId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        LicenseCheckerCallback licenseCheckerCallback = new LicenseCallback();

        licenseChecker = new
                LicenseChecker(getContext(),
                new ServerManagedPolicy(
                        getContext(),
                        new AESObfuscator(salt, getActivity().getPackageName(), deviceId)
                ),
                "",
                new LicenseChecker.CredentialsCallback() {
                    @Override
                    public void onCredentials(@Nullable String signedData, @Nullable String signature) {
                        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
                            MLog.d(TAG, "register onError\n signedData=" + signedData + "\n signature=" + signature);
                            TectonicLogManager.getInstance().logEntry("register", getString(R.string.error_licensing_verification_failed), null);
                            showError(new Exception(getString(R.string.error_licensing_verification_failed)));
                        } else {
                            MLog.d(TAG, "register onSuccess");
                            // Only the signed data is Base64-encoded, from its bytes in the
                            // platform default charset. The signature is passed on unchanged.
                            String signedDataBase64 = Base64.encode(signedData.getBytes());
                            login(signedDataBase64, signature);
                        }
                    }
                }
        );
        licenseChecker.checkAccess(licenseCheckerCallback);
    }

    /**
     * licenseChecker is null when register() never ran, for example when the account was already
     * authenticated.
     */
    private void licensingDestroy() {
        if (licenseChecker != null) {
            licenseChecker.onDestroy();
        }
    }

    /**
     * Logs the allow, dontAllow and application-error results without acting on them. Registration
     * proceeds only through the credentials callback in register().
     */
    class LicenseCallback implements LicenseCheckerCallback {
        private LicenseCallback() {}

        @Override
        public void allow(int policyReason) {
            MLog.d(TAG, "VoteLicenseCheckerCallback allow policyReason" + policyReason);
        }

        @Override
        public void dontAllow(int policyReason) {
            MLog.d(TAG, "VoteLicenseCheckerCallback dontAllow policyReason" + policyReason);
        }

        @Override
        public void applicationError(int errorCode) {
            MLog.d(TAG, "VoteLicenseCheckerCallback applicationError errorCode" + errorCode);
        }
    }

    /**
     * Sticky delivery means the last connection event also reaches a subscriber that registers
     * after it was posted. MAIN mode runs the handler on the UI thread. On connect, the snapshot
     * is stored and parsed and the listeners are added before the snapshot is processed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onTectonicConnectionChange(TectonicConnectionEvent event) {
        if (event.isConnected()) {
            MLog.d(TAG, "onTectonicConnectionChange connected");
            TectonicLogManager.getInstance().logEntry("connected", null, null);
            tectonicVars = event.getVars();
            contestants = parseContestants(tectonicVars);
            tectonicListen();
            onTectonicResponse();
        } else {
            MLog.d(TAG, "onTectonicConnectionChange disconnected: " + event.getErrorMessage());
            TectonicLogManager.getInstance().logEntry("disconnected", null, null);
            closeDialog();
            showNoConnectionScreen();
            // A geo-blocked disconnect also shows the dialog that closes the app, on top of the
            // no-connection screen.
            if (event.getError().getErrorCode() == TectonicException.GEO_BLOCKED) {
                showGeoBlockingError();
            }
            // The pager is reset to the first contestant on the next vote screen only when the
            // device itself has no network, not when only the SDK connection dropped.
            if (NetworkTools.isConnected(getActivity())) {
                resetPageOnShow = false;
            } else {
                resetPageOnShow = true;
            }
        }
    }

    /**
     * Copies the counts and credits out of the snapshot, then either registers or chooses a
     * screen. Any missing key aborts the rest and goes to showError, leaving the fields read
     * before it already updated.
     */
    private void onTectonicResponse() {
        try {
            boolean authenticated = tectonicVars.getJSONObject("userAccount").getBoolean("authenticated");
            devicesPerAccount = tectonicVars.getInt("devicesPerAccount");
            customStatus = tectonicVars.getBoolean("customStatus");
            maxFreeVotes = tectonicVars.getInt("maxFreeVotes");
            maxAdVotes = tectonicVars.getInt("maxAdVotes");

            JSONObject userAccount = tectonicVars.getJSONObject("userAccount");
            // Vote user credits info:
            freeVotesLeft = userAccount.getInt("freeVotesLeft");
            sponsorVotesLeft = userAccount.getInt("sponsorVotesLeft");
            canClaimSponsorCredits = userAccount.getBoolean("canClaimSponsorCredits");

            MLog.d(TAG, "onTectonicResponse authenticated: " + authenticated);
            // An unauthenticated account goes through the licensing check and login, and login
            // success leads to chooseScreenToShow.
            if (!authenticated) {
                register();
            } else {
                chooseScreenToShow();
            }

            // Show vote live message
            try {
                 // The live message is shown once per install through a stored preference. The
                 // inner try keeps a missing "liveMessage" key from reaching showError, and the
                 // preference is written only after the dialog has been requested.
                 if (!PrefsTools.readString("key_live_msg_was_shown").equals(String.valueOf(true))) {
                     String voteLiveMsg = tectonicVars.getString("liveMessage");
                     showLiveMessage(voteLiveMsg);
                     PrefsTools.writeString("key_live_msg_was_shown", String.valueOf(true));
                 }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            MLog.d(TAG, "onTectonicResponse error=" + e.getMessage());
            showError(e);
        }
    }

    /**
     * Sends the encoded signed data and signature to the bridge. On success the screen is chosen
     * from the snapshot already held; on failure the SDK error is logged and shown.
     */
    private void login(String signedDataBase64, String signature) {
        MLog.d(TAG, "login");
        TectonicLogManager.getInstance().logEntry("login", null, null);
        tectonicSdkBridge.login(signedDataBase64, signature, new TectonicSDK.Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject  response) {
                MLog.d(TAG, "login onSuccess");
                chooseScreenToShow();
            }

            @Override
            protected void onError(TectonicException e) {
                MLog.d(TAG, "login onError error=" + e.getMessage());
                TectonicLogManager.getInstance().logEntry("login", e.getMessage(), null);
                showError(e);
            }
        });
    }

    /**
     * Fetches a full new snapshot, parses the contestants again and runs onTectonicResponse again,
     * which may start registration again if the account is unauthenticated. Errors are only
     * logged, so the UI keeps its last state.
     */
    private void tectonicGetVars() {
        MLog.d(TAG, "tectonicGetVars");
        tectonicSdkBridge.getVars(new TectonicSDK.Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                MLog.d(TAG, "tectonicGetVars onSuccess");
                tectonicVars = response;
                contestants = parseContestants(tectonicVars);
                onTectonicResponse();
            }
            @Override
            protected void onError(TectonicException e) {
                MLog.d(TAG, "tectonicGetVars onError error=" + e.getMessage());
            }
        });
    }

    /**
     * Registers one listener for each variable group, and is called on every connected event. Most
     * listeners update a field and then fetch the full snapshot; customStatus only chooses the
     * screen again, liveMessage only shows the dialog, and userAccount only updates credit fields.
     */
    private void tectonicListen() {
        // Event listeners
        tectonicSdkBridge.addListener("primaryVote.*", new TectonicSDK.Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject  response) {
                MLog.d(TAG, "tectonicListen primaryVote change result=" + response);
                // When both keys arrive together, a voteVisible change wins. A voteOpen change
                // also logs open or closed, closes any vote dialog, and ends a showing ad when
                // voting closes, so the user is not left on the ad screen. Both branches reset the
                // pager and fetch new data.
                if (response.has("primaryVote.voteVisible")) {
                    resetPageOnShow = true;
                    tectonicGetVars();
                } else if (response.has("primaryVote.voteOpen")) {
                    // This local shadows the field. If the value cannot be read it stays false, so
                    // the change is logged as "vote closed".
                    boolean voteOpen = false;
                    try {
                        voteOpen = response.getBoolean("primaryVote.voteOpen");
                    } catch (Exception ignore) {
                    }
                    TectonicLogManager.getInstance().logEntry(voteOpen ? "vote open" : "vote closed", null, null);
                    closeDialog();
                    if (!voteOpen && adShowing) {
                        adShowing = false;
                    }
                    resetPageOnShow = true;
                    tectonicGetVars();
                }
            }

            @Override
            public void onError(TectonicException e) {
                MLog.d(TAG, "tectonicListen primaryVote error: " + e);
            }
        });
        tectonicSdkBridge.addListener("devicesPerAccount", new TectonicSDK.Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                MLog.d(TAG, "tectonicListen devicesPerAccount change result = " + response);
                try {
                    // The field is set immediately and then refreshed again by the full fetch.
                    devicesPerAccount = response.getInt("devicesPerAccount");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                tectonicGetVars();
            }
            @Override
            protected void onError(TectonicException e) {
                MLog.d(TAG, "tectonicListen devicesPerAccount error: " + e.getMessage());
            }
        });
        tectonicSdkBridge.addListener("customStatus", new TectonicSDK.Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                MLog.d(TAG, "tectonicListen customStatus change result = " + response);
                try {
                    customStatus = response.getBoolean("customStatus");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Chooses the screen again from the snapshot already held, with no new fetch.
                chooseScreenToShow();
            }
            @Override
            protected void onError(TectonicException e) {
                MLog.d(TAG, "tectonicListen customStatus error: " + e.getMessage());
            }
        });
        tectonicSdkBridge.addListener("liveMessage", new TectonicSDK.Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                MLog.d(TAG, "tectonicListen liveMessage change result = " + response);
                try {
                    String voteLiveMsg = response.getString("liveMessage");
                    // Shown on every change without the once-per-install preference.
                    // showLiveMessage itself skips a message equal to the last one shown.
                    showLiveMessage(voteLiveMsg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            @Override
            protected void onError(TectonicException e) {
                MLog.d(TAG, "tectonicListen liveMsg error: " + e.getMessage());
            }
        });
        tectonicSdkBridge.addListener("maxFreeVotes", new TectonicSDK.Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                MLog.d(TAG, "tectonicListen maxFreeVotes change result = " + response);
                try {
                    maxFreeVotes = response.getInt("maxFreeVotes");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                tectonicGetVars();
            }
            @Override
            protected void onError(TectonicException e) {
                MLog.d(TAG, "tectonicListen maxFreeVotes error: " + e.getMessage());
            }
        });
        tectonicSdkBridge.addListener("maxAdVotes", new TectonicSDK.Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                MLog.d(TAG, "tectonicListen maxAdVotes onSuccess: " + response);
                try {
                    maxAdVotes = response.getInt("maxAdVotes");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                tectonicGetVars();
            }
            @Override
            protected void onError(TectonicException e) {
                MLog.d(TAG, "tectonicListen maxAdVotes onError: " + e.getMessage());
            }
        });
        tectonicSdkBridge.addListener("userAccount.*", new TectonicSDK.Callback<JSONObject>() {
            @Override
            protected void onSuccess(JSONObject response) throws Exception {
                MLog.d(TAG, "tectonicListen userAccount onSuccess: " + response);
                // Keys arrive as dotted paths, so they are matched by suffix.
                // canClaimSponsorCredits is not updated here; it changes only through a claim or a
                // full fetch.
                for (Iterator k = response.keys(); k.hasNext(); ) {
                    String key = k.next().toString();
                    if (key.contains(".freeVotesLeft")) {
                        freeVotesLeft = response.getInt(key);
                        // The check runs 1.5 seconds later and reads the fields at that moment, so
                        // a sponsorVotesLeft value later in this response, or arriving within that
                        // window, is included. Credits are claimed automatically only without
                        // customStatus, while still claimable, with both counters at zero.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                boolean claimSponsorCredits = false;
                                if (!customStatus && canClaimSponsorCredits && freeVotesLeft == 0 && sponsorVotesLeft == 0) {
                                    claimSponsorCredits = true;
                                }
                                MLog.d(TAG, "claimSponsorCredits " + claimSponsorCredits);
                                if (claimSponsorCredits) {
                                    claimSponsorCredits();
                                }
                            }
                        }, 1500);
                    } else if (key.contains(".sponsorVotesLeft")) {
                        sponsorVotesLeft = response.getInt(key);
                    }
                }
            }

            @Override
            protected void onError(TectonicException e) {
                MLog.d(TAG, "tectonicListen userAccount onError: " + e.getMessage());
            }
        });
    }

    private void voteForContestant(final Contestant contestant) {
        // The button is disabled while the vote is in flight. A delayed runnable re-enables it
        // after 5 seconds whatever the response, and the confirmed dialog or showError may
        // re-enable it sooner.
        voteButton.setEnabled(false);
        voteButton.setAlpha(0.6f);
        // enable vote after timeout
        voteHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // check fragment state
                    if (isAdded()) {
                        voteButton.setEnabled(true);
                        voteButton.setAlpha(1f);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 5000);
        // Casts one vote for the contestant's id. A response without a readable "success" flag is
        // treated as unsuccessful. The screen is chosen again from the current fields, while
        // credit changes come through the userAccount listener.
        tectonicSdkBridge.vote(contestant.id, 1, new TectonicSDK.Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject  response) {
                boolean voteSuccess = false;
                try {
                    voteSuccess = response.getBoolean("success");
                } catch (Exception e) {
                    MLog.d(TAG, "vote onSuccess error=" + e.getMessage());
                    e.printStackTrace();
                }
                MLog.d(TAG, "vote onSuccess success: " + voteSuccess);
                if (isAdded()) {
                    chooseScreenToShow();
                    // A vote that the server did not count is an error, not a thank-you.
                    if (voteSuccess) showVoteConfirmedDialog(contestant);
                    else showError(null);
                }
                TectonicLogManager.getInstance().logEntry("vote sent", null, contestant.id);
            }

            @Override
            public void onError(TectonicException e) {
                MLog.d(TAG, "vote onError error=" + e.toString());
                showError(e);
                TectonicLogManager.getInstance().logEntry("vote sent", e.getMessage() != null ? e.getMessage() : e.toString(), contestant.id);
            }
        });
    }

    /**
     * Runs the server command that grants sponsor credits. Success clears the local flag, which
     * makes didSeeAd true and unlocks the ad ticks the next time they are drawn. A failure is only
     * logged, so the ad gate stays active.
     */
    private void claimSponsorCredits() {
        MLog.d(TAG, "claimSponsorCredits");
        tectonicSdkBridge.exec("claimSponsorCredits", null, new TectonicSDK.Callback<JSONObject>() {
            @Override
            protected void onSuccess(JSONObject response) throws Exception {
                MLog.d(TAG, "claimSponsorCredits onSuccess " + response);
                canClaimSponsorCredits = false;
            }

            @Override
            protected void onError(TectonicException e) {
                MLog.d(TAG, "claimSponsorCredits onError " + e.getMessage());
            }
        });
    }

    /**
     * Any failure in reading the contestants yields an empty array, which makes isVoteAvailable
     * false and leads to the voting-closed screen.
     */
    private Contestant[] parseContestants(JSONObject objContestants) {
        Contestant[] arrContestants = new Contestant[]{};
        try {
            arrContestants = getContestants(objContestants);
            orderContestants(arrContestants);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return arrContestants;
    }

    /**
     * Accepts either the full snapshot or its "primaryVote" object. Contestants marked ineligible
     * are dropped, and the rest are copied into an array in server order.
     */
    private Contestant[] getContestants(JSONObject contestantsObjArr) throws Exception {
        List<Contestant> listContestants = new ArrayList<>();
        if (contestantsObjArr.has("primaryVote")) {
            contestantsObjArr = contestantsObjArr.getJSONObject("primaryVote");
        }
        JSONArray contestantsJsonArr = contestantsObjArr.getJSONArray("contestants");
        Contestant c;
        for (int i = 0; i < contestantsJsonArr.length(); i++) {
            JSONObject contestantObj = contestantsJsonArr.getJSONObject(i);
            c = this.createContestant(contestantObj);
            // Only eligible contestants reach the pager, so every page can be voted for.
            if (c.eligibleForVote) {
                listContestants.add(c);
            }
        }
        Contestant[] arrContestants = new Contestant[listContestants.size()];
        for (int i = 0; i < listContestants.size(); i++) {
            arrContestants[i] = listContestants.get(i);
        }
        return arrContestants;
    }

    private Contestant createContestant(JSONObject cObj) throws JSONException {
        Contestant contestant = new Contestant();
        contestant.id = cObj.getInt("");
        contestant.name = cObj.getString("name");
        // Two record formats are read. When "displayOrder" is present, "eligibleForVote" and
        // "imageUrl" are required. Otherwise "app_order" supplies the order, "enabled" equal to 1
        // means eligible, and "image" is optional. "extra" is optional in both formats.
        if (cObj.has("displayOrder")) {
            contestant.displayOrder = cObj.getInt("displayOrder");
            contestant.eligibleForVote = cObj.getBoolean("eligibleForVote");
            contestant.setImageUrl(cObj.getString("imageUrl"));
        } else {
            contestant.displayOrder = cObj.getInt("app_order");
            contestant.eligibleForVote = cObj.getInt("enabled") == 1;
            if (cObj.has("image")) {
                contestant.setImageUrl(cObj.getString("image"));
            }
        }
        if (cObj.has("extra")) {
            contestant.extra = cObj.getString("extra");
        }
        return contestant;
    }

    private void orderContestants(Contestant[] in) {
        // Sorts in place by ascending displayOrder, boxing the ints for compareTo. Arrays.sort on
        // objects is stable, so contestants with equal order keep their server order.
        Arrays.sort(in, new Comparator() {
            public int compare(Object a, Object b) {
                return compareContestants((Contestant) a, (Contestant) b);
            }

            public int compareContestants(Contestant a, Contestant b) {
                return compareIntegers(a.displayOrder, b.displayOrder);
            }

            private int compareIntegers(Integer a, Integer b) {
                return a.compareTo(b);
            }
        });
    }

    private void closeDialog() {
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Exceptions are swallowed, so a call made before any vote dialog exists
                        // does nothing.
                        voteDialog.dismiss();
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     *   show live message
     */

    private void showLiveMessage(final String message) {
        // The previous live-message dialog is always dismissed first. A new one appears only for a
        // non-empty message that differs from the last one shown. An empty message, or a repeat of
        // the last one, therefore just closes the open dialog; for example, receiving "A" twice
        // leaves no dialog after the second time.
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (liveMessageDialog != null) {
                            liveMessageDialog.dismiss();
                        }

                        if (!TextUtils.isEmpty(message) && (liveMessage == null || !liveMessage.equals(message))) {
                            liveMessage = message;
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
                            builder.setTitle("SOTF");
                            builder.setMessage(message);
                            builder.setCancelable(false);
                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                            liveMessageDialog = builder.create();
                            liveMessageDialog.show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Stop video playback when menu is invisible and start it when menu is visible
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        // Can be called before the views exist, hence the null checks. Only a visible thanks or ad
        // screen has its video started or paused.
        super.setMenuVisibility(menuVisible);

        if (thanksScreen != null && thanksScreen.getVisibility() == View.VISIBLE) {
            VideoView videoView = (VideoView) thanksScreen.findViewById(R.id.video_view);
            if (menuVisible) {
                videoView.start();
            } else {
                videoView.pause();
            }
        }

        if (voteAdScreen != null && voteAdScreen.getVisibility() == View.VISIBLE) {
            VideoView videoView = (VideoView) voteAdScreen.findViewById(R.id.video_view);
            if (menuVisible) {
                videoView.start();
            } else {
                videoView.pause();
            }
        }
    }

    /**
     * Loads the banners and click handlers for each screen from settings. The thanks and unlock
     * banners are either an image or a downloaded video. The popup settings read at the end are
     * used later by the vote dialogs.
     */
    public void setAds() {
        String registerBannerUrl = AppSettings.getString("ad_voting_register_medium_banner");
        String registerClickUrl = AppSettings.getString("ad_voting_register_medium_click");
        String registerTargetUrl = AppSettings.getString("ad_voting_register_medium_target");
        setBannerImage((ImageView) registerScreen.findViewById(R.id.medium_banner), registerBannerUrl);
        setBannerClick((ImageView) registerScreen.findViewById(R.id.medium_banner), registerClickUrl, registerTargetUrl, GATracker.Action.CLICK, "Register");

        String closedBannerUrl = AppSettings.getString("ad_voting_closed_medium_banner");
        String closedClickUrl = AppSettings.getString("ad_voting_closed_medium_click");
        String closedTargetUrl = AppSettings.getString("ad_voting_closed_medium_target");
        setBannerImage((ImageView) votingClosedScreen.findViewById(R.id.medium_banner), closedBannerUrl);
        setBannerClick((ImageView) votingClosedScreen.findViewById(R.id.medium_banner), closedClickUrl, closedTargetUrl, GATracker.Action.CLICK, "Closed");

        String thanksBannerType = AppSettings.getString("ad_voting_thanks_banner_type");
        String thanksBannerUrl = "";
        if (RMApplication.isTablet) {
            thanksBannerUrl = AppSettings.getString("ad_voting_thanks_banner_tablet");
        } else {
            thanksBannerUrl = AppSettings.getString("ad_voting_thanks_banner_phone");
        }
        String thanksClickUrl = AppSettings.getString("ad_voting_thanks_click");
        String thanksTargetUrl = AppSettings.getString("ad_voting_thanks_target");
        // Only "image" and "video" are handled. Any other type leaves the banner as the layout
        // defines it.
        switch (thanksBannerType) {
            case "image":
                setBannerImage((ImageView) thanksScreen.findViewById(R.id.medium_banner), thanksBannerUrl);
                setBannerClick((ImageView) thanksScreen.findViewById(R.id.medium_banner), thanksClickUrl, thanksTargetUrl, GATracker.Action.CLICK, "Thank you");
                break;
            case "video":
                thanksScreen.findViewById(R.id.medium_banner).setVisibility(View.INVISIBLE);
                thanksScreen.findViewById(R.id.progress).setVisibility(View.VISIBLE);
                // The download callback receives the local video path, or null on failure. Work is
                // moved to the UI thread and skipped once the fragment is detached. A null result
                // leaves the spinner showing.
                DownloadTools.downloadAndCacheMp4(getActivity(), UrlTools.fixUrl(thanksBannerUrl), new Observer() {
                    @Override
                    public void update(Observable observable, final Object data) {
                        if (isAdded()) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (data != null) {
                                        thanksScreen.findViewById(R.id.progress).setVisibility(View.GONE);
                                        final VideoView videoView = (VideoView) thanksScreen.findViewById(R.id.video_view);
                                        videoView.setVisibility(View.VISIBLE);
                                        videoView.setVideoURI(Uri.parse((String) data));
                                        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                            @Override
                                            public void onPrepared(MediaPlayer mediaPlayer) {
                                                mediaPlayer.setLooping(false);
                                            }
                                        });


                                        // Playback follows focus: the requestFocus call below
                                        // starts it, regaining focus starts or resumes the video
                                        // and tracks a banner event while the thanks screen is
                                        // visible, and losing focus pauses it.
                                        videoView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                            @Override
                                            public void onFocusChange(View v, boolean hasFocus) {
                                                if (hasFocus) {
                                                    if (!videoView.isPlaying()) {
                                                        videoView.start();
                                                    } else {
                                                        videoView.resume();
                                                    }
                                                    if (thanksScreen != null && thanksScreen.getVisibility() == View.VISIBLE) {
                                                        RMApplication.globalTracker.trackEvent(GATracker.Category.AD_BANNER, GATracker.Action.CLICK, "Thank you");
                                                    }
                                                } else {
                                                    videoView.pause();
                                                }
                                            }
                                        });
                                        videoView.requestFocus();
                                    }
                                }
                            });
                        }
                    }
                });
                break;
        }

        String unlockBannerType = AppSettings.getString("ad_voting_unlock_banner_type");
        String unlockBannerUrl = "";
        if (RMApplication.isTablet) {
            unlockBannerUrl = AppSettings.getString("ad_voting_unlock_banner_tablet");
        } else {
            unlockBannerUrl = AppSettings.getString("ad_voting_unlock_banner_phone");
        }
        String unlockClickUrl = AppSettings.getString("ad_voting_unlock_click");
        String unlockTargetUrl = AppSettings.getString("ad_voting_unlock_target");
        switch (unlockBannerType) {
            case "image":
                setBannerImage((ImageView) voteAdScreen.findViewById(R.id.large_banner), unlockBannerUrl);
                setBannerClick((ImageView) voteAdScreen.findViewById(R.id.large_banner), unlockClickUrl, unlockTargetUrl, GATracker.Action.CLICK, null);
                break;
            case "video":
                voteAdScreen.findViewById(R.id.large_banner).setVisibility(View.INVISIBLE);
                voteAdScreen.findViewById(R.id.progress).setVisibility(View.VISIBLE);
                DownloadTools.downloadAndCacheMp4(getActivity(), UrlTools.fixUrl(unlockBannerUrl), new Observer() {
                    @Override
                    public void update(Observable observable, final Object data) {
                        if (isAdded()) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (data != null) {
                                        voteAdScreen.findViewById(R.id.progress).setVisibility(View.GONE);
                                        final VideoView videoView = (VideoView) voteAdScreen.findViewById(R.id.video_view);
                                        videoView.setVisibility(View.VISIBLE);
                                        videoView.setVideoURI(Uri.parse((String) data));
                                        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                            @Override
                                            public void onPrepared(MediaPlayer mediaPlayer) {
                                                mediaPlayer.setLooping(false);
                                            }
                                        });


                                        // Same focus-driven playback for the unlock video. The
                                        // tracked event here uses the vote category without a
                                        // label, and only while the ad screen is visible.
                                        videoView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                            @Override
                                            public void onFocusChange(View v, boolean hasFocus) {
                                                if (hasFocus) {
                                                    if (!videoView.isPlaying()) {
                                                        videoView.start();
                                                    } else {
                                                        videoView.resume();
                                                    }
                                                    if (voteAdScreen != null && voteAdScreen.getVisibility() == View.VISIBLE) {
                                                        RMApplication.globalTracker.trackEvent(GATracker.Category.VOTE, GATracker.Action.CLICK);
                                                    }
                                                } else {
                                                    videoView.pause();
                                                }
                                            }
                                        });
                                        videoView.requestFocus();
                                    }
                                }
                            });
                        }
                    }
                });
                break;
        }

        String leaderboardBannerUrl = AppSettings.getString("ad_voting_leaderboard_banner");
        String leaderboardClickUrl = AppSettings.getString("ad_voting_leaderboard_click");
        String leaderboardTargetUrl = AppSettings.getString("ad_voting_leaderboard_target");
        setBannerImage((ImageView) voteScreen.findViewById(R.id.small_banner), leaderboardBannerUrl);
        setBannerClick((ImageView) voteScreen.findViewById(R.id.small_banner), leaderboardClickUrl, leaderboardTargetUrl, GATracker.Action.CLICK, "Leaderboard");

        // The popup image is fetched into Picasso's cache now, so the vote dialogs can show it
        // without waiting.
        popupBanner = AppSettings.getString("ad_voting_popup_medium_banner");
        popupClickUrl = AppSettings.getString("ad_voting_popup_medium_click");
        popupTarget = AppSettings.getString("ad_voting_popup_medium_target");

        if (!TextUtils.isEmpty(popupBanner)) {
            Picasso.with(getActivity()).load(UrlTools.fixUrl(popupBanner)).fetch();
        }

        // The copies hold the same values as the popup fields, so the second fetch requests the
        // same URL as the first.
        popupClickUrlCopy = popupClickUrl;
        popupTargetCopy = popupTarget;
        popupBannerUrl = popupBanner;
        if (!TextUtils.isEmpty(popupBannerUrl)) {
            Picasso.with(getActivity()).load(UrlTools.fixUrl(popupBannerUrl)).fetch();
        }
    }

    /**
     * A missing view or an empty URL leaves the banner as laid out.
     */
    private void setBannerImage(ImageView adView, String url) {
        if (adView != null && !TextUtils.isEmpty(url)) {
            Picasso.with(getActivity()).load(UrlTools.fixUrl(url)).into(adView);
        }
    }

    /**
     * A tap with an empty URL does nothing. "internal" opens the link inside the app in the
     * primary colour, and any other target opens it externally. The category argument only decides
     * whether the click is tracked; the event itself always uses the ad-banner category, with the
     * label when one is given.
     */
    private void setBannerClick(ImageView adView, final String url, final String target, final String category, final String label) {
        if (adView != null) {
            adView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!TextUtils.isEmpty(url)) {
                        if ("internal".equals(target)) {
                            UrlTools.openUrlInternally(getActivity(), url, R.color.colorPrimary);
                        } else {
                            UrlTools.openUrlExternally(getActivity(), url);
                        }

                        if (category != null) {
                            if (label != null) {
                                RMApplication.globalTracker.trackEvent(GATracker.Category.AD_BANNER, GATracker.Action.CLICK, label);
                            } else {
                                RMApplication.globalTracker.trackEvent(GATracker.Category.AD_BANNER, GATracker.Action.CLICK);
                            }
                        }
                    }
                }
            });
        }
    }
}
