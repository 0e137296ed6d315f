/*
 * Supplies a view pager with one VoteContestantFragment per answer, showing that answer's picture.
 */
package co.evrato.fancompanion.ui.navigation.vote;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

import co.evrato.fancompanion.model.Answer;
import co.evrato.fancompanion.ui.navigation.vote.tectonic.VoteContestantFragment;

/**
 * The answers of a question, one page each, showing the answer's picture.
 */
public class PollAnswersAdapter extends FragmentStatePagerAdapter {

    private final List<Answer> answers;

    public PollAnswersAdapter(FragmentManager fm, List<Answer> answers) {
        super(fm);
        // The list is kept as given; after changing it, call notifyDataSetChanged so the pager
        // recounts.
        this.answers = answers;
    }

    @Override
    public Fragment getItem(int position) {
        // Pages follow list order; a fresh fragment is made whenever the pager needs this page.
        return VoteContestantFragment.newInstance(answers.get(position).answersPicURL);
    }

    @Override
    public int getCount() {
        return answers.size();
    }
}
