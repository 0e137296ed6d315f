/*
 * A poll holder: its id, its place in display order and its questions.
 */
package co.evrato.fancompanion.model;

import java.util.List;

/**
 * A poll of the voting service, with its questions in display order.
 */
public class Poll {
    public int id;
    public int displayOrder;
    public List<Question> questions;
}
