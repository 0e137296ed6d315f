/*
 * Lets callers read the fade without knowing the element's concrete class.
 */
package uk.co.evrato.lvis.model.elements.interfaces;

/**
 * An element whose counters end with a fade value.
 */
public interface Fadeable {
    int getFade();
}
