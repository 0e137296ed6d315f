/*
 * Runs the live tab. It shows a progress view first, then one of three things: a countdown to an
 * event's start, an info screen when there are no events or no elements, or a child fragment for
 * the most recently updated element of an active event. setEvent starts the flow by registering an
 * Event.Callback and subscribing through LViS, and the callback's state and element notifications
 * are routed to the show* methods, which switch view visibility and swap child fragments on the UI
 * thread. Two field pairs track what is on screen: currentElement/elementFragment for the element
 * container and currentSstoElement/sstoFragment for the web-view container. One CountDownTimer is
 * stopped on pause and restarted on resume while the event is upcoming.
 */
package co.evrato.fancompanion.ui.navigation.live;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import co.evrato.fancompanion.Flavors;
import co.evrato.fancompanion.GATracker;
import co.evrato.fancompanion.R;
import co.evrato.fancompanion.RMApplication;
import co.evrato.fancompanion.ui.HomeActivity;
import co.evrato.fancompanion.ui.misc.AdvancedWebviewFragment;
import co.evrato.fancompanion.util.PointsHelper;
import co.evrato.fancompanion.util.ShaderUtils;
import co.evrato.mercury.MLog;
import co.evrato.mercury.lvisbindings.AppSettings;
import co.evrato.mercury.lvisbindings.LViSBridge;
import co.evrato.mercury.react.ui.BaseReactFragment;
import co.evrato.mercury.react.ui.elements.AuditionGameFragment;
import co.evrato.mercury.react.ui.elements.LiveGameFragment;
import co.evrato.mercury.react.ui.elements.LiveGameResultsFragment;
import co.evrato.mercury.react.ui.elements.PollFragment;
import co.evrato.mercury.react.ui.elements.PredictionFragment;
import co.evrato.mercury.react.ui.elements.QuizFragment;
import co.evrato.mercury.react.ui.elements.RankingPollFragment;
import co.evrato.mercury.react.ui.elements.Rater2Fragment;
import co.evrato.mercury.react.ui.elements.RaterFragment;
import co.evrato.mercury.react.ui.elements.SixthSenseAuditions;
import co.evrato.mercury.react.ui.elements.SixthSenseSemi;
import co.evrato.mercury.react.ui.elements.SwingometerFragment;
import co.evrato.mercury.react.ui.elements.SwiperFragment;
import co.evrato.mercury.tools.DateTimeTools;
import co.evrato.mercury.tools.DeviceTools;
import co.evrato.mercury.tools.FontTools;
import co.evrato.mercury.tools.PopupTools;
import co.evrato.mercury.tools.UrlTools;

import com.squareup.picasso.Picasso;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import uk.co.evrato.lvis.core.LViS;
import uk.co.evrato.lvis.model.Event;
import uk.co.evrato.lvis.model.elements.base.Element;
import uk.co.evrato.lvis.util.ResultCallback;

/**
 * Every screen switch goes through the show* methods, which hide the other screens and remove
 * child fragments so that only one screen's content stays visible at a time.
 */
public class LiveFragment extends Fragment {
    private static final String logTag = LiveFragment.class.getSimpleName();

    private View progressView;
    private View countdownScreen;
    private View infoScreen;
    private TextView infoTitle;
    private TextView infoSubtitle;
    private TextView countdownText;
    private ImageView backgroundImage;

    /**
     * Stays null until setEvent gets an event, and is reset to null when the event finishes, so
     * that onResume no longer restarts the countdown after the event ends.
     */
    private Event event = null;

    /**
     * Only one timer reference is kept, which is why starting a timer cancels the old one first.
     */
    private CountDownTimer countdownTimer;
    /**
     * Last whole-second value written to the countdown text, kept so that onTick only reformats
     * the text when the second changes; the local of the same name in startCountdownTimer shadows
     * it.
     */
    private int countdownSeconds = 0;

