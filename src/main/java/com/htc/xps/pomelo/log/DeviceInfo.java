/*
 * Holds one handset description as a Wire protocol-buffer message with ten string fields, each
 * under a fixed tag. Values are set on the mutable Builder, either through the chained setters or
 * copied from an existing message. build then copies them into a new immutable DeviceInfo. The
 * private constructor reads each field from the builder and then passes the builder to the Message
 * base through setBuilder.
 */
package com.htc.xps.pomelo.log;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

/**
 * The handset a log envelope or policy request comes from.
 */
public final class DeviceInfo extends Message {
    /**
     * The tag numbers are each field's identity in the encoded bytes. Changing one breaks decoding
     * of data written with the old tag.
     */
    @ProtoField(tag = 1, type = Message.Datatype.STRING)
    public final String model_id;

    @ProtoField(tag = 2, type = Message.Datatype.STRING)
    public final String device_id;

    @ProtoField(tag = 3, type = Message.Datatype.STRING)
    public final String device_SN;

    @ProtoField(tag = 4, type = Message.Datatype.STRING)
    public final String cid;

    @ProtoField(tag = 5, type = Message.Datatype.STRING)
    public final String rom_version;

    @ProtoField(tag = 6, type = Message.Datatype.STRING)
    public final String sense_version;

    @ProtoField(tag = 7, type = Message.Datatype.STRING)
    public final String privacy_statement_version;

    @ProtoField(tag = 8, type = Message.Datatype.STRING)
    public final String region;

    @ProtoField(tag = 9, type = Message.Datatype.STRING)
    public final String city;

    @ProtoField(tag = 10, type = Message.Datatype.STRING)
    public final String time_zone;

    /**
     * Private, so instances come only from Builder.build. Each field is copied, so later changes
     * to the builder do not reach this message.
     */
    private DeviceInfo(Builder builder) {
        model_id = builder.model_id;
        device_id = builder.device_id;
        device_SN = builder.device_SN;
        cid = builder.cid;
        rom_version = builder.rom_version;
        sense_version = builder.sense_version;
        privacy_statement_version = builder.privacy_statement_version;
        region = builder.region;
        city = builder.city;
        time_zone = builder.time_zone;
        // Runs after every field is copied, handing the builder to the Message base class.
        setBuilder(builder);
    }

    /**
     * Public fields let callers assign values directly as well as through the setters. build does
     * no checks, so any field left unset is null in the message.
     */
    public static final class Builder extends Message.Builder<DeviceInfo> {
        public String model_id;
        public String device_id;
        public String device_SN;
        public String cid;
        public String rom_version;
        public String sense_version;
        public String privacy_statement_version;
        public String region;
        public String city;
        public String time_zone;

        public Builder() {
        }

        /**
         * Copies every field of an existing message, so a caller can change one value and build a
         * new message. With a null message, all fields stay null.
         */
        public Builder(DeviceInfo message) {
            super(message);
            if (message == null) return;
            this.model_id = message.model_id;
            this.device_id = message.device_id;
            this.device_SN = message.device_SN;
            this.cid = message.cid;
            this.rom_version = message.rom_version;
            this.sense_version = message.sense_version;
            this.privacy_statement_version = message.privacy_statement_version;
            this.region = message.region;
            this.city = message.city;
            this.time_zone = message.time_zone;
        }

        /**
         * Each setter returns the builder so calls chain. For example, new
         * Builder().model_id(m).region(r).build() leaves the other eight fields null.
         */
        public Builder model_id(String model_id) {
            this.model_id = model_id;
            return this;
        }

        public Builder device_id(String device_id) {
            this.device_id = device_id;
            return this;
        }

        public Builder device_SN(String device_SN) {
            this.device_SN = device_SN;
            return this;
        }

        public Builder cid(String cid) {
            this.cid = cid;
            return this;
        }

        public Builder rom_version(String rom_version) {
            this.rom_version = rom_version;
            return this;
        }

        public Builder sense_version(String sense_version) {
            this.sense_version = sense_version;
            return this;
        }

        public Builder privacy_statement_version(String privacy_statement_version) {
            this.privacy_statement_version = privacy_statement_version;
            return this;
        }

        public Builder region(String region) {
            this.region = region;
            return this;
        }

        public Builder city(String city) {
            this.city = city;
            return this;
        }

        public Builder time_zone(String time_zone) {
            this.time_zone = time_zone;
            return this;
        }

        @Override
        public DeviceInfo build() {
            // Makes a new message on every call, so one builder can build several messages.
            return new DeviceInfo(this);
        }
    }
}
