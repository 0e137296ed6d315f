/*
 * Runs the client as one shared instance. open queues a task on a single-thread scheduler that
 * fetches the URL's config once, caches it and connects through a new ConnectionManager. A
 * download failure, or a send with no connection, reschedules that task after a Backoff delay.
 * Received texts are URL-decoded, parsed as channel/class/timestamp/body and routed by class: auth
 * messages drive the handshake, and authok sets the clock offset, resubscribes and flushes queued
 * texts. Poll messages create, stop, reveal or tally Poll objects, pings are dropped, and anything
 * else reaches the EnmasseObserver.
 */
package uk.co.evrato.enmasse.core;

import com.google.gson.Gson;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import uk.co.evrato.enmasse.EnmasseApi;
import uk.co.evrato.enmasse.EnmasseObserver;
import uk.co.evrato.enmasse.model.Config;
import uk.co.evrato.enmasse.model.Message;
import uk.co.evrato.enmasse.model.Poll;
import uk.co.evrato.enmasse.util.Backoff;
import uk.co.evrato.enmasse.util.ELog;
import uk.co.evrato.enmasse.util.LocalStorage;
import uk.co.evrato.enmasse.util.Misc;

public class Enmasse implements EnmasseApi {

    public static final String VERSION = "20.0.0";
    public static final String TAG = Enmasse.class.getSimpleName();

    /**
     * Cleared by close, so getInstance after close builds a new instance with a new scheduler.
     */
    private static Enmasse instance;
    private static Gson gson = new Gson();

    /**
     * Single thread, so config tasks run one at a time; once close shuts it down it accepts no
     * more tasks.
     */
    private ScheduledExecutorService scheduler;
    private String configUrl;
    private EnmasseObserver observer;
    private ConfigTask configTask;
    private ConnectionManager connectionManager;
    /**
     * Separate from the ConnectionManager's own Backoff; it spaces config download retries only.
     */
    private Backoff backoff;

    /**
     * Channel of the latest auth message; signIn sends to it, and it is null until an auth message
     * arrives.
     */
    private String authChannel;
    /**
     * Channel of the latest newly added poll, used by vote when the poll id is not in polls.
     */
    private String pollChannel;
    /**
     * Milliseconds to add to the local clock to get server time; zero until the first authok.
     */
    private long serverTimeOffset;
    /**
     * False until the first authok; its value just before each authok is reported to onInit as
     * reinit.
     */
    private boolean initialized;

    /**
     * Configs by URL, so reopening a known URL reconnects without downloading again.
     */
    private Map<String, Config> configs;
    /**
     * Static and loaded in setCacheDir, so it outlives close; the server's id is adopted only
     * while this is null.
     */
    private static String sessionId;
    private List<Poll> polls;
    /**
     * Channels without duplicates, all sent again as sub messages after every authok.
     */
    private Queue<String> subscriptions;
    /**
     * Texts the transport reported as unsent, resent after the next authok.
     */
    private Queue<String> unsentMessages;

    private static String cacheDir;

    private Enmasse() {
        configTask = new ConfigTask();
        backoff = new Backoff();
        polls = new ArrayList<Poll>();
        configs = new HashMap<String, Config>();
        scheduler = Executors.newSingleThreadScheduledExecutor();
        subscriptions = new LinkedList<String>();
        unsentMessages = new LinkedList<String>();
    }

    public static synchronized Enmasse getInstance() {
        if (instance == null) {
            instance = new Enmasse();
        }
        return instance;
    }

    public static Gson getGson() {
        return gson;
    }

    /**
     * Loads the session id stored under key_session_id; it must run before the first auth message
     * for the handshake to reuse that id.
     */
    public void setCacheDir(String cacheDir) {
        this.cacheDir = cacheDir;
        this.sessionId = LocalStorage.readString("key_session_id");
    }

    /**
     * Returns at once; the config download and connect happen on the scheduler thread.
     */
    public void open(String url, EnmasseObserver observer) {
        ELog.d(TAG, "open configUrl=" + url);
        this.configUrl = url;
        this.observer = observer;
        scheduler.execute(configTask);
    }

    /**
     * Runs on the scheduler thread; a failed download schedules this task again instead of
     * connecting.
     */
    private void fetchConfig() {
        if (configs.get(configUrl) == null) {
            Config config = downloadConfig();
            if (config != null) {
                configs.put(configUrl, config);
                connectWith(config);
            } else {
                scheduleRetry();
            }
        } else {
            ELog.d(TAG, "config already downloaded");
            connectWith(configs.get(configUrl));
        }
    }

