/*
 * Drives a voting screen that swaps child fragments (registration, open poll, closed poll) in one
 * container according to sign-in, connection and live event state. startVotingFlow signs the user
 * in with a stored ticket over HTTP on a worker thread, or shows registration if none is stored.
 * Once signed in, setEvent subscribes to the event and its callbacks pick the newest visible poll
 * to show or fall back to the closed screen. connectionChanged shows a spinner on disconnect and
 * counts short sessions, so repeated quick drops end in the registration screen with an error.
 * Every screen change is posted to the UI thread and is skipped if the fragment is not attached.
 */
package co.evrato.fancompanion.ui.navigation.vote.evrato;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.evrato.fancompanion.R;
import co.evrato.fancompanion.RMApplication;
import co.evrato.fancompanion.ui.HomeActivity;
import co.evrato.fancompanion.util.AlertTools;
import co.evrato.mercury.MLog;
import co.evrato.mercury.lvisbindings.AppSettings;
import co.evrato.mercury.lvisbindings.LViSBridge;
import co.evrato.mercury.react.core.ReactFragment;
import co.evrato.mercury.react.ui.elements.PollFragment;
import co.evrato.mercury.react.ui.vote.VoteClosedFragment;
import co.evrato.mercury.react.ui.vote.VoteOpenFragment;
import co.evrato.mercury.react.ui.vote.VoteRegistrationFragment;
import co.evrato.mercury.tools.AnimationTools;
import co.evrato.mercury.tools.HttpTools;
import co.evrato.mercury.tools.PrefsTools;
import co.evrato.mercury.tools.SecurePrefsTools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Observer;

import org.json.JSONObject;

import uk.co.evrato.lvis.core.LViS;
import uk.co.evrato.lvis.core.User;
import uk.co.evrato.lvis.model.Event;
import uk.co.evrato.lvis.model.elements.FlexiPoll;
import uk.co.evrato.lvis.model.elements.base.Element;
import uk.co.evrato.lvis.util.ResultCallback;

public class EvratoVoteFragment extends Fragment {
    /**
     * Values passed to the state listener's update whenever the open or closed screen is put in
     * place.
     */
    public enum State {
        Open,
        Closed
    }


    public static final String TAG = EvratoVoteFragment.class.getSimpleName();

    private View progressView;
    private Observer stateListener;

    /**
     * The child fragment most recently placed in the container, or null after showProgress clears
     * it.
     */
    private ReactFragment detailFragment;

    /**
     * Kept even while unauthenticated, so a later successful sign-in can replay it through
     * setEvent.
     */
    private Event event;

    private boolean authenticated;

    /**
     * Zero until the first session starts, so a disconnect before any start counts as a long
     * session and resets the invalid count.
     */
    private long sessionStartTime;
    private int invalidSessionCount;
    private int invalidSessionTimeoutMs = 3000; //3sec

    private int maxReconnectionAttempts = 5;

    /**
     * Starts true so the first disconnect closes a session; later repeated disconnects without a
     * reconnect are not counted again.
     */
    private boolean lastConnected = true;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_evrato_vote, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        progressView = view.findViewById(R.id.progress);

