/*
 * Runs the "EmotionGame" component as a poll, adding the total and remaining duration to the
 * poll's launch options and forcing the poll's reveal once the script has rendered.
 */
package co.evrato.mercury.react.ui.elements;

import com.google.gson.JsonObject;

import uk.co.evrato.lvis.core.LViS;

public class EmoteAlongFragment extends PollFragment {

    private static final String logTag = EmoteAlongFragment.class.getSimpleName();

    @Override
    public String getMainComponentName() {
        return "EmotionGame";
    }

    @Override
    public JsonObject getSpecificLaunchOptions() {
        JsonObject poll = super.getSpecificLaunchOptions();

        // Server clock minus device clock, used to turn the poll's server-side end time into
        // device time.
        long localServerTimeDifference = LViS.getInstance().getServerTime() - System.currentTimeMillis();

        // Publish time plus duration is in seconds, so it is scaled to milliseconds: published at
        // 1,000 s with a 30 s duration gives 1,030,000 ms, then shifted by the clock offset.
        long endPollTimeServer = (mRegularPoll.getPublishedAt() + mRegularPoll.getDuration()) * 1000L - localServerTimeDifference;
        long durationLeft = endPollTimeServer - System.currentTimeMillis();
        // Clamped so a poll that has already ended reports zero rather than a negative remainder.
        if (durationLeft < 0) durationLeft = 0;


        poll.addProperty("duration", mRegularPoll.getDuration());
        // Integer division truncates, so 4,900 ms left is sent as 4 seconds.
        poll.addProperty("duration_left", durationLeft/1000);

        return poll;
    }

    @Override
    public void onJsRendered() {
        super.onJsRendered();
        if (mRegularPoll != null) {
            mRegularPoll.setForceReveal();
        }
    }

}
