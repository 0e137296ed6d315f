/*
 * Callbacks an Enmasse user implements; onScheduleReinit passes the coming wait in milliseconds,
 * and onInit's flag marks whether it is a reinit.
 */
package uk.co.evrato.enmasse;

import uk.co.evrato.enmasse.model.Message;
import uk.co.evrato.enmasse.model.Poll;

/**
 * What Enmasse tells its user: the session is (re)initialised, a retry is scheduled, a message
 * Enmasse does not handle itself arrived, or a poll was announced.
 */
public interface EnmasseObserver {
    void onInit(boolean reinit);

    void onScheduleReinit(long backoffMillis);

    void onMessageReceived(Message message);

    void onPollCreated(Poll poll);
}
