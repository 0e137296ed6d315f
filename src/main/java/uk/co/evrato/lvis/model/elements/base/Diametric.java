/*
 * A poll where each vote picks one option together with a strength from MIN_STRENGTH to
 * MAX_STRENGTH, packed into a single index. vote() sends that index with a count of 1, saves the
 * same array locally and calls onVote. onResults forwards every results update to the callback
 * without a reveal check, and the state follows the same data-override rule as the other polls.
 */
package uk.co.evrato.lvis.model.elements.base;

import uk.co.evrato.enmasse.util.ELog;

public abstract class Diametric extends BasePoll {
    protected static final int MIN_STRENGTH = 1;
    protected static final int MAX_STRENGTH = 5;

    protected State mState = State.Started;
    protected Callback mCallback;

    public enum State {
        Started, Stopped
    }

    public interface Callback {
        void onStateChanged(State state);

        void onResults();

        void onVote();
    }

    public void registerCallback(Callback callback) {
        mCallback = callback;
    }

    public void setState(State state) {
        ELog.d(TAG, "Diametric=" + id + " setState " + state);

        mState = state;

        if (mCallback != null) {
            mCallback.onStateChanged(mState);
        }
    }

    public State getState() {
        // A "stopped" data value makes Stopped stick in mState until setState is called.
        if (data.getState() != null && data.getState().equals("stopped")) {
            mState = State.Stopped;
        }
        return mState;
    }

    public boolean isStopped() {
        return getState() == State.Stopped;
    }

    @Override
    public void onResults() {
        ELog.d(TAG, "Diametric=" + id + " onResults results=" + getResults());

        if (mCallback != null) {
            mCallback.onResults();
        }
    }

    public boolean vote(int optionIndex, int strength) {
        ELog.d(TAG, "Diametric=" + id + " vote option=" + optionIndex + " strength=" +
                strength);

        boolean correctOptions = true;

        if (optionIndex >= 0 &&
                optionIndex < getOptions().getAsJsonArray().size() && strength >= MIN_STRENGTH &&
                strength <= MAX_STRENGTH) {
            // The literal 5 matches MAX_STRENGTH, which keeps indexes from overlapping: option 0
            // uses 1 to 5, option 1 uses 6 to 10, and option 2 with strength 3 gives 13. Changing
            // one without the other would make different votes collide.
            int index = optionIndex * 5 + strength;
            int[] votes = { index };
            enmasseVote(votes);
            saveVote(votes);

            ELog.d(TAG, "Diametric=" + id + " onVote");
            if (mCallback != null) {
                mCallback.onVote();
            }

        } else {
            ELog.d(TAG, "Diametric=" + id + " incorrect vote options");
            System.out.println("Diametric=" + id + " incorrect vote options");

            correctOptions = false;
        }

        return correctOptions;
    }
}