    /**
     * The delay comes from this.backoff, which downloadConfig updates on each success or failure;
     * the observer hears the same delay.
     */
    private void scheduleRetry() {
        long backoff = this.backoff.getBackoff();
        ELog.d(TAG, "onScheduleReinit backoff=" + String.format("%.1fs", backoff / 1000f));
        scheduler.schedule(configTask, backoff, TimeUnit.MILLISECONDS);
        if (observer != null) {
            observer.onScheduleReinit(backoff);
        }
    }

    private void connectWith(Config config) {
        ELog.d(TAG, "connect");
        // A connection from an earlier open or config task is ended first.
        if (connectionManager != null) {
            connectionManager.disconnect();
        }
        connectionManager = new ConnectionManager(config, connectionObserver);
        connectionManager.connect();
    }

    /**
     * One task object serves every config attempt, whether from open or from scheduleRetry.
     */
    class ConfigTask implements Runnable {
        @Override
        public void run() {
            fetchConfig();
        }
    }

    /**
     * Example: with an offset of 300, a local clock of 999700 gives 1000000.
     */
    public long getServerTime() {
        return System.currentTimeMillis() + serverTimeOffset;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * Polls held for a p- channel are dropped first, so the server's p messages on the new
     * subscription announce them again instead of being ignored as already known.
     */
    public void subscribe(String channel) {
        ELog.d(TAG, "subscribe channelId=" + channel);
        if (!subscriptions.contains(channel)) {
            subscriptions.add(channel);
        }
        removePollsForChannel(channel);
        sendSubscribe(channel);
    }

    private void sendSubscribe(String channelId) {
        Message message = new Message.Builder()
            .header(channelId, "sub")
            .body("")
            .build();
        send(message);
    }

    /**
     * Removed from subscriptions so a later authok no longer restores this channel.
     */
    public void unsubscribe(String channelId) {
        ELog.d(TAG, "unsubscribe channelId=" + channelId);
        subscriptions.remove(channelId);
        Message message = new Message.Builder()
            .header(channelId, "unsub")
            .body("")
            .build();
        send(message);
        removePollsForChannel(channelId);
    }

    /**
     * Goes to authChannel, so it only reaches the server once an auth message has set that
     * channel.
     */
    public void signIn(String username, long expires, String signedString) {
        String body = username + "|" + expires + "|" + signedString;
        Message message = new Message.Builder()
                .header(authChannel, "user")
                .body(body)
                .build();
        send(message);
    }

    public void send(Message message) {
        String text = message.toString();
        sendRaw(text);
    }

    /**
     * With no ConnectionManager yet, the text is not queued; the config task is scheduled again
     * instead, which builds one if a config loads.
     */
    private void sendRaw(String text) {
        ELog.d(TAG, "send message=" + text);
        if (connectionManager != null) {
            connectionManager.send(text);
        } else {
            ELog.d(TAG, "failed to send mConnectionManager=" + connectionManager);
            scheduleRetry();
        }
    }

    /**
     * State is cleared and instance dropped, so reopening needs a new getInstance rather than this
     * object.
     */
    public void close() {
        ELog.d(TAG, "close");
        polls.clear();
        unsentMessages.clear();
        subscriptions.clear();
        scheduler.shutdownNow();
        if (connectionManager != null) {
            connectionManager.disconnect();
        }
        instance = null;
    }

    /**
     * Only the text from the first '{' to the last '}' is parsed, which cuts off anything wrapped
     * around the JSON; any exception on the way is caught, counted as a failure and yields null.
     */
    private Config downloadConfig() {
        Config config = null;
        try {
            ELog.d(TAG, "loadConfig url=" + configUrl);
            String raw = Misc.httpGet(configUrl, 5000);
            ELog.d(TAG, "config=" + raw);
            String json = raw.substring(raw.indexOf("{"), raw.lastIndexOf("}") + 1);
            config = gson.fromJson(json, Config.class);
            backoff.trackSuccess();
        } catch (Exception e) {
            e.printStackTrace();
            backoff.trackFailure();
            ELog.d(TAG, "failed to load config " + (e != null ? e.getMessage() : ""));
        }
        return config;
    }

    public String getCacheDirPath() {
        return cacheDir;
    }

    public void vote(long pollId, int[] optionIds, int[] muliplier) {
        // Body is the poll id, "|", then options and multipliers joined by
        // Misc.concatWithSeparator with ":". Votes go to the channel of their own poll.
        String text = pollId + "|" + Misc.concatWithSeparator(optionIds, muliplier, ":");
        // A poll id not in polls falls back to the channel of the latest new poll.
        Poll poll = findPollById(pollId);
        Message message = new Message.Builder()
                .header(poll != null ? poll.getChannel() : pollChannel, "v")
                .body(text)
                .build();
        send(message);
    }

    /**
     * The message class picks the handler; ping is swallowed so keepalives never reach the
     * observer.
     */
    private void dispatchMessage(uk.co.evrato.enmasse.model.Message message) {
        ELog.d(TAG, "onMessageReceived message=" + message);
        switch (message.getKlass()) {
            case "auth":
            case "authok":
                handleAuthMessage(message);
                break;
            case "p":
            case "stop":
            case "reveal":
            case "fb":
                handlePollMessage(message);
                break;
            case "ping":
                break;
            default:
                if (observer != null) {
                    observer.onMessageReceived(message);
                }
                break;
        }
    }

    private ConnectionManager.Observer connectionObserver = new ConnectionManager.Observer() {

        // Transport reconnect delays are reported through the same onScheduleReinit as config
        // retries.
        @Override
        public void onTransportScheduleReconnect(long backoff) {
            ELog.d(TAG, "onScheduleReinit backoff=" + String.format("%.1fs", backoff / 1000f));
            if (observer != null) {
                observer.onScheduleReinit(backoff);
            }
        }

        // Queued texts are resent by sendUnsentMessages once the next authok arrives.
        @Override
        public void onTransportFailedToSendMessage(String message) {
            ELog.d(TAG, "onTransportFailedToSendMessage message=" + message);
            unsentMessages.add(message);
        }

        @Override
        public void onTransportMessageReceived(String text) {
            // URLDecoder also turns each '+' into a space; if it throws on a malformed escape, the
            // text is parsed undecoded.
            String decoded = text;
            try {
                decoded = URLDecoder.decode(text, "UTF-8");
            } catch (Exception e) {}
            Message message = MessageParser.parseMessage(decoded);
            // A text that isn't a message is dropped.
            if (message != null) dispatchMessage(message);
        }

    };

    /**
     * The handshake: auth brings sessionId|number and is answered on the same channel with authr,
     * then authok completes setup.
     */
    private void handleAuthMessage(uk.co.evrato.enmasse.model.Message message) {
        switch (message.getKlass()) {
            case "auth":
                this.authChannel = message.getChannel();
                String[] args = message.getBody().split(Pattern.quote("|"));

                // Adopted and persisted only when no id is held, so an id loaded by setCacheDir
                // wins over the server's.
                String sessionId = args[0];
                if (this.sessionId == null) {
                    this.sessionId = sessionId;
                    LocalStorage.writeString("key_session_id", this.sessionId);
                }
                // The second field is only validated as a number; the reply always carries 8
                Integer.valueOf(args[1]);
                // Example: with session id abc and VERSION 20.0.0 the body is
                // abc|8|android_20.0.0.
                String body = this.sessionId + "|8|android_" + VERSION;

                Message authResponse = new Message.Builder()
                    .header(message.getChannel(), "authr")
                    .body(body)
                    .build();
                send(authResponse);
                break;
            case "authok":
                // Read before being set, so the first authok reports false and every later one
                // true.
                boolean reinit = initialized;
                this.initialized = true;
                ELog.d(TAG, "onInit reinit=" + reinit);
                // Resubscribing runs before the queued texts are flushed, and both come before
                // onInit.
                updateServerTimeShift(message.getTimestamp());
                resubscribeChannels();
                sendUnsentMessages();
                if (observer != null) {
                    observer.onInit(reinit);
                }
                break;
        }
    }

    /**
     * Bodies are '|'-separated; stop, reveal and fb bodies with too few fields, or naming an
     * unknown poll id, are ignored.
     */
    private void handlePollMessage(uk.co.evrato.enmasse.model.Message message) {
        switch (message.getKlass()) {
            case "p":
                Poll poll = MessageParser.parsePoll(message);
                // A body that isn't a poll is ignored. A poll already in the list is neither added
                // nor announced again.
                if (poll == null) {
                    break;
                }
                if (!polls.contains(poll)) {
                    polls.add(poll);
                    // Only a newly added poll updates pollChannel, the fallback channel for vote.
                    pollChannel = message.getChannel();
                    ELog.d(TAG, "onPollCreated poll=" + poll.getPollId());
                    if (observer != null) {
                        observer.onPollCreated(poll);
                    }
                } else {
                    ELog.d(TAG, "poll=" + poll.getPollId() + " ignore update");
                }
                break;
            case "stop":
                // Body is pollId|duration.
                String[] argsstop = message.getBody().split(Pattern.quote("|"));
                if (argsstop.length < 2) {
                    break;
                }
                long pollIdstop = Long.valueOf(argsstop[0]);
                long duration = Long.valueOf(argsstop[1]);
                Poll pollStop = findPollById(pollIdstop);
                if (pollStop == null) {
                    break;
                }
                pollStop.stop(duration);
                break;
            case "reveal":
                // Body is pollId|winnerIndex|duration.
                String[] argsreveal = message.getBody().split(Pattern.quote("|"));
                if (argsreveal.length < 3) {
                    break;
                }
                long pollIdreveal = Long.valueOf(argsreveal[0]);
                int winnerIndex = Integer.valueOf(argsreveal[1]);
                long durationReveal = Long.valueOf(argsreveal[2]);
                Poll pollReveal = findPollById(pollIdreveal);
                if (pollReveal == null) {
                    break;
                }
                pollReveal.reveal(winnerIndex, durationReveal);
                break;
            case "fb":
                // Body is pollId|state|breakdown|votes|timeTaken; only the exact state fin marks a
                // final update.
                String[] args = message.getBody().split(Pattern.quote("|"));
                if (args.length < 5) {
                    break;
                }
                long pollId = Long.valueOf(args[0]);
                poll = findPollById(pollId);
                if (poll == null) {
                    break;
                }
                boolean finalUpdate = "fin".equals(args[1]);
                String breakdownString = args[2];
                String votesString = args[3];
                long timeTaken = Long.valueOf(args[4]);

                // Extracts the ID's from the message
                Map<String, Integer> breakdownArray = new LinkedHashMap<String, Integer>();
                // Breakdown is id:count pairs, and a trailing id without a count is skipped.
                // Example: a:3:b:5 gives {a=3, b=5} in that order.
                if (breakdownString.length() > 0) {
                    String[] components = breakdownString.split(":");
                    for (int i = 0; i < components.length; i++) {
                        if (i % 2 == 0 && i + 1 < components.length) {
                            String key = components[i];
                            Integer value = Integer.valueOf(components[i + 1]);
                            breakdownArray.put(key, value);
                        }
                    }
                }

                Map<String, int[]> breakdown = new HashMap<String, int[]>();

                // Splits the flat vote list into one row of option votes per breakdown ID
                int[][] votes = new int[breakdownArray.size()][];
                // Without votes or breakdown, the rows stay null, so each ID maps to null and
                // every total below is zero.
                if (votesString.length() > 0 && breakdownString.length() > 0) {
                    String[] arrayString = votesString.split(":");
                    int[] arrayInt = new int[arrayString.length];
                    for (int i = 0; i < arrayString.length; i++) {
                        arrayInt[i] = Integer.valueOf(arrayString[i]);
                    }
                    // Row length is the poll's option count. Example: with two options and votes
                    // 1:2:3:4, chunkArray is expected to return rows [1,2] and [3,4].
                    votes = Misc.chunkArray(arrayInt, poll.getOptions().length);
                }

                // Adds votes to the Hashmap with their corresponding ID
                int index = 0;
                // Rows are matched to IDs in the server's order, which the map keeps. Matching stops
                // when the rows run out.
                for (Map.Entry<String, Integer> id : breakdownArray.entrySet()) {
                    if (index >= votes.length) {
                        break;
                    }
                    int[] vote = votes[index];
                    breakdown.put(id.getKey(), vote);
                    index++;
                }

                // Sums the votes for each option over all breakdown IDs
                int[] votes1 = new int[poll.getOptions().length];
                // With those rows, a maps to [1,2], b to [3,4], and the totals are [4,6]; null
                // rows and missing columns add nothing.
                for (int i = 0; i < votes1.length; i++) {
                    int vote1 = 0;
                    for (int k = 0; k < votes.length; k++) {
                        if (votes[k] != null && i < votes[k].length) {
                            vote1 += votes[k][i];
                        }
                    }
                    votes1[i] = vote1;
                }

                poll.votesBreakdown(votes1, breakdown, breakdownArray, finalUpdate, timeTaken);
                break;
        }
    }

    /**
     * The timestamp is in seconds. Example: server time 1000 s with a local clock of 999700 ms
     * gives an offset of 300 ms.
     */
    private void updateServerTimeShift(long serverTime) {
        serverTimeOffset = serverTime * 1000 - System.currentTimeMillis();
        ELog.d(TAG, String.format("updateServerLocalTimeShift timeShift=%.2fs", serverTimeOffset / 1000f));
    }

    private void resubscribeChannels() {
        ELog.d(TAG, "resubscribeToChannels count=" + subscriptions.size());
        for (String channel : subscriptions) {
            sendSubscribe(channel);
        }
    }

    /**
     * Texts are sent in arrival order, and each is removed once sendRaw returns.
     */
    private void sendUnsentMessages() {
        ELog.d(TAG, "sendUnsentMessages count=" + unsentMessages.size());
        for (Iterator<String> iterator = unsentMessages.iterator(); iterator.hasNext();) {
            String message = iterator.next();
            sendRaw(message);
            iterator.remove();
        }
    }

    /**
     * Linear scan returning the first poll with that id, or null.
     */
    public Poll findPollById(long pollId) {
        for (Poll poll : polls) {
            if (poll.getPollId() == pollId) {
                return poll;
            }
        }
        return null;
    }

    /**
     * Only channels starting with p- hold polls here, and others leave the list untouched. Matches
     * are collected first because removing inside the for-each would throw
     * ConcurrentModificationException.
     */
    private void removePollsForChannel(String channel) {
        if (channel.startsWith("p-")) {
            List<Poll> newList = new ArrayList<Poll>();
            for (Poll poll : polls) {
                if (poll.getChannel().equals(channel)) {
                    newList.add(poll);
                }
            }
            polls.removeAll(newList);
        }
    }

    static class MessageParser {

        /**
         * Expects channel/class/timestamp with an optional body after a fourth '/'. Fewer than
         * three fields or a non-numeric timestamp end in the catch and return null.
         */
        private static uk.co.evrato.enmasse.model.Message parseMessage(String messageString) {
            uk.co.evrato.enmasse.model.Message message = null;
            try {
                String[] args = messageString.split(Pattern.quote("/"));
                String channel = args[0];
                String klass = args[1];
                long timestamp = Long.valueOf(args[2]);
                // The body is cut from the whole string at the index Misc.nthIndexOf returns, not
                // taken from args, so a body holding '/' is not split into pieces.
                String body = args.length >= 4 ? messageString.substring(Misc.nthIndexOf(messageString, "/".charAt(0), 3) + 1) : "";

                message = new uk.co.evrato.enmasse.model.Message.Builder()
                    .header(channel, klass, timestamp)
                    .body(body)
                    .build();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return message;
        }

        /**
         * Expects nine '|'-separated fields: id, expiry, option count, question, ':'-separated
         * options, tags, a name flag where only 1 is true, vote mode and vote time. A non-integer
         * count becomes -1, and any missing or non-numeric required field returns null.
         */
        private static Poll parsePoll(uk.co.evrato.enmasse.model.Message message) {
            Poll poll = null;
            try {
                String[] poll_config = message.getBody().split(Pattern.quote("|"));
                long pollId = Long.valueOf(poll_config[0]);
                long expirationTime = Long.valueOf(poll_config[1]);
                int optionsCount = Misc.isInteger(poll_config[2]) ? Integer.valueOf(poll_config[2]) : -1;
                String question = poll_config[3];
                String[] options = poll_config[4].split(":");
                String tags = poll_config[5];
                boolean name = "1".equals(poll_config[6]);
                int votesMode = Integer.valueOf(poll_config[7]);
                int voteTime = Integer.valueOf(poll_config[8]);
                poll = new Poll(message.getChannel(), pollId, expirationTime, optionsCount, question, options, tags, name, votesMode, voteTime);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return poll;
        }


    }

}
