/*
 * setForceReveal takes no argument, so through this interface forcing can only be switched on,
 * never off.
 */
package uk.co.evrato.lvis.model.elements.interfaces;

/**
 * An element whose results are shown only as its reveal mode allows, or when forced.
 */
public interface Revealable {
    String getRevealResultsMode();

    boolean areResultsRevealed();

    void setForceReveal();
}
