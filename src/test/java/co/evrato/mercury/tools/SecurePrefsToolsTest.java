/*
 * Checks that SecurePrefsTools keeps values in the plain preferences as encrypted text, read here
 * through PrefsTools, and that altered stored text does not decrypt.
 */
package co.evrato.mercury.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecurePrefsToolsTest {

    @Before
    public void setUp() {
        // The secure store needs the application context before any read or write.
        SecurePrefsTools.setAppContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void aValueIsStoredEncryptedAndReadBackPlain() {
        SecurePrefsTools.writeString("key_registration_ticket", "ticket-42");
        String stored = PrefsTools.readString("key_registration_ticket");
        assertFalse(stored.contains("ticket-42"));
        assertEquals("ticket-42", SecurePrefsTools.readString("key_registration_ticket"));
    }

    @Test
    public void aChangedCipherTextIsNotDecrypted() {
        SecurePrefsTools.writeString("key", "secret");
        String stored = PrefsTools.readString("key");
        String[] parts = stored.split(":");
        // The stored form has three colon-separated parts; flipping the first character of the
        // third part changes the cipher text but keeps the format.
        String changed = parts[0] + ":" + parts[1] + ":" + (parts[2].startsWith("A") ? "B" : "A") + parts[2].substring(1);
        PrefsTools.writeString("key", changed);
        // A value that does not decrypt comes back as the stored text, not as the original secret.
        assertEquals(changed, SecurePrefsTools.readString("key"));
    }
}
