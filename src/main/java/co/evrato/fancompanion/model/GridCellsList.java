package co.evrato.fancompanion.model;

import java.util.ArrayList;

/**
 * The grid's cells, in the order shown.
 */
public class GridCellsList<E> extends ArrayList<E> {
}
