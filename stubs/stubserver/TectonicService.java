package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.util.AttributeKey;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The Tectonic voting service of the stub back end, behind the websocket that the JS core (stubs/
 * data/www/js) opens. It keeps the service's variables (stubs/data/tectonic/service.json) with
 * each device's account, counts votes and poll answers, keeps the questions sent, and pushes every
 * change of variables to the connected cores. A licence response can't be verified here, so login
 * is always refused.
 */
class TectonicService {

    private static final AttributeKey<String> DEVICE = AttributeKey.valueOf("device");

    private final JsonObject vars;
    private final JsonObject geo;
    private final Map<String, JsonObject> accounts = new HashMap<>();
    private final Map<Integer, Integer> contestantVotes = new HashMap<>();
    private final Map<Integer, Integer> answerCounts = new HashMap<>();
    private final Map<String, Set<Integer>> pollsAnswered = new HashMap<>();
    private final JsonArray questions = new JsonArray();
    private final Set<Channel> cores = ConcurrentHashMap.newKeySet();

    TectonicService(JsonObject data) {
        vars = data.getAsJsonObject("vars");
        geo = data.getAsJsonObject("geo");
    }

    /**
     * The geo check: allowed when the client's address lies in the country that the URL names.
     */
    synchronized boolean inCountry(String clientAddress, String country) {
        return geo.has(clientAddress) && geo.get(clientAddress).getAsString().equals(country);
    }

    /**
     * What the service has counted so far.
     */
    synchronized String state() {
        JsonObject state = new JsonObject();
        state.add("contestantVotes", new com.google.gson.Gson().toJsonTree(contestantVotes));
        state.add("answerCounts", new com.google.gson.Gson().toJsonTree(answerCounts));
        state.add("questions", questions);
        return state.toString();
    }

