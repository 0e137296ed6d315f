/*
 * Adds only getFade to Diametric, delegating to the inherited data field rather than storing a
 * fade of its own.
 */
package uk.co.evrato.lvis.model.elements;

import uk.co.evrato.lvis.model.elements.base.Diametric;
import uk.co.evrato.lvis.model.elements.interfaces.Fadeable;

/**
 * An emoting poll ("emo"): a diametric poll whose counters end with a fade value.
 */
public class EmotingPoll extends Diametric implements Fadeable {

    @Override
    public int getFade() {
        return data.getFade();
    }
}
