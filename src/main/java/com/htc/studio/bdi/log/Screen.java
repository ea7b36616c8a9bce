/*
 * An immutable Wire protocol-buffer message with one string field (tag 1), built through its
 * nested Builder, whose build() copies the field into the message; an orientation that was never
 * set stays null.
 */
package com.htc.studio.bdi.log;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

/**
 * The screen orientation when the log was made.
 */
public final class Screen extends Message {
    @ProtoField(tag = 1, type = Message.Datatype.STRING)
    public final String orientation;

    private Screen(Builder builder) {
        orientation = builder.orientation;
        setBuilder(builder);
    }

    public static final class Builder extends Message.Builder<Screen> {
        public String orientation;

        public Builder() {
        }

        public Builder(Screen message) {
            super(message);
            // Copying from a null message gives an empty builder instead of failing.
            if (message == null) return;
            this.orientation = message.orientation;
        }

        public Builder orientation(String orientation) {
            this.orientation = orientation;
            return this;
        }

        @Override
        public Screen build() {
            return new Screen(this);
        }
    }
}
