/*
 * vote takes option indexes and vote counts as two arrays and reports the outcome as a boolean.
 */
package uk.co.evrato.lvis.model.elements.interfaces;

/**
 * An element that takes several options, each with a number of votes, in one vote.
 */
public interface MultiVotable {
    int getMaxNumberOfVotes();

    boolean vote(int[] votedOptionsIndexes, int[] votes);
}
