/*
 * Wire protobuf message holding a policy answer: a status string, a policy version string and a
 * log_enabled Boolean, tags 1 to 3. Fields are set on the nested Builder and copied into the
 * immutable message by the private constructor when build runs. Builder(message) copies a message
 * back into a builder.
 */
package com.htc.xps.pomelo.log;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

/**
 * The policy server's answer: status (UP_TO_DATE, UPDATE_FOUND, NOT_FOUND), policy version and whether logging is on.
 */
public final class HandsetPolicyResponsePKT extends Message {
    @ProtoField(tag = 1, type = Message.Datatype.STRING)
    public final String status;

    @ProtoField(tag = 2, type = Message.Datatype.STRING)
    public final String version;

    /**
     * A boxed Boolean: null when the field is absent, apart from an explicit false.
     */
    @ProtoField(tag = 3, type = Message.Datatype.BOOL)
    public final Boolean log_enabled;

    private HandsetPolicyResponsePKT(Builder builder) {
        status = builder.status;
        version = builder.version;
        log_enabled = builder.log_enabled;
        setBuilder(builder);
    }

    public static final class Builder extends Message.Builder<HandsetPolicyResponsePKT> {
        public String status;
        public String version;
        public Boolean log_enabled;

        public Builder() {
        }

        public Builder(HandsetPolicyResponsePKT message) {
            super(message);
            // A null message leaves all three fields null.
            if (message == null) return;
            this.status = message.status;
            this.version = message.version;
            this.log_enabled = message.log_enabled;
        }

        public Builder status(String status) {
            this.status = status;
            return this;
        }

        public Builder version(String version) {
            this.version = version;
            return this;
        }

        public Builder log_enabled(Boolean log_enabled) {
            this.log_enabled = log_enabled;
            return this;
        }

        @Override
        public HandsetPolicyResponsePKT build() {
            return new HandsetPolicyResponsePKT(this);
        }
    }
}
