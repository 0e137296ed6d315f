/*
 * Shared base for polls. It holds the remote Poll object, the parsed PollData and the user's last
 * vote, kept both in memory and in VotesStorage under the poll's id. setEnmassePoll has to run
 * before voting, revealing results or isFinalBreakdown, because those dereference enmassePoll.
 * revealResults turns the poll's counters into result arrays on data and then calls the subclass's
 * onResults hook.
 */
package uk.co.evrato.lvis.model.elements.base;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import uk.co.evrato.enmasse.model.Poll;
import uk.co.evrato.lvis.model.elements.internal.PollData;
import uk.co.evrato.lvis.util.ResultsConverter;
import uk.co.evrato.lvis.util.VotesStorage;

@SuppressWarnings("ConstantConditions")
public abstract class BasePoll extends Frame {
    protected Poll enmassePoll;
    protected PollData data;
    private int[] votedFor;

    public void setEnmassePoll(Poll poll) {
        enmassePoll = poll;
        // Loading the stored vote here lets hasUserVoted reflect a vote saved earlier under the
        // same poll id.
        votedFor = readVote();
    }

    public long getEnmasseId() {
        return data.getId();
    }

    public boolean isValidatedUserRequired() {
        return data.isRequiresValidatedUser();
    }

    @Override
    public void update(Element element) {
        super.update(element);
        // Only question and options are taken over from the newer element; the casts need the
        // other element to be a BasePoll.
        data.question = ((BasePoll) element).data.question;
        data.options = ((BasePoll) element).data.options;
    }

    public boolean isFinalBreakdown() {
        return enmassePoll.isFinalBreakdown();
    }

    public boolean isInitialized() {
        // True once setEnmassePoll has been given a non-null poll.
        return enmassePoll != null;
    }

    public JsonElement getQuestion() {
        return data.getQuestion();
    }

    public JsonElement getOptions() {
        return data.getOptions();
    }

    public void revealResults() {
        // The element type is passed so the converter can choose how the counters map to results.
        data.setResults(ResultsConverter.countersToResults(getType(), enmassePoll.getCounters()));

        data.setResultsPerSource(ResultsConverter.countersPerSourceToResultsPerSource(getType(),
                enmassePoll.getCountersPerSource(),
                enmassePoll.getVotersPerSource()));

        onResults();
    }

    public int[] getUserVote() {
        return votedFor;
    }

    public JsonArray getResults() {
        return data.getResults();
    }

    public JsonArray getResultsPerSource() {
        return data.getResultsPerSource();
    }

    public boolean hasResults() {
        return getResults() != null;
    }

    public boolean hasUserVoted() {
        return getUserVote() != null;
    }

    public abstract void onResults();

    protected void enmasseVote(int[] enmasseVotesIndexes) {
        // This single-index form always sends a count of 1.
        enmasseVote(enmasseVotesIndexes, new int[]{1});
    }

    protected void enmasseVote(int[] enmasseVotesIndexes, int[] enmasseVotes) {
        enmassePoll.vote(enmasseVotesIndexes, enmasseVotes);
    }

    protected void saveVote(int[] votes) {
        // The in-memory copy is replaced before storage is written, so getUserVote sees the new
        // vote at once.
        votedFor = votes;
        VotesStorage.saveVote(enmassePoll.getPollId(), votes);
    }

    private int[] readVote() {
        return VotesStorage.readVote(enmassePoll.getPollId());
    }
}
