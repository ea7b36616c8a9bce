/*
 * Defines a protobuf lite message, UserImageInfo, with three optional fields: user_id, image_id
 * and score. Parsing goes through PARSER, which calls the stream constructor to read tags until
 * the end of input and records each field seen as a bit in bitField0_. Serialization writes only
 * the fields whose bit is set, and getSerializedSize caches the byte count for reuse. The nested
 * Builder keeps its own values and bits, and buildPartial copies them into a new message; the
 * default instance built in the static block has no bits set.
 */
package com.htc.imagematch;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import java.io.IOException;

public final class FaceInfoProto {

  public interface UserImageInfoOrBuilder
      extends MessageLiteOrBuilder {
  }

  public static final class UserImageInfo extends
          GeneratedMessageLite implements
          UserImageInfoOrBuilder {
    // Use UserImageInfo.newBuilder() to construct.
    private UserImageInfo(GeneratedMessageLite.Builder builder) {
      super(builder);
    }
    /**
     * Used only for the default instance, whose fields initFields then zeroes in the static block.
     */
    private UserImageInfo(boolean noInit) {}

    private static final UserImageInfo defaultInstance;
    public static UserImageInfo getDefaultInstance() {
      return defaultInstance;
    }

    public UserImageInfo getDefaultInstanceForType() {
      return defaultInstance;
    }

    /**
     * -1 means not yet computed; isInitialized stores 1 on its first call.
     */
    private byte memoizedIsInitialized = -1;
    /**
     * -1 means not yet computed; getSerializedSize fills it on first use and returns the cached
     * count afterwards.
     */
    private int memoizedSerializedSize = -1;

    private UserImageInfo(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
      initFields();
      boolean done = false;
      try {
        while (!done) {
          // readTag returns 0 at the end of input, which ends the loop. A tag is the field number
          // shifted left three bits, combined with the wire type: 8 is field 1 as a varint, 16 is
          // field 2 as a varint, and 29 is field 3 as a fixed 32-bit value (3 times 8 plus 5).
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            default: {
              // Unknown tags are skipped, so input with extra fields still parses; a false return
              // means an end-group tag, which also stops reading.
              if (!parseUnknownField(input, extensionRegistry, tag)) {
                done = true;
              }
              break;
            }
            case 8: {
              bitField0_ |= 0x00000001;
              userId_ = input.readInt32();
              break;
            }
            case 16: {
              bitField0_ |= 0x00000002;
              imageId_ = input.readInt64();
              break;
            }
            case 29: {
              bitField0_ |= 0x00000004;
              score_ = input.readFloat();
              break;
            }
          }
        }
      } catch (com.google.protobuf.InvalidProtocolBufferException e) {
        // The partly filled message is attached so that Builder.mergeFrom can still keep the
        // fields read before the failure.
        throw e.setUnfinishedMessage(this);
      } catch (java.io.IOException e) {
        // Plain I/O errors are rethrown as the protobuf exception type, so callers handle a single
        // exception kind.
        throw new com.google.protobuf.InvalidProtocolBufferException(
                e.getMessage()).setUnfinishedMessage(this);
      } finally {
        // Runs whether parsing succeeds or fails.
        makeExtensionsImmutable();
      }
    }

    /**
     * Each call builds a new message through the stream constructor above.
     */
    public static Parser<UserImageInfo> PARSER =
            new AbstractParser<UserImageInfo>() {
              public UserImageInfo parsePartialFrom(
                      CodedInputStream input,
                      ExtensionRegistryLite extensionRegistry)
                      throws InvalidProtocolBufferException {
                return new UserImageInfo(input, extensionRegistry);
              }
            };

    /**
     * Bit 0x1 marks user_id, 0x2 image_id and 0x4 score as present. The getters return 0 for
     * absent fields, so the has methods are the way to tell an explicit zero from a missing value.
     */
    private int bitField0_;
    private int userId_;
    /**
     * <code>optional int32 user_id = 1;</code>
     */
    public boolean hasUserId() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    /**
     * <code>optional int32 user_id = 1;</code>
     */
    public int getUserId() {
      return userId_;
    }

    private long imageId_;
    /**
     * <code>optional int64 image_id = 2;</code>
     */
    public boolean hasImageId() {
      return ((bitField0_ & 0x00000002) == 0x00000002);
    }
    /**
     * <code>optional int64 image_id = 2;</code>
     */
    public long getImageId() {
      return imageId_;
    }

    private float score_;
    /**
     * <code>optional float score = 3;</code>
     */
    public boolean hasScore() {
      return ((bitField0_ & 0x00000004) == 0x00000004);
    }
    /**
     * <code>optional float score = 3;</code>
     */
    public float getScore() {
      return score_;
    }

