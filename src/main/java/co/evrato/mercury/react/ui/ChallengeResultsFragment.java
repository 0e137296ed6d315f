/*
 * Shows the "ChallengeResults" React component on a black background inside a FrameLayout. It
 * starts the component right away in onCreateView when the host has an instance. The launch
 * payload carries the tablet flag, app settings and the app-specific options, serialised under
 * "payload".
 */
package co.evrato.mercury.react.ui;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import co.evrato.mercury.lvisbindings.AppSettings;
import co.evrato.mercury.react.core.ReactFragment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

public class ChallengeResultsFragment extends ReactFragment {

    private boolean isTablet;

    public ChallengeResultsFragment() {
    }

    /**
     * Sets no arguments. Call setIsTablet before the view is created, because getLaunchOptions
     * reads the flag when the component starts.
     */
    public static ChallengeResultsFragment newInstance() {
        return new ChallengeResultsFragment();
    }

    public void setIsTablet(boolean isTablet) {
        this.isTablet = isTablet;
    }

    @Override
    protected String getMainComponentName() {
        return "ChallengeResults";
    }

    @Override
    protected Bundle getLaunchOptions() {
        Bundle bundle = new Bundle();
        // getOptionsOverride returns null, so the payload always starts from an empty object.
        JsonObject startingOptions = getOptionsOverride();
        if(startingOptions == null)
            startingOptions = new JsonObject();

        try {
            startingOptions.addProperty("is_tablet", isTablet);
            startingOptions.add("app_setup", AppSettings.getSettings());

            // Added last, so app-specific entries replace is_tablet or app_setup when their keys
            // match.
            for (Map.Entry<String, JsonElement> entry : getAppSpecificOptions().entrySet()) {
                startingOptions.add(entry.getKey(), entry.getValue());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        bundle.putString("payload", startingOptions.toString());

        return bundle;
    }

    private JsonObject getOptionsOverride() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(getActivity());

        try {
            mReactRootView = createRootView();
            // Black, set directly rather than from rootViewColor.
            mReactRootView.setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.black));
            frame.addView(mReactRootView);

            // Without an instance the root view stays empty, and this class has no method that
            // starts it later.
            if(getReactNativeHost() != null && getReactNativeHost().hasInstance())
                mReactRootView.startReactApplication(getReactNativeHost().getReactInstanceManager(), getMainComponentName(), getLaunchOptions());

        } catch (Exception e) {
            // After finishing the activity, an empty View is added so the frame can still be
            // returned.
            e.printStackTrace();
            getActivity().finish();
            frame.addView(new View(getActivity()));
        }

        return frame;
    }
}
