/*
 * A two-question poll whose second answer is packed together with the first into a single vote
 * index. vote() checks the indexes against that question's option array, sends an encoded vote
 * through enmasseVote, stores a differently encoded copy through saveVote, then calls onVote on
 * the registered callback. Results reach the callback only when areResultsRevealed allows it,
 * which combines the force flag with RevealHelper's rule on the reveal mode, whether every
 * question is answered and the stopped state.
 */
package uk.co.evrato.lvis.model.elements;

import uk.co.evrato.enmasse.util.ELog;
import uk.co.evrato.lvis.model.elements.base.BasePoll;
import uk.co.evrato.lvis.model.elements.interfaces.Revealable;
import uk.co.evrato.lvis.util.Misc;
import uk.co.evrato.lvis.util.RevealHelper;

public class CombiPoll extends BasePoll implements Revealable {
    private static final int FIRST_QUESTION_INDEX = 0;
    private static final int SECOND_QUESTION_INDEX = 1;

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
        ELog.d(TAG, "CombiPoll=" + id + " setState " + state);

        mState = state;

        if (mCallback != null) {
            mCallback.onStateChanged(mState);
        }
    }

    @Override
    public void onResults() {
        final boolean resultsRevealed = areResultsRevealed();
        ELog.d(TAG, "CombiPoll=" + id + " onResults results=" + getResults() + " revealed="
                + resultsRevealed);

        if (resultsRevealed && mCallback != null) {
            mCallback.onResults();
        }
    }

    public State getState() {
        // A "stopped" string in the poll data moves mState to Stopped, and only setState can move
        // it back; any other data value leaves mState as it was.
        if (data.getState() != null && data.getState().equals("stopped")) {
            mState = State.Stopped;
        }
        return mState;
    }

    public boolean isStopped() {
        return getState() == State.Stopped;
    }


    @Override
    public boolean hasUserVoted() {
        // Counts as voted only when the stored vote has at least one entry per question; with an
        // empty question array this returns true.
        for (int questionIndex = 0; questionIndex < getQuestion().getAsJsonArray().size();
             ++questionIndex) {
            if (!hasUserVoted(questionIndex)) {
                return false;
            }
        }

        return true;
    }

    public boolean hasUserVoted(int questionIndex) {
        // The stored array grows by one entry per answered question: a first answer stores one
        // entry and a second answer appends one more.
        return getUserVote() != null && getUserVote().length > questionIndex;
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

    public boolean vote(int questionIndex, int optionIndex) {
        ELog.d(TAG, "CombiPoll=" + id + " vote questionIndex=" + questionIndex +
                " optionIndex=" + optionIndex);

        boolean correctOptions = true;

        // Options is an array of per-question arrays, so optionIndex is checked against the
        // options of the chosen question only.
        if (questionIndex >= 0 && questionIndex < getQuestion().getAsJsonArray().size() &&
                optionIndex >= 0 && optionIndex < getOptions().getAsJsonArray().get(
                questionIndex).getAsJsonArray().size()) {
            int[] votes = null;
            int[] saveVotes = null;

            int[] savedVotes = getUserVote();

            // A first answer always replaces the stored vote with one entry, so answering the
            // first question again discards a stored second answer.
            if (questionIndex == FIRST_QUESTION_INDEX) {
                // For example, option 0 is sent as 1 but stored as 0.
                votes = new int[] { optionIndex + 1 };
                saveVotes = new int[] { optionIndex };
            } else if (questionIndex == SECOND_QUESTION_INDEX &&
                    savedVotes != null && savedVotes.length == 1) {
                // The second answer is encoded together with the first one
                int firstOption = savedVotes[0] + 1;
                // For example, a stored first answer of 0 gives firstOption 1, and second option 1
                // is sent as (1+1)*2+1 = 5 but stored as [0, 1+1*2] = [0, 3].
                votes = new int[] { (optionIndex + 1) * 2 + firstOption };
                saveVotes = Misc.concat(savedVotes, new int[] { firstOption + optionIndex * 2 });
            } else {
                // The second answer needs the first one alone: nothing is sent or stored.
                ELog.d(TAG, "CombiPoll=" + id + " incorrect vote order");
                return false;
            }

            // The vote is sent before it is saved locally, and onVote fires only after both.
            enmasseVote(votes);
            saveVote(saveVotes);

            ELog.d(TAG, "CombiPoll=" + id + " onVote");
            if (mCallback != null) {
                mCallback.onVote();
            }

        } else {
            ELog.d(TAG, "CombiPoll=" + id + " incorrect vote options");
            System.out.println("CombiPoll=" + id + " incorrect vote options");

            correctOptions = false;
        }

        return correctOptions;
    }
}
