/*
 * Shows the "Music" React component and can stack copies of itself as child fragments. newInstance
 * stores an auto-start flag in the arguments. onCreateView wraps the root view in a FrameLayout
 * with a fixed id and starts React only when that flag is set; otherwise a caller must call start
 * once the view exists. The launch payload combines a playlists URL from the LViS assets, a route
 * taken from ARG_DATA, the tablet flag, app settings and the app-specific options.
 * openChildFragment adds an auto-starting child into that frame, opened at the route it is given.
 */
package co.evrato.mercury.react.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import co.evrato.mercury.lvisbindings.AppSettings;
import co.evrato.mercury.react.core.ReactFragment;
import co.evrato.mercuryreact.R;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

import uk.co.evrato.lvis.core.LViS;

public class AppleMusicFragment extends ReactFragment {

    private boolean isTablet;

    public AppleMusicFragment() {
    }

    public static AppleMusicFragment newInstance(boolean autoStart) {
        AppleMusicFragment fragment = new AppleMusicFragment();
        // The initial capacity of 1 covers ARG_AUTO_START; setData may add ARG_DATA later.
        Bundle bundle = new Bundle(1);
        bundle.putBoolean("ARG_AUTO_START", autoStart);
        fragment.setArguments(bundle);
        return fragment;
    }

    public void setIsTablet(boolean isTablet) {
        this.isTablet = isTablet;
    }

    /**
     * Kept in the arguments, as autoStart is, so a recreated child opens the same route.
     */
    public void setData(String data) {
        // Needs arguments to exist, so call it on instances made by newInstance. A fragment built
        // with the plain constructor has no arguments, and this call throws NullPointerException.
        getArguments().putString("ARG_DATA", data);
    }

    @Override
    protected String getMainComponentName() {
        return "Music";
    }

    @Override
    protected Bundle getLaunchOptions() {
        Bundle bundle = new Bundle();
        // buildMusicOptions always returns a new object, so the null fallback below does not come
        // into play for this class.
        JsonObject startingOptions = buildMusicOptions();
        if(startingOptions == null)
            startingOptions = new JsonObject();

        // JsonObject.add replaces an existing member. App-specific options come last, so they can
        // override is_tablet, app_setup, music_url or uri.
        try {
            startingOptions.addProperty("is_tablet", isTablet);
            startingOptions.add("app_setup", AppSettings.getSettings());

            for (Map.Entry<String, JsonElement> entry : getAppSpecificOptions().entrySet()) {
                startingOptions.add(entry.getKey(), entry.getValue());
            }

        } catch (Exception e) {
            // If a step fails, the properties already added stay and the payload is still sent.
            e.printStackTrace();
        }

        bundle.putString("payload", startingOptions.toString());

        return bundle;
    }

    private JsonObject buildMusicOptions() {
        String musicUrl = "";
        // When LViS has no assets, music_url is sent as an empty string.
        if(LViS.getInstance().getAssets() != null) {
            JsonArray assets = LViS.getInstance().getAssets().get("music-tracker").getAsJsonArray();
            // Each element is cast to JsonObject. If several assets are named "playlists", the
            // last one wins.
            for (JsonElement element : assets) {
                JsonObject asset = (JsonObject) element;
                if (asset.get("name").getAsString().equals("playlists"))
                    musicUrl = asset.get("data").getAsString();
            }
        }

        JsonObject payload = new JsonObject();
        payload.addProperty("music_url", musicUrl);
        String dataUri = getArguments() != null ? getArguments().getString("ARG_DATA") : null;
        // With no ARG_DATA the route defaults to "/music". For example,
        // openChildFragment("/music/album") gives the child the uri "/music/album".
        payload.addProperty("uri", dataUri == null ? "/music" : dataUri);

        return payload;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(getActivity());
        // The fixed id gives openChildFragment a container to add child fragments into.
        frame.setId(R.id.apple_music_res_id);

        try {
            mReactRootView = createRootView();
            // Always white here, because this override replaces the base onCreateView and ignores
            // rootViewColor.
            mReactRootView.setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.white));
            frame.addView(mReactRootView);
            // getBoolean defaults to false, so a fragment without arguments waits for an explicit
            // start().
            if(getArguments()!=null && getArguments().getBoolean("ARG_AUTO_START",false) ) {
                start();
            }

        } catch (Exception e) {
            e.printStackTrace();
            getActivity().finish();
            frame.addView(new View(getActivity()));
        }

        return frame;
    }

    public void start() {
        // Does nothing when detached or when no instance exists. It uses mReactRootView, so it
        // must run after onCreateView.
        if(getReactNativeHost() != null && getReactNativeHost().hasInstance())
            mReactRootView.startReactApplication(getReactNativeHost().getReactInstanceManager(), getMainComponentName(), getLaunchOptions());
    }

    public void openChildFragment(String data) {
        FragmentTransaction frameTransaction = getChildFragmentManager().beginTransaction();
        frameTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        // The child auto-starts because its own onCreateView runs after this transaction commits.
        // setData must come after newInstance so that the arguments exist.
        AppleMusicFragment fragment = AppleMusicFragment.newInstance(true);
        fragment.setData(data);
        frameTransaction.add(R.id.apple_music_res_id, fragment, AppleMusicFragment.class.getSimpleName());
        // The back-stack entry lets a back press remove the child with a fade and show the
        // parent's view underneath again.
        frameTransaction.addToBackStack(null);
        frameTransaction.commit();
    }
}
