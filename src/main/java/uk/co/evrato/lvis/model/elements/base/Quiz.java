/*
 * Base for quiz polls, which add a Revealed state and a correct option on top of multi-option
 * voting. Data state strings override the local state, and results count as revealed when the quiz
 * is stopped or revealed, when RevealHelper allows it for the mode and vote, or when forced.
 * vote() takes parallel arrays of indexes and counts like a regular poll but puts no limit on how
 * many options one vote covers.
 */
package uk.co.evrato.lvis.model.elements.base;

import java.util.Arrays;

import uk.co.evrato.enmasse.util.ELog;
import uk.co.evrato.lvis.model.elements.interfaces.MultiVotable;
import uk.co.evrato.lvis.model.elements.interfaces.Revealable;
import uk.co.evrato.lvis.util.Misc;
import uk.co.evrato.lvis.util.RevealHelper;

public abstract class Quiz extends BasePoll implements MultiVotable, Revealable {
    protected State mState = State.Started;
    protected Callback mCallback;
    private boolean mForceReveal;

    public enum State {
        Started, Stopped, Revealed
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
        ELog.d(TAG, "Quiz=" + id + " setState " + state);

        mState = state;

        if (mCallback != null) {
            mCallback.onStateChanged(mState);
        }
    }

    public State getState() {
        if (data.getState() != null) {
            // Unrecognised strings leave mState unchanged; data values can move the state between
            // Stopped and Revealed but never back to Started.
            switch (data.getState()) {
                case "stopped":
                    mState = State.Stopped;
                    break;

                case "revealed":
                    mState = State.Revealed;
                    break;
            }
        }
        return mState;
    }

    public boolean isStopped() {
        return getState() == State.Stopped;
    }

    public boolean isRevealed() {
        return getState() == State.Revealed;
    }

    public void revealCorrectOption(int correctOptionIndex) {
        // Only stored on data; no state change or callback follows.
        data.setCorrectOption(correctOptionIndex);
    }

    public int getCorrectOption() {
        return data.getCorrectOption();
    }

    @Override
    public boolean areResultsRevealed() {
        return mForceReveal || RevealHelper
                .areResultsRevealed(getRevealResultsMode(), hasUserVoted(), isStopped() || isRevealed());
    }

    @Override
    public void setForceReveal() {
        mForceReveal = true;
    }

    @Override
    public boolean hasResults() {
        return super.hasResults() && areResultsRevealed();
    }

    @Override
    public String getRevealResultsMode() {
        return data.getRevealResultsMode();
    }

    @Override
    public int getMaxNumberOfVotes() {
        return data.getMaxVotesPerUser();
    }

    @Override
    public void onResults() {
        final boolean resultsRevealed = areResultsRevealed();
        ELog.d(TAG, "Quiz=" + id + " onResults results=" + getResults() + " revealed="
                + resultsRevealed);

        if (resultsRevealed && mCallback != null) {
            mCallback.onResults();
        }
    }

    @Override
    public boolean vote(int[] votedOptionsIndexes, int[] votes) {
        ELog.d(TAG, "Quiz=" + id + " vote optionIndexes=" + Arrays.toString(votedOptionsIndexes) +
                " optionVotes=" + Arrays.toString(votes));

        // There is no minimum or maximum option count here, only matching lengths and the Misc
        // checks against the per-user maximum.
        boolean correctOptions =
                votedOptionsIndexes.length == votes.length &&
                Misc.areValidIndexes(votedOptionsIndexes) &&
                        Misc.areValidVotes(votes, getMaxNumberOfVotes());

        if (correctOptions) {
            enmasseVote(Misc.increaseIndexing(votedOptionsIndexes), votes);
            saveVote(Misc.concat(votedOptionsIndexes, votes));
            ELog.d(TAG, "Quiz=" + id + " onVote");
            if (mCallback != null) {
                mCallback.onVote();
            }

        } else {
            ELog.d(TAG, "Quiz=" + id + " incorrect vote options");
            System.out.println("Quiz=" + id + " incorrect vote options");
        }

        return correctOptions;
    }
}
