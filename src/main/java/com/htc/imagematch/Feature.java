/*
 * Defines a protobuf-lite message holding an optional face count, a list of feature byte strings
 * and an optional version string, along with its parser and builder. Parsing goes through the
 * private stream constructor, which reads tagged fields into the message and then freezes the
 * features list. The Builder collects values, and buildPartial hands them to a new message while
 * translating the builder's presence bits into the message's own bit layout. Serialization first
 * computes and caches the encoded size, then writes every features entry and each optional field
 * whose presence bit is set.
 */
package com.htc.imagematch;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds the protobuf-lite message IxdadexTag: optional num_faces (1), repeated features bytes (2)
 * and optional ixdadex_version (3).
 */
public final class Feature {

  public interface IxdadexTagOrBuilder extends
      MessageLiteOrBuilder {
  }

  /**
   * Immutable once built or parsed. Presence bits in bitField0_ mark which optional fields were
   * set (0x1 for the face count, 0x2 for the version), and the size and initialization checks are
   * cached in memo fields on first use.
   */
  public static final class IxdadexTag extends
      GeneratedMessageLite implements
      IxdadexTagOrBuilder {
    // Use IxdadexTag.newBuilder() to construct.
    private IxdadexTag(GeneratedMessageLite.Builder builder) {
      super(builder);
    }
    /**
     * Used only for the shared default instance; it leaves fields unset so the static block can
     * call initFields afterwards.
     */
    private IxdadexTag(boolean noInit) {}

    private static final IxdadexTag defaultInstance;
    public static IxdadexTag getDefaultInstance() {
      return defaultInstance;
    }

    public IxdadexTag getDefaultInstanceForType() {
      return defaultInstance;
    }

    /**
     * Reads tags until the stream ends (tag 0) or parseUnknownField returns false. Each tag is the
     * field number shifted left by three plus the wire type, so 8 is field 1 as a varint, and 18
     * and 26 are fields 2 and 3, both length-delimited. On failure, the partly filled message is
     * attached to the exception so callers can still merge what was read.
     */
    private IxdadexTag(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      initFields();
      // Local bit 0x2 records that features_ now holds a fresh ArrayList; it is unrelated to the
      // version bit of the same value in bitField0_.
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
            case 8: {
              bitField0_ |= 0x00000001;
              numFaces_ = input.readUInt32();
              break;
            }
            case 18: {
              // The first features entry replaces the shared empty list from initFields with a
              // private ArrayList, and later entries append to it.
              if (!((mutable_bitField0_ & 0x00000002) == 0x00000002)) {
                features_ = new java.util.ArrayList<ByteString>();
                mutable_bitField0_ |= 0x00000002;
              }
              features_.add(input.readBytes());
              break;
            }
            case 26: {
              bitField0_ |= 0x00000002;
              ixdadexVersion_ = input.readBytes();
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
        // Runs on both success and failure, so a caller never receives a modifiable list.
        if (((mutable_bitField0_ & 0x00000002) == 0x00000002)) {
          features_ = Collections.unmodifiableList(features_);
        }
        makeExtensionsImmutable();
      }
    }
    /**
     * Each parseFrom call goes through this parser, which just runs the stream constructor.
     */
    public static Parser<IxdadexTag> PARSER =
        new AbstractParser<IxdadexTag>() {
      public IxdadexTag parsePartialFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return new IxdadexTag(input, extensionRegistry);
      }
    };

    private int bitField0_;
    // optional uint32 num_faces = 1;
    private int numFaces_;
    public boolean hasNumFaces() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    public int getNumFaces() {
      return numFaces_;
    }

    // repeated bytes features = 2;
    private List<ByteString> features_;
    /**
     * Returns the stored list itself, which is read-only after parsing or building.
     */
    public List<ByteString>
        getFeaturesList() {
      return features_;
    }

    // optional string ixdadex_version = 3;
    private Object ixdadexVersion_;
    public boolean hasIxdadexVersion() {
      return ((bitField0_ & 0x00000002) == 0x00000002);
    }
    /**
     * Lazily encodes a String value as UTF-8 and caches the resulting ByteString in the field, so
     * repeated serialization does not re-encode it. A value already held as bytes is returned
     * unchanged.
     */
    public ByteString
        getIxdadexVersionBytes() {
      Object ref = ixdadexVersion_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        ixdadexVersion_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    private void initFields() {
      numFaces_ = 0;
      features_ = java.util.Collections.emptyList();
      ixdadexVersion_ = "";
    }
    /**
     * -1 means not yet computed and 1 means true. The message has no required fields, so the check
     * always succeeds.
     */
    private byte memoizedIsInitialized = -1;
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;

      memoizedIsInitialized = 1;
      return true;
    }

