/*
 * Wire protobuf message a handset sends to acknowledge a policy: its DeviceInfo, the app id, the
 * policy version string and a log_enabled flag, tags 1 to 4. Fields are set on the nested Builder
 * and copied into the immutable message by the private constructor when build runs.
 * Builder(message) turns an existing message back into a builder.
 */
package com.htc.xps.pomelo.log;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

/**
 * Tells the policy server which policy the handset now applies.
 */
public final class HandsetPolicyAcknowledgePKT extends Message {
    @ProtoField(tag = 1)
    public final DeviceInfo device_info;

    @ProtoField(tag = 2, type = Message.Datatype.STRING)
    public final String app_id;

    @ProtoField(tag = 3, type = Message.Datatype.STRING)
    public final String version;

    @ProtoField(tag = 4, type = Message.Datatype.BOOL)
    public final Boolean log_enabled;

    private HandsetPolicyAcknowledgePKT(Builder builder) {
        device_info = builder.device_info;
        app_id = builder.app_id;
        version = builder.version;
        log_enabled = builder.log_enabled;
        setBuilder(builder);
    }

    public static final class Builder extends Message.Builder<HandsetPolicyAcknowledgePKT> {
        public DeviceInfo device_info;
        public String app_id;
        public String version;
        public Boolean log_enabled;

        public Builder() {
        }

        public Builder(HandsetPolicyAcknowledgePKT message) {
            super(message);
            // A null message gives an empty builder with all four fields null.
            if (message == null) return;
            this.device_info = message.device_info;
            this.app_id = message.app_id;
            this.version = message.version;
            this.log_enabled = message.log_enabled;
        }

        public Builder device_info(DeviceInfo device_info) {
            this.device_info = device_info;
            return this;
        }

        public Builder app_id(String app_id) {
            this.app_id = app_id;
            return this;
        }

        public Builder version(String version) {
            this.version = version;
            return this;
        }

        /**
         * Takes a boxed Boolean, so null leaves the flag unset, apart from an explicit false.
         */
        public Builder log_enabled(Boolean log_enabled) {
            this.log_enabled = log_enabled;
            return this;
        }

        @Override
        public HandsetPolicyAcknowledgePKT build() {
            return new HandsetPolicyAcknowledgePKT(this);
        }
    }
}
