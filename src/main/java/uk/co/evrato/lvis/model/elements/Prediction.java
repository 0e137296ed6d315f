package uk.co.evrato.lvis.model.elements;

import uk.co.evrato.lvis.model.elements.base.Quiz;

/**
 * A prediction: a quiz whose correct option is revealed once it is known.
 */
public class Prediction extends Quiz {
}
