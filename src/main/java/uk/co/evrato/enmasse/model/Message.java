/*
 * Holds one message's header and body, fixed once built: the Builder collects values and build
 * copies them into a new Message, so a builder can be changed and built again without touching
 * earlier messages. toString joins the four parts with Misc.SLASH.
 */
package uk.co.evrato.enmasse.model;

import uk.co.evrato.enmasse.util.Misc;

/**
 * One Enmasse message. Its text form, as sent on the wire, is "channel/klass/timestamp/body"; the
 * timestamp is in seconds, and 0 on messages the client builds.
 */
public class Message {
    private final String channel;
    private final String klass;
    private final long timestamp;
    private final String body;

    private Message(Builder builder) {
        channel = builder.channel;
        klass = builder.klass;
        timestamp = builder.timestamp;
        body = builder.body;
    }

    public String getChannel() {
        return channel;
    }

    public String getKlass() {
        return klass;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getBody() {
        return body;
    }

    @Override
    public String toString() {
        // Null fields print as "null"; the concatenation itself never throws.
        return channel + Misc.SLASH + klass + Misc.SLASH + timestamp + Misc.SLASH + body;
    }

    public static class Builder {
        private String channel;
        private String klass;
        private long timestamp;
        /**
         * Body defaults to empty, so a message built with only a header ends right after the last
         * separator, e.g. header("c", "k") prints c, k and 0 followed by an empty body.
         */
        private String body = "";

        public Builder header(String channel, String klass) {
            // The two-argument form sets timestamp 0, overwriting any earlier one.
            return header(channel, klass, 0);
        }

        public Builder header(String channel, String klass, long timestamp) {
            this.channel = channel;
            this.klass = klass;
            this.timestamp = timestamp;
            return this;
        }

        public Builder body(String body) {
            this.body = body;
            return this;
        }

        public Message build() {
            return new Message(this);
        }
    }
}
