package uk.co.evrato.lvis.model.elements;

import uk.co.evrato.lvis.model.elements.base.Diametric;

/**
 * A swing poll ("dpoll"): a diametric poll.
 */
public class SwingPoll extends Diametric {
}
