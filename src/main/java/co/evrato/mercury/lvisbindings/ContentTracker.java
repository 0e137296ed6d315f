/*
 * Records which content elements the user has viewed and how they reacted, keeps those choices in
 * local preferences, and reports them to a remote tracking service whose base address comes from
 * the LViS assets. All network work runs on one shared single-thread executor, so views,
 * reactions, fetches and cache refreshes from this class run one at a time in the order they were
 * submitted. Reaction totals per event are held in an in-memory cache. getReactionsResults reads
 * that cache and queues a rebuild at most once per UPDATE_REACTIONS_FREQUENCY_SECONDS, and
 * cacheObserver is told when new data lands. init replaces the default interval with an app
 * setting when that setting parses as an integer.
 */
package co.evrato.mercury.lvisbindings;

import android.text.TextUtils;

import co.evrato.mercury.MLog;
import co.evrato.mercury.tools.HttpTools;
import co.evrato.mercury.tools.PrefsTools;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.evrato.enmasse.core.Enmasse;
import uk.co.evrato.lvis.core.LViS;
import uk.co.evrato.lvis.model.Event;
import uk.co.evrato.lvis.model.elements.base.Element;

public class ContentTracker {

    private static final String TAG = ContentTracker.class.getSimpleName();

    /**
     * When non-null, this observer receives the event's element history after each cache rebuild;
     * update runs on the executor thread, not the caller's.
     */
    public static Observer cacheObserver;
    /**
     * Minimum age of a cached event entry before it is fetched again; 30 until init reads the app
     * setting.
     */
    public static int UPDATE_REACTIONS_FREQUENCY_SECONDS = 30;

    /**
     * Viewed ids are stored as a string set, and reactions as a JSON object string that maps the
     * element id to its reaction index.
     */
    public static final String KEY_VIEWED_ELEMENTS = "key_viewed_elements";
    public static final String KEY_REACTED_ELEMENTS = "key_reacted_elements";

    /**
     * One worker thread means the read-modify-write of preferences in view and sendReaction never
     * interleaves between two tasks of this class.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();

    public static void init(){
        try{
            // If the setting is missing or not an integer, the exception is printed and the
            // current value (30 by default) is kept.
            UPDATE_REACTIONS_FREQUENCY_SECONDS = Integer.valueOf(AppSettings.getString("update_reactions_frequency"));
        }catch(Exception ex){ex.printStackTrace();}
    }

    private static JSONObject buildUserParams() throws Exception {
            JSONObject obj = new JSONObject();
            obj.put("userId", Enmasse.getInstance().getSessionId());
            return obj;
    }

    /**
     * Reaction indices are positions in the reaction list of setType, and -1 means none. With no
     * previous reaction, only reactionId is sent for the new one. With no new reaction, reactionId
     * names the removed one. Otherwise both are sent, e.g. reaction 1, previous 0 gives
     * newReactionId = name at index 1 and oldReactionId = name at index 0.
     */
    private static JSONObject buildReactionParams(int setType, int reactionType, int prevReactionType) throws Exception{
        List<AppSettings.Reaction> reactions = AppSettings.getReactionSets().get(setType);
        JSONObject obj = new JSONObject();
        obj.put("userId", Enmasse.getInstance().getSessionId());

        if (prevReactionType==-1){
            obj.put("reactionId", reactions.get(reactionType).name);
        }else if (reactionType==-1){
            obj.put("reactionId", reactions.get(prevReactionType).name);
        }else{
            obj.put("newReactionId", reactions.get(reactionType).name);
            obj.put("oldReactionId", reactions.get(prevReactionType).name);
        }

        return obj;
    }

