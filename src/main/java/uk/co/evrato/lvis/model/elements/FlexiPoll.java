package uk.co.evrato.lvis.model.elements;

/**
 * A poll of type "poll": a regular poll.
 */
public class FlexiPoll extends RegularPoll {
}
