/*
 * Immutable Wire message of three optional strings (type, provider and ip), collected by a Builder
 * and fixed by build(); a field never set stays null.
 */
package com.htc.studio.bdi.log;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

/**
 * The active network: type, carrier and local address.
 */
public final class Network extends Message {
    @ProtoField(tag = 1, type = Message.Datatype.STRING)
    public final String type;

    @ProtoField(tag = 2, type = Message.Datatype.STRING)
    public final String provider;

    @ProtoField(tag = 3, type = Message.Datatype.STRING)
    public final String ip;

    private Network(Builder builder) {
        type = builder.type;
        provider = builder.provider;
        ip = builder.ip;
        setBuilder(builder);
    }

    public static final class Builder extends Message.Builder<Network> {
        public String type;
        public String provider;
        public String ip;

        public Builder() {
        }

        public Builder(Network message) {
            super(message);
            // The null check lets a Builder be made from a missing message without reading any of
            // its fields.
            if (message == null) return;
            this.type = message.type;
            this.provider = message.provider;
            this.ip = message.ip;
        }

        public Builder type(String type) {
            this.type = type;
            return this;
        }

        public Builder provider(String provider) {
            this.provider = provider;
            return this;
        }

        public Builder ip(String ip) {
            this.ip = ip;
            return this;
        }

        @Override
        public Network build() {
            return new Network(this);
        }
    }
}