    /**
     * Set only when showElementFragment attaches a fragment for it; compared by reference to skip
     * rebuilding the same element and to match revoked elements.
     */
    private Element currentElement;
    private BaseReactFragment elementFragment;

    /**
     * Tracks the element shown in the separate SSTO web view, which sits in its own container and
     * is independent of the element fragment above.
     */
    private Element currentSstoElement;
    private AdvancedWebviewFragment sstoFragment;

    /**
     * Kept as a field so that a repeat summary request is ignored while one dialog is showing, and
     * so that the close button can dismiss it.
     */
    private AlertDialog summaryDialog;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        // The layout is inflated with attachToRoot false because the fragment manager adds the
        // returned view to the container itself.
        return inflater.inflate(R.layout.fragment_live, container, false);
    }

    /**
     * Binds views, wires the background click-through, applies fonts and flavor shadows, then
     * leaves the progress screen up until setEvent decides what to show.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        progressView = view.findViewById(R.id.progress);
        countdownScreen = view.findViewById(R.id.countdown_screen);
        infoScreen = view.findViewById(R.id.info_screen);
        infoTitle = (TextView) view.findViewById(R.id.info_title);
        infoSubtitle = (TextView) view.findViewById(R.id.info_subtitle);
        countdownText = (TextView) view.findViewById(R.id.countdown);
        backgroundImage = (ImageView) view.findViewById(R.id.background);
        TextView countdownTitle = (TextView) view.findViewById(R.id.title);

        // The background image is clickable on every screen; it opens the configured click-through
        // URL inside the app only when the target setting equals "internal", and otherwise in an
        // external app.
        backgroundImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = AppSettings.getString("countdown_clickthrough");

                if ("internal".equals(AppSettings.getString("countdown_click_target"))) {
                    UrlTools.openUrlInternally(getActivity(), url, R.color.colorPrimary);
                } else {
                    UrlTools.openUrlExternally(getActivity(), url);
                }

                // The analytics label is inferred from the visible screen: "Countdown" if the
                // countdown is visible, otherwise the info title is compared with
                // countdown_zero_title to tell the no-elements screen from the no-events one. If
                // both setting strings are equal, the no-events screen is also labelled "Countdown
                // zero".
                String gaLabel = countdownScreen.getVisibility() == View.VISIBLE ? "Countdown" :
                        infoTitle.getText().toString().equals(AppSettings.getString("countdown_zero_title"))
                                ? "Countdown zero" : "No TX scheduled";

                RMApplication.globalTracker.trackEvent(GATracker.Category.LIVE, GATracker.Action.CLICK, gaLabel);
            }
        });

        FontTools.setFont(getContext(), infoTitle, getString(R.string.fontLiveTitle));
        FontTools.setFont(getContext(), infoSubtitle, getString(R.string.fontLiveSubtitle));

        FontTools.setFont(getContext(), countdownText, getString(R.string.fontLiveCountdown));
        FontTools.setFont(getContext(), countdownTitle, getString(R.string.fontLiveTitle));

        // Flavor-specific styling: a gold shadow with radius 20 and a 1,1 offset on the titles,
        // and a wider grey shadow with radius 25 on the countdown digits.
        if (Flavors.isXF_UK()) {
            int gold = ContextCompat.getColor(getActivity(), R.color.text_shadow_gold);
            infoTitle.getPaint().setShadowLayer(20, 1, 1, gold);
            infoSubtitle.getPaint().setShadowLayer(20, 1, 1, gold);
            countdownTitle.getPaint().setShadowLayer(20, 1, 1, gold);
            countdownText.getPaint().setShadowLayer(25, 1, 1, ContextCompat.getColor(getActivity(), R.color.gray));
        }

        if (Flavors.isDOI() || Flavors.isSOTF()) {
            countdownText.getPaint().setShadowLayer(25, 1, 1, ContextCompat.getColor(getActivity(), R.color.white));
        }

        countdownTitle.setText(AppSettings.getString("countdown_title"));

        // Called directly rather than through runOnUiThread, because onViewCreated already runs on
        // the UI thread.
        showProgressScreen();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops the ticking while the fragment is hidden; onResume computes a fresh remaining time
        // instead of resuming the old timer.
        stopCountdownTimer();
    }

    @Override
    public void onResume() {
        super.onResume();

        // we want countdown to be displayed when we came back to this fragment
        if (event != null && event.getState() == Event.State.UPCOMING) {
            startCountdownTimer();
        }
    }

    /**
     * Only a non-null, prolonged event gets a listener and a subscription, and the callback is
     * registered before the subscription is requested. A null or non-prolonged event goes straight
     * to the no-events info screen.
     */
    public void setEvent(Event event) {

        MLog.d(logTag, "setEvent event=" + (event != null ? event.getName() : "null"));

        this.event = event;
        if (this.event != null && this.event.isProlonged()) {
            listenToEvent(this.event);
            subscribeToEvent(this.event);
        } else {
            showInfoScreen(InfoScreenType.NO_EVENTS);
        }
    }

    public Event getEvent() {
        return event;
    }

    /**
     * A successful subscription is only logged; on failure the error string reaches the user as a
     * toast through showError.
     */
    private void subscribeToEvent(final Event event) {
        MLog.d(logTag, "subscribe event=" + event.getName());
        LViS.getInstance().subscribe(event, new ResultCallback() {
            @Override
            public void onSuccess(Object o) {
                MLog.d(logTag, "subscribe event=" + event.getName() + " onSuccess");
            }

            @Override
            public void onFailed(String error) {
                MLog.d(logTag, "subscribe event=" + event.getName() + " onFailed error=" + error);

                showError(error);
            }
        });
    }

    /**
     * The handlers may be called off the UI thread. Each one either posts its own work through
     * runOnUiThread or calls a show* method that does, and isAdded is checked first so that
     * getActivity is not used once the fragment is detached.
     */
    private void listenToEvent(final Event event) {
        MLog.d(logTag, "listen event=" + event.getName());
        event.registerCallback(new Event.Callback() {
            @Override
            public void onUpdated() {
                // An update may move the start time, so while the event is still upcoming the
                // timer is rebuilt against the new getStartAt value.
                if (isAdded()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // restart the countdown against the current start time
                            if (event.getState() == Event.State.UPCOMING) {
                                stopCountdownTimer();
                                startCountdownTimer();
                            }
                        }
                    });
                }
            }

            @Override
            public void onStateChanged(Event.State state) {
                MLog.d(logTag, "listen event=" + event.getName() + " onStateChanged state=" + state);

                // UPCOMING shows the countdown. ACTIVE picks an element and lights the live tab
                // indicator. FINISHED shows the no-events screen, optionally shows a summary,
                // drops the event and clears the indicator. Any other state does nothing.
                switch (state) {
                    case UPCOMING:
                        showCountdownScreen();
                        break;
                    case ACTIVE:
                        showElementScreenOrNoElementsScreen(event);
                        // The cast assumes the host activity is a HomeActivity, and is skipped
                        // when the fragment is detached.
                        if (isAdded())
                            ((HomeActivity) getActivity()).changeLiveTabIndicatorVisibility(true);
                        break;
                    case FINISHED:
                        showInfoScreen(InfoScreenType.NO_EVENTS);

                        // The summary gets the event as a parameter, so clearing the field just
                        // below does not affect the points it reads.
                        if (Flavors.isXF_UK() || Flavors.isGT_DK()) {
                            showEventSummary(event);
                        }

                        // Clearing the field stops onResume from restarting a countdown for an
                        // event that has ended.
                        LiveFragment.this.event = null;

                        if (isAdded()) {
                            ((HomeActivity) getActivity()).changeLiveTabIndicatorVisibility(false);
                        }
                        break;
                }
            }

            @Override
            public void onElementPublished(final Element element) {
                MLog.d(logTag, "listen event=" + event.getName() + " onElementPublished element=" + element.getId());
                // The published element is not shown directly; the whole history is scanned again
                // and the most recently updated element wins.
                if (isAdded()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showElementScreenOrNoElementsScreen(event);

                            // a non-SSTO element replaces any SSTO fragment being shown
                            if (!LViSBridge.isSSTOElement(element)) {
                                removeSSTOFragment();
                            }
                        }
                    });
                }
            }

            @Override
            public void onElementUpdated(final Element element) {
                MLog.d(logTag, "listen event=" + event.getName() + " onElementUpdated element=" + element.getId());

                if (isAdded()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Any non-SSTO element that is updated while the event is active is
                            // shown, even if it is not the latest one. Passing true bypasses the
                            // same-element early return, so the fragment is rebuilt with fresh
                            // data.
                            if (event.getState() == Event.State.ACTIVE && !LViSBridge.isSSTOElement(element)) {
                                showElementFragment(element, true);
                                // a non-SSTO element replaces any SSTO fragment being shown
                                removeSSTOFragment();
                            }
                        }
                    });
                }
            }

            @Override
            public void onElementRevoked(final Element element) {
                MLog.d(logTag, "listen event=" + event.getName() + " onElementRevoked element=" + element.getId());

                if (isAdded()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Elements are matched by reference, and only a revocation of what is
                            // currently displayed changes the screen; revoking any other element
                            // is ignored.
                            boolean updateContent = false;
                            if (element == currentElement) {
                                // The element fragment is left in place, but with currentElement
                                // null the next showElementFragment call cannot take the early
                                // return, so it replaces the fragment.
                                currentElement = null;
                                updateContent = true;
                            } else if (element == currentSstoElement) {
                                // for SSTO elements - removing fragment
                                removeSSTOFragment();
                                updateContent = true;
                            }

                            // we need to find element which is most relevant element now
                            // and update UI using it
                            if (updateContent) {
                                showElementScreenOrNoElementsScreen(event);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Chooses between an element screen and the no-elements info screen from the event's history.
     * The loop works on a new list copied from the history.
     */
    private void showElementScreenOrNoElementsScreen(Event event) {
        MLog.d(logTag, "showElementScreenOrNoElementsScreen event=" + event.getName());
        List<Element> elements = new ArrayList<>(event.getHistory());

        if (elements.size() > 0) {
            // pick the most recently updated element
            Element latestElement = elements.get(elements.size() - 1);
            for (Element element : elements) {
                if (element.getUpdatedAt() > latestElement.getUpdatedAt()) {
                    latestElement = element;
                }
            }

            showElementScreen(latestElement);
        } else {
            // An empty history shows the no-elements info screen.
            showInfoScreen(InfoScreenType.NO_ELEMENTS);
        }
    }

    /**
     * A timer already running is stopped first, so only one ever counts down.
     */
    private void startCountdownTimer() {
        // The start time is converted to local clock time. clockDiff is server time minus local
        // time, and getStartAt is in seconds, hence the factor of 1000. Example: start 1,000 s,
        // local 990,000 ms, server 992,000 ms gives clockDiff 2,000 and 1,000,000 − 2,000 −
        // 990,000 = 8,000 ms remaining.
        MLog.d(logTag, "startCountdownTimer");
        stopCountdownTimer();

        long clockDiff = LViS.getInstance().getServerTime() - System.currentTimeMillis();
        long countdownTime = event != null ? (event.getStartAt() * 1000 - clockDiff - System.currentTimeMillis()) : 0;
        // The long division truncates before rounding, so 8,999 ms gives 8 s. A start time in the
        // past gives a negative value, and CountDownTimer then calls onFinish at once. A null
        // event gives 0, with the same result.
        long countdownSeconds = Math.round(countdownTime / 1000);
        countdownTimer = new CountDownTimer(countdownSeconds * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
                // Integer division floors the remaining time, so 7,400 ms displays as 7; the text
                // is posted only when this whole number changes.
                int seconds = (int) (millisUntilFinished / 1000);
                if (seconds != LiveFragment.this.countdownSeconds) {
                    LiveFragment.this.countdownSeconds = seconds;

                    updateCountdown(LiveFragment.this.countdownSeconds);
                }
            }

            // When the countdown reaches zero, the display is set to 0 and the no-elements info
            // screen takes over; that screen also stops the timer.
            public void onFinish() {
                updateCountdown(0);

                showInfoScreen(InfoScreenType.NO_ELEMENTS);
            }
        }.start();
    }

    /**
     * Cancels the timer without nulling the reference, so later calls cancel the same stopped
     * instance again.
     */
    private void stopCountdownTimer() {
        MLog.d(logTag, "stopCountdownTimer");

        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
    }

    /**
     * Posts to the countdown view's message queue, so it can be called from timer callbacks and
     * still touch the view on the UI thread. The seconds are formatted with DateTimeTools.
     */
    private void updateCountdown(final long seconds) {
        if (isAdded()) {
            countdownText.post(new Runnable() {
                @Override
                public void run() {
                    countdownText.setText(DateTimeTools.convertSecondsToHMmSs(seconds));
                }
            });
        }
    }

    /**
     * Runs synchronously, with no isAdded check. Resource 0 clears the background image, and both
     * child fragments are removed so nothing remains above the spinner.
     */
    private void showProgressScreen() {
        MLog.d(logTag, "showProgressScreen");

        progressView.setVisibility(View.VISIBLE);
        infoScreen.setVisibility(View.GONE);
        countdownScreen.setVisibility(View.GONE);

        backgroundImage.setImageResource(0);

        removeElementFragment();
        removeSSTOFragment();
    }

    /**
     * Both info types hide the other screens, stop the countdown and remove both child fragments
     * before filling in the texts. If the chosen image setting is null or empty, the previous
     * background image stays.
     */
    private void showInfoScreen(
            final InfoScreenType infoScreenType) {
        final boolean isTablet = RMApplication.isTablet;

        MLog.d(logTag, "showInfoScreen infoScreenType=" + infoScreenType);

        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressView.setVisibility(View.GONE);
                    countdownScreen.setVisibility(View.GONE);
                    infoScreen.setVisibility(View.VISIBLE);

                    stopCountdownTimer();

                    removeElementFragment();
                    removeSSTOFragment();

                    switch (infoScreenType) {
                        case NO_ELEMENTS:
                            infoTitle.setText(AppSettings.getString("countdown_zero_title"));
                            infoSubtitle.setText(AppSettings.getString("countdown_zero_subtitle"));

                            // The tablet image key or the mobile image key is chosen from
                            // RMApplication.isTablet, read once when the method starts.
                            String countdownZeroImg = isTablet ? AppSettings.getString("countdown_zero_tablet_img") : AppSettings.getString("countdown_zero_mobile_img");
                            if (!TextUtils.isEmpty(countdownZeroImg)) {
                                Picasso.with(getActivity())
                                        .load(UrlTools.fixUrl(countdownZeroImg))
                                        .into(backgroundImage);
                            }

                            break;
                        case NO_EVENTS:
                            infoTitle.setText(AppSettings.getString("no_tx_title"));
                            infoSubtitle.setText(AppSettings.getString("no_tx_subtitle"));

                            // Uses the no_tx setting keys, which are the same keys the enum's
                            // NO_EVENTS value maps to.
                            String noTxImg = isTablet ? AppSettings.getString("no_tx_tablet_img") : AppSettings.getString("no_tx_mobile_img");
                            if (!TextUtils.isEmpty(noTxImg)) {
                                Picasso.with(getActivity())
                                        .load(UrlTools.fixUrl(noTxImg))
                                        .into(backgroundImage);
                            }
                            break;
                    }
                }
            });
        }
    }

    /**
     * Switches to the countdown screen, loads its image if one is configured, removes both child
     * fragments and then starts the timer, so the first tick lands on a visible screen.
     */
    private void showCountdownScreen() {
        MLog.d(logTag, "showCountdownScreen");

        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressView.setVisibility(View.GONE);
                    infoScreen.setVisibility(View.GONE);
                    countdownScreen.setVisibility(View.VISIBLE);

                    String countdownImg = RMApplication.isTablet ? AppSettings.getString("countdown_tablet_image") : AppSettings.getString("countdown_mobile_image");
                    if (!TextUtils.isEmpty(countdownImg)) {
                        Picasso.with(getActivity())
                                .load(UrlTools.fixUrl(countdownImg))
                                .into(backgroundImage);
                    }

                    removeElementFragment();
                    removeSSTOFragment();
                    startCountdownTimer();
                }
            });
        }
    }

    /**
     * Hides all three screens and clears the background. An SSTO element goes to the web-view
     * container and leaves any element fragment as it is; any other element goes to the element
     * container. An element type with no matching fragment falls back to the no-elements screen.
     */
    private void showElementScreen(final Element element) {
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressView.setVisibility(View.GONE);
                    countdownScreen.setVisibility(View.GONE);
                    infoScreen.setVisibility(View.GONE);

                    backgroundImage.setImageResource(0);
                    // A countdown still running would switch to the info screen when it ends.
                    stopCountdownTimer();

                    if (LViSBridge.isSSTOElement(element)) {
                        showSSTOFragment(element);
                    } else {
                        if (!showElementFragment(element, false)) {
                            showInfoScreen(InfoScreenType.NO_ELEMENTS);
                        }
                    }
                }
            });
        }
    }

    /**
     * Shows the error as a toast on the UI thread, and only while the fragment is attached.
     */
    private void showError(final String error) {
        MLog.d(logTag, "showError error=" + error);

        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PopupTools.showToast(getContext(), error);
                }
            });
        }
    }

    /**
     * Returns true when the element is already shown, or when a fragment was created for it, and
     * false when no type check matches. The checks run in order, and the first one that matches
     * chooses the fragment class.
     */
    private boolean showElementFragment(final Element element, boolean forceEventUpdate) {
        if (element == currentElement && !forceEventUpdate) {
            return true;
        }
        // The fragment on screen is removed first so that, when no type below matches, the
        // method returns false, nothing is left over the info screen and elementFragment stays null.
        removeElementFragment();
        if (LViSBridge.isSixthSenseAuditionsElement(element)) {
            elementFragment = new SixthSenseAuditions();
        } else if (LViSBridge.isSwiperElement(element)) {
            elementFragment = new SwiperFragment();
        } else if (LViSBridge.isLivePlayElement(element)) {
            elementFragment = new LiveGameFragment();
        } else if (LViSBridge.isLivePlayResults(element)) {
            elementFragment = new LiveGameResultsFragment();
        } else if (LViSBridge.isSixthSenseSemiElement(element)) {
            elementFragment = new SixthSenseSemi();
        } else if (LViSBridge.isRaterElement(element)) {
            elementFragment = new RaterFragment();
        } else if (LViSBridge.isRater2Element(element)) {
            elementFragment = new Rater2Fragment();
        } else if (LViSBridge.isSwingometerElement(element)) {
            elementFragment = new SwingometerFragment();
        } else if (LViSBridge.isRankingPollElement(element)) {
            elementFragment = new RankingPollFragment();
        } else if (LViSBridge.isQuizElement(element)) {
            elementFragment = new QuizFragment();
        } else if (LViSBridge.isAuditionGameElement(element)) {
            elementFragment = new AuditionGameFragment();
        } else if (LViSBridge.isPollElement(element)) {
            elementFragment = new PollFragment();
        } else if (LViSBridge.isPredictionElement(element)) {
            elementFragment = new PredictionFragment();
        }
        // setData receives the event field, not a parameter, so the element is shown against the
        // event this fragment currently holds.
        if (elementFragment != null) {
            MLog.d(logTag, "showElementFragment element=" + element.getId());

            elementFragment.setRootViewColor(R.color.colorLiveBackground);
            currentElement = element;

            elementFragment.setData(event, currentElement, true, RMApplication.isTablet, PointsHelper.isElementHasPoints(currentElement));

            // commitAllowingStateLoss lets the swap happen even after the activity has saved its
            // state, where commit would throw; such a transaction may be lost if the state is
            // later restored.
            getChildFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                    .replace(R.id.live_fragment_container, elementFragment)
                    .commitAllowingStateLoss();

            return true;
        } else {
            return false;
        }
    }

    /**
     * Removes the element fragment and resets both fields together; when no fragment is attached
     * this does nothing and currentElement is left untouched.
     */
    private void removeElementFragment() {
        if (elementFragment != null) {
            getChildFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                    .remove(elementFragment)
                    .commitAllowingStateLoss();

            elementFragment = null;
            currentElement = null;
        }
    }

    /**
     * Returns the current element fragment, or null when none is shown; the SSTO web view is never
     * returned here.
     */
    public BaseReactFragment getDetailFragment() {
        return elementFragment;
    }

    /**
     * Showing the same SSTO element again does nothing. A different one replaces the web view in
     * its container, tagged with the class's simple name.
     */
    private void showSSTOFragment(Element element) {
        if (element != currentSstoElement) {
            String url = LViSBridge.Parser.getSSTOUrl(element);

            MLog.d(logTag, "showSSTOFragment url=" + url);

            currentSstoElement = element;
            sstoFragment = AdvancedWebviewFragment.newInstance(url, true, false);

            getChildFragmentManager().beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                    .replace(
                            R.id.ssto_fragment_container,
                            sstoFragment,
                            AdvancedWebviewFragment.class.getSimpleName()
                    )
                    .commitAllowingStateLoss();

            // The close observer is attached after the transaction is scheduled; when the web view
            // reports it has closed, this fragment removes it and clears its tracking fields.
            sstoFragment.setCloseObserver(new Observer() {
                @Override
                public void update(Observable observable, Object data) {
                    removeSSTOFragment();
                }
            });
        }
    }

    /**
     * Detaches the close observer so that a late close event from the removed web view cannot call
     * back here. Clearing currentSstoElement lets the same element be shown again later.
     */
    public void removeSSTOFragment() {
        if (sstoFragment != null) {
            getChildFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                    .remove(sstoFragment)
                    .commitAllowingStateLoss();

            sstoFragment.setCloseObserver(null);
            sstoFragment = null;
            currentSstoElement = null;
        }
    }

    /**
     * The summary appears only while the activity is alive and the live tab is active; otherwise
     * the request is dropped without retrying.
     */
    private void showEventSummary(final Event event) {
        MLog.d(logTag, "showEventSummary event=" + event.getName());

        if (getActivity() != null && !getActivity().isFinishing() &&
                (((HomeActivity)getActivity()).isLiveTabActive())) {


            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A second finish notification while the dialog is open returns early instead
                    // of stacking another dialog.
                    if (summaryDialog != null && summaryDialog.isShowing()) {
                        return;
                    }

                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

                    final LayoutInflater eventSummaryInflater = getActivity().getLayoutInflater();
                    dialogBuilder.setCancelable(true);

                    View eventSummaryView = eventSummaryInflater.inflate(R.layout.dialog_event_summary,
                            null);
                    TextView title = (TextView)eventSummaryView.findViewById(R.id.title);
                    TextView text1 = (TextView)eventSummaryView.findViewById(R.id.text1);
                    TextView text2 = (TextView)eventSummaryView.findViewById(R.id.text2);
                    TextView pointsText = (TextView)eventSummaryView.findViewById(R.id.points_text);
                    TextView points = (TextView)eventSummaryView.findViewById(R.id.points);

                    FontTools.setFont(LiveFragment.this.getActivity(), title, getString(R.string.fontPopupNotificationTitle));
                    FontTools.setFont(LiveFragment.this.getActivity(), text1, getString(R.string.fontPopupNotificationText));
                    FontTools.setFont(LiveFragment.this.getActivity(), text2, getString(R.string.fontPopupNotificationText));
                    FontTools.setFont(LiveFragment.this.getActivity(), pointsText, getString(R.string.fontPopupNotificationText));
                    FontTools.setFont(LiveFragment.this.getActivity(), points, getString(R.string.fontLivePopupPointsText));

                    title.setText(AppSettings.getString("text_episode_end_popup_title"));
                    text1.setText(AppSettings.getString("text_episode_end_popup_description_1"));
                    text2.setText(AppSettings.getString("text_episode_end_popup_description_2"));

                    // Only this flavor gets gradient text shaders on the title and points, plus a
                    // title shadow in the gradient's end colour.
                    if (Flavors.isXF_UK()) {
                        int startColor = ContextCompat.getColor(getActivity(), R.color.gradient_live_pink_start);
                        int endColor = ContextCompat.getColor(getActivity(), R.color.gradient_live_pink_end);

                        ShaderUtils.applyGradientShader(title, startColor, endColor);
                        title.setShadowLayer(18, 1, 1, endColor);

                        ShaderUtils.applyGradientShader(pointsText, startColor, endColor);
                        ShaderUtils.applyGradientShader(points, startColor, endColor);
                    }

                    if (Flavors.isGT_DK()) {
                        points.setShadowLayer(10, 1, 1, ContextCompat.getColor(getActivity(), R.color.black));
                    }

                    eventSummaryView.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Reads the field when the button is clicked; it is assigned below
                            // before the dialog is shown, so the reference is set by then.
                            summaryDialog.dismiss();
                        }
                    });

                    // Points are formatted with UK grouping, for example 12345 becomes "12,345",
                    // whatever the device locale is.
                    points.setText(NumberFormat.getNumberInstance(Locale.UK).format(PointsHelper.getPoints(event)));

                    dialogBuilder.setView(eventSummaryView);

                    summaryDialog = dialogBuilder.create();
                    summaryDialog.show();

                    // Tablets use a fixed dimension for the width; phones use 92% of the screen
                    // width, truncated, so 1080 px gives 993. The window's existing height is
                    // kept.
                    int width = RMApplication.isTablet ?
                            getResources().getDimensionPixelSize(R.dimen.tablet_dialog_width) :
                            (int) (DeviceTools.getDeviceMetrics(getActivity().getApplicationContext()).widthPixels * 0.92);
                    summaryDialog.getWindow().setLayout(width,
                            summaryDialog.getWindow().getAttributes().height);

                    // On tablets the dialog is shifted right by half of the tab text image width;
                    // for example, a 200 px dimension moves it 100 px.
                    if (RMApplication.isTablet) {
                        WindowManager.LayoutParams params = summaryDialog.getWindow().getAttributes();
                        params.x += getResources().getDimensionPixelSize(R.dimen.tablet_tab_text_image_width)/2;
                        summaryDialog.getWindow().setAttributes(params);
                    }
                }
            });
        }
    }

    /**
     * NO_ELEMENTS fills the info screen from the countdown_zero settings and NO_EVENTS from the
     * no_tx settings.
     */
    enum InfoScreenType {
        NO_ELEMENTS, NO_EVENTS
    }
}
