/*
 * Runs the in-app voting screen. It registers the device through a LicenseChecker, logs in to the
 * Tectonic bridge with the signed licence data, then shows whichever of five screens fits the
 * server state and collects one answer per question before submitting the poll. Server state first
 * arrives as a sticky connection event. Later listener callbacks re-fetch the vars, re-parse the
 * first open and visible poll and pick a screen again. Answers build up in userChoice, which is
 * cleared whenever a poll is parsed, and the confirm dialog passes that JSON to submitPoll. Most
 * UI changes go through runOnUiThread behind an isAdded check, because bridge and download
 * callbacks can arrive on other threads or after the fragment has left its activity.
 */
package co.evrato.fancompanion.ui.navigation.vote;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import co.evrato.fancompanion.GATracker;
import co.evrato.fancompanion.R;
import co.evrato.fancompanion.RMApplication;
import co.evrato.fancompanion.model.Answer;
import co.evrato.fancompanion.model.Poll;
import co.evrato.fancompanion.model.Question;
import co.evrato.fancompanion.ui.HomeActivity;
import co.evrato.fancompanion.util.GlobalHelper;
import co.evrato.mercury.MLog;
import co.evrato.mercury.lvisbindings.AppSettings;
import co.evrato.mercury.tools.AnimationTools;
import co.evrato.mercury.tools.FontTools;
import co.evrato.mercury.tools.NetworkTools;
import co.evrato.mercury.tools.PopupTools;
import co.evrato.mercury.tools.PrefsTools;
import co.evrato.mercury.tools.ThreadTools;
import co.evrato.mercury.tools.UrlTools;

import com.meldelio.Meldelio;
import com.meldelio.model.activity.MeldelioActivityHandler;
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
import com.sybenor.android.sdk.TectonicStorage;
import com.sybenor.android.sdk.event.TectonicConnectionEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import me.relex.circleindicator.CircleIndicator;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment responsible for all polling.
 */
public class PollFragment extends Fragment {
    private final static String TAG = PollFragment.class.getSimpleName();
    private static final byte[] SALT = new byte[]{};
    /**
     * Created anew on each register call and released by destroyLicensing in onDestroyView; stays
     * null until the first registration attempt.
     */
    private LicenseChecker licenseChecker;
    /**
     * Only one of these five is visible at a time, because every show method calls hideAllScreens
     * before revealing its own screen.
     */
    private View registerToVoteScreen, votingNotOpenScreen, voteScreen, thanksForVotingScreen, noConnectionScreen; //screens
    private ViewPager answersPager; //answers pager
    private CircleIndicator answersIndicator; //dots=answers indicator
    private ImageView arrowLeft, arrowRight; //arrows left and right
    private ProgressBar registerToVoteProgress; //register to vote progress
    private Button registerToVoteButton, voteButton; //register, vote buttons
    private TextView questionText, questionTip; //question title, subtitle
    private TextView questionIndexText, questionsNumberText; //question index, number of questions
    /**
     * Filled by setAds from AppSettings and read each time the confirm or confirmed dialog builds
     * its banner.
     */
    private String popupBannerUrl, popupBannerClickUrl, popupBannerTarget; //advert banner url, click url, target
    /**
     * voteDialog points at whichever of the confirm or confirmed dialog was created last, so
     * closeDialog and the auto-dismiss timer act on the most recent one.
     */
    private AlertDialog voteDialog, liveMessageDialog, errorDialog; //vote dialog, live alert dialog, error dialog
    /**
     * Carries the runnable that closes the confirmed dialog 5000 ms after it opens; that runnable
     * checks isAdded before dismissing.
     */
    private Handler dismissHandler = new Handler(); //vote confirmed dialog autodismiss after 5 seconds
    /**
     * Re-enables the vote button 5000 ms after submitPoll if no answer has come back; both submit
     * callbacks clear every pending runnable on it.
     */
    private Handler timeoutHandler = new Handler(); //timeout for getting response from server
    private View leftShadow, rightShadow; //pager shadows

    //Poll vars
    private TectonicSDKBridge tectonicBridge;
    /**
     * Holds the latest vars, taken from the connection event or from an authenticated getVars
     * response; handleTectonicResponse reads userAccount, devicesPerAccount and liveMessage from
     * it.
     */
    private JSONObject tectonicVars;
    /**
     * The open and visible poll with the lowest displayOrder, or null when there is none; a null
     * value sends chooseScreenToShow to the voting-not-open screen.
     */
    private Poll currentPoll; //current visible poll
    /**
     * Zero-based index into currentPoll.questions. The vote button handler keeps it between 0 and
     * size-1, and resetUserChoice sets it back to 0.
     */
    private int currentQuestionIndex; //current displayed question index
    private int devicesPerAccount; //user devices limit
    private String currentLiveMessage; //current live alert message
    /**
     * Null until the first answer is saved; after that it is a JSON object with pollId and an
     * answers array, which saveUserChoice appends to and submitPoll sends.
     */
    private JSONObject userChoice; //user choice, used when sending poll to server

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // Chooses the tablet or phone layout from RMApplication.isTablet. Both layouts must
        // contain every id that onViewCreated looks up, because those lookups are cast and used
        // without null checks.
        MeldelioActivityHandler.onLifecycleMethod(this, "onCreateView", new Object[]{layoutInflater, viewGroup, savedInstanceState});
        View view;
        if (RMApplication.isTablet) {
            view = layoutInflater.inflate(R.layout.fragment_vote_tablet, viewGroup, false);
        } else {
            view = layoutInflater.inflate(R.layout.fragment_vote, viewGroup, false);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Finds the views and applies the fonts, then runs the setup in order. Listeners go on
        // first, then the register screen is shown with its spinner until a bridge event picks
        // another screen, and finally setAds binds banners into the screens found above.
        Meldelio.evaluateEvent(this, "onViewCreated", new Object[]{view, savedInstanceState});
        super.onViewCreated(view, savedInstanceState);

        registerToVoteScreen = view.findViewById(R.id.screen_register_to_vote);
        votingNotOpenScreen = view.findViewById(R.id.screen_voting_not_open);
        voteScreen = view.findViewById(R.id.screen_vote);
        thanksForVotingScreen = view.findViewById(R.id.screen_thanks_for_voting);
        noConnectionScreen = view.findViewById(R.id.screen_no_connection);

        answersPager = (ViewPager) view.findViewById(R.id.pager);
        answersIndicator = (CircleIndicator) view.findViewById(R.id.indicator);

        registerToVoteProgress = (ProgressBar) view.findViewById(R.id.progress_register_to_vote);

        arrowLeft = (ImageView) view.findViewById(R.id.arrow_left);
        arrowRight = (ImageView) view.findViewById(R.id.arrow_right);

        registerToVoteButton = (Button) view.findViewById(R.id.button_register_to_vote);
        voteButton = (Button) view.findViewById(R.id.button_vote);

        questionText = (TextView) view.findViewById(R.id.question);
        questionTip = (TextView) view.findViewById(R.id.question_tip);

        questionIndexText = (TextView) view.findViewById(R.id.questions_index);
        questionsNumberText = (TextView) view.findViewById(R.id.questions_number);

        FontTools.setFont(getActivity(), (TextView) registerToVoteScreen.findViewById(R.id.title), getString(R.string.fontVoteTitle));
        FontTools.setFont(getActivity(), (TextView) registerToVoteScreen.findViewById(R.id.info), getString(R.string.fontVoteText));
        FontTools.setFont(getActivity(), registerToVoteButton, getString(R.string.fontVoteButton));

        FontTools.setFont(getActivity(), (TextView) votingNotOpenScreen.findViewById(R.id.title), getString(R.string.fontVoteTitle));
        FontTools.setFont(getActivity(), (TextView) votingNotOpenScreen.findViewById(R.id.info), getString(R.string.fontVoteText));

        FontTools.setFont(getActivity(), (TextView) thanksForVotingScreen.findViewById(R.id.voting_thanks_title), getString(R.string.fontVoteTitle));
        FontTools.setFont(getActivity(), (TextView) thanksForVotingScreen.findViewById(R.id.voting_thanks_info), getString(R.string.fontVoteText));
        FontTools.setFont(getActivity(), (Button) thanksForVotingScreen.findViewById(R.id.button_more_ways_to_vote), getString(R.string.fontVoteButton));

        FontTools.setFont(getActivity(), questionText, getString(R.string.fontVoteText));
        FontTools.setFont(getActivity(), questionTip, getString(R.string.fontVoteText));

        FontTools.setFont(getActivity(), questionIndexText, getString(R.string.fontVoteQuestionIndex));
        FontTools.setFont(getActivity(), questionsNumberText, getString(R.string.fontVoteQuestionIndex));
        FontTools.setFont(getActivity(), (TextView) view.findViewById(R.id.questions_divider), getString(R.string.fontVoteQuestionIndex));

        FontTools.setFont(getActivity(), voteButton, getString(R.string.fontVoteButton));

        FontTools.setFont(getActivity(), (TextView) noConnectionScreen.findViewById(R.id.title), getString(R.string.fontVoteDialogText));
        FontTools.setFont(getActivity(), (TextView) noConnectionScreen.findViewById(R.id.text), getString(R.string.fontVoteText));

        leftShadow = view.findViewById(R.id.vote_pager_left_shadow);
        rightShadow = view.findViewById(R.id.vote_pager_right_shadow);

        // On tablets the vote button gets equal left and right margins of voting_item_padding,
        // replacing the margins set by the layout.
        if (RMApplication.isTablet) {
            RelativeLayout.LayoutParams buttonLayoutParams = (RelativeLayout.LayoutParams) voteButton.getLayoutParams();
            buttonLayoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.voting_item_padding);
            buttonLayoutParams.rightMargin = buttonLayoutParams.leftMargin;
            voteButton.setLayoutParams(buttonLayoutParams);
        }

