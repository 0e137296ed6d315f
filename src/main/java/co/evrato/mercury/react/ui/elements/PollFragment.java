/*
 * Drives a React poll component from a RegularPoll element. Building the launch options (question,
 * options, custom fields, reveal mode) also stores the poll in mRegularPoll, so it must happen
 * before onJsRendered, which dereferences it. Once the script renders, the fragment registers as
 * the poll's callback, starts a per-second countdown while the poll is running, and replays any
 * existing vote, results and stopped state as messages. Later callbacks each send one message;
 * stopping also notifies an optional ExternalObserver. Destroying the view stops the timer and
 * unregisters the callback.
 */
package co.evrato.mercury.react.ui.elements;

import android.os.CountDownTimer;

import co.evrato.mercury.MLog;
import co.evrato.mercury.react.ui.BaseReactFragment;

import com.google.gson.JsonObject;

import java.util.Arrays;

import uk.co.evrato.lvis.core.LViS;
import uk.co.evrato.lvis.model.elements.RegularPoll;

public class PollFragment extends BaseReactFragment implements RegularPoll.Callback {

    private static final String logTag = PollFragment.class.getSimpleName();

    /**
     * Read by subclasses in their own overrides; null until getSpecificLaunchOptions runs.
     */
    protected RegularPoll mRegularPoll;

    @Override
    public String getMainComponentName() {
        return "Poll";
    }

    @Override
    public JsonObject getSpecificLaunchOptions() {
        mRegularPoll = (RegularPoll) getElement();

        JsonObject options = new JsonObject();
        options.add("question", mRegularPoll.getQuestion());
        options.add("options", mRegularPoll.getOptions());
        options.add("fields", mRegularPoll.getCustomFields());
        options.addProperty("reveal_results_mode", mRegularPoll.getRevealResultsMode());

        return options;
    }

    @Override
    public void onJsRendered() {
        super.onJsRendered();

        MLog.e(logTag, "onJsRendered");

        mRegularPoll.registerCallback(this);

        if (!mRegularPoll.isStopped()) {
            startCountdownTimer();
        }

        // Runs after registering the callback so a vote or result that happened before rendering
        // still reaches the script.
        initVoteState();
    }

    private void initVoteState() {
        MLog.d(logTag, "initVoteState");

        if (mRegularPoll.hasUserVoted()) {
            onVote();
        }

        if (mRegularPoll.hasResults()) {
            onResults();
        }

        // Routed through onStateChanged so a poll already stopped at render produces the same
        // "stopped" message and observer call as a live stop.
        if (mRegularPoll.isStopped()) {
            onStateChanged(RegularPoll.State.Stopped);
        }
    }

    @Override
    public void onVote() {
        send(logTag, "voted", Arrays.toString(mRegularPoll.getUserVote()));
    }

    @Override
    public void onResults() {
        send(logTag, "results", mRegularPoll.getResults().toString());
    }

    public interface ExternalObserver {
        void onElementStopped();
    }

    /**
     * Optional hook set by outside code; called only when the state becomes Stopped.
     */
    public ExternalObserver externalObserver;

    @Override
    public void onStateChanged(RegularPoll.State state) {
        // Any state change ends the countdown, not only a stop.
        stopCountdownTimer();

        if (state == RegularPoll.State.Stopped) {
            send(logTag, "stopped", null);

            if (externalObserver != null) {
                externalObserver.onElementStopped();
            }
        }
    }

    private CountDownTimer countdownTimer;

    private void startCountdownTimer() {
        MLog.d(logTag, "startCountdownTimer");

        long localServerTimeDifference = LViS.getInstance().getServerTime() - System.currentTimeMillis();

        // Same conversion as elsewhere: seconds to milliseconds, then shifted from server time to
        // device time by the clock offset.
        long endPollTimeServer = (mRegularPoll.getPublishedAt() + mRegularPoll.getDuration()) * 1000L  - localServerTimeDifference;
        long durationLeft = endPollTimeServer - System.currentTimeMillis();

        // durationLeft / 1000 is long division, so the value is truncated before the float cast;
        // 4,900 ms gives 4 and the timer runs 4,000 ms.
        durationLeft = Math.round((float)(durationLeft / 1000));
        countdownTimer = new CountDownTimer(durationLeft * 1000, 1000) {

            public void onTick(long millisUntilFinished) {
                int tick = (int) (millisUntilFinished / 1000);

                // Sends only when the whole-second count changes, so several ticks within the same
                // second produce one message.
                if (tick != lastSecond) {
                    lastSecond = tick;
                    send(logTag, "duration", String.valueOf(lastSecond) );
                }
            }

            public void onFinish() {
                send(logTag, "duration", String.valueOf(0) );
            }
        };

        countdownTimer.start();
    }

    private void stopCountdownTimer() {
        MLog.d(logTag, "stopCountdownTimer");

        if (countdownTimer != null) {
            // Calling onFinish directly sends a final "duration" of 0 before cancelling, so the
            // script shows zero even on an early stop.
            countdownTimer.onFinish();
            countdownTimer.cancel();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        stopCountdownTimer();

        if (mRegularPoll != null) {
            mRegularPoll.registerCallback(null);
        }
    }

    /**
     * Last second sent to the script, shared across ticks to suppress repeats; it is not reset
     * when the timer stops.
     */
    private int lastSecond = 0;
}
