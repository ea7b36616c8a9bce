/*
 * Wire protobuf message for a log upload: a version string, a DeviceInfo, a repeated list of
 * LogPayload entries, and lookup and check_sum strings, tagged 1 to 5 for the wire encoding. The
 * message is immutable and is made through the nested Builder. Builder setters fill public fields
 * and return the builder so calls chain, and build passes the builder to the private constructor,
 * which copies each field. Builder(message) copies an existing message back into a builder for
 * editing.
 */
package com.htc.xps.pomelo.log;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;
import java.util.List;

/**
 * The envelope of logs a handset uploads.
 */
public final class HandsetLogPKT extends Message {
    @ProtoField(tag = 1, type = Message.Datatype.STRING)
    public final String version;

    @ProtoField(tag = 2)
    public final DeviceInfo device_info;

    @ProtoField(tag = 3, label = Message.Label.REPEATED, messageType = LogPayload.class)
    public final List<LogPayload> payload;

    @ProtoField(tag = 4, type = Message.Datatype.STRING)
    public final String lookup;

    @ProtoField(tag = 5, type = Message.Datatype.STRING)
    public final String check_sum;

    private HandsetLogPKT(Builder builder) {
        version = builder.version;
        device_info = builder.device_info;
        // payload is the one field copied rather than shared: immutableCopyOf gives the message an
        // unmodifiable copy, so later changes to the builder's list do not reach it.
        payload = immutableCopyOf(builder.payload);
        lookup = builder.lookup;
        check_sum = builder.check_sum;
        // setBuilder hands the builder to the Message base class, and runs only after every field
        // has been assigned.
        setBuilder(builder);
    }

    public static final class Builder extends Message.Builder<HandsetLogPKT> {
        public String version;
        public DeviceInfo device_info;
        public List<LogPayload> payload;
        public String lookup;
        public String check_sum;

        public Builder() {
        }

        public Builder(HandsetLogPKT message) {
            super(message);
            // super(message) must come first in Java, so the null check follows it; a null message
            // leaves every field null, as with the no-argument constructor.
            if (message == null) return;
            this.version = message.version;
            this.device_info = message.device_info;
            // copyOf gives the builder its own list, so adding to it does not touch the source
            // message's list.
            this.payload = copyOf(message.payload);
            this.lookup = message.lookup;
            this.check_sum = message.check_sum;
        }

        public Builder version(String version) {
            this.version = version;
            return this;
        }

        public Builder device_info(DeviceInfo device_info) {
            this.device_info = device_info;
            return this;
        }

        /**
         * The list is held by reference until build copies it.
         */
        public Builder payload(List<LogPayload> payload) {
            this.payload = payload;
            return this;
        }

        public Builder lookup(String lookup) {
            this.lookup = lookup;
            return this;
        }

        public Builder check_sum(String check_sum) {
            this.check_sum = check_sum;
            return this;
        }

        @Override
        public HandsetLogPKT build() {
            return new HandsetLogPKT(this);
        }
    }
}
