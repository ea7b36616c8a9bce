/*
 * Immutable Wire message of eight optional device fields: five strings, the two INT32 values hrez
 * and vrez, and the FLOAT dsize. A Builder, empty or copied from an existing Device, collects them
 * through chained setters. build() hands the builder to the private constructor, which copies each
 * field and calls setBuilder last.
 */
package com.htc.studio.bdi.log;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

/**
 * The device: id, system, screen size in pixels and inches, phone or tablet, language.
 */
public final class Device extends Message {
    @ProtoField(tag = 1, type = Message.Datatype.STRING)
    public final String id;

    @ProtoField(tag = 2, type = Message.Datatype.STRING)
    public final String os;

    @ProtoField(tag = 3, type = Message.Datatype.STRING)
    public final String osver;

    /**
     * hrez and vrez are boxed Integer so that null can mean not set; nothing relates the two or
     * checks their range.
     */
    @ProtoField(tag = 4, type = Message.Datatype.INT32)
    public final Integer hrez;

    @ProtoField(tag = 5, type = Message.Datatype.INT32)
    public final Integer vrez;

    /**
     * FLOAT is single precision on the wire, which matches the Float field.
     */
    @ProtoField(tag = 6, type = Message.Datatype.FLOAT)
    public final Float dsize;

    @ProtoField(tag = 7, type = Message.Datatype.STRING)
    public final String type;

    @ProtoField(tag = 8, type = Message.Datatype.STRING)
    public final String lang;

    private Device(Builder builder) {
        id = builder.id;
        os = builder.os;
        osver = builder.osver;
        hrez = builder.hrez;
        vrez = builder.vrez;
        dsize = builder.dsize;
        type = builder.type;
        lang = builder.lang;
        setBuilder(builder);
    }

    public static final class Builder extends Message.Builder<Device> {
        public String id;
        public String os;
        public String osver;
        public Integer hrez;
        public Integer vrez;
        public Float dsize;
        public String type;
        public String lang;

        public Builder() {
        }

        public Builder(Device message) {
            super(message);
            // Returns before copying when message is null, so no field is read from a missing
            // message.
            if (message == null) return;
            this.id = message.id;
            this.os = message.os;
            this.osver = message.osver;
            this.hrez = message.hrez;
            this.vrez = message.vrez;
            this.dsize = message.dsize;
            this.type = message.type;
            this.lang = message.lang;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder os(String os) {
            this.os = os;
            return this;
        }

        public Builder osver(String osver) {
            this.osver = osver;
            return this;
        }

        public Builder hrez(Integer hrez) {
            this.hrez = hrez;
            return this;
        }

        public Builder vrez(Integer vrez) {
            this.vrez = vrez;
            return this;
        }

        public Builder dsize(Float dsize) {
            this.dsize = dsize;
            return this;
        }

        public Builder type(String type) {
            this.type = type;
            return this;
        }

        public Builder lang(String lang) {
            this.lang = lang;
            return this;
        }

        @Override
        public Device build() {
            return new Device(this);
        }
    }
}