        initViews();
        setupListeners();
        showRegisterToVoteScreen();
        setAds();
    }

    //region Init

    private void initViews() {
        // Turning off clipToPadding lets neighbouring answer pages draw inside the pager's
        // padding. A page margin of minus twice voting_pager_margin makes pages overlap; a 20 px
        // dimension gives -40 px. The offscreen limit of 3 keeps up to three pages on each side of
        // the current one alive, so the pages peeking in are already built.
        Meldelio.evaluateEvent(this, "initViews", null);
        //avoid clipping every view to the ViewPager boundaries
        answersPager.setClipToPadding(false);
        answersPager.setOffscreenPageLimit(3);
        answersPager.setPageMargin(-getResources().getDimensionPixelSize(R.dimen.voting_pager_margin) * 2);
    }

    private void setupListeners() {
        // Wires the register, vote, arrow and page-change handlers; all of them use the view
        // fields found in onViewCreated.
        Meldelio.evaluateEvent(this, "initListeners", null);
        //"Register to vote" clicked
        registerToVoteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Meldelio.evaluateEvent(this, "onClick", new Object[]{v});
                // The spinner and the disabled button stay until a later screen change or
                // showError calls hideRegisterToVoteProgress.
                showRegisterToVoteProgress();
                register();
            }
        });

        //"Vote" clicked
        voteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Meldelio.evaluateEvent(this, "onClick", new Object[]{view});
                // The arguments are evaluated before saveUserChoice runs. getCurrentAnswer
                // therefore reads the filtered list built from the choices made so far, the same
                // list the pager's adapter was given.
                saveUserChoice(currentPoll.id, getCurrentQuestion().id, getCurrentAnswer().id);
                // In a three-question poll, indexes 0 and 1 advance and rebuild the vote screen
                // for the next question; at index 2 the collected choices go to the confirm dialog
                // instead.
                if (currentQuestionIndex < currentPoll.questions.size() - 1) {
                    currentQuestionIndex++;
                    showVoteScreen();
                } else {
                    showVoteConfirmDialog(currentPoll, userChoice);
                }
            }
        });

        //"<" clicked
        arrowLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Meldelio.evaluateEvent(this, "onClick", new Object[]{view});
                // ViewPager clamps the requested index, so left on the first page or right on the
                // last leaves the pager where it is.
                answersPager.setCurrentItem(answersPager.getCurrentItem() - 1);
            }
        });

        //">" clicked
        arrowRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Meldelio.evaluateEvent(this, "onClick", new Object[]{view});
                answersPager.setCurrentItem(answersPager.getCurrentItem() + 1);
            }
        });

        //ViewPager page changed
        answersPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                Meldelio.evaluateEvent(this, "onPageScrolled", new Object[]{position, positionOffset, positionOffsetPixels});
            }

            @Override
            public void onPageSelected(final int position) {
                // Sets the button caption to the answer now in the centre, taken from the same
                // filtered list the adapter holds.
                Meldelio.evaluateEvent(this, "onPageSelected", new Object[]{position});

                //update vote for title
                voteButton.setText(getString(R.string.vote_for, getCurrentAnswer().text));

                // With a single answer neither shadow is touched, so both keep whatever alpha they
                // last had.
                if(answersPager.getAdapter().getCount() > 1){
                    //update shadows
                    if (position == 0) {
                        updatePagerLeftShadow(false);
                    } else {
                        updatePagerLeftShadow(true);
                    }

                    if (position != answersPager.getAdapter().getCount() - 1 && answersPager.getAdapter().getCount() > 1) {
                        updatePagerRightShadow(true);
                    } else {
                        updatePagerRightShadow(false);
                    }
                }

                // Posted so the dot alphas are set only after every listener for this selection,
                // the indicator's included, has run.
                answersPager.post(new Runnable() {
                    @Override
                    public void run() {
                        Meldelio.evaluateEvent(this, "run", null);
                        updateIndicator(position);
                    }
                });
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                Meldelio.evaluateEvent(this, "onPageScrollStateChanged", new Object[]{state});
            }
        });
    }

    private void animateVisibility(View view, boolean isVisible) {
        // Animates alpha only, over 300 ms. The view's visibility never changes, so a faded shadow
        // is transparent but still laid out.
        Meldelio.evaluateEvent(this, "changeVisibilityWithAlpha", new Object[]{view, isVisible});
        view.animate().alpha(isVisible ? 1 : 0).setDuration(300);
    }

    private void updatePagerLeftShadow(boolean visible) {
        Meldelio.evaluateEvent(this, "updatePagerLeftShadow", new Object[]{visible});
        animateVisibility(leftShadow, visible);
    }

    private void updatePagerRightShadow(boolean visible) {
        Meldelio.evaluateEvent(this, "updatePagerRightShadow", new Object[]{visible});
        animateVisibility(rightShadow, visible);
    }

    /**
     * Highlights the selected dot and fades the others depending on their distance
     */
    private void updateIndicator(int position) {
        // The selected dot is opaque. Dots before it get (index + 3) / (position + 4), and dots
        // after it get 1 - (index - position + 3) / (count + 4). For 5 dots at position 2: dot 0
        // is 3/6 = 0.5, dot 1 is 4/6 ≈ 0.67, dot 3 is 1 - 4/9 ≈ 0.56 and dot 4 is 1 - 5/9 ≈ 0.44.
        // Missing children are skipped, and every resulting alpha is logged.
        Meldelio.evaluateEvent(this, "updateIndicator", new Object[]{position});
        if (answersIndicator != null) {
            View selectedDot = answersIndicator.getChildAt(position);
            if (selectedDot != null) {
                selectedDot.setAlpha(1f);
            }
            for (int index = 0; index < position; index++) {
                View dot = answersIndicator.getChildAt(index);
                if (dot != null) {
                    dot.setAlpha((float) (index + 3) / (position + 4));
                }
            }
            for (int index = position + 1; index < answersIndicator.getChildCount(); index++) {
                View dot = answersIndicator.getChildAt(index);
                if (dot != null) {
                    dot.setAlpha(1f - ((float) index - position + 3f) / (answersIndicator.getChildCount() - 1f + 5f));
                }
            }
            Log.e(TAG, "position: " + position);
            for (int index = 0; index < answersIndicator.getChildCount(); index++) {
                Log.e(TAG, String.format("alpha [%d] : %f", Integer.valueOf(index),
                        Float.valueOf(answersIndicator.getChildAt(index).getAlpha())));
            }
        }
    }

    //endregion

    @Override
    public void onCreate(Bundle savedInstanceState) {
        MeldelioActivityHandler.onLifecycleMethod(this, "onCreate", new Object[]{savedInstanceState});
        super.onCreate(savedInstanceState);

        // Gets the bridge singleton before any view exists, so onResume and onDestroyView can
        // attach and detach this fragment.
        tectonicBridge = TectonicSDKBridge.getInstance(getActivity());
        TectonicLogManager.getInstance().logEntry("init", null, null);
        MLog.d(TAG, "mTectonicSDKBridge initialised");

        Meldelio.processView(this, "onCreate");
    }

    @Override
    public void onDestroyView() {
        MeldelioActivityHandler.onLifecycleMethod(this, "onDestroyView", null);
        // Stops bridge delivery to this fragment and tears down the licence checker from register,
        // if one was created, before the view is destroyed.
        tectonicBridge.detach(this, false);
        destroyLicensing();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        MeldelioActivityHandler.onLifecycleMethod(this, "onResume", null);
        super.onResume();

        // Attaching lets onTectonicConnectionChange receive events. Because that subscriber is
        // sticky, a connection event posted earlier can be delivered as soon as it is registered.
        tectonicBridge.attach(this);
        MLog.d(TAG, "mTectonicSDKBridge attach");

        Meldelio.processView(this, "onResume");
    }

    //region Show screens / popups

    private void hideAllScreens() {
        // Besides hiding all five screens, this resets the register button and spinner, so any
        // screen change ends the registration waiting state.
        Meldelio.evaluateEvent(this, "hideAllScreens", null);
        votingNotOpenScreen.setVisibility(View.GONE);
        registerToVoteScreen.setVisibility(View.GONE);
        voteScreen.setVisibility(View.GONE);
        thanksForVotingScreen.setVisibility(View.GONE);
        noConnectionScreen.setVisibility(View.GONE);

        hideRegisterToVoteProgress();
    }

    private void showRegisterToVoteScreen() {
        Meldelio.evaluateEvent(this, "showRegisterToVoteScreen", null);
        // Bridge and timer callbacks can arrive after the fragment has left its activity, when
        // getActivity returns null; every show method returns early in that case.
        if (!isAdded())
            return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Meldelio.evaluateEvent(this, "run", null);
                hideAllScreens();
                registerToVoteScreen.setVisibility(View.VISIBLE);
                // The register screen opens in the waiting state. Its button becomes usable only
                // when a later hideAllScreens or showError calls hideRegisterToVoteProgress.
                showRegisterToVoteProgress();
            }
        });
    }

    private void chooseScreenToShow() {
        // Picks the screen after login, a vars refresh or a submitted vote. A poll marked
        // completed in TectonicStorage shows the thanks screen, any other poll shows the vote
        // screen, and both start the host's open-vote timer. No poll shows the not-open screen and
        // stops that timer. The activity is cast to HomeActivity, and any exception on the way
        // goes to showError.
        Meldelio.evaluateEvent(this, "chooseScreenToShow", null);
        if (!isAdded())
            return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Meldelio.evaluateEvent(this, "run", null);
                try {
                    if (currentPoll != null) {
                        if (TectonicStorage.isPollCompleted(currentPoll.id)) {
                            showThanksForVotingScreen();
                        } else {
                            showVoteScreen();
                        }
                        ((HomeActivity) getActivity()).startOpenVoteTimer();
                    } else {
                        showVotingNotOpenScreen();
                        ((HomeActivity) getActivity()).stopOpenVoteTimer();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showError(e);
                }
            }
        });
    }

    private void showVoteScreen() {
        // Rebuilds the question text and the answer pager from currentQuestionIndex on every call,
        // so calling it after the index changes moves to that question.
        Meldelio.evaluateEvent(this, "showVoteScreen", null);
        if (!isAdded())
            return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Meldelio.evaluateEvent(this, "run", null);
                hideAllScreens();
                voteScreen.setVisibility(View.VISIBLE);
                updateQuestion();
                updateAnswers();

                //initial title like "Vote For Answer #1" update on first screen
                voteButton.setText(getString(R.string.vote_for, getCurrentAnswer().text));
            }
        });
    }

    private void showVotingNotOpenScreen() {
        Meldelio.evaluateEvent(this, "showVotingNotOpenScreen", null);
        if (!isAdded())
            return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Meldelio.evaluateEvent(this, "run", null);
                hideAllScreens();
                votingNotOpenScreen.setVisibility(View.VISIBLE);
                ((TextView) votingNotOpenScreen.findViewById(R.id.info)).setText(getString(R.string.voting_not_open_info));
            }
        });
    }

    private void updateQuestion() {
        // The index is shown one-based: with currentQuestionIndex 0 in a three-question poll, the
        // labels read 1 and 3.
        Meldelio.evaluateEvent(this, "updateQuestion", null);
        Question question = getCurrentQuestion();
        questionText.setText(question.text);
        questionTip.setText(question.subtext);

        questionIndexText.setText(String.valueOf(currentQuestionIndex + 1));
        questionsNumberText.setText(String.valueOf(currentPoll.questions.size()));
        AnimationTools.scaleOvershoot(questionIndexText);
    }

    private void updateAnswers() {
        // Builds a new adapter from getCurrentAnswers for each question and rebinds the indicator
        // to it. It then moves the pager to the first answer and sets the left shadow and first
        // dot directly instead of waiting for onPageSelected.
        Meldelio.evaluateEvent(this, "updateAnswers", null);
        PollAnswersAdapter adapter = new PollAnswersAdapter(getChildFragmentManager(), getCurrentAnswers());
        answersPager.setAdapter(adapter);
        answersIndicator.setViewPager(answersPager);
        answersPager.getAdapter().notifyDataSetChanged();

        answersPager.setCurrentItem(0);
        updatePagerLeftShadow(false);
        updateIndicator(0);
    }

    private void showNoConnectionScreen() {
        Meldelio.evaluateEvent(this, "showNoConnectionScreen", null);
        if (!isAdded())
            return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Meldelio.evaluateEvent(this, "run", null);
                hideAllScreens();
                noConnectionScreen.setVisibility(View.VISIBLE);
            }
        });
    }

    private void showThanksForVotingScreen() {
        Meldelio.evaluateEvent(this, "showThanksForVotingScreen", null);
        if (!isAdded())
            return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Meldelio.evaluateEvent(this, "run", null);

                hideAllScreens();
                thanksForVotingScreen.setVisibility(View.VISIBLE);
            }
        });
    }

    private void showRegisterToVoteProgress() {
        // Dims the register button to 0.6 alpha and disables it so a second registration cannot
        // start while one is pending; hideRegisterToVoteProgress reverses exactly these steps.
        Meldelio.evaluateEvent(this, "showRegisterToVoteProgress", null);
        registerToVoteProgress.setVisibility(View.VISIBLE);

        registerToVoteButton.setEnabled(false);
        registerToVoteButton.setAlpha(0.6f);
    }

    private void hideRegisterToVoteProgress() {
        Meldelio.evaluateEvent(this, "hideRegisterToVoteProgress", null);
        registerToVoteProgress.setVisibility(View.GONE);

        registerToVoteButton.setEnabled(true);
        registerToVoteButton.setAlpha(1f);
    }

    private void showVoteConfirmDialog(final Poll poll, final JSONObject userChoicesObj) {
        // Not cancelable, so the only way out is one of the two buttons. The body lists the chosen
        // answers from getReadableUserChoice, rendered through Html.fromHtml, and the banner uses
        // the popup values loaded in setAds.
        Meldelio.evaluateEvent(this, "showVoteConfirmDialog", new Object[]{poll, userChoicesObj});
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.SlidUpDialogTheme);
        builder.setCancelable(false);
        View view = View.inflate(getActivity(), R.layout.dialog_vote_confirm, null);

        ImageView banner = (ImageView) view.findViewById(R.id.popup_banner);
        setBannerImage(banner, popupBannerUrl);
        setBannerClick(banner, popupBannerClickUrl, popupBannerTarget, GATracker.Action.CLICK, "Medium Banner");

        TextView text = (TextView) view.findViewById(R.id.text);
        TextView title = (TextView) view.findViewById(R.id.title);
        FontTools.setFont(getActivity(), title, getString(R.string.fontVoteDialogTitle));
        FontTools.setFont(getActivity(), text, getString(R.string.fontVoteDialogText));

        text.setText(Html.fromHtml(getReadableUserChoice(poll, userChoicesObj)));

        Button cancelBtn = (Button) view.findViewById(R.id.cancel);
        Button confirmBtn = (Button) view.findViewById(R.id.confirm);
        FontTools.setFont(getActivity(), cancelBtn, getString(R.string.fontVoteButton));
        FontTools.setFont(getActivity(), confirmBtn, getString(R.string.fontVoteButton));

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Meldelio.evaluateEvent(this, "onClick", new Object[]{view});
                // Cancel discards every answer collected so far. A multi-question poll is rebuilt
                // at its first question, while a single-question poll keeps its vote screen as it
                // is.
                resetUserChoice();
                boolean isMultiPoll = currentPoll != null && currentPoll.questions.size() > 1;
                if (isMultiPoll)
                    showVoteScreen();
                voteDialog.cancel();
            }
        });

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Meldelio.evaluateEvent(this, "onClick", new Object[]{view});
                // Without a connection only a toast appears and the dialog stays open, so the
                // collected choice is kept for another try.
                if (!NetworkTools.isConnected(getActivity())) {
                    PopupTools.showToast(getContext(), getString(R.string.error_no_internet_connection));
                } else {
                    // The dialog closes before submitting; the vote button then stays disabled
                    // until a response arrives or the 5 s timeout fires.
                    voteDialog.cancel();
                    submitPoll(poll, userChoicesObj);
                }
            }
        });

        builder.setView(view);
        voteDialog = builder.create();
        voteDialog.show();
        GlobalHelper.fixDialogWidth(getContext(), voteDialog);
    }

    private void showVoteConfirmedDialog(final Poll poll, final JSONObject userChoicesObj) {
        // Runs after a successful submit. It re-enables the vote button, shows a cancelable dialog
        // that names the chosen answers through the voted_for string, and stores that dialog in
        // voteDialog.
        Meldelio.evaluateEvent(this, "showVoteConfirmedDialog", new Object[]{poll, userChoicesObj});
        if (!isAdded())
            return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Meldelio.evaluateEvent(this, "run", null);
                voteButton.setEnabled(true);
                voteButton.setAlpha(1f);
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setCancelable(true);
                View view = View.inflate(getActivity(), R.layout.dialog_vote_confirmed, null);

                ImageView banner = (ImageView) view.findViewById(R.id.popup_banner);
                setBannerImage(banner, popupBannerUrl);
                setBannerClick(banner, popupBannerClickUrl, popupBannerTarget, GATracker.Action.CLICK, "Medium Banner");

                TextView title = (TextView) view.findViewById(R.id.title);
                TextView text = (TextView) view.findViewById(R.id.text);
                FontTools.setFont(getActivity(), title, getString(R.string.fontVoteDialogText));
                FontTools.setFont(getActivity(), text, getString(R.string.fontVoteText));

                text.setText(Html.fromHtml(getString(R.string.voted_for, getReadableUserChoice(poll, userChoicesObj))));

                builder.setView(view);
                voteDialog = builder.create();
                voteDialog.show();
                GlobalHelper.fixDialogWidth(getContext(), voteDialog);

                //dismiss popup after 5 secs
                dismissHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Meldelio.evaluateEvent(this, "run", null);
                        // Five seconds later this dismisses whatever voteDialog then refers to, as
                        // long as the fragment is still added.
                        if (isAdded()) {
                            voteDialog.dismiss();
                        }
                    }
                }, 5 * 1000);
            }
        });
    }

    private void showError(final Exception e) {
        // Restores both buttons, then maps bridge error codes to a title and a message. 406 uses
        // the vote-closed pair, 110 keeps the system-error title with the device-limit message,
        // 515 uses the registration-failed pair and 402 the device-limit pair. Any other code
        // falls back to the system-error title and the generic message. An exception that is not
        // from the bridge becomes a toast with the generic text plus its message.
        Meldelio.evaluateEvent(this, "showError", new Object[]{e});
        if (!isAdded())
            return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Meldelio.evaluateEvent(this, "run", null);
                voteButton.setEnabled(true);
                voteButton.setAlpha(1f);

                hideRegisterToVoteProgress();

                if (e instanceof TectonicException) {
                    int errorCode = ((TectonicException) e).getErrorCode();
                    String title = getString(R.string.vote_system_error);
                    String msg = getString(R.string.generic_error);
                    if (errorCode == 406) {
                        title = getString(R.string.vote_closed_title);
                        msg = getString(R.string.vote_closed_body);
                    } else if (errorCode == 110) {
                        msg = getString(R.string.device_limit_reached);
                    } else if (errorCode == 515) {
                        title = getString(R.string.registration_unsuccessful);
                        msg = getString(R.string.could_not_register_your_device);
                    } else if (errorCode == 402) {
                        title = getString(R.string.device_limit_reached_title);
                        msg = getString(R.string.registered_maximum_number_of_devices);
                    }
                    showErrorDialog(title, msg);
                } else {
                    String generic = getString(R.string.generic_error);
                    PopupTools.showToast(getContext(), generic + (e != null ? "\n" + e.getMessage() : ""));
                }
            }
        });
    }

    /**
     * Shows 1 button dialog
     */
    private void showErrorDialog(String title, String text) {
        // A previous error dialog is dismissed first, so at most one of them is on screen.
        Meldelio.evaluateEvent(this, "showErrorDialog", new Object[]{title, text});
        if (errorDialog != null) {
            errorDialog.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
        builder.setTitle(title);
        builder.setMessage(text);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Meldelio.evaluateEvent(this, "onClick", new Object[]{dialog, id});
                dialog.cancel();
            }
        });
        errorDialog = builder.create();
        errorDialog.show();
    }

    private void showGeoBlockingError() {
        // Not cancelable, and its only button ends the app process, so the user cannot continue
        // past this dialog.
        Meldelio.evaluateEvent(this, "showGEOBlockingError", null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        View view = View.inflate(getActivity(), R.layout.dialog_error, null);

        TextView title = (TextView) view.findViewById(R.id.title);
        TextView text = (TextView) view.findViewById(R.id.text);
        Button btn = (Button) view.findViewById(R.id.button);

        btn.setText(R.string.close);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Meldelio.evaluateEvent(this, "onClick", new Object[]{view});
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        title.setText(R.string.error);
        text.setText(R.string.error_geo_location);

        FontTools.setFont(getActivity(), title, getString(R.string.fontVoteText));
        FontTools.setFont(getActivity(), text, getString(R.string.fontVoteText));
        FontTools.setFont(getActivity(), btn, getString(R.string.fontVoteButton));

        builder.setView(view);
        AlertDialog dialog = builder.create();
        if (dialog.getWindow() != null)
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.show();
        GlobalHelper.fixDialogWidth(getContext(), dialog);
    }

    //endregion

    //region Licensing

    /**
     * Registers device
     */
    private void register() {
        Meldelio.evaluateEvent(this, "register", null);
        MLog.d(TAG, "register");
        TectonicLogManager.getInstance().logEntry("register", null, null);
        String deviceId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        LicenseCheckerCallback licenseCheckerCallback = new VoteLicenseCallback();
        licenseChecker = new LicenseChecker(
                getContext(), new ServerManagedPolicy(getContext(),
                new AESObfuscator(SALT, getActivity().getPackageName(), deviceId)),
                "",
                new LicenseChecker.CredentialsCallback() {
                    @Override
                    public void onCredentials(String signedData, String signature) {
                        Meldelio.evaluateEvent(this, "onCredentials", new Object[]{signedData, signature});
                        // Both values must be non-empty. Otherwise the failure is logged and
                        // shown, and showError also restores the register button.
                        if (!TextUtils.isEmpty(signedData) && !TextUtils.isEmpty(signature)) {
                            MLog.d(TAG, "register onSuccess");
                            // signedData is Base64-encoded from its default-charset bytes before
                            // login; the signature is passed on unchanged.
                            signedData = Base64.encode(signedData.getBytes());
                            login(signedData, signature);
                        } else {
                            MLog.d(TAG, "register onError" + "\n signedData=" + signedData + "\n signature=" + signature);
                            TectonicLogManager.getInstance().logEntry("register", getString(R.string.error_licensing_verification_failed), null);
                            showError(new Exception(getString(R.string.error_licensing_verification_failed)));
                        }
                    }
                });
        licenseChecker.checkAccess(licenseCheckerCallback);
    }

    private void destroyLicensing() {
        // Does nothing when register has never run, because licenseChecker is still null then.
        Meldelio.evaluateEvent(this, "licensingDestroy", null);
        if (licenseChecker != null) {
            licenseChecker.onDestroy();
        }
    }

    /**
     * GooglePlay license callback
     */
    class VoteLicenseCallback implements LicenseCheckerCallback {
        /**
         * Licence verdicts are only logged here; the result that moves the flow on arrives through
         * the credentials callback in register.
         */
        @Override
        public void allow(int policyReason) {
            Meldelio.evaluateEvent(this, "allow", new Object[]{policyReason});
            MLog.d(TAG, "VoteLicenseCheckerCallback allow policyReason" + policyReason);
        }

        @Override
        public void dontAllow(int policyReason) {
            Meldelio.evaluateEvent(this, "dontAllow", new Object[]{policyReason});
            MLog.d(TAG, "VoteLicenseCheckerCallback dontAllow policyReason" + policyReason);
        }

        @Override
        public void applicationError(int errorCode) {
            Meldelio.evaluateEvent(this, "applicationError", new Object[]{errorCode});
            MLog.d(TAG, "VoteLicenseCheckerCallback applicationError errorCode" + errorCode);
        }
    }

    //endregion

    //region Tectonic connection, login, get vars, listen

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onTectonicConnectionChange(final TectonicConnectionEvent event) {
        // Subscriber on the main thread. On connect it takes the event's vars, re-parses the poll,
        // clears any partial choice, adds the server listeners and then chooses between the screen
        // flow and registration. On disconnect it closes any vote dialog and shows the
        // no-connection screen, adding the blocking dialog when the error code equals GEO_BLOCKED.
        Meldelio.evaluateEvent(this, "onTectonicConnectionChange", new Object[]{event});
        if (event.isConnected()) {
            MLog.d(TAG, "onTectonicConnectionChange connected");
            TectonicLogManager.getInstance().logEntry("connected", null, null);
            tectonicVars = event.getVars();
            currentPoll = parsePoll(tectonicVars);
            resetUserChoice();

            // The listeners are added before handleTectonicResponse, so changes that arrive during
            // registration or login already trigger a vars refresh.
            listenForTectonicChanges();
            handleTectonicResponse();
        } else {
            MLog.d(TAG, "onTectonicConnectionChange disconnected");
            TectonicLogManager.getInstance().logEntry("disconnected", null, null);
            closeDialog();
            showNoConnectionScreen();
            if (event.getError().getErrorCode() == TectonicException.GEO_BLOCKED) {
                showGeoBlockingError();
            }
        }
    }

    private void handleTectonicResponse() {
        // A missing userAccount, authenticated or devicesPerAccount key throws into the outer
        // catch and is shown through showError, which skips both the screen choice and
        // registration.
        Meldelio.evaluateEvent(this, "onTectonicResponse", null);

        try {
            JSONObject userAccount = tectonicVars.getJSONObject("userAccount");
            boolean isAuthenticated = userAccount.getBoolean("authenticated");

            devicesPerAccount = tectonicVars.getInt("devicesPerAccount");
            MLog.d(TAG, "onTectonicResponse authenticated=" + isAuthenticated);

            if (isAuthenticated) {//if authenticated
                chooseScreenToShow();
            } else {//authenticate
                register();
            }

            try {
                // The live message from the vars is shown once per install. The flag is written
                // only after showLiveMessage, so a missing liveMessage key throws before it is set
                // and the next connection tries again; this inner catch keeps that failure from
                // reaching showError.
                String savedResult = PrefsTools.readString("key_live_msg_was_shown");
                if (!savedResult.equals(String.valueOf(true))) {
                    final String liveMsg = tectonicVars.getString("liveMessage");
                    showLiveMessage(liveMsg);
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

    private void login(final String signedData, final String signature) {
        // Sends the encoded licence data to the bridge. Success goes straight to
        // chooseScreenToShow with the poll already parsed by the connection handler, and failure
        // goes to showError.
        Meldelio.evaluateEvent(this, "login", new Object[]{signedData, signature});
        MLog.d(TAG, "login");
        TectonicLogManager.getInstance().logEntry("login", null, null);
        this.tectonicBridge.login(signedData, signature, new TectonicSDK.Callback() {
            @Override
            public void onSuccess(Object result) throws Exception {
                Meldelio.evaluateEvent(this, "onSuccess", new Object[]{result});
                handleSuccess((JSONObject) result);
            }

            public void handleSuccess(JSONObject result) {
                Meldelio.evaluateEvent(this, "onSuccess", new Object[]{result});
                MLog.d(TAG, "login onSuccess");
                chooseScreenToShow();
            }

            @Override
            protected void onError(TectonicException e) {
                Meldelio.evaluateEvent(this, "onError", new Object[]{e});
                MLog.d(TAG, "login onError error=" + e.getMessage());
                TectonicLogManager.getInstance().logEntry("login", e.getMessage(), null);
                showError(e); //show 1 button dialog with errors like geoblocking error, too many devices, etc
            }
        });
    }

    private void fetchTectonicVars() {
        // Refreshes the vars after a server-side change. A response without a readable
        // userAccount.authenticated counts as unauthenticated and is ignored, leaving
        // tectonicVars, currentPoll and userChoice untouched. An authenticated response replaces
        // the poll, drops any partial choice and picks the screen again. Errors are only logged.
        Meldelio.evaluateEvent(this, "tectonicGetVars", null);
        MLog.d(TAG, "tectonicGetVars");

        this.tectonicBridge.getVars(new TectonicSDK.Callback() {
            @Override
            public void onSuccess(Object result) throws Exception {
                Meldelio.evaluateEvent(this, "onSuccess", new Object[]{result});
                handleSuccess((JSONObject) result);
            }

            public void handleSuccess(JSONObject result) {
                Meldelio.evaluateEvent(this, "onSuccess", new Object[]{result});
                MLog.d(TAG, "tectonicGetVars onSuccess");
                boolean isAuthenticated = false;
                try {
                    JSONObject userAccount = result.getJSONObject("userAccount");
                    isAuthenticated = userAccount.getBoolean("authenticated");
                } catch (JSONException e) {
                }

                MLog.d(TAG, "tectonicGetVars authenticated: " + isAuthenticated);

                if (isAuthenticated) {
                    tectonicVars = result;
                    currentPoll = parsePoll(tectonicVars);
                    resetUserChoice();
                    chooseScreenToShow();
                }
            }

            @Override
            protected void onError(TectonicException e) {
                Meldelio.evaluateEvent(this, "onError", new Object[]{e});
                MLog.d(TAG, "tectonicGetVars onError error=" + e.getMessage());
            }
        });
    }

    private void listenForTectonicChanges() {
        // Adds four path listeners. Changes to any poll's open or visible flag, or to
        // devicesPerAccount, each call fetchTectonicVars. A liveMessage change goes straight to
        // showLiveMessage, without the once-per-install flag used at connect.
        Meldelio.evaluateEvent(this, "tectonicListen", null);
        this.tectonicBridge.addListener("polls.*.pollOpen", new TectonicSDK.Callback() {
            @Override
            public void onSuccess(Object result) throws Exception {
                Meldelio.evaluateEvent(this, "onSuccess", new Object[]{result});
                handleSuccess((JSONObject) result);
            }

            public void handleSuccess(JSONObject result) {
                Meldelio.evaluateEvent(this, "onSuccess", new Object[]{result});
                MLog.d(TAG, "tectonicListen pollOpen change result=" + result);
                fetchTectonicVars();

                try {
                    // Reads the payload's first key as the open flag. A false value closes the
                    // vote dialog; a true value, or one that cannot be read, leaves only the
                    // refetch already started above.
                    boolean pollOpen = result.getBoolean(result.keys().next());
                    TectonicLogManager.getInstance().logEntry(pollOpen ? "vote open" : "vote closed", null, null);
                    if (pollOpen) {
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                closeDialog();
            }

            @Override
            protected void onError(TectonicException e) {
                Meldelio.evaluateEvent(this, "onError", new Object[]{e});
                MLog.d(TAG, "tectonicListen pollOpen error: " + e.getMessage());
                TectonicLogManager.getInstance().logEntry("vote open", e.getMessage(), null);
            }
        });

        this.tectonicBridge.addListener("polls.*.pollVisible", new TectonicSDK.Callback() {
            @Override
            public void onSuccess(Object result) throws Exception {
                Meldelio.evaluateEvent(this, "onSuccess", new Object[]{result});
                handleSuccess((JSONObject) result);
            }

            public void handleSuccess(JSONObject result) {
                Meldelio.evaluateEvent(this, "onSuccess", new Object[]{result});
                MLog.d(TAG, "tectonicListen pollVisible change result=" + result);
                fetchTectonicVars();
            }

            @Override
            protected void onError(TectonicException e) {
                Meldelio.evaluateEvent(this, "onError", new Object[]{e});
                MLog.d(TAG, "tectonicListen pollVisible error: " + e.getMessage());
            }
        });

        this.tectonicBridge.addListener("devicesPerAccount", new TectonicSDK.Callback() {
            @Override
            public void onSuccess(Object result) throws Exception {
                Meldelio.evaluateEvent(this, "onSuccess", new Object[]{result});
                handleSuccess((JSONObject) result);
            }

            public void handleSuccess(JSONObject result) {
                Meldelio.evaluateEvent(this, "onSuccess", new Object[]{result});
                MLog.d(TAG, "tectonicListen devicesPerAccount change result=" + result);
                try {
                    // The limit is stored before the refetch, so it is kept even when the refetch
                    // response is not authenticated.
                    devicesPerAccount = result.getInt("devicesPerAccount");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                fetchTectonicVars();
            }

            @Override
            protected void onError(TectonicException e) {
                Meldelio.evaluateEvent(this, "onError", new Object[]{e});
                MLog.d(TAG, "tectonicListen devicesPerAccount error: " + e.getMessage());
            }
        });

        this.tectonicBridge.addListener("liveMessage", new TectonicSDK.Callback() {
            @Override
            public void onSuccess(Object result) throws Exception {
                Meldelio.evaluateEvent(this, "onSuccess", new Object[]{result});
                handleSuccess((JSONObject) result);
            }

            public void handleSuccess(JSONObject result) {
                Meldelio.evaluateEvent(this, "onSuccess", new Object[]{result});
                MLog.d(TAG, "tectonicListen liveMessage change result=" + result);
                try {
                    String liveMsg = result.getString("liveMessage");
                    showLiveMessage(liveMsg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onError(TectonicException e) {
                Meldelio.evaluateEvent(this, "onError", new Object[]{e});
                MLog.d(TAG, "tectonicListen liveMessage error: " + e.getMessage());
            }
        });
    }

    //endregion

    //region Submit, check answers

    private void submitPoll(final Poll poll, final JSONObject userChoicesObj) {
        // Disables the vote button, arms a 5 s timeout that re-enables it, and sends the choice
        // JSON. On success it clears the timeout and marks the poll completed in TectonicStorage
        // before calling chooseScreenToShow, so that call lands on the thanks screen. On failure
        // it clears the timeout and lets showError restore the button.
        Meldelio.evaluateEvent(this, "submitPoll", new Object[]{poll, userChoicesObj});
        voteButton.setEnabled(false);
        voteButton.setAlpha(0.6f);

        //re-enable the vote button if no response arrives in time
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Meldelio.evaluateEvent(this, "run", null);
                try {
                    if (isAdded()) {
                        voteButton.setEnabled(true);
                        voteButton.setAlpha(1f);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 5 * 1000);

        tectonicBridge.submitPoll(userChoicesObj, new TectonicSDK.Callback() {
            @Override
            protected void onSuccess(Object result) throws Exception {
                Meldelio.evaluateEvent(this, "onSuccess", new Object[]{result});
                handleSuccess((JSONObject) result);
            }

            protected void handleSuccess(JSONObject result) throws Exception {
                Meldelio.evaluateEvent(this, "onSuccess", new Object[]{result});
                MLog.d(TAG, "vote onSuccess result=" + result);

                //remove timeout handler callbacks
                timeoutHandler.removeCallbacksAndMessages(null);

                TectonicLogManager.getInstance().logEntry("vote sent", null, poll.id);
                TectonicStorage.markPollCompleted(poll.id);
                if (isAdded()) {
                    chooseScreenToShow();
                    showVoteConfirmedDialog(poll, userChoicesObj);
                }
            }

            @Override
            protected void onError(TectonicException e) {
                Meldelio.evaluateEvent(this, "onError", new Object[]{e});
                MLog.d(TAG, "vote onError error=" + e.getMessage());
                //remove timeout handler callbacks
                timeoutHandler.removeCallbacksAndMessages(null);
                TectonicLogManager.getInstance().logEntry("vote sent", e.getMessage(), null);
                showError(e);
            }
        });
    }

    /**
     * Parses json from server and returns the first opened and visible poll by display order
     */
    private Poll parsePoll(JSONObject json) {
        // Keeps only polls whose pollOpen and pollVisible are both true. It sorts each poll's
        // questions, then the polls, by ascending displayOrder and returns the first; open and
        // visible polls with displayOrder 3 and 1 give the one with 1. A missing polls key, an
        // empty polls object or no qualifying poll returns null, and an exception in any one poll
        // also returns null for the whole parse.
        Meldelio.evaluateEvent(this, "parsePoll", new Object[]{json});
        try {
            if (json.has("polls")) {
                JSONObject pollsJson = json.getJSONObject("polls");
                JSONArray pollsNamesJson = pollsJson.names();
                if (pollsNamesJson != null) {
                    List<Poll> pollsList = new ArrayList<>();
                    for (int i = 0; i < pollsNamesJson.length(); i++) {
                        JSONObject pollJson = pollsJson.getJSONObject(pollsNamesJson.getString(i));
                        boolean pollOpen = pollJson.getBoolean("pollOpen");
                        boolean pollVisible = pollJson.getBoolean("pollVisible");
                        if (pollOpen && pollVisible) {
                            Poll poll = new Poll();
                            poll.id = pollJson.getInt("");
                            poll.displayOrder = pollJson.getInt("displayOrder");
                            List<Question> questionList = parseQuestions(pollJson.getJSONObject("questions"));
                            Collections.sort(questionList, new Comparator<Question>() {
                                @Override
                                public int compare(Question question, Question question1) {
                                    Meldelio.evaluateEvent(this, "compare", new Object[]{question, question1});
                                    return question.displayOrder - question1.displayOrder;
                                }
                            });
                            poll.questions = questionList;
                            pollsList.add(poll);
                        }
                    }
                    Collections.sort(pollsList, new Comparator<Poll>() {
                        @Override
                        public int compare(Poll lhs, Poll rhs) {
                            Meldelio.evaluateEvent(this, "compare", new Object[]{lhs, rhs});
                            return lhs.displayOrder - rhs.displayOrder;
                        }
                    });
                    if (pollsList.size() > 0) {
                        return pollsList.get(0);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds one Question per key of the questions object, in the object's key order, and leaves
     * the sorting to parsePoll. Every field read here is required, so one missing key throws
     * JSONException up to parsePoll; the answers are sorted inside parseAnswers.
     */
    private List<Question> parseQuestions(JSONObject json) throws JSONException {
        Meldelio.evaluateEvent(this, "parseQuestions", new Object[]{json});
        List<Question> questions = new ArrayList<>();
        Iterator keys = json.keys();
        while (keys.hasNext()) {
            JSONObject questionJson = json.getJSONObject((String) keys.next());
            Question question = new Question();
            question.id = questionJson.getInt("");
            question.text = questionJson.getString("text");
            question.subtext = questionJson.getString("subtext");
            question.featureImage = questionJson.getString("featureImage");
            question.numberOfAnswers = questionJson.getInt("numberOfAnswers");
            question.exactAnswers = questionJson.getBoolean("exactAnswers");
            question.displayOrder = questionJson.getInt("displayOrder");
            question.imagesOnly = questionJson.getBoolean("imagesOnly");
            question.answers = parseAnswers(questionJson.getJSONObject("answers"));
            questions.add(question);
        }
        return questions;
    }

    /**
     * answersPicURL is optional and stays unset when absent; every other field is required. The
     * result is sorted by ascending displayOrder, so pager position 0 holds the answer with the
     * lowest order.
     */
    private List<Answer> parseAnswers(JSONObject json) throws JSONException {
        Meldelio.evaluateEvent(this, "parseAnswers", new Object[]{json});
        List<Answer> answers = new ArrayList<>();
        Iterator keys = json.keys();
        while (keys.hasNext()) {
            JSONObject answerJson = json.getJSONObject((String) keys.next());
            Answer answer = new Answer();
            answer.id = answerJson.getInt("");
            answer.text = answerJson.getString("text");
            answer.displayOrder = answerJson.getInt("displayOrder");
            if (answerJson.has("answersPicURL")) {
                answer.answersPicURL = answerJson.getString("answersPicURL");
            }
            answers.add(answer);
        }
        Collections.sort(answers, new Comparator<Answer>() {
            @Override
            public int compare(Answer lhs, Answer rhs) {
                Meldelio.evaluateEvent(this, "compare", new Object[]{lhs, rhs});
                return lhs.displayOrder - rhs.displayOrder;
            }
        });
        return answers;
    }

    /**
     * Needs a non-null currentPoll and an index inside its questions list.
     */
    private Question getCurrentQuestion() {
        Meldelio.evaluateEvent(this, "getCurrentQuestion", null);
        return currentPoll.questions.get(currentQuestionIndex);
    }

    /**
     * Starts from a copy of the question's answers and removes those whose picture URL matches an
     * answer already chosen for another question in this poll. Chosen answers that belong to this
     * question, compared with Answer.equals, are first left out of the comparison. For example, if
     * question 1's pick has picture X, a question 2 answer with picture X is hidden. If any step
     * throws, the list as filtered up to that point is returned.
     */
    private List<Answer> getCurrentAnswers() {
        Meldelio.evaluateEvent(this, "getCurrentAnswers", null);
        List<Answer> visibleAnswers = getCurrentQuestion().answers;
        List<Answer> newAnswers = new ArrayList<>(visibleAnswers);

        try {
            List<Answer> userAnswers = new ArrayList<>(getUserAnswers(currentPoll, userChoice));
            for (Answer all : visibleAnswers) {
                if (userAnswers.contains(all)) {
                    userAnswers.remove(all);
                }
            }
            for (Answer all : visibleAnswers) {
                for (Answer user : userAnswers) {
                    if (all.answersPicURL.equals(user.answersPicURL)) {
                        newAnswers.remove(all);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newAnswers;
    }

    /**
     * Indexes a freshly filtered list by the pager position. It lines up with the adapter's list
     * only while userChoice is unchanged since the adapter was built.
     */
    private Answer getCurrentAnswer() {
        Meldelio.evaluateEvent(this, "getCurrentAnswer", null);
        List<Answer> answers = getCurrentAnswers();
        return answers.get(answersPager.getCurrentItem());
    }

    /**
     * Goes back to the first question and drops the collected answers. It runs whenever a new poll
     * is parsed and when the confirm dialog is cancelled.
     */
    private void resetUserChoice() {
        Meldelio.evaluateEvent(this, "resetUserChoice", null);
        currentQuestionIndex = 0;
        userChoice = null;
    }

    /**
     * Creates the choice object on first use, then appends one entry per call. Two calls for poll
     * 7, with question 1 answer 4 and question 2 answer 9, give pollId 7 and answers [{questionId
     * 1, answerIds [4]}, {questionId 2, answerIds [9]}]. Saving the same question twice adds two
     * entries. Exceptions are only printed, and the object keeps what was written before the
     * failure.
     */
    private void saveUserChoice(int pollId, int questionId, int answerId) {
        Meldelio.evaluateEvent(this, "saveUserChoice", new Object[]{pollId, questionId, answerId});
        try {
            if (userChoice == null) {
                userChoice = new JSONObject();
                userChoice.put("pollId", pollId);
                userChoice.put("answers", new JSONArray());
            }

            JSONArray answersJson = userChoice.getJSONArray("answers");
            JSONObject answerJson = new JSONObject();

            answerJson.put("questionId", questionId);

            JSONArray answerIdsJson = new JSONArray();
            answerIdsJson.put(answerId);

            answerJson.put("answerIds", answerIdsJson);
            answersJson.put(answerJson);

            userChoice.put("answers", answersJson);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Flattens every answerIds array into one list of ids, then walks the poll's questions and
     * their answers in stored order and returns each Answer whose id is in that list. A null
     * choice, or one without answers, gives an empty list; a malformed entry throws JSONException
     * to the caller.
     */
    private List<Answer> getUserAnswers(Poll poll, JSONObject userChoicesObj) throws JSONException {
        Meldelio.evaluateEvent(this, "getUserAnswers", new Object[]{poll, userChoicesObj});
        List<Answer> correctAnswers = new ArrayList<>();
        List<Integer> answerIds = new ArrayList<>();

        if (userChoicesObj != null && userChoicesObj.has("answers")) {
            JSONArray answers = userChoicesObj.getJSONArray("answers");
            for (int i = 0; i < answers.length(); i++) {
                JSONObject answerObj = answers.getJSONObject(i);
                JSONArray answerIdsObj = answerObj.getJSONArray("answerIds");
                for (int j = 0; j < answerIdsObj.length(); j++) {
                    answerIds.add(answerIdsObj.getInt(j));
                }
            }

            for (Question question : poll.questions) {
                for (Answer answer : question.answers) {
                    if (answerIds.contains(answer.id)) {
                        correctAnswers.add(answer);
                    }
                }
            }
        }
        return correctAnswers;
    }

    /**
     * Joins answer texts with commas and a final " and ". Three answers A, B and C give "A, B and
     * C", two give "A and B", and one gives "A". On an exception, the text built so far is
     * returned, which may be empty.
     */
    private String getReadableUserChoice(Poll poll, JSONObject userChoicesObj) {
        Meldelio.evaluateEvent(this, "getReadableUserChoice", new Object[]{poll, userChoicesObj});
        StringBuilder choice = new StringBuilder();
        try {
            List<Answer> userAnswers = getUserAnswers(poll, userChoicesObj);
            for (int i = 0; i < userAnswers.size(); i++) {
                if (i == userAnswers.size() - 1 && userAnswers.size() > 1) {
                    choice.append(" and ");
                }
                choice.append("").append(userAnswers.get(i).text).append("");
                if (i < userAnswers.size() - 2) {
                    choice.append(", ");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return choice.toString();
    }

    //endregion

    //region Popups / banners

    /**
     * Closes the vote dialog when vote closed or connection lost
     */
    private void closeDialog() {
        // Dismisses on the UI thread while the fragment is added; the catch also absorbs the case
        // where voteDialog has never been created.
        Meldelio.evaluateEvent(this, "closeDialog", null);
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Meldelio.evaluateEvent(this, "run", null);
                    try {
                        voteDialog.dismiss();
                    } catch (Exception ignore) {
                    }
                }
            });
        }
    }

    /**
     * Shows 1 button dialog with live message text
     */
    private void showLiveMessage(final String message) {
        // The previous live-message dialog is always dismissed first. A new one opens only for a
        // non-empty message that differs from the last one shown, so the same text received twice
        // closes the first dialog and shows nothing, and an empty message just closes the current
        // one.
        Meldelio.evaluateEvent(this, "showLiveMessage", new Object[]{message});
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Meldelio.evaluateEvent(this, "run", null);
                    try {
                        if (liveMessageDialog != null) {
                            liveMessageDialog.dismiss();
                        }

                        if (!TextUtils.isEmpty(message) && (currentLiveMessage == null || !currentLiveMessage.equals(message))) {
                            currentLiveMessage = message;
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
                            builder.setTitle("SOTF");
                            builder.setMessage(message);
                            builder.setCancelable(true);
                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Meldelio.evaluateEvent(this, "onClick", new Object[]{dialog, id});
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
     * Set ads for every view
     */
    @SuppressWarnings("deprecation")
    public void setAds() {
        // Reads ad and text settings from AppSettings and binds them screen by screen. Register
        // and not-open screens get medium banners, the thanks screen gets its texts and an image
        // or video, and the vote screen a small banner. The popup values it stores are read later
        // by both vote dialogs.
        Meldelio.evaluateEvent(this, "", null);
        String adVotingRegisterMediumBanner = AppSettings.getString("ad_voting_register_medium_banner");
        String adVotingRegisterMediumClick = AppSettings.getString("ad_voting_register_medium_click");
        String adVotingRegisterMediumTarget = AppSettings.getString("ad_voting_register_medium_target");
        setBannerImage((ImageView) registerToVoteScreen.findViewById(R.id.medium_banner), adVotingRegisterMediumBanner);
        setBannerClick((ImageView) registerToVoteScreen.findViewById(R.id.medium_banner), adVotingRegisterMediumClick, adVotingRegisterMediumTarget, GATracker.Action.CLICK, "Register");

        String adVotingClosedMediumBanner = AppSettings.getString("ad_voting_closed_medium_banner");
        String adVotingClosedMediumClick = AppSettings.getString("ad_voting_closed_medium_click");
        String adVotingClosedMediumTarget = AppSettings.getString("ad_voting_closed_medium_target");
        setBannerImage((ImageView) votingNotOpenScreen.findViewById(R.id.medium_banner), adVotingClosedMediumBanner);
        setBannerClick((ImageView) votingNotOpenScreen.findViewById(R.id.medium_banner), adVotingClosedMediumClick, adVotingClosedMediumTarget, GATracker.Action.CLICK, "Closed");

        String votingThanksTitle = AppSettings.getString("voting_thanks_title_text");
        ((TextView) thanksForVotingScreen.findViewById(R.id.voting_thanks_title)).setText(votingThanksTitle);

        String votingThanksSubtitle = AppSettings.getString("voting_thanks_subtitle_text");
        ((TextView) thanksForVotingScreen.findViewById(R.id.voting_thanks_info)).setText(votingThanksSubtitle);

        String adVotingThanksBannerType = AppSettings.getString("ad_voting_thanks_banner_type");
        String adVotingThanksBannerUrl;
        if (RMApplication.isTablet) {
            adVotingThanksBannerUrl = AppSettings.getString("ad_voting_thanks_banner_tablet");
        } else {
            adVotingThanksBannerUrl = AppSettings.getString("ad_voting_thanks_banner_phone");
        }
        String adVotingThanksClick = AppSettings.getString("ad_voting_thanks_click");
        String adVotingThanksTarget = AppSettings.getString("ad_voting_thanks_target");
        // Only the "image" and "video" types are handled; any other type leaves the thanks-screen
        // banner untouched.
        switch (adVotingThanksBannerType) {
            case "image":
                setBannerImage((ImageView) thanksForVotingScreen.findViewById(R.id.medium_banner), adVotingThanksBannerUrl);
                setBannerClick((ImageView) thanksForVotingScreen.findViewById(R.id.medium_banner), adVotingThanksClick, adVotingThanksTarget, GATracker.Action.CLICK, "Thank you");
                break;
            case "video":
                // For video, the image banner is hidden and a spinner shown until the download
                // observer answers; a null result leaves the spinner showing.
                thanksForVotingScreen.findViewById(R.id.medium_banner).setVisibility(View.INVISIBLE);
                thanksForVotingScreen.findViewById(R.id.progress).setVisibility(View.VISIBLE);
                downloadMp4Async(UrlTools.fixUrl(adVotingThanksBannerUrl), new Observer() {
                    @Override
                    public void update(Observable observable, final Object data) {
                        Meldelio.evaluateEvent(this, "update", new Object[]{observable, data});
                        if (isAdded()) {
                            // The observer is called on the download worker thread, so view
                            // changes are moved to the UI thread and skipped once the fragment is
                            // detached.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Meldelio.evaluateEvent(this, "run", null);
                                    if (data != null) {
                                        thanksForVotingScreen.findViewById(R.id.progress).setVisibility(View.GONE);
                                        final VideoView videoView = (VideoView) thanksForVotingScreen.findViewById(R.id.video_view);
                                        videoView.setVisibility(View.VISIBLE);
                                        videoView.setVideoURI(Uri.parse((String) data));
                                        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                            @Override
                                            public void onPrepared(MediaPlayer mp) {
                                                Meldelio.evaluateEvent(this, "onPrepared", new Object[]{mp});
                                                mp.setLooping(false);

                                            }
                                        });
                                        videoView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                            @Override
                                            public void onFocusChange(View v, boolean hasFocus) {
                                                Meldelio.evaluateEvent(this, "onFocusChange", new Object[]{v, hasFocus});
                                                // Playback follows focus. Gaining focus starts or
                                                // resumes the video and sends a tracking event while
                                                // the thanks screen is visible; losing focus pauses
                                                // it. The requestFocus call below is what triggers
                                                // the first playback.
                                                if (hasFocus) {
                                                    if (!videoView.isPlaying()) {
                                                        Meldelio.evaluateEvent(videoView, "start", null);
                                                        videoView.start();
                                                    } else {
                                                        videoView.resume();
                                                    }

                                                    if (thanksForVotingScreen != null && thanksForVotingScreen.getVisibility() == View.VISIBLE) {
                                                        RMApplication.globalTracker.trackEvent(GATracker.Category.VOTE, GATracker.Action.CLICK, "Thank you");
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

        String adVotingLeaderboardBanner = AppSettings.getString("ad_voting_leaderboard_banner");
        String adVotingLeaderboardClick = AppSettings.getString("ad_voting_leaderboard_click");
        String adVotingLeaderboardTarget = AppSettings.getString("ad_voting_leaderboard_target");
        setBannerImage((ImageView) voteScreen.findViewById(R.id.small_banner), adVotingLeaderboardBanner);
        setBannerClick((ImageView) voteScreen.findViewById(R.id.small_banner), adVotingLeaderboardClick, adVotingLeaderboardTarget, GATracker.Action.CLICK, "Small Banner");

        popupBannerUrl = AppSettings.getString("ad_voting_popup_medium_banner");
        popupBannerClickUrl = AppSettings.getString("ad_voting_popup_medium_click");
        popupBannerTarget = AppSettings.getString("ad_voting_popup_medium_target");
        // Fetching now puts the image into Picasso's cache, so the dialog banner can appear
        // without waiting on the network.
        if (!TextUtils.isEmpty(popupBannerUrl))//pre load image for vote confirm popup
            Picasso.with(getActivity()).load(UrlTools.fixUrl(popupBannerUrl)).fetch();
    }

    private void setBannerImage(ImageView view, String url) {
        Meldelio.evaluateEvent(this, "setBannerImage", new Object[]{view, url});
        // Does nothing for a null view or an empty URL; otherwise Picasso loads the URL, after
        // UrlTools.fixUrl, into the view asynchronously.
        if (view != null && !TextUtils.isEmpty(url)) {
            Picasso.with(getActivity()).load(UrlTools.fixUrl(url)).into(view);
        }
    }

    private void setBannerClick(ImageView view, final String url, final String target, final String category, final String action) {
        Meldelio.evaluateEvent(this, "setBannerClick", new Object[]{view, url, target, category, action});
        // A click opens url inside the app when target is "internal" and externally for any other
        // target, and opens nothing when url is empty. The tracking event goes out on every click
        // with VOTE first and the category and action arguments after it, unless category is null,
        // even when no URL opens.
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Meldelio.evaluateEvent(this, "onClick", new Object[]{v});
                    if (!TextUtils.isEmpty(url)) {
                        if ("internal".equals(target)) {
                            UrlTools.openUrlInternally(getActivity(), url, R.color.colorPrimary);
                        } else {
                            UrlTools.openUrlExternally(getActivity(), url);
                        }
                    }
                    if (category != null)
                        RMApplication.globalTracker.trackEvent(GATracker.Category.VOTE, category, action);
                }
            });
        }
    }

    /**
     * Downloads whole mp4 file at once. Stores to <appCache>/<downloadUrl.hashCode()> location.
     * Shouldn't be used with big files (hundreds of MB).
     *
     * @param downloadUrl URL to download mp4 from
     * @param observer    receives the loaded mp4 local file path, or null on failure
     */
    public void downloadMp4Async(final String downloadUrl, final Observer observer) {
        Meldelio.evaluateEvent(this, "", new Object[]{downloadUrl, observer});
        MLog.d(TAG, "downloadMp4Async downloadUrl=" + downloadUrl);
        // Runs on a ThreadTools worker, so the observer is called on that thread, with a null
        // Observable. The file name is downloadUrl.hashCode(); a URL hashing to -12345 maps to the
        // cache directory plus "-12345". An existing file is reused without any network call.
        // Every failure ends with the observer receiving null.
        ThreadTools.getWorker().execute(new Runnable() {
            @Override
            public void run() {
                Meldelio.evaluateEvent(this, "run", null);
                try {
                    // getActivity is read on the worker thread; once the fragment is detached it
                    // returns null, and the exception that follows reports null to the observer.
                    final String destinationPath = getActivity().getCacheDir().getPath() + File.separator + downloadUrl.hashCode() + "";

                    File cache = new File(destinationPath);
                    if (cache.exists()) {//file already downloaded earlier
                        MLog.d(TAG, "" + destinationPath + " exists, no need to download");
                        observer.update(null, destinationPath);
                    } else {//file not downloaded yet, prepare output stream
                        OkHttpClient client = new OkHttpClient();
                        Request request = new Request.Builder().url(downloadUrl).build();
                        // The whole answer is read before the file is made, so an error status or
                        // a broken download leaves no file that a later call takes as finished.
                        Response response = client.newCall(request).execute();
                        byte[] body;
                        try {
                            // A status that is not successful throws before the body is read, so
                            // the catch below reports null and nothing is written.
                            if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                            body = response.body().bytes();
                        } finally {
                            // Closing in finally frees the response whether or not reading the
                            // body succeeded.
                            response.close();
                        }
                        FileOutputStream outputStream = new FileOutputStream(destinationPath);
                        try {
                            outputStream.write(body);
                        } finally {
                            outputStream.close();
                        }
                        MLog.d(TAG, "");
                        observer.update(null, destinationPath);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    MLog.d(TAG, "" + e.toString());
                    observer.update(null, null);
                }
            }
        });
    }

    //endregion

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Like the other lifecycle overrides down to the end, this only reports the callback and
        // its arguments to MeldelioActivityHandler and then calls super.
        MeldelioActivityHandler.onLifecycleMethod(this, "onActivityCreated", new Object[]{savedInstanceState});
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        MeldelioActivityHandler.onLifecycleMethod(this, "onActivityResult", new Object[]{requestCode, resultCode, data});
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Context context) {
        MeldelioActivityHandler.onLifecycleMethod(this, "onAttach", new Object[]{context});
        super.onAttach(context);
    }

    @Override
    public void onDestroy() {
        MeldelioActivityHandler.onLifecycleMethod(this, "onDestroy", null);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        MeldelioActivityHandler.onLifecycleMethod(this, "onDetach", null);
        super.onDetach();
    }

    @Override
    public void onPause() {
        MeldelioActivityHandler.onLifecycleMethod(this, "onPause", null);
        super.onPause();

        // Nothing here detaches the bridge; that happens only in onDestroyView.
        Meldelio.processView(this, "onPause");
    }

    @Override
    public void onStart() {
        MeldelioActivityHandler.onLifecycleMethod(this, "onStart", null);
        super.onStart();

        // onStart, onPause, onResume, onCreate and onViewStateRestored also pass their callback
        // name to Meldelio.processView.
        Meldelio.processView(this, "onStart");
    }

    @Override
    public void onStop() {
        MeldelioActivityHandler.onLifecycleMethod(this, "onStop", null);
        super.onStop();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        MeldelioActivityHandler.onLifecycleMethod(this, "onViewStateRestored", new Object[]{savedInstanceState});
        super.onViewStateRestored(savedInstanceState);

        Meldelio.processView(this, "onViewStateRestored");
    }
}
