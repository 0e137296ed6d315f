/*
 * A vote screen that adds nothing to the PollFragment it extends.
 */
package co.evrato.fancompanion.ui.navigation.vote;

public class VoteFragment extends PollFragment{
}
