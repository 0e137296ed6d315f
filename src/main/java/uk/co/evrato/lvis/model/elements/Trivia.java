package uk.co.evrato.lvis.model.elements;

import uk.co.evrato.lvis.model.elements.base.Quiz;

/**
 * A trivia question: a quiz whose correct option is revealed.
 */
public class Trivia extends Quiz {
}
