/*
 * Protocol buffer lite message types and two enums, with binary parsing, size computation and
 * serialization written out for each message. Each message type has a stateless PARSER that calls
 * a private constructor; that constructor loops over wire tags, records which optional fields
 * arrived in a bitField0_ mask, and freezes any repeated list before returning. writeTo and
 * getSerializedSize emit only fields whose presence bit is set, and the size is cached because a
 * built message's content does not change. Values are assembled in Builders whose bit layouts may
 * differ from the message's, and buildPartial translates between the two. Messages nest one way: a
 * QueryRequest holds a BuildRequest, which holds a Config of KeyValue pairs, while a QueryResponse
 * holds ItemInfo entries.
 */
package com.htc.imagematch.indexer;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holder class with no state of its own; every message, builder and enum below is a static nested
 * type, so callers reach them as pbIndexer.Config, pbIndexer.BuildRequest and so on.
 */
public final class pbIndexer {
    /**
     * Wire layout is field 1 repeated KeyValue and fields 2 to 5 int32 values. In the message,
     * bitField0_ bits 0x1, 0x2, 0x4 and 0x8 mark presence of maxMem_, numDims_, numBytesPerDim_
     * and numBytesPerId_; the repeated list needs no bit because an empty list means the field is
     * absent.
     */
    public static final class Config extends
            GeneratedMessageLite implements ConfigOrBuilder{
        /**
         * Used by Builder.buildPartial, which assigns every field itself after this returns.
         */
        private Config(GeneratedMessageLite.Builder builder) {
            super(builder);

        }
        /**
         * Used for the shared default instance; fields stay unset until the static block calls
         * initFields.
         */
        private Config(boolean noInit) {

        }

        /**
         * Shared empty Config; builders and mergeFrom compare against it by identity to skip
         * merging a message that has nothing set.
         */
        private static final Config defaultInstance;

        public static Config getDefaultInstance() {
            return defaultInstance;
        }

        /**
         * Parsing constructor reached through PARSER. It starts from the defaults, then reads tags
         * until end of input (tag 0) or until parseUnknownField returns false. A tag packs field
         * number and wire type as number*8+type, so 10 is field 1 length-delimited and 16, 24, 32,
         * 40 are fields 2 to 5 as varints. A singular int field seen twice keeps the last value
         * read.
         */
        private Config(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            initFields();
            // Local bit 0x1 records whether params_ has been swapped for a fresh ArrayList during
            // this parse; it is kept apart from bitField0_ because the list has no presence bit in
            // the message.
            int mutable_bitField0_ = 0;
            boolean done = false;
            try {
                while (!done) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        // Listed before the numbered cases, but Java matches labels by value, so
                        // this branch runs only for tags the switch does not name;
                        // parseUnknownField skips such a field, and a false return ends the loop.
                        default: {
                            if (!parseUnknownField(input, extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                        }
                        case 10: {
                            // The list starts as the shared immutable empty list from initFields,
                            // so the first element must swap in a new ArrayList before add; later
                            // elements reuse that list.
                            if (!((mutable_bitField0_ & 0x00000001) == 0x00000001)) {
                                params_ = new java.util.ArrayList<KeyValue>();
                                mutable_bitField0_ |= 0x00000001;
                            }
                            // Each occurrence of field 1 is one nested KeyValue read through its
                            // own PARSER; wire order is kept in the list.
                            params_.add(input.readMessage(KeyValue.PARSER, extensionRegistry));
                            break;
                        }
                        case 16: {
                            // The bit is set before the value is read, so if readInt32 throws, the
                            // unfinished message reports maxMem_ present with its default of 0.
                            bitField0_ |= 0x00000001;
                            maxMem_ = input.readInt32();
                            break;
                        }
                        case 24: {
                            bitField0_ |= 0x00000002;
                            numDims_ = input.readInt32();
                            break;
                        }
                        case 32: {
                            bitField0_ |= 0x00000004;
                            numBytesPerDim_ = input.readInt32();
                            break;
                        }
                        case 40: {
                            bitField0_ |= 0x00000008;
                            numBytesPerId_ = input.readInt32();
                            break;
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // The partly filled message travels with the exception so a caller can inspect
                // what was read before the failure.
                throw e.setUnfinishedMessage(this);
            } catch (IOException e) {
                // Any other I/O failure is rewrapped so callers of PARSER see only
                // InvalidProtocolBufferException.
                throw new InvalidProtocolBufferException(
                        e.getMessage()).setUnfinishedMessage(this);
            } finally {
                // Runs on success and on failure, so both the finished and the unfinished message
                // hold an unmodifiable list; when no element was read, params_ is still the shared
                // empty list and needs no wrapping.
                if (((mutable_bitField0_ & 0x00000001) == 0x00000001)) {
                    params_ = Collections.unmodifiableList(params_);
                }
                makeExtensionsImmutable();
            }
        }

        /**
         * Stateless parser; the parseFrom variants inherited from AbstractParser delegate to
         * parsePartialFrom, which builds a new Config through the parsing constructor on every
         * call.
         */
        public static Parser<Config> PARSER =
                new AbstractParser<Config>() {
                    public Config parsePartialFrom(
                            CodedInputStream input,
                            ExtensionRegistryLite extensionRegistry)
                            throws InvalidProtocolBufferException {
                        return new Config(input, extensionRegistry);
                    }
                };

        /**
         * Returns an empty builder whose fields hold the same defaults as the default instance and
         * whose presence bits are all clear.
         */
        public static Builder newBuilder() {
            return Builder.create();
        }

        /**
         * Seeds a fresh builder through mergeFrom, so only fields whose presence bits are set
         * carry over, and params is shared rather than copied until the builder next adds to it.
         */
        public static Builder newBuilder(Config prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        /**
         * The returned builder copies the shared params list before its first add, so changing the
         * builder never alters this message.
         */
        public Builder toBuilder() {
            return newBuilder(this);
        }

        /**
         * Pair of optional strings: key is field 1 and value is field 2, both length-delimited.
         * Each is held as an Object that is either a String (from the builder or initFields) or a
         * ByteString (read from the wire); bits 0x1 and 0x2 of bitField0_ mark presence.
         */
        public static final class KeyValue
                extends GeneratedMessageLite
                implements KeyValueOrBuilder {
            // Use KeyValue.newBuilder() to construct.
            private KeyValue(GeneratedMessageLite.Builder builder) {
                super(builder);
            }

            private KeyValue(boolean noInit) {

            }

            private static final KeyValue defaultInstance;
            public static KeyValue getDefaultInstance() {
                return defaultInstance;
            }

            /**
             * Parsing constructor: tag 10 reads field 1 and tag 18 (2*8+2) reads field 2 as raw
             * bytes, with no UTF-8 check at this point; every other tag goes to parseUnknownField.
             */
            private KeyValue(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                initFields();
                boolean done = false;
                try {
                    while (!done) {
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            default: {
                                if (!parseUnknownField(input, extensionRegistry, tag)) {
                                    done = true;
                                }
                                break;
                            }
                            case 10: {
                                bitField0_ |= 0x00000001;
                                key_ = input.readBytes();
                                break;
                            }
                            case 18: {
                                bitField0_ |= 0x00000002;
                                value_ = input.readBytes();
                                break;
                            }
                        }
                    }
                } catch (InvalidProtocolBufferException e) {
                    throw e.setUnfinishedMessage(this);
                } catch (IOException e) {
                    throw new InvalidProtocolBufferException(
                            e.getMessage()).setUnfinishedMessage(this);
                } finally {
                    makeExtensionsImmutable();
                }
            }

            /**
             * Stateless parser, used by Config's parsing constructor once for each params element.
             */
            public static Parser<KeyValue> PARSER =
                    new AbstractParser<KeyValue>() {
                        public KeyValue parsePartialFrom(
                                CodedInputStream input,
                                ExtensionRegistryLite extensionRegistry)
                                throws InvalidProtocolBufferException {
                            return new KeyValue(input, extensionRegistry);
                        }
                    };

            /**
             * True only when field 1 was read or set; an absent key still holds the empty-string
             * default from initFields.
             */
            public boolean hasKey() {
                return ((bitField0_ & 0x00000001) == 0x00000001);
            }
            /**
             * Converts a String key to UTF-8 bytes once and stores the ByteString back into key_,
             * so later calls and writeTo reuse it. Example: key "ab" becomes a two-byte ByteString
             * on the first call. Only the stored form changes, not the content, so the memoized
             * size stays correct.
             */
            public ByteString getKeyBytes() {
                java.lang.Object ref = key_;
                if (ref instanceof String) {
                    ByteString b =
                            ByteString.copyFromUtf8((String) ref);
                    key_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            public boolean hasValue() {
                return ((bitField0_ & 0x00000002) == 0x00000002);
            }
            /**
             * Same lazy String-to-ByteString caching as getKeyBytes, applied to value_.
             */
            public ByteString getValueBytes() {
                java.lang.Object ref = value_;
                if (ref instanceof String) {
                    ByteString b =
                            ByteString.copyFromUtf8((String) ref);
                    value_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            private int bitField0_;
            // optional string key = 1;
            private java.lang.Object key_;
            // optional string value = 2;
            private java.lang.Object value_;

            /**
             * Both fields default to the empty string; the default instance and every parsed
             * message start from here before tags are applied.
             */
            private void initFields() {
                key_ = "";
                value_ = "";
            }
            /**
             * Cache for isInitialized where -1 means unknown, 1 true and 0 false. KeyValue has no
             * required fields, so the first call stores 1 and every call returns true.
             */
            private byte memoizedIsInitialized = -1;
            public final boolean isInitialized() {
                byte isInitialized = memoizedIsInitialized;
                if (isInitialized == 1) return true;
                if (isInitialized == 0) return false;

                memoizedIsInitialized = 1;
                return true;
            }

            /**
             * Calls getSerializedSize first so the size is memoized before any bytes go out, then
             * writes each present field in field-number order; absent fields are left off the
             * wire.
             */
            public void writeTo(CodedOutputStream output)
                    throws IOException {
                getSerializedSize();
                if (((bitField0_ & 0x00000001) == 0x00000001)) {
                    output.writeBytes(1, getKeyBytes());
                }
                if (((bitField0_ & 0x00000002) == 0x00000002)) {
                    output.writeBytes(2, getValueBytes());
                }
            }

            private int memoizedSerializedSize = -1;
            /**
             * Sums tag, length prefix and payload of each present field once and caches the total;
             * -1 marks it not yet computed. Example: only key "ab" present gives 1 tag byte + 1
             * length byte + 2 data bytes = 4.
             */
            public int getSerializedSize() {
                int size = memoizedSerializedSize;
                if (size != -1) return size;

                size = 0;
                if (((bitField0_ & 0x00000001) == 0x00000001)) {
                    size += CodedOutputStream
                            .computeBytesSize(1, getKeyBytes());
                }
                if (((bitField0_ & 0x00000002) == 0x00000002)) {
                    size += CodedOutputStream
                            .computeBytesSize(2, getValueBytes());
                }
                memoizedSerializedSize = size;
                return size;
            }

            public static Builder newBuilder() { return Builder.create(); }

            /**
             * Mutable staging area whose key_ and value_ mirror the message fields; its bits 0x1
             * and 0x2 match the message's, so buildPartial copies them one for one.
             */
            public static final class Builder extends
                    GeneratedMessageLite.Builder<KeyValue, Builder>
                    implements KeyValueOrBuilder {
                private int bitField0_;
                private java.lang.Object key_ = "";
                private java.lang.Object value_ = "";

                private Builder() {
                    maybeForceBuilderInitialization();
                }

                private void maybeForceBuilderInitialization() {
                }

                private static Builder create() {
                    return new Builder();
                }

                /**
                 * Round-trips through buildPartial and mergeFrom; the two builders then share the
                 * stored field objects, which are immutable Strings or ByteStrings, but keep
                 * separate bits.
                 */
                public Builder clone() {
                    return create().mergeFrom(buildPartial());
                }

                /**
                 * Adds the initialization check to buildPartial; the check always passes because
                 * KeyValue has no required fields.
                 */
                public KeyValue build() {
                    KeyValue result = buildPartial();
                    if (!result.isInitialized()) {
                        throw newUninitializedMessageException(result);
                    }
                    return result;
                }

                /**
                 * Copies both fields whether or not they are set, since an unset field holds the
                 * empty-string default; only the presence bits decide what writeTo emits. The
                 * builder stays usable afterwards.
                 */
                public KeyValue buildPartial() {
                    KeyValue result = new KeyValue(this);
                    int from_bitField0_ = bitField0_;
                    int to_bitField0_ = 0;
                    if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
                        to_bitField0_ |= 0x00000001;
                    }
                    result.key_ = key_;
                    if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
                        to_bitField0_ |= 0x00000002;
                    }
                    result.value_ = value_;
                    result.bitField0_ = to_bitField0_;
                    return result;
                }

                /**
                 * Copies only the fields other has present, keeping this builder's values for the
                 * rest; identity with the default instance is a shortcut for a message with
                 * nothing set.
                 */
                public Builder mergeFrom(KeyValue other) {
                    if (other == KeyValue.getDefaultInstance()) return this;
                    if (other.hasKey()) {
                        bitField0_ |= 0x00000001;
                        // Takes the raw stored form, String or ByteString, without conversion; the
                        // message getters convert it when asked.
                        key_ = other.key_;

                    }
                    if (other.hasValue()) {
                        bitField0_ |= 0x00000002;
                        value_ = other.value_;
                    }
                    return this;
                }

                public final boolean isInitialized() {
                    return true;
                }

                /**
                 * Rejects null with NullPointerException before touching state, so a failed call
                 * leaves the builder unchanged.
                 */
                public Builder setKey(String value) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    bitField0_ |= 0x00000001;
                    key_ = value;

                    return this;
                }

                public Builder setValue(String value) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    bitField0_ |= 0x00000002;
                    value_ = value;
                    return this;
                }
            }

            static {
                // The no-init constructor leaves every field empty, so initFields must run here;
                // bitField0_ stays 0, so every has-method on the default returns false.
                defaultInstance = new KeyValue(true);
                defaultInstance.initFields();
            }
        }
        /**
         * Marker interface shared by KeyValue and its Builder; it declares no accessors of its
         * own.
         */
        public interface KeyValueOrBuilder
                extends MessageLiteOrBuilder {}


        /**
         * Unmodifiable once a Config is built or parsed; an empty list means field 1 is absent.
         */
        private List<KeyValue> params_;

        /**
         * Each getter below returns 0 when its bit is clear, so check the matching has-method to
         * tell an explicit 0 from an absent field.
         */
        public boolean hasMaxMem() {
            return ((bitField0_ & 0x00000001) == 0x00000001);
        }
        public int getMaxMem() {
            return maxMem_;
        }
        private int maxMem_;

        public boolean hasNumDims() {
            return ((bitField0_ & 0x00000002) == 0x00000002);
        }
        public int getNumDims() {
            return numDims_;
        }
        private int numDims_;

        public boolean hasNumBytesPerDim() {
            return ((bitField0_ & 0x00000004) == 0x00000004);
        }
        public int getNumBytesPerDim() {
            return numBytesPerDim_;
        }
        private int numBytesPerDim_;

        public boolean hasNumBytesPerId() {
            return ((bitField0_ & 0x00000008) == 0x00000008);
        }
        public int getNumBytesPerId() {
            return numBytesPerId_;
        }
        private int numBytesPerId_;

        /**
         * Message presence bits: 0x1 maxMem_, 0x2 numDims_, 0x4 numBytesPerDim_, 0x8
         * numBytesPerId_.
         */
        private int bitField0_;

        /**
         * Defaults are the shared empty list and zero for all four ints.
         */
        private void initFields() {
            params_ = Collections.emptyList();
            maxMem_ = 0;
            numDims_ = 0;
            numBytesPerDim_ = 0;
            numBytesPerId_ = 0;
        }
        private byte memoizedIsInitialized = -1;
        /**
         * Config declares no required fields, so this memoizes 1 on the first call and always
         * returns true.
         */
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            memoizedIsInitialized = 1;
            return true;
        }

        /**
         * Writes each params element as a length-delimited field 1, then each present int as a
         * varint in fields 2 to 5; a negative int32 takes ten bytes on the wire.
         */
        public void writeTo(CodedOutputStream output)
                throws IOException {
            getSerializedSize();
            for (int i = 0; i < params_.size(); i++) {
                output.writeMessage(1, params_.get(i));
            }
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                output.writeInt32(2, maxMem_);
            }
            if (((bitField0_ & 0x00000002) == 0x00000002)) {
                output.writeInt32(3, numDims_);
            }
            if (((bitField0_ & 0x00000004) == 0x00000004)) {
                output.writeInt32(4, numBytesPerDim_);
            }
            if (((bitField0_ & 0x00000008) == 0x00000008)) {
                output.writeInt32(5, numBytesPerId_);
            }
        }

        private int memoizedSerializedSize = -1;
        /**
         * Cached like KeyValue's size. Example: one KeyValue of size 4 plus maxMem_ = 300 gives (1
         * tag + 1 length + 4) + (1 tag + 2 varint bytes for 300) = 9.
         */
        public int getSerializedSize() {
            int size = memoizedSerializedSize;
            if (size != -1) return size;

            size = 0;
            for (int i = 0; i < params_.size(); i++) {
                size += CodedOutputStream
                        .computeMessageSize(1, params_.get(i));
            }
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                size += CodedOutputStream
                        .computeInt32Size(2, maxMem_);
            }
            if (((bitField0_ & 0x00000002) == 0x00000002)) {
                size += CodedOutputStream
                        .computeInt32Size(3, numDims_);
            }
            if (((bitField0_ & 0x00000004) == 0x00000004)) {
                size += CodedOutputStream
                        .computeInt32Size(4, numBytesPerDim_);
            }
            if (((bitField0_ & 0x00000008) == 0x00000008)) {
                size += CodedOutputStream
                        .computeInt32Size(5, numBytesPerId_);
            }
            memoizedSerializedSize = size;
            return size;
        }

        /**
         * Uses a different bit layout from the message: 0x1 means params_ is a private mutable
         * ArrayList, and 0x2, 0x4, 0x8, 0x10 mark maxMem_, numDims_, numBytesPerDim_ and
         * numBytesPerId_. buildPartial shifts those four bits down one place to match the message.
         */
        public static final class Builder extends
                GeneratedMessageLite.Builder<Config, Builder>
                implements ConfigOrBuilder {
            /**
             * Builder copies of the four ints; each holds 0 until set and is copied into the
             * message whether set or not.
             */
            private int bitField0_;
            private int maxMem_;
            private int numBytesPerDim_;
            private int numBytesPerId_;
            private int numDims_;

            private Builder() {
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
            }

            private static Builder create() {
                return new Builder();
            }

            public Builder clone() {
                return create().mergeFrom(buildPartial());
            }

            public Config build() {
                Config result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            /**
             * Freezes the params list and clears the ownership bit, so the message and the builder
             * share one unmodifiable list and a later add in the builder copies it first. Example:
             * builder bits 0x1|0x4 (list owned, numDims set) become message bits 0x2, meaning
             * numDims present.
             */
            public Config buildPartial() {
                Config result = new Config(this);
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                if (((bitField0_ & 0x00000001) == 0x00000001)) {
                    params_ = Collections.unmodifiableList(params_);
                    // The ownership bit only tracks the list inside the builder and is never
                    // copied to the message.
                    bitField0_ = (bitField0_ & ~0x00000001);
                }
                result.params_ = params_;
                if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
                    to_bitField0_ |= 0x00000001;
                }
                result.maxMem_ = maxMem_;
                if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
                    to_bitField0_ |= 0x00000002;
                }
                result.numDims_ = numDims_;
                if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
                    to_bitField0_ |= 0x00000004;
                }
                result.numBytesPerDim_ = numBytesPerDim_;
                if (((from_bitField0_ & 0x00000010) == 0x00000010)) {
                    to_bitField0_ |= 0x00000008;
                }
                result.numBytesPerId_ = numBytesPerId_;
                result.bitField0_ = to_bitField0_;
                return result;
            }