    private void initFields() {
      userId_ = 0;
      imageId_ = 0L;
      score_ = 0F;
    }
    /**
     * No field is required, so the result is always true; the cache only skips the work after the
     * first call.
     */
    @Override
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;

      memoizedIsInitialized = 1;
      return true;
    }

    @Override
    public void writeTo(CodedOutputStream output)
            throws IOException {
      // Called first to fill the size cache. Fields are then written in field-number order, each
      // only when its presence bit is set.
      getSerializedSize();
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        output.writeInt32(1, userId_);
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        output.writeInt64(2, imageId_);
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        output.writeFloat(3, score_);
      }
    }

    @Override
    public int getSerializedSize() {
      // Example: user_id 5 takes 2 bytes (tag 1 plus varint 1), image_id 300 takes 3 (tag 1 plus
      // varint 2), and a set score takes 5 (tag 1 plus fixed 4), for 10 in all; a negative user_id
      // alone takes a 10-byte varint.
      int size = memoizedSerializedSize;
      if (size != -1) return size;

      size = 0;
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        size += CodedOutputStream
                .computeInt32Size(1, userId_);
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        size += CodedOutputStream
                .computeInt64Size(2, imageId_);
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        size += CodedOutputStream
                .computeFloatSize(3, score_);
      }
      memoizedSerializedSize = size;
      return size;
    }

    public static Builder newBuilder() { return Builder.create(); }

    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder(UserImageInfo prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    public Builder toBuilder() { return newBuilder(this); }

    public static final class Builder extends
            GeneratedMessageLite.Builder<
                    UserImageInfo, Builder>
            implements UserImageInfoOrBuilder {
      private Builder() {
        maybeForceBuilderInitialization();
      }

      private void maybeForceBuilderInitialization() {
      }

      private static Builder create() {
        return new Builder();
      }

      /**
       * Copies by building a partial message and merging it into a new builder, so only fields
       * whose bit is set carry over.
       */
      public Builder clone() {
        return create().mergeFrom(buildPartial());
      }

      /**
       * On a parse error, the fields read before it are still merged into this builder, and then
       * the exception is rethrown.
       */
      public Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        UserImageInfo parsedMessage = null;
        try {
          parsedMessage = UserImageInfo.PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          parsedMessage = (UserImageInfo) e.getUnfinishedMessage();
          throw e;
        } finally {
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }

      public UserImageInfo getDefaultInstanceForType() {
        return UserImageInfo.getDefaultInstance();
      }

      /**
       * isInitialized always returns true for this message, so the exception branch is never
       * taken.
       */
      public UserImageInfo build() {
        UserImageInfo result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * Values are copied whether set or not, but only set bits carry over; an unset field reads
       * as the builder's value, which stays 0 until its setter runs.
       */
      public UserImageInfo buildPartial() {
        UserImageInfo result = new UserImageInfo(this);
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
          to_bitField0_ |= 0x00000001;
        }
        result.userId_ = userId_;
        if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
          to_bitField0_ |= 0x00000002;
        }
        result.imageId_ = imageId_;
        if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
          to_bitField0_ |= 0x00000004;
        }
        result.score_ = score_;
        result.bitField0_ = to_bitField0_;
        return result;
      }

      public Builder mergeFrom(UserImageInfo other) {
        // Merging the default instance changes nothing because it has no fields set; otherwise
        // each set field of other overwrites this builder's value and sets its bit.
        if (other == UserImageInfo.getDefaultInstance()) return this;
        if (other.hasUserId()) {
          setUserId(other.getUserId());
        }
        if (other.hasImageId()) {
          setImageId(other.getImageId());
        }
        if (other.hasScore()) {
          setScore(other.getScore());
        }
        return this;
      }

      @Override
      public final boolean isInitialized() {
        return true;
      }

      /**
       * Presence bits for the builder, in the same layout as the message: 0x1 user_id, 0x2
       * image_id, 0x4 score.
       */
      private int bitField0_;

      private int userId_ ;
      /**
       * <code>optional int32 user_id = 1;</code>
       */
      public Builder setUserId(int value) {
        bitField0_ |= 0x00000001;
        userId_ = value;

        return this;
      }

      private long imageId_ ;
      /**
       * <code>optional int64 image_id = 2;</code>
       */
      public Builder setImageId(long value) {
        bitField0_ |= 0x00000002;
        imageId_ = value;

        return this;
      }

      private float score_ ;
      /**
       * <code>optional float score = 3;</code>
       */
      public Builder setScore(float value) {
        bitField0_ |= 0x00000004;
        score_ = value;

        return this;
      }
    }

    static {
      // Built with the no-init constructor and then zeroed, leaving bitField0_ at 0, so every has
      // method on the default instance returns false.
      defaultInstance = new UserImageInfo(true);
      defaultInstance.initFields();
    }
  }

}
