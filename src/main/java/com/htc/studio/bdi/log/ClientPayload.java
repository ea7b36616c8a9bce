/*
 * Wire message that only groups four nested messages (session, battery, screen and process), each
 * set through the Builder and left null when absent, so a reader has to handle any of them
 * missing.
 */
package com.htc.studio.bdi.log;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

/**
 * Client state sent with a log.
 */
public final class ClientPayload extends Message {
    /**
     * Each field holds a whole message of its own, taken by reference from the builder it came
     * from.
     */
    @ProtoField(tag = 1)
    public final Session session;

    @ProtoField(tag = 2)
    public final Battery battery;

    @ProtoField(tag = 3)
    public final Screen screen;

    @ProtoField(tag = 4)
    public final Process process;

    private ClientPayload(Builder builder) {
        session = builder.session;
        battery = builder.battery;
        screen = builder.screen;
        process = builder.process;
        setBuilder(builder);
    }

    public static final class Builder extends Message.Builder<ClientPayload> {
        public Session session;
        public Battery battery;
        public Screen screen;
        public Process process;

        public Builder() {
        }

        /**
         * Copies the four references rather than the nested messages, and returns early for a null
         * message.
         */
        public Builder(ClientPayload message) {
            super(message);
            if (message == null) return;
            this.session = message.session;
            this.battery = message.battery;
            this.screen = message.screen;
            this.process = message.process;
        }

        public Builder session(Session session) {
            this.session = session;
            return this;
        }

        public Builder battery(Battery battery) {
            this.battery = battery;
            return this;
        }

        public Builder screen(Screen screen) {
            this.screen = screen;
            return this;
        }

        public Builder process(Process process) {
            this.process = process;
            return this;
        }

        @Override
        public ClientPayload build() {
            return new ClientPayload(this);
        }
    }
}
