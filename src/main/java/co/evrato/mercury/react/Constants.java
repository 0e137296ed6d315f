/*
 * Holds the preferences key under which the IDs of shown tips are stored.
 */
package co.evrato.mercury.react;

public class Constants {

    public static final String KEY_SHOWN_TIPS = "key_shown_tips";
}
