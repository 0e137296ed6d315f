/*
 * Base of every element, holding its id and timestamps. Two elements are equal when they have the
 * same id and exactly the same class, and the hash is built from the id alone.
 */
package uk.co.evrato.lvis.model.elements.base;

import uk.co.evrato.lvis.core.LViS;

public abstract class Element {
    protected static final String TAG = LViS.TAG;

    protected long id;
    protected long published_at;
    protected long updated_at;

    public long getId() {
        return id;
    }

    public long getPublishedAt() {
        return published_at;
    }

    public long getUpdatedAt() {
        return updated_at;
    }

    /**
     * Only updated_at is copied, while id and published_at keep their values.
     */
    public void update(Element element) {
        updated_at = element.getUpdatedAt();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Element element = (Element) o;
        return id == element.id;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits: for an id of (1L<<32)|5, the hash is 5^1 = 4.
        return (int) (id ^ (id >>> 32));
    }
}
