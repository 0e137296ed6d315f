/*
 * Keeps a running score per project in preferences, posts it to a leaderboard service and fetches
 * a user's record from it. init must run first: it stores the project id and the read and write
 * endpoint bases from the "leaderboard" assets, and every URL here is built from those statics.
 * Scoring flows from increaseUserPointsBy to sendPoints, which for an authorised user fetches the
 * profile and then posts at once or after a random delay, with HTTP work on a ThreadTools worker.
 */
package co.evrato.mercury.lvisbindings;

import android.text.TextUtils;

import co.evrato.mercury.social.User;
import co.evrato.mercury.tools.HttpTools;
import co.evrato.mercury.tools.PrefsTools;
import co.evrato.mercury.tools.ThreadTools;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

import uk.co.evrato.enmasse.core.Enmasse;
import uk.co.evrato.lvis.core.LViS;

public class Leaderboard {

    private static final String TAG = Leaderboard.class.getSimpleName();

    public static final String KEY_LEADERBOARD_SCORE = "key_leaderboard_score";

    /**
     * Set by init and null until then.
     */
    public static String lvisProjectUuid;
    public static String readEndpoint;
    public static String writeEndpoint;

    private Leaderboard(){}

    public static void init(){
        lvisProjectUuid = LViS.getInstance().getProjectUuid();

        if (LViS.getInstance().getAssets()!=null){
            if (LViS.getInstance().getAssets().has("leaderboard")) {
                JsonArray array = LViS.getInstance().getAssets().get("leaderboard").getAsJsonArray();
                for (JsonElement elem : array) {
                    JsonObject obj = (JsonObject) elem;
                    // Entries are matched by their "name"; a later entry with the same name
                    // overwrites an earlier one.
                    if (obj.get("name").getAsString().equals("read_endpoint")){
                        readEndpoint = obj.get("data").getAsString();
                    }
                    if (obj.get("name").getAsString().equals("write_endpoint")){
                        writeEndpoint = obj.get("data").getAsString();
                    }
                }
            }
        }

    }

    /**
     * The key includes the project id, so each project keeps its own total. Example: stored "40"
     * plus 10 writes "50" and sends 50, the cumulative total rather than the increment. The local
     * total grows even when nothing is sent.
     */
    public static void increaseUserPointsBy(int points, final Observer observer, boolean forceNow){
        String scoreString = PrefsTools.readString(KEY_LEADERBOARD_SCORE + "/" + lvisProjectUuid);

        int score = !TextUtils.isEmpty(scoreString) ?Integer.valueOf(scoreString) : 0;
        score += points;
        PrefsTools.writeString(KEY_LEADERBOARD_SCORE + "/" + lvisProjectUuid, String.valueOf(score));

        sendPoints(score, observer, forceNow);
    }

    /**
     * Nothing is sent unless the user is authorised. Profile data is read as a String array of
     * public id then name, and null data skips sending. Without forceNow the post goes through
     * runWithRandomDelay with 20.
     */
    public static void sendPoints(final int score, final Observer observer, final boolean forceNow){
        if (User.getCurrentUser().isAuthorised()){
            User.getCurrentUser().getProfile(new Observer() {
                @Override
                public void update(Observable observable, Object data) {
                    if (data!=null){
                        final String publicId = ((String[])data)[0];
                        final String name = ((String[])data)[1];
                        if (forceNow){
                            postScore(name, publicId, score, observer);
                        }else{
                            ThreadTools.runWithRandomDelay(new Runnable() {
                                @Override
                                public void run() {
                                    postScore(name, publicId, score, observer);
                                }
                            }, 20);
                        }
                    }
                }
            });
        }
    }

    /**
     * The observer is notified with null only after the request returns without an exception;
     * failures are just printed.
     */
    private static void postScore(final String username, final String publicId, final int points, final Observer observer){
        ThreadTools.getWorker().execute(new Runnable() {
            @Override
            public void run() {
                String url = writeEndpoint + "/api/projects/" + lvisProjectUuid + "/leaderboards/overall/records";
                String userId = Enmasse.getInstance().getSessionId();
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("user_id", userId);
                    obj.put("value", points);
                    obj.put("name", username);
                    obj.put("public_id", publicId);
                    HttpTools.httpPostFile(url, obj.toString());
                    if (observer!=null){
                        observer.update(null, null);
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Passes the parsed JSONObject to the observer on the worker thread; if the request or parsing
     * throws, the observer is not called.
     */
    public static void getUserRank(final String userPrivateId, final Observer observer){
        ThreadTools.getWorker().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = readEndpoint + "/api/projects/" + lvisProjectUuid + "/leaderboards/overall/records/" + userPrivateId;
                    String data = HttpTools.httpGet(url);
                    JSONObject result = new JSONObject(data);
                    observer.update(null, result);
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        });
    }
}
