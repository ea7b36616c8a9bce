/*
 * An immutable Wire protocol-buffer message that pairs a 64-bit time (tag 1) with a 32-bit zone
 * offset (tag 2), created through the nested Builder, whose build() copies both fields; unset
 * fields stay null.
 */
package com.htc.studio.bdi.log;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

/**
 * A time in milliseconds since the epoch and the zone offset in milliseconds.
 */
public final class Timestamp extends Message {
    @ProtoField(tag = 1, type = Message.Datatype.INT64)
    public final Long ts;

    /**
     * Encoded as INT32, so the offset must fit in a Java int; even a whole day in milliseconds,
     * 86400000, is well inside that range.
     */
    @ProtoField(tag = 2, type = Message.Datatype.INT32)
    public final Integer tz;

    private Timestamp(Builder builder) {
        ts = builder.ts;
        tz = builder.tz;
        setBuilder(builder);
    }

    public static final class Builder extends Message.Builder<Timestamp> {
        public Long ts;
        public Integer tz;

        public Builder() {
        }

        public Builder(Timestamp message) {
            super(message);
            if (message == null) return;
            this.ts = message.ts;
            this.tz = message.tz;
        }

        public Builder ts(Long ts) {
            this.ts = ts;
            return this;
        }

        public Builder tz(Integer tz) {
            this.tz = tz;
            return this;
        }

        @Override
        public Timestamp build() {
            return new Timestamp(this);
        }
    }
}
