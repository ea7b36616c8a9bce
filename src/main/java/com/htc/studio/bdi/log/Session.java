/*
 * An immutable Wire protocol-buffer message with two string fields, id (tag 1) and category (tag
 * 2), made only through the nested Builder: chain the setters, then call build(), which copies
 * both values; any field not set stays null.
 */
package com.htc.studio.bdi.log;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

/**
 * The activity or custom session a log belongs to.
 */
public final class Session extends Message {
    @ProtoField(tag = 1, type = Message.Datatype.STRING)
    public final String id;

    @ProtoField(tag = 2, type = Message.Datatype.STRING)
    public final String category;

    private Session(Builder builder) {
        id = builder.id;
        category = builder.category;
        setBuilder(builder);
    }

    public static final class Builder extends Message.Builder<Session> {
        public String id;
        public String category;

        public Builder() {
        }

        public Builder(Session message) {
            super(message);
            // With a null message the copy constructor returns an empty builder, so an optional
            // session can be copied without a check.
            if (message == null) return;
            this.id = message.id;
            this.category = message.category;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder category(String category) {
            this.category = category;
            return this;
        }

        @Override
        public Session build() {
            return new Session(this);
        }
    }
}
