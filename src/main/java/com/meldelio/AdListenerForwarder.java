/*
 * Each ad callback builds a Notification named after itself, passes it to
 * Meldelio.evaluateNotification, and then calls the same method on the wrapped listener with the
 * original arguments.
 */
package com.meldelio;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;

// Reports each ad event to Meldelio, then passes it on to the wrapped listener.
public final class AdListenerForwarder implements AdListener {
    /**
     * Null is allowed, and then each callback only reports the event.
     */
    private AdListener delegate;

    public AdListenerForwarder(AdListener adListener) {
        delegate = adListener;
    }

    @Override
    public final void onDismissScreen(Ad ad) {
        // The report comes first, so it is still made if the wrapped listener throws.
        Meldelio.evaluateNotification(new Notification("onDismissScreen"));
        if (delegate != null) {
            delegate.onDismissScreen(ad);
        }
    }

    @Override
    public final void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
        // Only the event name is reported, and the error code reaches the wrapped listener alone.
        Meldelio.evaluateNotification(new Notification("onFailedToReceiveAd"));
        if (delegate != null) {
            delegate.onFailedToReceiveAd(ad, errorCode);
        }
    }

    @Override
    public final void onLeaveApplication(Ad ad) {
        Meldelio.evaluateNotification(new Notification("onLeaveApplication"));
        if (delegate != null) {
            delegate.onLeaveApplication(ad);
        }
    }

    @Override
    public final void onPresentScreen(Ad ad) {
        Meldelio.evaluateNotification(new Notification("onPresentScreen"));
        if (delegate != null) {
            delegate.onPresentScreen(ad);
        }
    }

    @Override
    public final void onReceiveAd(Ad ad) {
        Meldelio.evaluateNotification(new Notification("onReceiveAd"));
        if (delegate != null) {
            delegate.onReceiveAd(ad);
        }
    }
}
