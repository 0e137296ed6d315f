/*
 * Static helpers that pass the session id and sign-in details straight to the shared Enmasse
 * instance, logging the user id and timestamp.
 */
package uk.co.evrato.lvis.core;

import uk.co.evrato.enmasse.core.Enmasse;
import uk.co.evrato.enmasse.util.ELog;

public class User {

    public static String getSessionId() {
        return Enmasse.getInstance().getSessionId();
    }

    public static void signIn(String userId, long time, String signature) {
        ELog.d(LViS.TAG, "signIn userId=" + userId +
                " timestamp=" + time);
        Enmasse.getInstance().signIn(userId, time, signature);
    }
}
