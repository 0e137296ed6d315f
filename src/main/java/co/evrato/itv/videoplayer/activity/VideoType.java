/*
 * Slots in play order. hasNext is false only for PostRollAd, and next returns the following
 * constant.
 */
package co.evrato.itv.videoplayer.activity;

import java.io.Serializable;

public enum VideoType implements Serializable {
    PreRollAd, PreSponsorAd, Content, PostSponsorAd, PostRollAd;

    public boolean hasNext() {
        return this.ordinal() < values().length - 1;
    }

    public VideoType next() {
        return values()[this.ordinal() + 1];
    }
}