        initSettings();
    }

    private void initSettings() {
        try {
            // Settings are in seconds and parsed as integers, e.g. "10" gives 10000 ms; on any
            // parse failure the remaining defaults stay, and the first value is kept if only the
            // second fails.
            invalidSessionTimeoutMs = Integer.valueOf(AppSettings.getString("session_time_to_consider_invalid")) * 1000;
            maxReconnectionAttempts = Integer.valueOf(AppSettings.getString("reconnection_attempts_maximum"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void setStateListener(Observer listener) {
        stateListener = listener;
    }


    public void startVotingFlow() {
        MLog.d(TAG, "startVotingFlow");

        String ticket = SecurePrefsTools.readString("key_registration_ticket");
        // A missing or empty stored ticket both count as no ticket.
        boolean hasTicket = !TextUtils.isEmpty(ticket);

        if (!hasTicket) {
            showVoteRegistration();
        } else {
            registerUserFromNative(ticket);
        }
    }


    private void registerUserFromNative(String ticket) {
        MLog.d(TAG, "registerUserFromNative");

        // Callbacks run on the worker thread from registerUser; the show methods below post their
        // UI work themselves.
        registerUser(ticket, new ResultCallback() {
            @Override
            public void onSuccess(Object data) {
                authenticated = true;
                trackSessionStart();
                // Replays whatever event arrived before sign-in, now that authenticated lets
                // setEvent act on it.
                setEvent(event);
            }

            @Override
            public void onFailed(String error) {
                showError(error);
                showVoteRegistration();
            }
        });
    }

    public void registerUserFromReactNative(String ticket) {
        MLog.d(TAG, "registerUserFromReactNative");

        registerUser(ticket, new ResultCallback() {
            @Override
            public void onSuccess(Object data) {
                // Unlike the native path, success is only reported over the bridge; no session is
                // started and no event is replayed here.
                RMApplication.reactBridge.sendLoginSuccess();
            }

            @Override
            public void onFailed(String error) {
                showError(error);
                showVoteRegistration();
            }
        });
    }


    private void registerUser(final String ticket, final ResultCallback callback) {
        MLog.d(TAG, "registerUser");

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Posts {"ticket": ...} as JSON to the configured base URL plus the project id
                    // plus "/sign".
                    String signUrl = AppSettings.getString("url_vote_registration_welcome_title") + "/" + LViS.getInstance().getProjectUuid() + "/sign";

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("ticket", ticket);

                    final Pair<Integer, String> pair = HttpTools.httpPostExtra(signUrl, jsonObject.toString());
                    final int result = pair.first;
                    final String resultData = pair.second;

                    MLog.d(TAG, "registerUser result=" + result + " " + resultData);

                    JSONObject response = new JSONObject(resultData);
                    // Any status below 400 counts as success; the body must then hold user_id,
                    // timestamp and signature, or the JSON exception is reported as a failure.
                    if (result < 400) {
                        User.signIn(response.getString("user_id"), response.getLong("timestamp"), response.getString("signature"));
                        callback.onSuccess(null);
                    } else {
                        String code = response.getString("code");
                        String message = response.getString("message");

                        // the stored ticket is no longer usable, so drop it
                        if (code.equals("16")) {
                            // Writing an empty string makes the next startVotingFlow treat the
                            // ticket as absent and show registration.
                            SecurePrefsTools.writeString("key_registration_ticket", "");
                        }

                        callback.onFailed(message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onFailed(e.getMessage());
                }
            }
        }).start();
    }


    public void connectionChanged(boolean connected) {
        MLog.d(TAG, "connectionChanged connected=" + connected);

        if (!connected) {
            showProgress();

            if(lastConnected) {
                trackSessionEnd();
            }
        } else {
            // Reconnects are refused only after more short sessions than the configured maximum,
            // e.g. with the default of 5, on the sixth short session in a row.
            if (hasTooManyInvalidSessions()) {
                showVoteRegistration();
                showError(getString(R.string.generic_error));
            } else {
                // Re-runs sign-in so the event is replayed; on success registerUserFromNative
                // restarts the session clock again.
                startVotingFlow();

                trackSessionStart();
            }
        }

        lastConnected = connected;
    }


    private void trackSessionStart() {
        sessionStartTime = System.currentTimeMillis();
    }

    // a session that ended sooner than the timeout counts as invalid
    private void trackSessionEnd() {
        // With the default 3000 ms, a session that lasted 1200 ms adds one to the count, while one
        // that lasted 5000 ms resets it to zero, so only consecutive short sessions accumulate.
        if (System.currentTimeMillis() - sessionStartTime < invalidSessionTimeoutMs) {
            invalidSessionCount++;
        } else {
            invalidSessionCount = 0;
        }
    }


    private boolean hasTooManyInvalidSessions() {
        return invalidSessionCount > maxReconnectionAttempts;
    }


    private void showVoteRegistration() {
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    VoteRegistrationFragment fragment = new VoteRegistrationFragment();
                    // The three screen builders share this setup: transparent root, the host
                    // activity's options, then a replace in the container under the class-name
                    // tag.
                    fragment.setRootViewColor(android.R.color.transparent);
                    fragment.setAppSpecificOptions(((HomeActivity) getActivity()).getAppSpecificOptions());

                    FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                    transaction.replace(R.id.container, fragment, VoteRegistrationFragment.class.getSimpleName());
                    transaction.commitAllowingStateLoss();

                    detailFragment = fragment;
                }
            });
        }
    }

    private void showVoteClosed() {
        MLog.d(TAG, "showVoteClosed");

        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Skips the replace when the closed screen is already shown, so repeated
                    // triggers neither rebuild it nor notify the listener again.
                    if (getShowingFragment() == null || (!(getShowingFragment() instanceof VoteClosedFragment))) {
                        VoteClosedFragment fragment = new VoteClosedFragment();
                        fragment.setRootViewColor(android.R.color.transparent);
                        fragment.setAppSpecificOptions(((HomeActivity) getActivity()).getAppSpecificOptions());

                        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                        transaction.replace(R.id.container, fragment, VoteClosedFragment.class.getSimpleName());
                        transaction.commitAllowingStateLoss();

                        detailFragment = fragment;

                        stateListener.update(null, State.Closed);
                    }
                }
            });
        }
    }


    private void showVoteOpen(final Event event, final Element element) {
        MLog.d(TAG, "showVoteOpen event=" + event.getName() + " element=" + element.getId());

        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Always replaces, even if the same poll is already showing, so an update
                    // rebuilds the screen with fresh data.
                    VoteOpenFragment fragment = new VoteOpenFragment();
                    fragment.setRootViewColor(android.R.color.transparent);
                    fragment.setAppSpecificOptions(((HomeActivity) getActivity()).getAppSpecificOptions());
                    fragment.setData(event, element);
                    fragment.setIsVote(true);

                    FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                    transaction.replace(R.id.container, fragment, VoteOpenFragment.class.getSimpleName());
                    transaction.commitAllowingStateLoss();

                    detailFragment = fragment;

                    stateListener.update(null, State.Open);

                    // Hooked after placement so that a poll stopping inside the child switches
                    // this screen to closed.
                    observeVoteFragment(fragment);
                }
            });
        }
    }


    private void showProgress() {
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AnimationTools.changeVisibilityWithAlpha(progressView, true);

                    // Removes the current child so nothing stale stays visible behind the spinner
                    // while disconnected.
                    Fragment fragment = getChildFragmentManager().findFragmentById(R.id.container);
                    if (fragment != null) {
                        getChildFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                        detailFragment = null;
                    }
                }
            });
        }
    }

    private void hideProgress() {
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AnimationTools.changeVisibilityWithAlpha(progressView, false);
                }
            });
        }
    }


    private void showError(final String error) {
        MLog.d(TAG, "showError error=" + error);

        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertTools.showAlertError(getActivity(), error);
                }
            });
        }
    }


    public void setEvent(Event event) {
        MLog.d(TAG, "setEvent event=" + (event != null ? event.getName() : "null") + " authenticated=" + authenticated);

        this.event = event;

        // Before sign-in only the event is stored; nothing is shown.
        if(authenticated) {
            // A null or non-prolonged event goes straight to the closed screen.
            if (event != null && event.isProlonged()) {
                if (event.isSubscribed()) {
                    handleEventState(event.getState());
                } else {
                    // The callback is registered before subscribing, so it is already in place by
                    // the time the subscription takes effect.
                    listenToEvent(event);
                    subscribeToEvent(event);
                }
            } else {
                showVoteClosed();
            }
        }
    }


    private void subscribeToEvent(final Event event) {
        MLog.d(TAG, "subscribe event=" + event.getName());

        LViS.getInstance().subscribe(event, new ResultCallback() {
            @Override
            public void onSuccess(Object data) {
                MLog.d(TAG, "subscribe event=" + event.getName() + " onSuccess");
            }

            @Override
            public void onFailed(String error) {
                MLog.d(TAG, "subscribe event=" + event.getName() + " onFailed error=" + error);

                showError(error);
            }
        });
    }


    private void listenToEvent(final Event event) {
        MLog.d(TAG, "listen event=" + event.getName());

        event.registerCallback(new Event.Callback() {
            @Override
            public void onUpdated() {

            }

            @Override
            public void onStateChanged(Event.State state) {
                MLog.d(TAG, "listen event=" + event.getName() + " onStateChanged state=" + state);

                handleEventState(state);
            }

            @Override
            public void onElementPublished(Element element) {
                MLog.d(TAG, "listen event=" + event.getName() + " onElementPublished element=" + element.getId());

                // Any publication re-selects the newest visible poll, which may be a different
                // element than the one just published.
                FlexiPoll poll = findVoteElement(event);
                if (poll != null) {
                    showVoteOpen(event, poll);
                }
            }

            @Override
            public void onElementUpdated(Element element) {
                MLog.d(TAG, "listen event=" + event.getName() + " onElementUpdated element=" + element.getId());

                FlexiPoll poll = findVoteElement(event);
                // Identity comparison: only an update to the poll that is currently the newest
                // visible one rebuilds the open screen.
                if (poll == element) {
                    showVoteOpen(event, poll);
                }
            }

            @Override
            public void onElementRevoked(Element element) {
                MLog.d(TAG, "listen event=" + event.getName() + " onElementRevoked element=" + element.getId());

                // Revocations of elements not on screen are ignored; otherwise the next newest
                // poll is shown, or the closed screen if none is left.
                if (element == getShowingVoteElement()) {
                    FlexiPoll poll = findVoteElement(event);
                    if (poll != null) {
                        showVoteOpen(event, poll);
                    } else {
                        showVoteClosed();
                    }
                }
            }
        });
    }


    private void observeVoteFragment(final VoteOpenFragment fragment) {
        fragment.externalObserver = new PollFragment.ExternalObserver() {
            @Override
            public void onElementStopped() {
                showVoteClosed();
            }
        };
    }


    /**
     * States other than ACTIVE and FINISHED leave the screen unchanged.
     */
    private void handleEventState(Event.State state) {
        switch (state) {
            case ACTIVE:
                FlexiPoll poll = findVoteElement(event);
                // A stopped newest poll counts as closed; older, still running polls are not
                // considered.
                if (poll != null && !poll.isStopped()) {
                    showVoteOpen(event, poll);
                } else {
                    showVoteClosed();
                }
                // The spinner is hidden only here, after an ACTIVE state has chosen a screen.
                hideProgress();
                break;

            case FINISHED:
                showVoteClosed();
                stateListener.update(null, State.Closed);
                break;
        }
    }


    private Fragment getShowingFragment() {
        return getChildFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Returns null unless the container currently holds an open-vote fragment.
     */
    private Element getShowingVoteElement() {
        Element result = null;
        Fragment fragment = getShowingFragment();
        if (fragment != null && (fragment instanceof VoteOpenFragment)) {
            result = ((VoteOpenFragment) fragment).getElement();
        }
        return result;
    }

    private FlexiPoll findVoteElement(Event event) {
        FlexiPoll result = null;

        String showHiddenElements = PrefsTools.readString("key_menu_show_hidden_elements");
        boolean isShowHidden = false;
        // Any stored value other than a case-insensitive "true" leaves hidden elements excluded.
        if(!TextUtils.isEmpty(showHiddenElements)) {
            isShowHidden = Boolean.valueOf(showHiddenElements);
        }

        // Works on a copy so sorting never reorders the event's own history.
        List<Element> elements = new ArrayList<>(event.getHistory());
        if (elements.size() > 0) { //sort by UpdatedAt
            List<FlexiPoll> list = new ArrayList<>();
            for(Element el : elements) {
                if(el instanceof FlexiPoll) {
                    boolean isSecret = LViSBridge.Parser.isSecret(el);
                    // Secret polls are kept only when hidden elements are enabled; non-poll
                    // elements are always dropped.
                    if(!isSecret || (isSecret && isShowHidden)) {
                        list.add((FlexiPoll) el);
                    }
                }
            }

            Collections.sort(list, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    Element vp1 = (Element) o1;
                    Element vp2 = (Element) o2;

                    // Ascending by update time, so the last entry is the most recently updated,
                    // e.g. times 100, 250 and 180 pick the poll at 250; the sort is stable, so on
                    // a tie the one later in history wins.
                    return Long.compare(vp1.getUpdatedAt(), vp2.getUpdatedAt());
                }
            });

            // An empty history, or one with no eligible polls, yields null.
            result = list.size() > 0 ? list.get(list.size() - 1) : null;
        }
        return result;
    }


    public ReactFragment getDetailFragment() {
        return detailFragment;
    }

}