            /**
             * Merges other into this builder: params are appended and present ints overwrite. When
             * this builder's list is empty it adopts other's immutable list by reference and marks
             * it not owned, so a later add copies first; otherwise it takes ownership and appends.
             * Example: 1 param merged with a message of 2 gives 3, in that order.
             */
            public Builder mergeFrom(Config other) {
                if (other == Config.getDefaultInstance()) return this;
                if (!other.params_.isEmpty()) {
                    if (params_.isEmpty()) {
                        params_ = other.params_;
                        bitField0_ = (bitField0_ & ~0x00000001);
                    } else {
                        ensureParamsIsMutable();
                        params_.addAll(other.params_);
                    }

                }
                if (other.hasMaxMem()) {
                    // Goes through the setters so the builder's own presence bits are set, not the
                    // message layout bits.
                    setMaxMem(other.getMaxMem());
                }
                if (other.hasNumDims()) {
                    setNumDims(other.getNumDims());
                }
                if (other.hasNumBytesPerDim()) {
                    setNumBytesPerDim(other.getNumBytesPerDim());
                }
                if (other.hasNumBytesPerId()) {
                    setNumBytesPerId(other.getNumBytesPerId());
                }
                return this;
            }

            /**
             * Always true because Config declares no required fields.
             */
            public final boolean isInitialized() {
                return true;

            }

