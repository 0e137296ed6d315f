/*
 * Holds one vote contestant; the image URL is passed through UrlTools.fixUrl when it is set.
 */
package co.evrato.fancompanion.model;

import co.evrato.mercury.tools.UrlTools;

/**
 * A contestant of the vote.
 */
public class Contestant {
    public int id;
    public String name;
    public int displayOrder;
    public boolean eligibleForVote;
    public String extra;
    private String imageUrl;

    public void setImageUrl(String imageUrl) {
        // getImageUrl returns fixUrl's result, not the argument as given; until this is called it
        // returns null.
        this.imageUrl = UrlTools.fixUrl(imageUrl);
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