    /**
     * A change made on the service: each dotted path gets its value and every core is told. The
     * variables are the show's: a device's account changes only through changeAccount.
     */
    synchronized void change(JsonObject update) {
        JsonObject shown = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : update.entrySet()) {
            if (!entry.getKey().split("\\.")[0].equals("userAccount")) {
                setPath(vars, entry.getKey(), entry.getValue());
                shown.add(entry.getKey(), entry.getValue());
            }
        }
        for (Channel core : cores)
            send(core, message("update", "vars", shown));
    }

    /**
     * A change made on the service to one device's account (a test's own call: signing the
     * device in), told to that device's cores.
     */
    synchronized void changeAccount(String device, JsonObject update) {
        JsonObject account = account(device);
        for (Map.Entry<String, JsonElement> entry : update.entrySet())
            account.add(entry.getKey(), entry.getValue());
        for (Channel core : cores) {
            if (device.equals(core.attr(DEVICE).get()))
                tellAccount(core, account, update.keySet().toArray(new String[0]));
        }
    }

    SimpleChannelInboundHandler<TextWebSocketFrame> handler() {
        return new SimpleChannelInboundHandler<TextWebSocketFrame>() {
            @Override
            protected void channelRead0(ChannelHandlerContext ctx, TextWebSocketFrame frame) {
                receive(ctx.channel(), Json.parse(frame.text()).getAsJsonObject());
            }

            @Override
            public void channelInactive(ChannelHandlerContext ctx) throws Exception {
                cores.remove(ctx.channel());
                super.channelInactive(ctx);
            }
        };
    }

    private synchronized void receive(Channel core, JsonObject message) {
        if ("hello".equals(message.get("type").getAsString())) {
            JsonElement device = message.get("deviceId");
            core.attr(DEVICE).set(device != null && !device.isJsonNull() ? device.getAsString() : core.id().asLongText());
            cores.add(core);
            send(core, message("vars", "vars", varsFor(core.attr(DEVICE).get())));
        } else if ("call".equals(message.get("type").getAsString())) {
            JsonObject result = message("result", "id", message.get("id"));
            String device = core.attr(DEVICE).get();
            JsonObject params = message.get("params").isJsonObject() ? message.getAsJsonObject("params") : new JsonObject();
            try {
                result.add("data", call(core, device, message.get("name").getAsString(), params));
            } catch (CallError e) {
                JsonObject details = new JsonObject();
                details.addProperty("code", e.code);
                details.addProperty("message", e.getMessage());
                JsonObject error = new JsonObject();
                error.add("details", details);
                error.addProperty("message", e.getMessage());
                result.add("error", error);
            }
            send(core, result);
        }
    }

    private JsonObject call(Channel core, String device, String name, JsonObject params) throws CallError {
        JsonObject account = account(device);
        JsonObject data = new JsonObject();
        if ((name.equals("vote") || name.equals("claimSponsorCredits") || name.equals("submitPoll"))
                && !account.get("authenticated").getAsBoolean())
            throw new CallError(401, "The device is not signed in");
        switch (name) {
            case "login":
                throw new CallError(515, "The licence response could not be verified");
            case "vote": {
                if (!vars.getAsJsonObject("primaryVote").get("voteOpen").getAsBoolean())
                    throw new CallError(406, "Voting is closed");
                int contestant = params.get("contestantId").getAsInt();
                int votes = params.get("votes").getAsInt();
                if (!eligible(contestant))
                    throw new CallError(400, "No such contestant");
                int free = account.get("freeVotesLeft").getAsInt();
                int sponsor = account.get("sponsorVotesLeft").getAsInt();
                if (votes < 1 || votes > free + sponsor)
                    throw new CallError(407, "No votes left");
                contestantVotes.merge(contestant, votes, Integer::sum);
                account.addProperty("freeVotesLeft", Math.max(0, free - votes));
                account.addProperty("sponsorVotesLeft", sponsor - Math.max(0, votes - free));
                tellAccount(core, account, "freeVotesLeft", "sponsorVotesLeft");
                break;
            }
            case "claimSponsorCredits":
                if (!account.get("canClaimSponsorCredits").getAsBoolean())
                    throw new CallError(409, "Sponsor credits already claimed");
                account.addProperty("sponsorVotesLeft", account.get("sponsorVotesLeft").getAsInt() + vars.get("maxAdVotes").getAsInt());
                account.addProperty("canClaimSponsorCredits", false);
                tellAccount(core, account, "sponsorVotesLeft", "canClaimSponsorCredits");
                break;
            case "submitPoll": {
                String pollId = params.get("pollId").getAsString();
                JsonObject poll = vars.getAsJsonObject("polls").getAsJsonObject(pollId);
                if (poll == null || !poll.get("pollOpen").getAsBoolean())
                    throw new CallError(406, "The poll is closed");
                if (!pollsAnswered.computeIfAbsent(device, d -> new java.util.HashSet<>()).add(Integer.valueOf(pollId)))
                    throw new CallError(409, "The poll was already answered");
                for (JsonElement answer : params.getAsJsonArray("answers")) {
                    for (JsonElement answerId : answer.getAsJsonObject().getAsJsonArray("answerIds"))
                        answerCounts.merge(answerId.getAsInt(), 1, Integer::sum);
                }
                break;
            }
            case "sendQuestion":
                questions.add(params);
                break;
            default:
                throw new CallError(404, "Unknown call " + name);
        }
        data.addProperty("success", true);
        return data;
    }

    private boolean eligible(int contestantId) {
        for (JsonElement contestant : vars.getAsJsonObject("primaryVote").getAsJsonArray("contestants")) {
            JsonObject c = contestant.getAsJsonObject();
            if (c.get("").getAsInt() == contestantId)
                return c.get("eligibleForVote").getAsBoolean();
        }
        return false;
    }

    private JsonObject account(String device) {
        return accounts.computeIfAbsent(device, d -> {
            JsonObject account = new JsonObject();
            account.addProperty("authenticated", false);
            account.addProperty("freeVotesLeft", vars.get("maxFreeVotes").getAsInt());
            account.addProperty("sponsorVotesLeft", 0);
            account.addProperty("canClaimSponsorCredits", true);
            return account;
        });
    }

    private JsonObject varsFor(String device) {
        JsonObject own = vars.deepCopy();
        own.add("userAccount", account(device));
        return own;
    }

    private void tellAccount(Channel core, JsonObject account, String... keys) {
        JsonObject update = new JsonObject();
        for (String key : keys)
            update.add("userAccount." + key, account.get(key));
        send(core, message("update", "vars", update));
    }

    private static JsonObject message(String type, String key, JsonElement value) {
        JsonObject message = new JsonObject();
        message.addProperty("type", type);
        message.add(key, value);
        return message;
    }

    private static void setPath(JsonObject target, String path, JsonElement value) {
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            if (!target.has(parts[i]) || !target.get(parts[i]).isJsonObject())
                target.add(parts[i], new JsonObject());
            target = target.getAsJsonObject(parts[i]);
        }
        target.add(parts[parts.length - 1], value);
    }

    private static void send(Channel core, JsonObject message) {
        core.writeAndFlush(new TextWebSocketFrame(message.toString()));
    }

    private static class CallError extends Exception {
        final int code;

        CallError(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
