/*
 * Holds one poll question's text, picture and answer settings, plus its Answer list, as plain
 * public fields.
 */
package co.evrato.fancompanion.model;

import java.util.List;

/**
 * A question of a poll, with its answers in display order.
 */
public class Question {
    public int id;
    public String text;
    public String subtext;
    public String featureImage;
    public int numberOfAnswers;
    public boolean exactAnswers;
    public int displayOrder;
    public boolean imagesOnly;
    public List<Answer> answers;
}
