/*
 * Shows the "Leaderboard" React component through the inherited onCreateView. Its launch payload
 * carries identity fields taken from the current social login and the Enmasse session, plus the
 * overall-leaderboard URL. The tablet flag, app settings and the app-specific options are added to
 * that, and the whole object is serialised under "payload".
 */
package co.evrato.mercury.react.ui;

import android.os.Bundle;

import co.evrato.mercury.lvisbindings.AppSettings;
import co.evrato.mercury.lvisbindings.Leaderboard;
import co.evrato.mercury.react.core.ReactFragment;
import co.evrato.mercury.social.User;

import com.facebook.AccessToken;
import com.facebook.Profile;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

import uk.co.evrato.enmasse.core.Enmasse;

public class LeaderboardFragment extends ReactFragment {

    private boolean isTablet;

    public LeaderboardFragment() {
    }

    public void setIsTablet(boolean isTablet) {
        this.isTablet = isTablet;
    }

    @Override
    protected String getMainComponentName() {
        return "Leaderboard";
    }

    @Override
    protected Bundle getLaunchOptions() {
        Bundle bundle = new Bundle();
        // The version in this class never returns null, but an override might; the fallback covers
        // that case.
        JsonObject startingOptions = getSpecificLaunchOptions();

        if(startingOptions == null)
            startingOptions = new JsonObject();

        try {
            startingOptions.addProperty("is_tablet", isTablet);
            startingOptions.add("app_setup", AppSettings.getSettings());

            for (Map.Entry<String, JsonElement> entry : getAppSpecificOptions().entrySet()) {
                startingOptions.add(entry.getKey(), entry.getValue());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        bundle.putString("payload", startingOptions.toString());

        return bundle;
    }

    protected JsonObject getSpecificLaunchOptions() {
        String fbAccessToken = "";
        String privateUserId = "";
        String publicUserId = "";
        String authSystem = "";
        String privateToken = Enmasse.getInstance().getSessionId();
        // For example, endpoint E and project U give "E/api/projects/U/leaderboards/overall/".
        String baseUrl = Leaderboard.readEndpoint + "/api/projects/" + Leaderboard.lvisProjectUuid + "/leaderboards/overall/";

        // Facebook is checked first, so it wins when both logins are authorised. Only this branch
        // fills access_token.
        if (User.getCurrentUser().isFacebookAuthorised()) {
            fbAccessToken = AccessToken.getCurrentAccessToken().getToken();
            // Without a current profile, the public id falls back to privateUserId, which is still
            // empty at this point.
            publicUserId = Profile.getCurrentProfile() != null ? Profile.getCurrentProfile().getId() : privateUserId;
            authSystem = "fb";
        }
        else if (User.getCurrentUser().isTwitterAuthorised()) {
            // For Twitter the cached user's numeric id is sent as a string, and access_token stays
            // empty.
            publicUserId = String.valueOf(User.getCurrentUser().getCachedTwitterUser().getId());
            authSystem = "tw";
        }
        else {
            // With neither login, the public id and login system are sent as empty strings.
            privateUserId = publicUserId = authSystem = "";
        }

        JsonObject launchParams = new JsonObject();
        launchParams.addProperty("access_token", fbAccessToken);
        // private_user_id carries the Enmasse session id read above.
        launchParams.addProperty("private_user_id", privateToken);
        launchParams.addProperty("public_user_id", publicUserId);
        launchParams.addProperty("login_system", authSystem);
        launchParams.addProperty("base_url", baseUrl);

        return launchParams;
    }
}
