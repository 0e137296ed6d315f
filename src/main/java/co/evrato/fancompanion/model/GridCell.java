/*
 * Pairs a grid element with its event and layout type. It forwards views and reactions to
 * ContentTracker and caches the user's reaction after the first lookup. Equality and hashing
 * ignore the layout type, so a cell can be found in a list whatever shape it was given.
 */
package co.evrato.fancompanion.model;

import co.evrato.mercury.lvisbindings.ContentTracker;
import uk.co.evrato.lvis.model.Event;
import uk.co.evrato.lvis.model.elements.base.Element;

/**
 * One cell of the grid: an element of an event, shown as a hero, a rectangle or a square. Two
 * cells are equal when they show the same element of the same event, whatever their type.
 */
public class GridCell {

    public enum Type {
        Hero, Rectangle, Square
    }

    private final Type type;
    private final Event event;
    private final Element element;
    /**
     * -2 marks "not fetched yet", distinct from the -1 that means no reaction.
     */
    private int reaction = -2;

    public GridCell(Type type, Event event, Element element) {
        this.type = type;
        this.event = event;
        this.element = element;
    }

    public Type getType() {
        return type;
    }

    public Event getEvent() {
        return event;
    }

    public Element getElement() {
        return element;
    }

    /**
     * Marks the element viewed, locally and at the content tracker.
     */
    public void view() {
        ContentTracker.view(event.getId(), element.getId());
    }

    /**
     * The user's reaction to the element, -1 for none.
     */
    public int getReaction() {
        // Looks the reaction up only while the value is still -2, then serves the cached one.
        if (reaction == -2)
            reaction = ContentTracker.getReaction(element.getId());
        return reaction;
    }

    public void reaction(int reactionSet, int newReaction, int prevReaction) {
        // Updates the cache before sending, so the next getReaction reflects the change without a
        // lookup.
        reaction = newReaction;
        ContentTracker.sendReaction(event.getId(), element.getId(), reactionSet, newReaction, prevReaction);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof GridCell))
            return false;
        GridCell other = (GridCell) o;
        // Events are compared by id, not identity; a null event equals only another null event.
        return element.equals(other.element) && (event == null ? other.event == null
                : other.event != null && event.getId().equals(other.event.getId()));
    }

    @Override
    public int hashCode() {
        // Uses only the element, which keeps equal cells hashing alike, since equal cells always
        // have equal elements.
        return element.hashCode();
    }

    @Override
    public String toString() {
        return "GridCell{" + type + ", event=" + (event != null ? event.getId() : null) + ", element=" + element.getId() + "}";
    }
}
