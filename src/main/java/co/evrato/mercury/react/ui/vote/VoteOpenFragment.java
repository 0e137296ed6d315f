/*
 * Poll screen for the "Vote" component that adds vote limits from mRegularPoll to the parent's
 * launch options.
 */
package co.evrato.mercury.react.ui.vote;

import co.evrato.mercury.react.ui.elements.PollFragment;

import com.google.gson.JsonObject;

public class VoteOpenFragment extends PollFragment {
	@Override
	public String getMainComponentName() {
		return "Vote";
	}

	@Override
	public JsonObject getSpecificLaunchOptions() {
		// Starts from the parent's options, so these keys are added to what PollFragment sets or
		// replace it.
		JsonObject options = super.getSpecificLaunchOptions();
		options.addProperty("is_vote", true);
		options.addProperty("min_options_per_vote", mRegularPoll.getMinOptionsPerVote());
		options.addProperty("max_options_per_vote", mRegularPoll.getMaxOptionsPerVote());
		options.addProperty("max_votes_per_user", mRegularPoll.getMaxNumberOfVotes());
		return options;
	}
}
