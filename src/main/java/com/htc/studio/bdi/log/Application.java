/*
 * Immutable Wire protobuf message made of six optional string fields, filled through its nested
 * Builder. A builder starts empty or as a copy of an existing message, and its chained setters
 * store values as given. build() runs the private constructor, which assigns every field and
 * passes the builder to setBuilder last. A field never set stays null.
 */
package com.htc.studio.bdi.log;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

/**
 * The app that logs: client id, language, package, label and version.
 */
public final class Application extends Message {
    /**
     * Tags 1 to 6 identify the fields in the encoded bytes, so changing one breaks reading data
     * already written with the old number.
     */
    @ProtoField(tag = 1, type = Message.Datatype.STRING)
    public final String id;

    @ProtoField(tag = 2, type = Message.Datatype.STRING)
    public final String lang;

    @ProtoField(tag = 3, type = Message.Datatype.STRING)
    public final String _package;

    @ProtoField(tag = 4, type = Message.Datatype.STRING)
    public final String name;

    @ProtoField(tag = 5, type = Message.Datatype.STRING)
    public final String vercode;

    @ProtoField(tag = 6, type = Message.Datatype.STRING)
    public final String vername;

    private Application(Builder builder) {
        id = builder.id;
        lang = builder.lang;
        _package = builder._package;
        name = builder.name;
        vercode = builder.vercode;
        vername = builder.vername;
        setBuilder(builder);
    }

    public static final class Builder extends Message.Builder<Application> {
        public String id;
        public String lang;
        public String _package;
        public String name;
        public String vercode;
        public String vername;

        public Builder() {
        }

        /**
         * The null check keeps the field copies from dereferencing a missing message, so every
         * field stays null.
         */
        public Builder(Application message) {
            super(message);
            if (message == null) return;
            this.id = message.id;
            this.lang = message.lang;
            this._package = message._package;
            this.name = message.name;
            this.vercode = message.vercode;
            this.vername = message.vername;
        }

        /**
         * Each setter returns the builder for chaining and accepts any value, null included.
         */
        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder lang(String lang) {
            this.lang = lang;
            return this;
        }

        public Builder _package(String _package) {
            this._package = _package;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder vercode(String vercode) {
            this.vercode = vercode;
            return this;
        }

        public Builder vername(String vername) {
            this.vername = vername;
            return this;
        }

        @Override
        public Application build() {
            return new Application(this);
        }
    }
}
