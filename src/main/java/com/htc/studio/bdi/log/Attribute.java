/*
 * Immutable Wire message holding a key string and a value string, set through the Builder's
 * chained setters and created by build(); a field never set stays null.
 */
package com.htc.studio.bdi.log;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

/**
 * A named value added to an event.
 */
public final class Attribute extends Message {
    @ProtoField(tag = 1, type = Message.Datatype.STRING)
    public final String key;

    @ProtoField(tag = 2, type = Message.Datatype.STRING)
    public final String value;

    private Attribute(Builder builder) {
        key = builder.key;
        value = builder.value;
        setBuilder(builder);
    }

    public static final class Builder extends Message.Builder<Attribute> {
        public String key;
        public String value;

        public Builder() {
        }

        public Builder(Attribute message) {
            super(message);
            if (message == null) return;
            this.key = message.key;
            this.value = message.value;
        }

        public Builder key(String key) {
            this.key = key;
            return this;
        }

        public Builder value(String value) {
            this.value = value;
            return this;
        }

        @Override
        public Attribute build() {
            return new Attribute(this);
        }
    }
}
