/*
 * Decides whether poll results may be shown, from the reveal mode, whether the user has voted and
 * whether voting has stopped. manual and event_end always return true here. close waits for the
 * vote to stop. vote opens after the user's own vote or the stop. never and any unknown mode
 * return false.
 */
package uk.co.evrato.lvis.util;

public class RevealHelper {

    public static boolean areResultsRevealed(final String revealResultsMode, final boolean hasUserVoted, final boolean isVoteStopped)
    {
        boolean hasResults = false;
        // A null mode throws NullPointerException, as a switch on a String does.
        switch (revealResultsMode) {
            case "manual":
                hasResults = true;
                break;
            case "event_end":
                hasResults = true;
                break;
            case "close":
                hasResults = isVoteStopped;
                break;
            case "vote":
                hasResults = hasUserVoted || isVoteStopped;
                break;
            case "never":
                hasResults = false;
                break;
            default:
                hasResults = false;
                break;
        }
        return hasResults;
    }
}
