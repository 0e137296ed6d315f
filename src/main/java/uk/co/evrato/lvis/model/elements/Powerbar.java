/*
 * A poll whose vote is one power level between MIN_POWER and MAX_POWER. vote() sends that level as
 * the vote index with a count of 1 and saves the same array locally. onResults forwards every
 * results update to the callback without any reveal check.
 */
package uk.co.evrato.lvis.model.elements;

import uk.co.evrato.enmasse.util.ELog;
import uk.co.evrato.lvis.model.elements.base.BasePoll;
import uk.co.evrato.lvis.model.elements.interfaces.Fadeable;

public class Powerbar extends BasePoll implements Fadeable {
    public static final int MIN_POWER = 1;
    public static final int MAX_POWER = 10;

    private State mState = State.Started;
    private Callback mCallback;

    public enum State {
        Started, Stopped
    }

    public interface Callback {
        void onStateChanged(State state);

        void onResults();
    }

    public void registerCallback(Callback callback) {
        mCallback = callback;
    }

    public void setState(State state) {
        ELog.d(TAG, "Powerbar=" + id + " setState " + state);

        mState = state;

        if (mCallback != null) {
            mCallback.onStateChanged(mState);
        }
    }

    @Override
    public void onResults() {
        ELog.d(TAG, "Powerbar=" + id + " onResults results=" + getResults());

        if (mCallback != null) {
            mCallback.onResults();
        }
    }

    public State getState() {
        // A "stopped" string in the data makes Stopped stick in mState until setState changes it.
        if (data.getState() != null && data.getState().equals("stopped")) {
            mState = State.Stopped;
        }
        return mState;
    }

    public boolean isStopped() {
        return getState() == State.Stopped;
    }

    @Override
    public int getFade() {
        return data.getFade();
    }

    /**
     * Unlike the other polls, a valid vote triggers no onVote callback.
     */
    public boolean vote(int power) {
        ELog.d(TAG, "Powerbar=" + id + " vote power=" + power);

        boolean correctOptions = true;

        if (power >= MIN_POWER && power <= MAX_POWER) {
            // The power itself is the index: a power of 7 is sent as index 7 with a count of 1
            // through the one-argument enmasseVote.
            int[] votes = { power };
            enmasseVote(votes);
            saveVote(votes);
        } else {
            ELog.d(TAG, "Powerbar=" + id + " incorrect vote options");
            System.out.println("Powerbar=" + id + " incorrect vote options");

            correctOptions = false;
        }

        return correctOptions;
    }

}
