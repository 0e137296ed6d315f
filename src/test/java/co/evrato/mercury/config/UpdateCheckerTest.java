/*
 * Checks how checkForUpdate places an installed version against a minimum and a recommended
 * version, with the versions given as dotted strings.
 */
package co.evrato.mercury.config;

import static co.evrato.mercury.config.UpdateChecker.UpdateStatus.MUST_UPDATE;
import static co.evrato.mercury.config.UpdateChecker.UpdateStatus.SHOULD_UPDATE;
import static co.evrato.mercury.config.UpdateChecker.UpdateStatus.UP_TO_DATE;
import static co.evrato.mercury.config.UpdateChecker.checkForUpdate;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {

    @Test
    public void belowTheMinimumMustUpdateAndBelowTheRecommendedShould() {
        assertEquals(MUST_UPDATE, checkForUpdate("3.1.9", "3.2.0", "4.0"));
        assertEquals(SHOULD_UPDATE, checkForUpdate("3.2.0", "3.2.0", "3.10.0"));
        // 3.10.0 is above 3.9.9, so parts compare as numbers and not as text; "3.2" also matches
        // the three-part minimum.
        assertEquals(UP_TO_DATE, checkForUpdate("3.10.0", "3.2", "3.9.9"));
    }

    @Test
    public void missingVersionsAskForNothing() {
        // An empty minimum or recommended version asks for nothing, while a set recommendation
        // still applies.
        assertEquals(UP_TO_DATE, checkForUpdate("1.0", "", ""));
        assertEquals(SHOULD_UPDATE, checkForUpdate("1.0", "", "1.0.1"));
    }
}