            private List<KeyValue> params_ = Collections.emptyList();
            /**
             * Copy-on-write guard: when the builder does not own params_ (the shared empty list or
             * a list adopted from a message), it copies into a new ArrayList and sets bit 0x1;
             * repeated calls copy only once.
             */
            private void ensureParamsIsMutable() {
                if (!((bitField0_ & 0x00000001) == 0x00000001)) {
                    params_ = new ArrayList<KeyValue>(params_);
                    bitField0_ |= 0x00000001;
                }
            }
            /**
             * Builds the KeyValue immediately, so later changes to builderForValue do not reach
             * this Config.
             */
            public Builder addParams(
                    KeyValue.Builder builderForValue) {
                ensureParamsIsMutable();
                params_.add(builderForValue.build());
                return this;
            }

            /**
             * No range check; any int, negative included, is stored and marks the field present.
             */
            public Builder setMaxMem(int value) {
                bitField0_ |= 0x00000002;
                maxMem_ = value;
                return this;
            }

            public Builder setNumDims(int value) {
                bitField0_ |= 0x00000004;
                numDims_ = value;
                return this;
            }

            public Builder setNumBytesPerDim(int value) {
                bitField0_ |= 0x00000008;
                numBytesPerDim_ = value;
                return this;
            }

            public Builder setNumBytesPerId(int value) {
                bitField0_ |= 0x00000010;
                numBytesPerId_ = value;
                return this;
            }
        }

        static {
            // Shared empty Config with all presence bits clear, created once when the class loads.
            defaultInstance = new Config(true);
            defaultInstance.initFields();
        }
    }

    /**
     * Marker interface shared by Config and its Builder; it declares no accessors.
     */
    public interface ConfigOrBuilder
            extends MessageLiteOrBuilder{
    }

    /**
     * Message with a nested Config in field 1, two enums in fields 2 and 3 and two strings in
     * fields 4 and 5. Bits 0x1 to 0x10 of bitField0_ mark each field in that order; the Builder
     * uses the same layout, so buildPartial copies bits unchanged.
     */
    public static final class BuildRequest extends
            GeneratedMessageLite implements BuildRequestOrBuilder{
        // Use BuildRequest.newBuilder() to construct.

        private static final BuildRequest defaultInstance;
        public static BuildRequest getDefaultInstance() {
            return defaultInstance;
        }

        /**
         * Parsing constructor: tags 10, 34 and 42 are length-delimited fields 1, 4 and 5, while 16
         * and 24 are varint fields 2 and 3.
         */
        private BuildRequest(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            initFields();
            boolean done = false;
            try {
                while (!done) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        default: {
                            if (!parseUnknownField(input, extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                        }
                        case 10: {
                            // A second occurrence of field 1 does not replace the first: the
                            // earlier Config becomes a builder and the newly read one is merged
                            // into it. Example: a first Config setting numDims 4 and a second
                            // setting maxMem 8 leave one Config with both.
                            Config.Builder subBuilder = null;
                            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                                subBuilder = config_.toBuilder();
                            }
                            config_ =
                                    input.readMessage(Config.PARSER, extensionRegistry);
                            if (subBuilder != null) {
                                subBuilder.mergeFrom(config_);
                                config_ = subBuilder.buildPartial();
                            }
                            bitField0_ |= 0x00000001;
                            break;
                        }
                        case 16: {
                            // An unknown number such as 7 makes valueOf return null, so the field
                            // keeps its default, its presence bit stays clear and the number is
                            // dropped.
                            int rawValue = input.readEnum();
                            DistanceType value = DistanceType.valueOf(rawValue);
                            if (value != null) {
                                bitField0_ |= 0x00000002;
                                distType_ = value;
                            }
                            break;
                        }
                        case 24: {
                            int rawValue = input.readEnum();
                            ModelType value = ModelType.valueOf(rawValue);
                            if (value != null) {
                                bitField0_ |= 0x00000004;
                                modelType_ = value;
                            }
                            break;
                        }
                        case 34: {
                            bitField0_ |= 0x00000008;
                            // Kept as a ByteString; getModelFileBytes returns it unchanged.
                            modelFile_ = input.readBytes();
                            break;
                        }
                        case 42: {
                            bitField0_ |= 0x00000010;
                            // Stored as raw bytes; getEncodedFile decodes them to a String on
                            // demand.
                            encodedFile_ = input.readBytes();
                            break;
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                throw e.setUnfinishedMessage(this);
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(
                        e.getMessage()).setUnfinishedMessage(this);
            } finally {
                makeExtensionsImmutable();
            }
        }

        /**
         * Stateless parser, also used by QueryRequest's parsing constructor for its field 2.
         */
        public static Parser<BuildRequest> PARSER =
                new AbstractParser<BuildRequest>() {
                    public BuildRequest parsePartialFrom(
                            CodedInputStream input,
                            ExtensionRegistryLite extensionRegistry)
                            throws InvalidProtocolBufferException {
                        return new BuildRequest(input, extensionRegistry);
                    }
                };

        public boolean hasConfig() {
            return ((bitField0_ & 0x00000001) == 0x00000001);
        }
        /**
         * Returns Config's default instance when field 1 was never read or set.
         */
        public Config getConfig() {
            return config_;
        }
        private Config config_;

        public boolean hasDistType() {
            return ((bitField0_ & 0x00000002) == 0x00000002);
        }
        public DistanceType getDistType() {
            return distType_;
        }
        private DistanceType distType_;

        public boolean hasModelType() {
            return ((bitField0_ & 0x00000004) == 0x00000004);
        }
        public ModelType getModelType() {
            return modelType_;
        }
        private ModelType modelType_;

        public boolean hasModelFile() {
            return ((bitField0_ & 0x00000008) == 0x00000008);
        }
        /**
         * Converts a String to UTF-8 bytes once and caches the ByteString in modelFile_.
         */
        public ByteString getModelFileBytes() {
            Object ref = modelFile_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8((String) ref);
                modelFile_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }
        private Object modelFile_;

        public boolean hasEncodedFile() {
            return ((bitField0_ & 0x00000010) == 0x00000010);
        }
        /**
         * Decodes the stored bytes as UTF-8 and caches the String only when the bytes are valid
         * UTF-8, so invalid input is decoded again on every call while the raw bytes stay intact
         * for getEncodedFileBytes and writeTo. Invalid sequences come back with replacement
         * characters.
         */
        public String getEncodedFile() {
            Object ref = encodedFile_;
            if (!(ref instanceof String)) {
                String s = ((ByteString) ref).toStringUtf8();
                if (((ByteString) ref).isValidUtf8()) {
                    encodedFile_ = s;
                }
                return s;
            } else {
                return (String) ref;
            }
        }
        /**
         * Inverse caching of getEncodedFile: a String is encoded to UTF-8 once and the ByteString
         * kept.
         */
        public ByteString getEncodedFileBytes() {
            Object ref = encodedFile_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8((String) ref);
                encodedFile_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }
        private Object encodedFile_;

        private int bitField0_;

        /**
         * Enum defaults are the constants numbered 0, L0 and Lineara; the two strings default to
         * empty and the Config to its shared default.
         */
        private void initFields() {
            config_ = Config.getDefaultInstance();
            distType_ = DistanceType.L0;
            modelType_ = ModelType.Lineara;
            modelFile_ = "";
            encodedFile_ = "";
        }
        private byte memoizedIsInitialized = -1;
        /**
         * No required fields anywhere in this message, so the cached answer is always true.
         */
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            memoizedIsInitialized = 1;
            return true;
        }

        /**
         * Enums go out as their getNumber value; strings go out through the byte getters, which
         * may cache a ByteString form as a side effect.
         */
        public void writeTo(CodedOutputStream output)
                throws IOException {
            getSerializedSize();
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                output.writeMessage(1, config_);
            }
            if (((bitField0_ & 0x00000002) == 0x00000002)) {
                output.writeEnum(2, distType_.getNumber());
            }
            if (((bitField0_ & 0x00000004) == 0x00000004)) {
                output.writeEnum(3, modelType_.getNumber());
            }
            if (((bitField0_ & 0x00000008) == 0x00000008)) {
                output.writeBytes(4, getModelFileBytes());
            }
            if (((bitField0_ & 0x00000010) == 0x00000010)) {
                output.writeBytes(5, getEncodedFileBytes());
            }
        }

        private int memoizedSerializedSize = -1;
        /**
         * Cached after the first call. Example: only distType_ set to LP gives 1 tag byte + 1
         * varint byte for 3 = 2.
         */
        public int getSerializedSize() {
            int size = memoizedSerializedSize;
            if (size != -1) return size;

            size = 0;
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                size += CodedOutputStream
                        .computeMessageSize(1, config_);
            }
            if (((bitField0_ & 0x00000002) == 0x00000002)) {
                size += CodedOutputStream
                        .computeEnumSize(2, distType_.getNumber());
            }
            if (((bitField0_ & 0x00000004) == 0x00000004)) {
                size += CodedOutputStream
                        .computeEnumSize(3, modelType_.getNumber());
            }
            if (((bitField0_ & 0x00000008) == 0x00000008)) {
                size += CodedOutputStream
                        .computeBytesSize(4, getModelFileBytes());
            }
            if (((bitField0_ & 0x00000010) == 0x00000010)) {
                size += CodedOutputStream
                        .computeBytesSize(5, getEncodedFileBytes());
            }
            memoizedSerializedSize = size;
            return size;
        }

        public static Builder newBuilder() { return Builder.create(); }
        public static Builder newBuilder(BuildRequest prototype) {
            return newBuilder().mergeFrom(prototype);
        }
        public Builder toBuilder() { return newBuilder(this); }

        /**
         * Bit layout matches the message: 0x1 config, 0x2 distType, 0x4 modelType, 0x8 modelFile,
         * 0x10 encodedFile.
         */
        public static final class Builder extends
                GeneratedMessageLite.Builder<BuildRequest, Builder>
                implements BuildRequestOrBuilder {
            private int bitField0_;

            private Builder() {
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
            }

            private static Builder create() {
                return new Builder();
            }

            public Builder clone() {
                return create().mergeFrom(buildPartial());
            }

            public BuildRequest build() {
                BuildRequest result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            /**
             * Copies each field as stored, config_ by reference; a built Config cannot be changed,
             * so sharing it does not couple the builder and the message.
             */
            public BuildRequest buildPartial() {
                BuildRequest result = new BuildRequest(this);
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
                    to_bitField0_ |= 0x00000001;
                }
                result.config_ = config_;
                if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
                    to_bitField0_ |= 0x00000002;
                }
                result.distType_ = distType_;
                if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
                    to_bitField0_ |= 0x00000004;
                }
                result.modelType_ = modelType_;
                if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
                    to_bitField0_ |= 0x00000008;
                }
                result.modelFile_ = modelFile_;
                if (((from_bitField0_ & 0x00000010) == 0x00000010)) {
                    to_bitField0_ |= 0x00000010;
                }
                result.encodedFile_ = encodedFile_;
                result.bitField0_ = to_bitField0_;
                return result;
            }

            /**
             * config is merged field by field through mergeConfig, the enums overwrite through the
             * setters, and the two strings take other's raw stored form directly.
             */
            public Builder mergeFrom(BuildRequest other) {
                if (other == BuildRequest.getDefaultInstance()) return this;
                if (other.hasConfig()) {
                    mergeConfig(other.getConfig());
                }
                if (other.hasDistType()) {
                    setDistType(other.getDistType());
                }
                if (other.hasModelType()) {
                    setModelType(other.getModelType());
                }
                if (other.hasModelFile()) {
                    bitField0_ |= 0x00000008;
                    modelFile_ = other.modelFile_;

                }
                if (other.hasEncodedFile()) {
                    bitField0_ |= 0x00000010;
                    encodedFile_ = other.encodedFile_;

                }
                return this;
            }

            public final boolean isInitialized() {
                return true;
            }


            /**
             * Starts as the shared default; mergeConfig uses identity with it to decide whether
             * there is anything to merge into.
             */
            private Config config_ = Config.getDefaultInstance();

            /**
             * Calls build() on the given builder, so the Config is fixed at this point and later
             * builder changes are not seen.
             */
            public Builder setConfig(
                    Config.Builder builderForValue) {
                config_ = builderForValue.build();
                bitField0_ |= 0x00000001;
                return this;
            }
            /**
             * When this builder already holds a non-default Config, combines the two through a
             * Config builder (params appended, present ints overwritten by value); otherwise takes
             * value as it is. In both cases field 1 becomes present.
             */
            public Builder mergeConfig(Config value) {
                if (((bitField0_ & 0x00000001) == 0x00000001) &&
                        config_ != Config.getDefaultInstance()) {
                    config_ =
                            Config.newBuilder(config_).mergeFrom(value).buildPartial();
                } else {
                    config_ = value;
                }
                bitField0_ |= 0x00000001;
                return this;
            }

            private DistanceType distType_ = DistanceType.L0;
            /**
             * Rejects null before any state changes; the bit and value are set together.
             */
            public Builder setDistType(DistanceType value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000002;
                distType_ = value;
                return this;
            }

            private ModelType modelType_ = ModelType.Lineara;
            public Builder setModelType(ModelType value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000004;
                modelType_ = value;
                return this;
            }

            private Object modelFile_ = "";
            /**
             * Stored as a String; the built message converts it to UTF-8 bytes through
             * getModelFileBytes when writing.
             */
            public Builder setModelFile(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000008;
                modelFile_ = value;
                return this;
            }

            private Object encodedFile_ = "";
            public Builder setEncodedFile(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000010;
                encodedFile_ = value;
                return this;
            }
        }

        /**
         * Used by Builder.buildPartial, which assigns every field after this returns.
         */
        private BuildRequest(GeneratedMessageLite.Builder builder) {
            super(builder);
        }
        /**
         * Used for the shared default instance; initFields in the static block supplies the field
         * values.
         */
        private BuildRequest(boolean noInit) {
        }

        static {
            // Shared empty BuildRequest whose has-methods all return false.
            defaultInstance = new BuildRequest(true);
            defaultInstance.initFields();
        }
    }

    /**
     * Marker interface shared by BuildRequest and its Builder; it declares no accessors.
     */
    public interface BuildRequestOrBuilder
            extends MessageLiteOrBuilder {
    }

    /**
     * Each constant carries an index and a wire number, which are equal here; only the number is
     * kept, and it drives getNumber and valueOf.
     */
    public enum DistanceType {
        L0(0, 0),
        L1(1, 1),
        L2(2, 2),
        LP(3, 3),
        NilDistanceType(4, 4),
        ;

        public final int getNumber() { return value; }

        /**
         * Maps a wire number back to a constant and returns null for any number outside 0 to 4;
         * BuildRequest's parser treats null as leaving the field unset.
         */
        public static DistanceType valueOf(int value) {
            switch (value) {
                case 0: return L0;
                case 1: return L1;
                case 2: return L2;
                case 3: return LP;
                case 4: return NilDistanceType;
                default: return null;
            }
        }

        /**
         * Adapter for the library's EnumLiteMap interface that delegates to valueOf, so unknown
         * numbers yield null here as well.
         */
        private static Internal.EnumLiteMap<DistanceType>
                internalValueMap =
                new Internal.EnumLiteMap<DistanceType>() {
                    public DistanceType findValueByNumber(int number) {
                        return DistanceType.valueOf(number);
                    }
                };
        private final int value;

        private DistanceType(int index, int value) {
            this.value = value;
        }
    }

    /**
     * Same pattern as DistanceType, with wire numbers 0 to 3.
     */
    public enum ModelType {
        Lineara(0, 0),
        Asymmetric(1, 1),
        MockModelType(2, 2),
        NilModel(3, 3),
        ;

        public final int getNumber() { return value; }

        /**
         * Returns null for any number outside 0 to 3; BuildRequest's parser then leaves modelType_
         * at its default with the bit clear.
         */
        public static ModelType valueOf(int value) {
            switch (value) {
                case 0: return Lineara;
                case 1: return Asymmetric;
                case 2: return MockModelType;
                case 3: return NilModel;
                default: return null;
            }
        }

        private static Internal.EnumLiteMap<ModelType>
                internalValueMap =
                new Internal.EnumLiteMap<ModelType>() {
                    public ModelType findValueByNumber(int number) {
                        return ModelType.valueOf(number);
                    }
                };
        private final int value;
        private ModelType(int index, int value) {
            this.value = value;
        }
    }

    /**
     * Message with repeated byte strings in field 1, a nested BuildRequest in field 2 and an int32
     * in field 3. In the message, bit 0x1 marks buildConfig_ and 0x2 marks nn_; the list has no
     * presence bit.
     */
    public static final class QueryRequest extends
            GeneratedMessageLite implements QueryRequestOrBuilder{
        // Use QueryRequest.newBuilder() to construct.
        private QueryRequest(GeneratedMessageLite.Builder builder) {
            super(builder);
        }
        private QueryRequest(boolean noInit) {
        }

        private static final QueryRequest defaultInstance;
        public static QueryRequest getDefaultInstance() {
            return defaultInstance;
        }

        /**
         * Parsing constructor: tag 10 appends one feature, tag 18 reads field 2 as a nested
         * message and tag 24 reads field 3 as a varint.
         */
        private QueryRequest(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            initFields();
            int mutable_bitField0_ = 0;
            boolean done = false;
            try {
                while (!done) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        default: {
                            if (!parseUnknownField(input, extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                        }
                        case 10: {
                            // Swaps the shared empty list for a new ArrayList on the first feature
                            // only; the local bit remembers the swap so the finally block knows to
                            // freeze it.
                            if (!((mutable_bitField0_ & 0x00000001) == 0x00000001)) {
                                queryFea_ = new java.util.ArrayList<ByteString>();
                                mutable_bitField0_ |= 0x00000001;
                            }
                            queryFea_.add(input.readBytes());
                            break;
                        }
                        case 18: {
                            // A repeated field 2 is merged into the earlier BuildRequest rather
                            // than replacing it, the same rule Config uses inside BuildRequest.
                            BuildRequest.Builder subBuilder = null;
                            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                                subBuilder = buildConfig_.toBuilder();
                            }
                            buildConfig_ =
                                    input.readMessage(BuildRequest.PARSER, extensionRegistry);
                            if (subBuilder != null) {
                                subBuilder.mergeFrom(buildConfig_);
                                buildConfig_ = subBuilder.buildPartial();
                            }
                            bitField0_ |= 0x00000001;
                            break;
                        }
                        case 24: {
                            bitField0_ |= 0x00000002;
                            nn_ = input.readInt32();
                            break;
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                throw e.setUnfinishedMessage(this);
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(
                        e.getMessage()).setUnfinishedMessage(this);
            } finally {
                // Freezes the feature list on success and on failure alike, so the unfinished
                // message attached to an exception is also read-only.
                if (((mutable_bitField0_ & 0x00000001) == 0x00000001)) {
                    queryFea_ = Collections.unmodifiableList(queryFea_);
                }
                makeExtensionsImmutable();
            }
        }

        /**
         * Stateless parser; each call builds a new QueryRequest through the parsing constructor.
         */
        public static Parser<QueryRequest> PARSER =
                new AbstractParser<QueryRequest>() {
                    public QueryRequest parsePartialFrom(
                            CodedInputStream input,
                            ExtensionRegistryLite extensionRegistry)
                            throws InvalidProtocolBufferException {
                        return new QueryRequest(input, extensionRegistry);
                    }
                };

        public static Builder newBuilder() {
            return Builder.create();
        }

        /**
         * Builder bits: 0x1 means queryFea_ is owned and mutable, 0x2 buildConfig_ and 0x4 nn_;
         * buildPartial shifts the last two down one place to the message layout.
         */
        public static final class Builder extends
                GeneratedMessageLite.Builder<QueryRequest, Builder>
                implements QueryRequestOrBuilder {
            private int bitField0_;
            private int nn_;

            private Builder() {
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
            }

            private static Builder create() {
                return new Builder();
            }

            public Builder clone() {
                return create().mergeFrom(buildPartial());
            }

            public QueryRequest build() {
                QueryRequest result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            /**
             * Example: builder bits 0x2|0x4 (buildConfig and nn set) become message bits 0x1|0x2.
             * The feature list is frozen and its ownership bit cleared, so a later add copies it
             * first.
             */
            public QueryRequest buildPartial() {
                QueryRequest result = new QueryRequest(this);
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                if (((bitField0_ & 0x00000001) == 0x00000001)) {
                    queryFea_ = Collections.unmodifiableList(queryFea_);
                    bitField0_ = (bitField0_ & ~0x00000001);
                }
                result.queryFea_ = queryFea_;
                if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
                    to_bitField0_ |= 0x00000001;
                }
                result.buildConfig_ = buildConfig_;
                if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
                    to_bitField0_ |= 0x00000002;
                }
                result.nn_ = nn_;
                result.bitField0_ = to_bitField0_;
                return result;
            }

            /**
             * Features are appended, or adopted by reference when this builder has none;
             * buildConfig is merged and nn overwritten only when other has them.
             */
            public Builder mergeFrom(QueryRequest other) {
                if (other == QueryRequest.getDefaultInstance()) return this;
                if (!other.queryFea_.isEmpty()) {
                    if (queryFea_.isEmpty()) {
                        queryFea_ = other.queryFea_;
                        bitField0_ = (bitField0_ & ~0x00000001);
                    } else {
                        ensureQueryFeaIsMutable();
                        queryFea_.addAll(other.queryFea_);
                    }

                }
                if (other.hasBuildConfig()) {
                    mergeBuildConfig(other.getBuildConfig());
                }
                if (other.hasNn()) {
                    setNn(other.getNn());
                }
                return this;
            }

            /**
             * Always true; neither QueryRequest nor the BuildRequest it holds declares required
             * fields.
             */
            public final boolean isInitialized() {
                return true;
            }

        private List<ByteString> queryFea_ = Collections.emptyList();
        /**
         * Copy-on-write guard for the feature list, matching Config's ensureParamsIsMutable:
         * copies once into a new ArrayList and sets bit 0x1.
         */
        private void ensureQueryFeaIsMutable() {
            if (!((bitField0_ & 0x00000001) == 0x00000001)) {
                queryFea_ = new ArrayList<ByteString>(queryFea_);
                bitField0_ |= 0x00000001;
            }
        }

        /**
         * Takes ownership of the list first, then appends the elements of values in iteration
         * order through the library's addAll helper.
         */
        public Builder addAllQueryFea(
                Iterable<? extends ByteString> values) {
            ensureQueryFeaIsMutable();
            GeneratedMessageLite.Builder.addAll(
                    values, queryFea_);
            return this;
        }

            private BuildRequest buildConfig_ = BuildRequest.getDefaultInstance();

            /**
             * Stores the given message as it is; null is rejected before any state changes.
             */
            public Builder setBuildConfig(BuildRequest value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                buildConfig_ = value;
                bitField0_ |= 0x00000002;
                return this;
            }

            /**
             * Merges into an existing non-default BuildRequest through a builder, otherwise stores
             * value directly; either way bit 0x2 is set.
             */
            public Builder mergeBuildConfig(BuildRequest value) {
                if (((bitField0_ & 0x00000002) == 0x00000002) &&
                        buildConfig_ != BuildRequest.getDefaultInstance()) {
                    buildConfig_ =
                            BuildRequest.newBuilder(buildConfig_).mergeFrom(value).buildPartial();
                } else {
                    buildConfig_ = value;
                }
                bitField0_ |= 0x00000002;
                return this;
            }
            /**
             * Any int is accepted and marks field 3 present.
             */
            public Builder setNn(int value) {
                bitField0_ |= 0x00000004;
                nn_ = value;
                return this;
            }
        }

        /**
         * The list is unmodifiable after parsing or building, or the shared empty list when field
         * 1 is absent.
         */
        public List<ByteString> getQueryFeaList() {
            return queryFea_;
        }
        private List<ByteString> queryFea_;

        public boolean hasBuildConfig() {
            return ((bitField0_ & 0x00000001) == 0x00000001);
        }
        /**
         * Returns BuildRequest's default instance when field 2 was never read or set.
         */
        public BuildRequest getBuildConfig() {
            return buildConfig_;
        }
        private BuildRequest buildConfig_;

        public boolean hasNn() {
            return ((bitField0_ & 0x00000002) == 0x00000002);
        }
        public int getNn() {
            return nn_;
        }
        private int nn_;

        private int bitField0_;

        /**
         * Defaults are an empty shared list, the default BuildRequest and 0.
         */
        private void initFields() {
            queryFea_ = Collections.emptyList();
            buildConfig_ = BuildRequest.getDefaultInstance();
            nn_ = 0;
        }
        private byte memoizedIsInitialized = -1;
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            memoizedIsInitialized = 1;
            return true;
        }

        /**
         * Each feature is written as its own field-1 entry rather than packed, which is why
         * getSerializedSize counts one tag byte per element.
         */
        public void writeTo(CodedOutputStream output)
                throws IOException {
            getSerializedSize();
            for (int i = 0; i < queryFea_.size(); i++) {
                output.writeBytes(1, queryFea_.get(i));
            }
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                output.writeMessage(2, buildConfig_);
            }
            if (((bitField0_ & 0x00000002) == 0x00000002)) {
                output.writeInt32(3, nn_);
            }
        }

        private int memoizedSerializedSize = -1;
        public int getSerializedSize() {
            int size = memoizedSerializedSize;
            if (size != -1) return size;

            size = 0;
            {
                // Example: two features of 3 bytes each give dataSize (1 length byte + 3) * 2 = 8,
                // plus 2 tag bytes = 10. The multiplier 1 is the size of tag 10, which fits in one
                // varint byte.
                int dataSize = 0;
                for (int i = 0; i < queryFea_.size(); i++) {
                    dataSize += CodedOutputStream
                            .computeBytesSizeNoTag(queryFea_.get(i));
                }
                size += dataSize;
                size += 1 * getQueryFeaList().size();
            }
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                size += CodedOutputStream
                        .computeMessageSize(2, buildConfig_);
            }
            if (((bitField0_ & 0x00000002) == 0x00000002)) {
                size += CodedOutputStream
                        .computeInt32Size(3, nn_);
            }
            memoizedSerializedSize = size;
            return size;
        }

        static {
            defaultInstance = new QueryRequest(true);
            defaultInstance.initFields();
        }
    }
    public interface QueryRequestOrBuilder
            extends MessageLiteOrBuilder{
    }
    /**
     * Message with repeated ItemInfo entries in field 1 and an int64 latency_ in field 2, marked
     * by bit 0x1. Instances come from PARSER, for example through parseFrom(byte[]), or from the
     * shared default.
     */
    public static final class QueryResponse extends
            GeneratedMessageLite implements QueryResponseOrBuilder{
        private QueryResponse(boolean noInit) {

        }

        private static final QueryResponse defaultInstance;

        /**
         * Parsing constructor: tag 10 appends one nested ItemInfo and tag 16 reads field 2 as a
         * varint into a long.
         */
        private QueryResponse(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            initFields();
            int mutable_bitField0_ = 0;
            boolean done = false;
            try {
                while (!done) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        default: {
                            if (!parseUnknownField(input, extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                        }
                        case 10: {
                            // Same lazy list swap as the other repeated fields: the first entry
                            // replaces the shared empty list with a new ArrayList.
                            if (!((mutable_bitField0_ & 0x00000001) == 0x00000001)) {
                                items_ = new java.util.ArrayList<ItemInfo>();
                                mutable_bitField0_ |= 0x00000001;
                            }
                            items_.add(input.readMessage(ItemInfo.PARSER, extensionRegistry));
                            break;
                        }
                        case 16: {
                            bitField0_ |= 0x00000001;
                            latency_ = input.readInt64();
                            break;
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                throw e.setUnfinishedMessage(this);
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(
                        e.getMessage()).setUnfinishedMessage(this);
            } finally {
                // Freezes items_ on both success and failure so the returned or attached message
                // is read-only.
                if (((mutable_bitField0_ & 0x00000001) == 0x00000001)) {
                    items_ = Collections.unmodifiableList(items_);
                }
                makeExtensionsImmutable();
            }
        }

        /**
         * Stateless parser; parseFrom(byte[]) below goes through it.
         */
        public static Parser<QueryResponse> PARSER =
                new AbstractParser<QueryResponse>() {
                    public QueryResponse parsePartialFrom(
                            CodedInputStream input,
                            ExtensionRegistryLite extensionRegistry)
                            throws InvalidProtocolBufferException {
                        return new QueryResponse(input, extensionRegistry);
                    }
                };

        /**
         * Unmodifiable after parsing, or the shared empty list when no entry arrived.
         */
        public List<ItemInfo> getItemsList() {
            return items_;
        }

        private List<ItemInfo> items_;

        /**
         * Read as int64 from field 2 and written back only when bit 0x1 is set; 0 otherwise.
         */
        private long latency_;

        private int bitField0_;

        /**
         * Defaults are an empty shared list and 0L.
         */
        private void initFields() {
            items_ = Collections.emptyList();
            latency_ = 0L;
        }
        private byte memoizedIsInitialized = -1;
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            memoizedIsInitialized = 1;
            return true;
        }

        /**
         * Writes every entry as a length-delimited field 1 in list order, then latency_ when
         * present.
         */
        public void writeTo(CodedOutputStream output)
                throws IOException {
            getSerializedSize();
            for (int i = 0; i < items_.size(); i++) {
                output.writeMessage(1, items_.get(i));
            }
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                output.writeInt64(2, latency_);
            }
        }

        private int memoizedSerializedSize = -1;
        /**
         * Cached after the first call. Example: one ItemInfo of size 9 plus latency_ 5 gives (1 +
         * 1 + 9) + (1 + 1) = 13.
         */
        public int getSerializedSize() {
            int size = memoizedSerializedSize;
            if (size != -1) return size;

            size = 0;
            for (int i = 0; i < items_.size(); i++) {
                size += CodedOutputStream
                        .computeMessageSize(1, items_.get(i));
            }
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                size += CodedOutputStream
                        .computeInt64Size(2, latency_);
            }
            memoizedSerializedSize = size;
            return size;
        }

        /**
         * Parses a complete byte array; the inherited parseFrom throws
         * InvalidProtocolBufferException on malformed data, and its initialization check always
         * passes because no field is required.
         */
        public static QueryResponse parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        /**
         * Result entry with bytes imgid_ in field 1 (bit 0x1) and int32 score_ in field 2 (bit
         * 0x2). imgid_ is held directly as a ByteString, so no lazy String conversion takes place.
         */
        public static final class ItemInfo extends
                GeneratedMessageLite
                implements ItemInfoOrBuilder {
            private ItemInfo(boolean noInit) {

            }

            private static final ItemInfo defaultInstance;

            /**
             * Parsing constructor: tag 10 reads field 1 as bytes and tag 16 reads field 2 as a
             * varint; anything else is skipped.
             */
            private ItemInfo(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                initFields();
                boolean done = false;
                try {
                    while (!done) {
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            default: {
                                if (!parseUnknownField(input, extensionRegistry, tag)) {
                                    done = true;
                                }
                                break;
                            }
                            case 10: {
                                bitField0_ |= 0x00000001;
                                imgid_ = input.readBytes();
                                break;
                            }
                            case 16: {
                                bitField0_ |= 0x00000002;
                                score_ = input.readInt32();
                                break;
                            }
                        }
                    }
                } catch (InvalidProtocolBufferException e) {
                    throw e.setUnfinishedMessage(this);
                } catch (IOException e) {
                    throw new InvalidProtocolBufferException(
                            e.getMessage()).setUnfinishedMessage(this);
                } finally {
                    makeExtensionsImmutable();
                }
            }

            /**
             * Stateless parser, used by QueryResponse's parsing constructor once for each entry.
             */
            public static Parser<ItemInfo> PARSER =
                    new AbstractParser<ItemInfo>() {
                        public ItemInfo parsePartialFrom(
                                CodedInputStream input,
                                ExtensionRegistryLite extensionRegistry)
                                throws InvalidProtocolBufferException {
                            return new ItemInfo(input, extensionRegistry);
                        }
                    };

            /**
             * Returns ByteString.EMPTY when field 1 is absent.
             */
            public ByteString getImgid() {
                return imgid_;
            }

            private int bitField0_;
            private ByteString imgid_;
            private int score_;
            /**
             * Defaults are empty bytes and a score of 0.
             */
            private void initFields() {
                imgid_ = ByteString.EMPTY;
                score_ = 0;
            }
            private byte memoizedIsInitialized = -1;
            public final boolean isInitialized() {
                byte isInitialized = memoizedIsInitialized;
                if (isInitialized == 1) return true;
                if (isInitialized == 0) return false;

                memoizedIsInitialized = 1;
                return true;
            }

            /**
             * Emits only present fields, imgid_ first, then score_.
             */
            public void writeTo(CodedOutputStream output)
                    throws IOException {
                getSerializedSize();
                if (((bitField0_ & 0x00000001) == 0x00000001)) {
                    output.writeBytes(1, imgid_);
                }
                if (((bitField0_ & 0x00000002) == 0x00000002)) {
                    output.writeInt32(2, score_);
                }
            }

            private int memoizedSerializedSize = -1;
            /**
             * Example: a 5-byte imgid_ and score 7 give (1 tag + 1 length + 5) + (1 tag + 1 varint
             * byte) = 9.
             */
            public int getSerializedSize() {
                int size = memoizedSerializedSize;
                if (size != -1) return size;

                size = 0;
                if (((bitField0_ & 0x00000001) == 0x00000001)) {
                    size += CodedOutputStream
                            .computeBytesSize(1, imgid_);
                }
                if (((bitField0_ & 0x00000002) == 0x00000002)) {
                    size += CodedOutputStream
                            .computeInt32Size(2, score_);
                }
                memoizedSerializedSize = size;
                return size;
            }

            static {
                // Shared empty ItemInfo with both presence bits clear.
                defaultInstance = new ItemInfo(true);
                defaultInstance.initFields();
            }
        }
        /**
         * Marker interface implemented by ItemInfo; it declares no accessors.
         */
        public interface ItemInfoOrBuilder
                extends MessageLiteOrBuilder{
        }

        static {
            // Shared empty QueryResponse, created once when the class loads.
            defaultInstance = new QueryResponse(true);
            defaultInstance.initFields();
        }
    }
    /**
     * Marker interface implemented by QueryResponse; it declares no accessors.
     */
    public interface QueryResponseOrBuilder
            extends MessageLiteOrBuilder{
    }
}
