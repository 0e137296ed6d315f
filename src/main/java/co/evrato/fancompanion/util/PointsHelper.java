/*
 * Keeps per-user progress in preferences through PrefsTools: a set of ids of elements that have
 * earned points, plus an interaction count and a points total for each event, stored as decimal
 * strings. The increase methods read a value, add to it and write it back, and the get methods
 * read the same keys, taking a missing or empty value as zero. getStars turns an interaction count
 * into a star level from 0 to 5, using thresholds from AppSettings.
 */
package co.evrato.fancompanion.util;

import android.text.TextUtils;

import co.evrato.mercury.MLog;
import co.evrato.mercury.lvisbindings.AppSettings;
import co.evrato.mercury.tools.PrefsTools;

import java.util.Set;

import uk.co.evrato.lvis.model.Event;
import uk.co.evrato.lvis.model.elements.base.Element;

public class PointsHelper {

    private static final String logTag = PointsHelper.class.getSimpleName();

    /**
     * Ids are stored as strings in the set under key_elements_with_points. The set is written back
     * only when the id is new, so repeat calls leave preferences unchanged.
     */
    public static void markElementHasPoints(Element element) {
        if (element != null) {
            Set<String> elementsWithPoints = PrefsTools.readSet("key_elements_with_points");

            if (!elementsWithPoints.contains(String.valueOf(element.getId()))) {
                elementsWithPoints.add(String.valueOf(element.getId()));
                PrefsTools.writeSet("key_elements_with_points", elementsWithPoints);
            }
        }
    }

    public static boolean isElementHasPoints(Element element) {
        if (element != null) {
            return PrefsTools.readSet("key_elements_with_points").contains(String.valueOf(element.getId()));
        } else {
            return false;
        }
    }

    /**
     * The count is kept under the bare event id as its key, apart from the "<id>_points" key used
     * for points. Example: a stored "2" becomes "3".
     */
    public static void increaseInteractions(Event event) {
        MLog.d(logTag, "increaseInteractions event=" + event);
        if (event != null) {
            String eventIdStr = String.valueOf(event.getId());
            String interactionsStr = PrefsTools.readString(eventIdStr);
            int interactions = 0;
            if (!TextUtils.isEmpty(interactionsStr)) {
                interactions = Integer.valueOf(interactionsStr);
            }
            interactions++;
            PrefsTools.writeString(eventIdStr, String.valueOf(interactions));
            MLog.d(logTag, "increaseInteractions interactions=" + interactions);
        }
    }

    public static int getInteractions(Event event) {
        int interactions = 0;
        if (event != null) {
            String eventIdStr = String.valueOf(event.getId());
            String interactionsStr = PrefsTools.readString(eventIdStr);
            if (!TextUtils.isEmpty(interactionsStr)) {
                interactions = Integer.valueOf(interactionsStr);
            }
        }
        return interactions;
    }

    /**
     * Tries levels from 5 down to 1 and returns the first one whose threshold is met, so the
     * highest level reached wins. passToReact counts one extra interaction. Example: with 4
     * interactions, passToReact true, level 3 needing 5 and levels 4 and 5 needing more, the
     * result is 3. If no threshold is met, the result is 0.
     */
    public static int getStars(int interactions, boolean passToReact) {
        int stars = 0;
        for (int i = 5; i > 0; i--) {
            int interactionsTemp = interactions + (passToReact ? 1 : 0);
            int interactionsToGetStars = AppSettings.getNumberOfInteractionsToGetStars(i);
            if (interactionsTemp >= interactionsToGetStars) {
                stars = i;
                break;
            }
        }
        return stars;
    }

    public static void increasePoints(Event event, int points) {
        if (event != null) {
            String eventIdStr = event.getId() + "_points";
            String pointsStr = PrefsTools.readString(eventIdStr);
            int currentPoints = 0;
            if (!TextUtils.isEmpty(pointsStr)) {
                currentPoints = Integer.valueOf(pointsStr);
            }
            currentPoints += points;
            PrefsTools.writeString(eventIdStr, String.valueOf(currentPoints));
        }
    }

    public static int getPoints(Event event) {
        int points = 0;
        if (event != null) {
            String eventIdStr = event.getId() + "_points";
            String pointsStr = PrefsTools.readString(eventIdStr);
            if (!TextUtils.isEmpty(pointsStr)) {
                points = Integer.valueOf(pointsStr);
            }
        }
        return points;
    }

}
