/*
 * An immutable Wire protocol-buffer message of three 64-bit memory figures, created only through
 * its nested Builder: the chaining setters fill public builder fields, and build() copies them
 * into the final message fields, where any field left unset stays null.
 */
package com.htc.studio.bdi.log;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

/**
 * Memory of the device in bytes: available, low threshold and total.
 */
public final class Process extends Message {
    @ProtoField(tag = 1, type = Message.Datatype.INT64)
    public final Long memavail;

    @ProtoField(tag = 2, type = Message.Datatype.INT64)
    public final Long memlowth;

    @ProtoField(tag = 3, type = Message.Datatype.INT64)
    public final Long memtotal;

    private Process(Builder builder) {
        memavail = builder.memavail;
        memlowth = builder.memlowth;
        memtotal = builder.memtotal;
        // Passes the builder to the Wire base class, so any state kept there besides the three
        // fields also reaches the message.
        setBuilder(builder);
    }

    public static final class Builder extends Message.Builder<Process> {
        public Long memavail;
        public Long memlowth;
        public Long memtotal;

        public Builder() {
        }

        public Builder(Process message) {
            super(message);
            // A null message leaves every field null, the same as the empty builder.
            if (message == null) return;
            this.memavail = message.memavail;
            this.memlowth = message.memlowth;
            this.memtotal = message.memtotal;
        }

        public Builder memavail(Long memavail) {
            this.memavail = memavail;
            return this;
        }

        public Builder memlowth(Long memlowth) {
            this.memlowth = memlowth;
            return this;
        }

        public Builder memtotal(Long memtotal) {
            this.memtotal = memtotal;
            return this;
        }

        @Override
        public Process build() {
            return new Process(this);
        }
    }
}
