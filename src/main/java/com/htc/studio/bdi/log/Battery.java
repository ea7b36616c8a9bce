/*
 * Immutable Wire message holding two INT32 values, level and scale, and a charger string, built
 * from its Builder; each field is null until set.
 */
package com.htc.studio.bdi.log;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

/**
 * Battery level out of scale and the charger plugged in.
 */
public final class Battery extends Message {
    /**
     * Level and scale stay separate raw numbers: nothing here divides one by the other or checks
     * that level stays within scale.
     */
    @ProtoField(tag = 1, type = Message.Datatype.INT32)
    public final Integer level;

    @ProtoField(tag = 2, type = Message.Datatype.INT32)
    public final Integer scale;

    @ProtoField(tag = 3, type = Message.Datatype.STRING)
    public final String charger;

    private Battery(Builder builder) {
        level = builder.level;
        scale = builder.scale;
        charger = builder.charger;
        setBuilder(builder);
    }

    public static final class Builder extends Message.Builder<Battery> {
        public Integer level;
        public Integer scale;
        public String charger;

        public Builder() {
        }

        public Builder(Battery message) {
            super(message);
            if (message == null) return;
            this.level = message.level;
            this.scale = message.scale;
            this.charger = message.charger;
        }

        public Builder level(Integer level) {
            this.level = level;
            return this;
        }

        public Builder scale(Integer scale) {
            this.scale = scale;
            return this;
        }

        public Builder charger(String charger) {
            this.charger = charger;
            return this;
        }

        @Override
        public Battery build() {
            return new Battery(this);
        }
    }
}
