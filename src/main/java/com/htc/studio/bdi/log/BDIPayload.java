/*
 * Top-level Wire message of the log, combining event strings and counters with nested messages for
 * app, device, network, location, user and client state, two timestamps, and a repeated Attribute
 * list. Callers fill a Builder through chained setters, or copy an existing message into one, then
 * call build(). The private constructor assigns all sixteen fields and hands the builder to
 * setBuilder last. The attribute list is the only field that goes through a Wire helper on each
 * side: immutableCopyOf when building and copyOf when copying into a builder. Every other field is
 * passed along as is.
 */
package com.htc.studio.bdi.log;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;
import java.util.List;

/**
 * One logged event (category, action, label, count, timing, attributes) with the context it was recorded in.
 */
public final class BDIPayload extends Message {
    @ProtoField(tag = 1, type = Message.Datatype.STRING)
    public final String tracker;

    /**
     * Integer fields are boxed Long so that null can stand for a field that was never set.
     */
    @ProtoField(tag = 2, type = Message.Datatype.INT64)
    public final Long sn;

    /**
     * record and send share the Timestamp type, and only their tags, 3 and 4, keep them apart on
     * the wire.
     */
    @ProtoField(tag = 3)
    public final Timestamp record;

    @ProtoField(tag = 4)
    public final Timestamp send;

    @ProtoField(tag = 5)
    public final Application app;

    @ProtoField(tag = 6)
    public final Device device;

    @ProtoField(tag = 7)
    public final Network network;

    @ProtoField(tag = 8)
    public final Location location;

    @ProtoField(tag = 9)
    public final User user;

    @ProtoField(tag = 10)
    public final ClientPayload client;

    @ProtoField(tag = 11, type = Message.Datatype.STRING)
    public final String category;

    @ProtoField(tag = 12, type = Message.Datatype.STRING)
    public final String action;

    @ProtoField(tag = 13, type = Message.Datatype.STRING)
    public final String label;

    @ProtoField(tag = 14, type = Message.Datatype.INT64)
    public final Long count;

    @ProtoField(tag = 15, type = Message.Datatype.INT64)
    public final Long timing;

    /**
     * Java erases the List element type at runtime, so messageType names Attribute for Wire;
     * REPEATED lets the tag occur once per element.
     */
    @ProtoField(tag = 16, label = Message.Label.REPEATED, messageType = Attribute.class)
    public final List<Attribute> attribute;

    private BDIPayload(Builder builder) {
        tracker = builder.tracker;
        sn = builder.sn;
        record = builder.record;
        send = builder.send;
        app = builder.app;
        device = builder.device;
        network = builder.network;
        location = builder.location;
        user = builder.user;
        client = builder.client;
        category = builder.category;
        action = builder.action;
        label = builder.label;
        count = builder.count;
        timing = builder.timing;
        // The builder's list is public and mutable, so it goes through immutableCopyOf instead of
        // being stored directly like the other fields.
        attribute = immutableCopyOf(builder.attribute);
        setBuilder(builder);
    }

    public static final class Builder extends Message.Builder<BDIPayload> {
        public String tracker;
        public Long sn;
        public Timestamp record;
        public Timestamp send;
        public Application app;
        public Device device;
        public Network network;
        public Location location;
        public User user;
        public ClientPayload client;
        public String category;
        public String action;
        public String label;
        public Long count;
        public Long timing;
        public List<Attribute> attribute;

        public Builder() {
        }

        public Builder(BDIPayload message) {
            super(message);
            if (message == null) return;
            this.tracker = message.tracker;
            this.sn = message.sn;
            this.record = message.record;
            this.send = message.send;
            this.app = message.app;
            this.device = message.device;
            this.network = message.network;
            this.location = message.location;
            this.user = message.user;
            this.client = message.client;
            this.category = message.category;
            this.action = message.action;
            this.label = message.label;
            this.count = message.count;
            this.timing = message.timing;
            // The list is the one field passed through copyOf rather than assigned directly.
            this.attribute = copyOf(message.attribute);
        }

        public Builder tracker(String tracker) {
            this.tracker = tracker;
            return this;
        }

        public Builder sn(Long sn) {
            this.sn = sn;
            return this;
        }

        public Builder record(Timestamp record) {
            this.record = record;
            return this;
        }

        public Builder send(Timestamp send) {
            this.send = send;
            return this;
        }

        public Builder app(Application app) {
            this.app = app;
            return this;
        }

        public Builder device(Device device) {
            this.device = device;
            return this;
        }

        public Builder network(Network network) {
            this.network = network;
            return this;
        }

        public Builder location(Location location) {
            this.location = location;
            return this;
        }

        public Builder user(User user) {
            this.user = user;
            return this;
        }

        public Builder client(ClientPayload client) {
            this.client = client;
            return this;
        }

        public Builder category(String category) {
            this.category = category;
            return this;
        }

        public Builder action(String action) {
            this.action = action;
            return this;
        }

        public Builder label(String label) {
            this.label = label;
            return this;
        }

        public Builder count(Long count) {
            this.count = count;
            return this;
        }

        public Builder timing(Long timing) {
            this.timing = timing;
            return this;
        }

        /**
         * Stores the caller's list itself, so changes made to that list before build() are seen
         * when the message is built.
         */
        public Builder attribute(List<Attribute> attribute) {
            this.attribute = attribute;
            return this;
        }

        @Override
        public BDIPayload build() {
            return new BDIPayload(this);
        }
    }
}
