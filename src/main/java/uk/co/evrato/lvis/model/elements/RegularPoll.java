/*
 * A poll where one call can assign vote counts to several options at once. vote() takes parallel
 * arrays of option indexes and counts, checks them against the limits held in the poll data, sends
 * the indexes after Misc.increaseIndexing together with the counts, then saves the indexes and
 * counts joined by Misc.concat and calls onVote. Results reach the callback only when
 * areResultsRevealed allows, using the force flag or RevealHelper's rule on reveal mode, whether a
 * vote is stored and the stopped state.
 */
package uk.co.evrato.lvis.model.elements;

import java.util.Arrays;

import uk.co.evrato.enmasse.util.ELog;
import uk.co.evrato.lvis.model.elements.base.BasePoll;
import uk.co.evrato.lvis.model.elements.interfaces.MultiVotable;
import uk.co.evrato.lvis.model.elements.interfaces.Revealable;
import uk.co.evrato.lvis.util.Misc;
import uk.co.evrato.lvis.util.RevealHelper;

public class RegularPoll extends BasePoll implements MultiVotable, Revealable {
    private State mState = State.Started;
    private Callback mCallback;
    private boolean mForceReveal;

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
        ELog.d(TAG, "RegularPoll=" + id + " setState " + state);

        mState = state;

        if (mCallback != null) {
            mCallback.onStateChanged(mState);
        }
    }

    @Override
    public void onResults() {
        final boolean resultsRevealed = areResultsRevealed();
        ELog.d(TAG, "RegularPoll=" + id + " onResults results=" + getResults() + " revealed="
                + resultsRevealed);

        if (resultsRevealed && mCallback != null) {
            mCallback.onResults();
        }
    }

    public State getState() {
        // Only a "stopped" data value changes mState, and it stays Stopped until setState is
        // called.
        if (data.getState() != null && data.getState().equals("stopped")) {
            mState = State.Stopped;
        }
        return mState;
    }

    public boolean isStopped() {
        return getState() == State.Stopped;
    }

    /**
     * The minimum and maximum number of options per vote come from the poll data, so they differ
     * from poll to poll.
     */
    public int getMaxOptionsPerVote() {
        return data.getMaxOptionsPerVote();
    }

    public int getMinOptionsPerVote() {
        return data.getMinOptionsPerVote();
    }

    @Override
    public int getMaxNumberOfVotes() {
        return data.getMaxVotesPerUser();
    }

    @Override
    public String getRevealResultsMode() {
        return data.getRevealResultsMode();
    }

    @Override
    public boolean areResultsRevealed() {
        return mForceReveal || RevealHelper
                .areResultsRevealed(getRevealResultsMode(), hasUserVoted(), isStopped());
    }

    @Override
    public void setForceReveal() {
        mForceReveal = true;
    }

    @Override
    public boolean hasResults() {
        // Results held in data stay hidden until they are revealed.
        return super.hasResults() && areResultsRevealed();
    }

    @Override
    public boolean vote(int[] votedOptionsIndexes, int[] votes) {
        ELog.d(TAG, "RegularPoll=" + id + " vote optionIndexes=" + Arrays.toString(votedOptionsIndexes) +
                " optionVotes=" + Arrays.toString(votes));

        // The arrays must match in length, the indexes and counts must pass the Misc checks
        // against the per-user maximum, and the option count must lie within the data's min and
        // max; with min 1 and max 2, three indexes are refused. The length check comes first, so a
        // mismatch never reaches the helpers.
        boolean correctOptions =
                votedOptionsIndexes.length == votes.length &&
                        Misc.areValidIndexes(votedOptionsIndexes) &&
                Misc.areValidVotes(votes, getMaxNumberOfVotes()) &&
                        votedOptionsIndexes.length >= getMinOptionsPerVote() &&
                votedOptionsIndexes.length <= getMaxOptionsPerVote();

        if (correctOptions) {
            enmasseVote(Misc.increaseIndexing(votedOptionsIndexes), votes);
            // hasUserVoted here is the base test for a stored vote, so any saved vote counts as
            // voted.
            saveVote(Misc.concat(votedOptionsIndexes, votes));

            ELog.d(TAG, "RegularPoll=" + id + " onVote");
            if (mCallback != null) {
                mCallback.onVote();
            }

        } else {
            ELog.d(TAG, "RegularPoll=" + id + " incorrect vote options");
            System.out.println("RegularPoll=" + id + " incorrect vote options");
        }

        return correctOptions;
    }
}
