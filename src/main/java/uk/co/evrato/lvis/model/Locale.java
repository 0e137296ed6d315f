/*
 * "default" is a Java keyword, so SerializedName maps that JSON key onto isDefault, which stays
 * false when the key is absent.
 */
package uk.co.evrato.lvis.model;

import com.google.gson.annotations.SerializedName;

/**
 * One of the project's languages; its code keys the language maps of settings and elements.
 */
public class Locale {
    private String language;
    @SerializedName("default")
    private boolean isDefault;

    public boolean isDefault() {
        return isDefault;
    }

    public String getLanguage() {
        return language;
    }
}
