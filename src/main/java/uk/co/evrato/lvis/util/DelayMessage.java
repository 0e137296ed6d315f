/*
 * Carries one queued item for DelayMessageQueue. It holds either a whole Message, or a class name
 * with a Poll. When a message is present it takes precedence: its klass is used for routing and it
 * is dispatched as a message.
 */
package uk.co.evrato.lvis.util;

import uk.co.evrato.enmasse.model.Message;
import uk.co.evrato.enmasse.model.Poll;

public class DelayMessage {
    private String klass;
    private Poll poll;
    private Message message;

    /**
     * Poll form: klass selects which poll time the queue waits for and shifts.
     */
    public DelayMessage(String klass, Poll poll) {
        this.klass = klass;
        this.poll = poll;
    }

    public DelayMessage(Message message) {
        this.message = message;
    }

    public String getKlass() {
        return klass;
    }

    public Poll getPoll() {
        return poll;
    }

    public Message getMessage() {
        return message;
    }

    public void setPoll(Poll poll) {
        this.poll = poll;
    }

    public void setMessage(Message message) {
        this.message = message;
    }

    @Override
    public String toString() {
        // Shows the message's klass when there is one, else the poll klass.
        return "DelayMessage " + (message != null ? message.getKlass() : klass);
    }
}
