/*
 * An immutable Wire protocol-buffer message of four string fields (id, name, email and provider,
 * tags 1 to 4), built only through the nested Builder: its setters return the builder for
 * chaining, and build() copies all four values into the final fields, leaving unset ones null.
 */
package com.htc.studio.bdi.log;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

/**
 * The signed-in user a log is sent for.
 */
public final class User extends Message {
    @ProtoField(tag = 1, type = Message.Datatype.STRING)
    public final String id;

    @ProtoField(tag = 2, type = Message.Datatype.STRING)
    public final String name;

    @ProtoField(tag = 3, type = Message.Datatype.STRING)
    public final String email;

    @ProtoField(tag = 4, type = Message.Datatype.STRING)
    public final String provider;

    private User(Builder builder) {
        id = builder.id;
        name = builder.name;
        email = builder.email;
        provider = builder.provider;
        // Passes the builder to the Wire base class, so whatever that base builder holds beyond
        // the four fields also reaches the message.
        setBuilder(builder);
    }

    public static final class Builder extends Message.Builder<User> {
        public String id;
        public String name;
        public String email;
        public String provider;

        public Builder() {
        }

        public Builder(User message) {
            super(message);
            // A null source leaves all four fields null; otherwise each one is copied, so it can
            // be changed before building again.
            if (message == null) return;
            this.id = message.id;
            this.name = message.name;
            this.email = message.email;
            this.provider = message.provider;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder email(String email) {
            this.email = email;
            return this;
        }

        public Builder provider(String provider) {
            this.provider = provider;
            return this;
        }

        @Override
        public User build() {
            return new User(this);
        }
    }
}
