/*
 * Wire protobuf message asking for an app's logging policy: DeviceInfo, then app_id, category and
 * the version the handset already holds, all plain strings, tags 1 to 4. Setters on the nested
 * Builder fill its public fields and return the builder for chaining. build passes the builder to
 * the private constructor, which copies each field. Builder(message) starts from an existing
 * request, for example to change only the version.
 */
package com.htc.xps.pomelo.log;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

/**
 * Asks the policy server for the logging policy of an app, giving the version the handset has.
 */
public final class HandsetPolicyRequestPKT extends Message {
    @ProtoField(tag = 1)
    public final DeviceInfo device_info;

    @ProtoField(tag = 2, type = Message.Datatype.STRING)
    public final String app_id;

    @ProtoField(tag = 3, type = Message.Datatype.STRING)
    public final String category;

    @ProtoField(tag = 4, type = Message.Datatype.STRING)
    public final String version;

    private HandsetPolicyRequestPKT(Builder builder) {
        device_info = builder.device_info;
        app_id = builder.app_id;
        category = builder.category;
        version = builder.version;
        // setBuilder runs last, once every field has been copied from the builder.
        setBuilder(builder);
    }

    public static final class Builder extends Message.Builder<HandsetPolicyRequestPKT> {
        public DeviceInfo device_info;
        public String app_id;
        public String category;
        public String version;

        public Builder() {
        }

        public Builder(HandsetPolicyRequestPKT message) {
            super(message);
            // A null message gives an empty builder; every field stays null.
            if (message == null) return;
            this.device_info = message.device_info;
            this.app_id = message.app_id;
            this.category = message.category;
            this.version = message.version;
        }

        public Builder device_info(DeviceInfo device_info) {
            this.device_info = device_info;
            return this;
        }

        public Builder app_id(String app_id) {
            this.app_id = app_id;
            return this;
        }

        public Builder category(String category) {
            this.category = category;
            return this;
        }

        public Builder version(String version) {
            this.version = version;
            return this;
        }

        @Override
        public HandsetPolicyRequestPKT build() {
            return new HandsetPolicyRequestPKT(this);
        }
    }
}
