/*
 * Names the VAST tracking events. VASTProcessor matches attributes with valueOf, so each name must
 * match the attribute text exactly, case included.
 */
package co.evrato.itv.videoplayer.vast.model;

/**
 * The VAST tracking events, named as the event attribute of a Tracking element writes them.
 */
public enum TRACKING_EVENTS_TYPE {
    creativeView, start, firstQuartile, midpoint, thirdQuartile, complete, mute, unmute, pause, rewind, resume,
    fullscreen, exitFullscreen, expand, collapse, acceptInvitation, close, skip, progress
}
