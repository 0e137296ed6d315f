/*
 * Holds a local Started/Stopped state for a frame: setState records the new value and tells the
 * single registered callback, and getState returns it without reading any value from poll data.
 */
package uk.co.evrato.lvis.model.elements;

import uk.co.evrato.enmasse.util.ELog;
import uk.co.evrato.lvis.model.elements.base.Frame;

public class Data extends Frame {
    public enum State {
        Started, Stopped
    }

    public interface Callback {
        void onStateChanged(State state);
    }

    private State mState = State.Started;
    private Callback mCallback;

    public void registerCallback(Callback callback) {
        mCallback = callback;
    }

    public void setState(State state) {
        ELog.d(TAG, "Data=" + id + " setState " + state);

        mState = state;

        if (mCallback != null) {
            mCallback.onStateChanged(mState);
        }
    }

    public State getState() {
        return mState;
    }
}
