/*
 * A plain data holder for one answer of a poll question, including its picture URL.
 */
package co.evrato.fancompanion.model;

/**
 * An answer of a question.
 */
public class Answer {
    public int id;
    public String text;
    public int displayOrder;
    public String answersPicURL;
}
