/*
 * Represents one poll: its fixed definition (channel, question, options, vote limits, timing) plus
 * state that arrives later through the stop, reveal and votesBreakdown events. Each event method
 * logs, stores its values and only then notifies the single registered Callback, so the callback
 * can read the new state through the getters. Votes travel the other way: vote hands the option
 * and vote arrays to the shared Enmasse instance together with this poll's id. Equality and
 * hashing use only pollId, so a Poll built from an id alone matches a fully built one in
 * hash-based collections.
 */
package uk.co.evrato.enmasse.model;

import java.util.Arrays;
import java.util.Map;

import uk.co.evrato.enmasse.core.Enmasse;
import uk.co.evrato.enmasse.util.ELog;
import uk.co.evrato.enmasse.util.Misc;

public class Poll {
	private String channel;
	private long pollId;
	private long startTime;
	private int duration;
	private String question;
	private String options[];
	private String param;
	private boolean requiresValidatedUser;
	private int minVoteOptions;
	private int maxVoteOptions;
	
	private long stopTime;
	private long revealTime;
	private int correctOption;
	private int[] counters;
	private Map<String, int[]> countersPerSource; 
	private Map<String, Integer> votersPerSource;
	private boolean finalBreakdown;
	private long votesBreakdownTime;

	/**
	 * Only one callback is kept; registering again replaces the previous one, and registering null
	 * stops notifications.
	 */
	private Callback mCallback;
	
	public interface Callback {
		void onStopped();
		void onRevealed();
		void onVotesBreakdown();
	}
	
	public Poll(String channel, long pollId, long startTime, int duration, String question, String options[], 
		String param, boolean requiresValidatedUser, int minVoteOptions, int maxVoteOptions) {
		this.channel = channel;
		this.pollId = pollId;
		this.startTime = startTime;
		this.duration = duration;
		this.question = question;
		// The options array is kept as passed, not copied, so later changes by the caller show
		// through getOptions.
		this.options = options;
		this.param = param;
		this.requiresValidatedUser = requiresValidatedUser;
		this.minVoteOptions = minVoteOptions;
		this.maxVoteOptions = maxVoteOptions;
	}
	
	/**
	 * Sets only the id; every other field keeps its default (null, zero or false), which is enough
	 * for lookups because equality compares only pollId.
	 */
	public Poll(long id) {
		pollId = id;
	}
	
	public void registerCallback(Callback callback) {
		mCallback = callback;
	}
	
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	
	public void setRevealTime(long revealTime) {
		this.revealTime = revealTime;
	}
	
	public void setStopTime(long stopTime) {
		this.stopTime = stopTime;
	}
	
	public String getChannel() {
		return channel;
	}
	
	public long getPollId() {
		return pollId;
	}
	
	public long getStartTime() {
		return startTime;
	}
	
	public int getDuration() {
		return duration;
	}
	
	public String getQuestion() {
		return question;
	}
	
	public String[] getOptions() {
		return options;
	}
	
	public String getParam() {
		return param;
	}
	
	public boolean isRequiresValidatedUser() {
		return requiresValidatedUser;
	}
	
	public int getMinVoteOptions() {
		return minVoteOptions;
	}
	
	public int getMaxVoteOptions() {
		return maxVoteOptions;
	}
	
	public long getStopTime() {
		return stopTime;
	}
	
	public long getRevealTime() {
		return revealTime;
	}
	
	public int getCorrectOption() {
		return correctOption;
	}
	
	public int[] getCounters() {
		return counters;
	}
	
	public Map<String, int[]> getCountersPerSource() {
		return countersPerSource;
	}
	
	public Map<String, Integer> getVotersPerSource() {
		return votersPerSource;
	}
	
	public boolean isFinalBreakdown() {
		return finalBreakdown;
	}
	
	public long getVotesBreakdownTime() {
		return votesBreakdownTime;
	}
	
	public void stop(long stopTime) {
		ELog.d(Enmasse.TAG, "poll="+ pollId +" stop");
		this.stopTime = stopTime;
		if (mCallback != null) {
			mCallback.onStopped();
		}
	}
	
	public void reveal(int correctOption, long revealTime) {
		ELog.d(Enmasse.TAG, "poll="+ pollId +" reveal correctOption="+ correctOption);
		this.correctOption = correctOption;
		this.revealTime = revealTime;
		if (mCallback != null) {
			mCallback.onRevealed();
		}
	}
	
	public void votesBreakdown(int[] counters, Map<String, int[]> countersPerSource, 
		Map<String, Integer> votersPerSource, boolean finalBreakdown, long votesBreakdownTime) {
		// The log text is built before ELog decides whether to print, so a null votersPerSource or
		// countersPerSource throws here even when logging is off.
		ELog.d(Enmasse.TAG, "poll="+ pollId +" votesBreakdown counters="+ Arrays.toString(counters) + 
			" countersPerSource=" + Misc.getDebugString(countersPerSource) + " votersPerSource=" + 
			Arrays.toString((votersPerSource.entrySet().toArray())));
		// All fields are stored before the callback fires so onVotesBreakdown sees the new
		// counters and flags together.
		this.counters = counters;
		this.countersPerSource = countersPerSource;
		this.votersPerSource = votersPerSource;
		this.finalBreakdown = finalBreakdown;
		this.votesBreakdownTime = votesBreakdownTime;
		if (mCallback != null) {
			mCallback.onVotesBreakdown();
		}
	}
	
	public void vote(int[] options, int[] votes) {
		ELog.d(Enmasse.TAG, "poll="+ pollId +" vote options="+ Arrays.toString(options) +" votes="+ Arrays.toString(votes));
		// options and votes are parallel arrays passed on unchanged; this poll's counters do not
		// change here, only when votesBreakdown is later called.
		Enmasse.getInstance().vote(getPollId(), options, votes);
	}
	
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison means an instance of a subclass is never equal to a plain Poll,
        // even with the same id.
        if (o == null || getClass() != o.getClass()) return false;

		Poll that = (Poll) o;
        return (pollId == that.pollId);

    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XOR of its high and low halves, e.g. id 0x100000002
        // gives 1 ^ 2 = 3.
        return (int) (pollId ^ (pollId >>> 32));
    }
}