    public void writeTo(CodedOutputStream output)
                        throws IOException {
      // Called for its side effect of filling the size cache before anything is written.
      getSerializedSize();
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        output.writeUInt32(1, numFaces_);
      }
      for (int i = 0; i < features_.size(); i++) {
        output.writeBytes(2, features_.get(i));
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        output.writeBytes(3, getIxdadexVersionBytes());
      }
    }

    /**
     * Cached after the first call, which holds because the fields do not change after
     * construction.
     */
    private int memoizedSerializedSize = -1;
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;

      size = 0;
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        size += CodedOutputStream
          .computeUInt32Size(1, numFaces_);
      }
      {
        int dataSize = 0;
        for (int i = 0; i < features_.size(); i++) {
          dataSize += CodedOutputStream
            .computeBytesSizeNoTag(features_.get(i));
        }
        size += dataSize;
        // Each features tag (field 2, length-delimited) encodes as one byte, so one byte is added
        // per entry. For example, two 10-byte entries give 2×(1 length byte + 10) = 22 plus 2 tag
        // bytes = 24, and a num_faces of 3 adds 2 more bytes, for 26 in total.
        size += 1 * getFeaturesList().size();
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        size += CodedOutputStream
          .computeBytesSize(3, getIxdadexVersionBytes());
      }
      memoizedSerializedSize = size;
      return size;
    }

    public static IxdadexTag parseFrom(
        byte[] data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }

    public static Builder newBuilder() { return Builder.create(); }

    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder(IxdadexTag prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    public Builder toBuilder() { return newBuilder(this); }

    /**
     * In the builder, bit 0x1 marks num_faces, 0x2 marks that features_ is a private mutable copy,
     * and 0x4 marks ixdadex_version.
     */
    public static final class Builder extends
        GeneratedMessageLite.Builder<
          Feature.IxdadexTag, Builder> implements
        Feature.IxdadexTagOrBuilder {
      private Builder() {
        super();
        maybeForceBuilderInitialization();
      }

      private void maybeForceBuilderInitialization() {
      }
      private static Builder create() {
        return new Builder();
      }

      public Builder clone() {
        // Copies through buildPartial, which freezes this builder's features list. The clone then
        // shares that read-only list until either side adds an entry and copies it.
        return create().mergeFrom(buildPartial());
      }

      public Feature.IxdadexTag getDefaultInstanceForType() {
        return Feature.IxdadexTag.getDefaultInstance();
      }

      /**
       * Merges whatever was parsed even when parsing fails: the finally block takes the unfinished
       * message from the exception and merges it before the exception propagates.
       */
      public Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        Feature.IxdadexTag parsedMessage = null;
        try {
          parsedMessage = Feature.IxdadexTag.PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          parsedMessage = (Feature.IxdadexTag) e.getUnfinishedMessage();
          throw e;
        } finally {
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }

      public Builder mergeFrom(Feature.IxdadexTag other) {
        // Merging the default instance does nothing, and the check is by identity.
        if (other == Feature.IxdadexTag.getDefaultInstance()) return this;
        if (other.hasNumFaces()) {
          setNumFaces(other.getNumFaces());
        }
        // Features are appended, never replaced. An empty builder list adopts the other message's
        // list without copying, and clearing bit 0x2 makes a later add copy it first instead of
        // altering the other message.
        if (!other.features_.isEmpty()) {
          if (features_.isEmpty()) {
            features_ = other.features_;
            bitField0_ = (bitField0_ & ~0x00000002);
          } else {
            ensureFeaturesIsMutable();
            features_.addAll(other.features_);
          }
        }
        if (other.hasIxdadexVersion()) {
          // In the builder, bit 0x4 marks ixdadex_version, because bit 0x2 tracks whether features_
          // is privately owned and mutable.
          bitField0_ |= 0x00000004;
          // Shares the other message's value, which may be either a String or an already encoded
          // ByteString.
          ixdadexVersion_ = other.ixdadexVersion_;
        }
        return this;
      }

      public final boolean isInitialized() {
        return true;
      }

      public Feature.IxdadexTag build() {
        Feature.IxdadexTag result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * Hands the builder's current state to a new message. Builder bit 0x4 becomes message bit
       * 0x2, and builder bit 0x2 is not carried over because the message has no mutability bit.
       */
      public Feature.IxdadexTag buildPartial() {
        Feature.IxdadexTag result = new Feature.IxdadexTag(this);
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
          to_bitField0_ |= 0x00000001;
        }
        result.numFaces_ = numFaces_;
        // The list is frozen and the mutable bit cleared, so the builder and the message share one
        // read-only list. The next addFeatures on this builder copies the list rather than
        // changing the built message.
        if (((bitField0_ & 0x00000002) == 0x00000002)) {
          features_ = Collections.unmodifiableList(features_);
          bitField0_ = (bitField0_ & ~0x00000002);
        }
        result.features_ = features_;
        if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
          to_bitField0_ |= 0x00000002;
        }
        result.ixdadexVersion_ = ixdadexVersion_;
        result.bitField0_ = to_bitField0_;
        return result;
      }

      private int bitField0_;

      // optional uint32 num_faces = 1;
      private int numFaces_ ;
      public Builder setNumFaces(int value) {
        bitField0_ |= 0x00000001;
        numFaces_ = value;
        
        return this;
      }

      // repeated bytes features = 2;
      private List<ByteString> features_ = java.util.Collections.emptyList();
      public Builder addFeatures(ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  ensureFeaturesIsMutable();
        features_.add(value);
        
        return this;
      }
      /**
       * Copy-on-write: the current list, which may be the shared empty list or one adopted from
       * another message, is copied into a private ArrayList only the first time.
       */
      private void ensureFeaturesIsMutable() {
        if (!((bitField0_ & 0x00000002) == 0x00000002)) {
          features_ = new ArrayList<ByteString>(features_);
          bitField0_ |= 0x00000002;
        }
      }

      // optional string ixdadex_version = 3;
      private Object ixdadexVersion_ = "";
      public Builder setIxdadexVersion(
          String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000004;
        ixdadexVersion_ = value;
        
        return this;
      }
    }

    static {
      // The default instance is built without the builder and given empty defaults;
      // getDefaultInstance and the identity check in mergeFrom both rely on this single object.
      defaultInstance = new IxdadexTag(true);
      defaultInstance.initFields();
    }
  }

}