    /**
     * Uses the "data" string of the first entry in the "content-tracker" asset array. On any
     * failure, such as missing assets or an empty array, it returns "", so the built URLs start
     * with "/".
     */
    public static String getBaseUrl(){
        String res = "";

        try {
            res = LViS.getInstance().getAssets().getAsJsonArray("content-tracker").get(0).getAsJsonObject().get("data").getAsString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return res;
    }

    /**
     * Example: base B, event "e1", element 42 gives "B/e1/42".
     */
    public static String getBaseUrl(Event event, Element element){
        return getBaseUrl() +
                "/" + event.getId() + "/" + element.getId();
    }

    public static void view(final String eventId, final long elementId){
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The element is marked viewed locally before the POST, so isViewed is true
                    // even if the request fails.
                    Set<String> ids = PrefsTools.readSet(KEY_VIEWED_ELEMENTS);
                    ids.add(String.valueOf(elementId));
                    PrefsTools.writeSet(KEY_VIEWED_ELEMENTS, ids);
                    String url = getBaseUrl() + "/" + eventId + "/" + elementId + "/view";
                    String postParams = buildUserParams().toString();
                    String result = HttpTools.httpPost(url, postParams);
                    MLog.d(TAG, "view" + " method=POST" + " URL=" + url + " params=" + postParams + "\nresult=" + result);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Reads on the calling thread, so a view() still queued on the executor is not yet reflected.
     */
    public static boolean isViewed(long elementId){
        return PrefsTools.readSet(KEY_VIEWED_ELEMENTS).contains(String.valueOf(elementId));
    }

    public static void sendReaction(final String eventId, final long elementId, final int setType, final int reactionType, final int prevReactionType) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject obj;
                    String reactionsJson = PrefsTools.readString(KEY_REACTED_ELEMENTS);
                    if (TextUtils.isEmpty(reactionsJson)) {
                        obj = new JSONObject();
                    } else {
                        obj = new JSONObject(reactionsJson);
                    }
                    // The new index is stored before the request. On removal -1 is stored, so
                    // getReaction then reports the same as for an element never reacted to.
                    obj.put(String.valueOf(elementId), reactionType);
                    PrefsTools.writeString(KEY_REACTED_ELEMENTS, obj.toString());
                    String url = getBaseUrl() + "/" + eventId + "/" + elementId + "/reaction";
                    String postParams = buildReactionParams(setType, reactionType, prevReactionType).toString();

                    String result = "";
                    String method = "";
                    // The HTTP method follows the same cases as buildReactionParams: POST adds,
                    // DELETE removes and PUT changes. For example, previous 0 and reaction -1
                    // sends DELETE with reactionId of index 0.
                    if (prevReactionType == -1){
                        method = "POST";
                        result = HttpTools.httpPost(url, postParams);
                    }else if (reactionType == -1){
                        method = "DELETE";
                        result = HttpTools.httpDelete(url, postParams);
                    }else{
                        method = "PUT";
                        result = HttpTools.httpPut(url, postParams);
                    }

                    MLog.d(TAG, "reaction" + " method=" + method + " URL=" + url + " params=" + postParams + "\nresult=" + result);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Passes the raw response string to the observer on the executor thread; if the request
     * throws, the observer is not called.
     */
    public static void fetchReactions(final String eventId, final long elementId, final Observer observer){
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = getBaseUrl() + "/" + eventId + "/" + elementId;
                    String result = HttpTools.httpGet(url);
                    MLog.d(TAG, "fetchReactions" + " method=GET" + " URL=" + url + "\nresult=" + result);
                    observer.update(null, result);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns the stored index for the element, or -1 when nothing is stored or the stored JSON
     * fails to parse.
     */
    public static int getReaction(long elementId){
        try {
            JSONObject obj;
            String reactionsJson = PrefsTools.readString(KEY_REACTED_ELEMENTS);
            if (TextUtils.isEmpty(reactionsJson)) {
                obj = new JSONObject();
            } else {
                obj = new JSONObject(reactionsJson);
            }
            if (obj.has(String.valueOf(elementId))){
                return obj.getInt(String.valueOf(elementId));
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return -1;
    }

    /**
     * timestamp is System.currentTimeMillis at the rebuild; value maps each element id to that
     * element's "reactions" object.
     */
    public static class CacheEntry{
        public long timestamp;
        public Map<Long, JSONObject> value;

        public CacheEntry(long timestamp, Map<Long, JSONObject> val){
            this.timestamp = timestamp;
            this.value = val;
        }
    }

    /**
     * Synchronized because the executor thread writes entries while getReactionsResults reads them
     * on the caller's thread.
     */
    private static final Map<String, CacheEntry> cache = Collections.synchronizedMap(new HashMap<String, CacheEntry>());


    private static void refreshReactionCache(final Event event){
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The age check runs inside the task. Because the executor is single-threaded,
                    // refreshes queued behind one that is already rebuilding see its new timestamp
                    // and skip the fetch. Example: with 30 seconds, a refetch needs at least 30000
                    // ms since the last rebuild.
                    if (!cache.containsKey(event.getId()) || System.currentTimeMillis() - cache.get(event.getId()).timestamp >= 1000*UPDATE_REACTIONS_FREQUENCY_SECONDS) {
                        List<Element> elems = event.getHistory();
                        StringBuilder ids = new StringBuilder();
                        for (int i = 0; i < elems.size(); i++) {
                            ids.append(elems.get(i).getId());
                            if (i < elems.size() - 1) {
                                ids.append(",");
                            }
                        }
                        // Example: history ids 5, 7, 9 give "?ids=5,7,9"; an empty history gives
                        // "?ids=".
                        String url = getBaseUrl() + "/" + event.getId() + "?ids=" + ids.toString();
                        String result = HttpTools.httpGet(url);

                        // Response entry i is paired with history element i, so the server must
                        // answer in request order. A shorter array throws, and the old cache entry
                        // stays in place.
                        JSONArray res = new JSONArray(result);

                        Map<Long, JSONObject> reactionsResults = new HashMap<Long, JSONObject>();
                        for (int i = 0; i < elems.size(); i++) {
                            JSONObject obj = res.getJSONObject(i);
                            reactionsResults.put(elems.get(i).getId(), obj.getJSONObject("reactions"));
                        }

                        // The cache is stored before notifying, so an observer that calls
                        // getReactionsResults sees the new data.
                        cache.put(event.getId(), new CacheEntry(System.currentTimeMillis(), reactionsResults));
                        if (cacheObserver != null) {
                            cacheObserver.update(null, elems);
                        }
                        MLog.d(TAG, "fetchReactions" + " method=GET" + " URL=" + url + "\nresult=" + result);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns at once from the cache and queues a refresh. The result is null when the event was
     * never cached or the element is absent from its map, so a first call yields null until
     * cacheObserver signals.
     */
    public static JSONObject getReactionsResults(Event event, Element element){
        refreshReactionCache(event);
        return cache.containsKey(event.getId()) ? cache.get(event.getId()).value.get(element.getId()) : null;
    }
}
