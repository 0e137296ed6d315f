/*
 * Drives the "Prediction" React component from a Prediction element. Building the launch options
 * (question, options, custom fields, fixed-duration flag) also stores the element in mPrediction,
 * so it must happen before onJsRendered. After rendering, the fragment registers as the Quiz
 * callback, starts a per-second countdown only for a fixed-duration prediction that is not
 * stopped, and replays any existing vote, results, stopped and revealed state. Each later callback
 * becomes one message to the script, with a reveal carrying the correct option. Destroying the
 * view stops the timer and unregisters the callback.
 */
package co.evrato.mercury.react.ui.elements;

import android.os.CountDownTimer;

import co.evrato.mercury.MLog;
import co.evrato.mercury.react.ui.BaseReactFragment;

import com.google.gson.JsonObject;

import java.util.Arrays;

import uk.co.evrato.lvis.core.LViS;
import uk.co.evrato.lvis.model.elements.Prediction;
import uk.co.evrato.lvis.model.elements.base.Quiz;

public class PredictionFragment extends BaseReactFragment implements Quiz.Callback {

    private static final String logTag = PredictionFragment.class.getSimpleName();

    /**
     * Read by subclasses; null until getSpecificLaunchOptions runs.
     */
    protected Prediction mPrediction;

    @Override
    protected String getMainComponentName() {
        return "Prediction";
    }

    @Override
    protected JsonObject getSpecificLaunchOptions() {
        mPrediction = (Prediction) getElement();

        JsonObject options = new JsonObject();
        options.add("question", mPrediction.getQuestion());
        options.add("options", mPrediction.getOptions());
        options.add("fields", mPrediction.getCustomFields());
        options.addProperty("fixed_duration", mPrediction.hasFixedDuration());

        return options;
    }

    @Override
    public void onJsRendered() {
        super.onJsRendered();

        MLog.e(logTag, "onJsRendered");

        mPrediction.registerCallback(this);

        // Without a fixed duration no timer starts, so the script gets no "duration" messages.
        if (mPrediction.hasFixedDuration() && !mPrediction.isStopped()) {
            startCountdownTimer();
        }

        initVoteState();
    }

    private void initVoteState() {
        MLog.d(logTag, "initVoteState");

        if (mPrediction.hasUserVoted()) {
            onVote();
        }

        if (mPrediction.hasResults()) {
            onResults();
        }

        // The stopped and revealed checks are independent, so an element that is both sends
        // "stopped" and then "revealed".
        if (mPrediction.isStopped()) {
            onStateChanged(Quiz.State.Stopped);
        }

        if (mPrediction.isRevealed()) {
            onStateChanged(Quiz.State.Revealed);
        }
    }

    @Override
    public void onVote() {
        send(logTag, "voted", Arrays.toString(mPrediction.getUserVote()));
    }

    @Override
    public void onResults() {
        send(logTag, "results", mPrediction.getResults().toString());
    }

    @Override
    public void onStateChanged(Quiz.State state) {
        // Any state change ends the countdown, including a reveal.
        stopCountdownTimer();

        if (state == Quiz.State.Stopped) {
            send(logTag, "stopped", null);
        }

        if (state == Quiz.State.Revealed) {
            // The correct option is sent in its string form.
            send(logTag, "revealed", String.valueOf(mPrediction.getCorrectOption()));
        }
    }

    private CountDownTimer countdownTimer;

    private void startCountdownTimer() {
        MLog.d(logTag, "startCountdownTimer");

        long localServerTimeDifference = LViS.getInstance().getServerTime() - System.currentTimeMillis();

        // Publish time plus duration, in seconds, becomes milliseconds and is shifted from server
        // time to device time by the clock offset.
        long endPollTimeServer = (mPrediction.getPublishedAt() + mPrediction.getDuration()) * 1000L  - localServerTimeDifference;
        long durationLeft = endPollTimeServer - System.currentTimeMillis();

        // Float division then rounding gives the nearest whole second: 4,600 ms becomes 5, so the
        // timer runs 5,000 ms.
        durationLeft = Math.round(durationLeft / 1000f);
        countdownTimer = new CountDownTimer(durationLeft * 1000, 1000) {

            public void onTick(long millisUntilFinished) {
                int tick = (int) (millisUntilFinished / 1000);

                // Sends only when the whole-second count changes, so several ticks within one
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

        if (mPrediction != null) {
            mPrediction.registerCallback(null);
        }
    }

    /**
     * Last second sent to the script, used to suppress repeats; it is not reset when the timer
     * stops.
     */
    private int lastSecond = 0;
}
