/*
 * Wire protobuf message for one log entry: app_id and category strings, an INT64 timestamp, and a
 * bytes attachment held as an okio ByteString, tags 1 to 4. It is built through the nested
 * Builder, whose setters return the builder. build hands the builder to the private constructor,
 * which copies each field, and Builder(message) copies a message back. HandsetLogPKT carries a
 * repeated list of these.
 */
package com.htc.xps.pomelo.log;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;
import okio.ByteString;

/**
 * One app log in an envelope.
 */
public final class LogPayload extends Message {
    @ProtoField(tag = 1, type = Message.Datatype.STRING)
    public final String app_id;

    @ProtoField(tag = 2, type = Message.Datatype.STRING)
    public final String category;

    /**
     * INT64 maps to a boxed Long, so a missing timestamp reads as null rather than 0.
     */
    @ProtoField(tag = 3, type = Message.Datatype.INT64)
    public final Long timestamp;

    /**
     * ByteString is immutable, so the builder and the message can share one attachment without a
     * copy.
     */
    @ProtoField(tag = 4, type = Message.Datatype.BYTES)
    public final ByteString attachment;

    private LogPayload(Builder builder) {
        app_id = builder.app_id;
        category = builder.category;
        timestamp = builder.timestamp;
        attachment = builder.attachment;
        setBuilder(builder);
    }

    public static final class Builder extends Message.Builder<LogPayload> {
        public String app_id;
        public String category;
        public Long timestamp;
        public ByteString attachment;

        public Builder() {
        }

        public Builder(LogPayload message) {
            super(message);
            if (message == null) return;
            this.app_id = message.app_id;
            this.category = message.category;
            this.timestamp = message.timestamp;
            this.attachment = message.attachment;
        }

        public Builder app_id(String app_id) {
            this.app_id = app_id;
            return this;
        }

        public Builder category(String category) {
            this.category = category;
            return this;
        }

        public Builder timestamp(Long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public Builder attachment(ByteString attachment) {
            this.attachment = attachment;
            return this;
        }

        @Override
        public LogPayload build() {
            return new LogPayload(this);
        }
    }
}
