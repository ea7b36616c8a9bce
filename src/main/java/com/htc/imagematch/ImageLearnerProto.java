/*
 * Defines three immutable protocol-buffer lite message types that are parsed from and written to
 * the protobuf wire format: a learner input holding four lists of image records plus an optional
 * iteration count, a learner output holding one list of image records, and the image record
 * itself. Each message has a stream-reading constructor used by its PARSER, a memoized size
 * computation that writeTo relies on, and a nested Builder that assembles instances through
 * buildPartial. The lists use copy-on-write between builder and message: a builder bit marks when
 * it owns a private ArrayList, and building or adopting another message's list clears that bit so
 * the next append copies first. Each type also keeps one shared default instance, created in its
 * static block, which stands for the all-defaults message.
 */
package com.htc.imagematch;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Holder for the message classes; it has no state of its own, and every type below is a static
 * nested class or interface.
 */
public final class ImageLearnerProto {
  /**
   * Immutable message carrying repeated image records under four field numbers (1 to 4) and an
   * optional int32 under field 5; instances come only from the parser, the Builder or the static
   * default instance.
   */
  public static final class ImageLearnerInput extends
      com.google.protobuf.GeneratedMessageLite
      implements ImageLearnerInputOrBuilder {
    /**
     * Each parse goes through the stream constructor, so a partially read message is still
     * reported via setUnfinishedMessage when reading fails.
     */
    public static Parser<ImageLearnerInput> PARSER =
        new AbstractParser<ImageLearnerInput>() {
      public ImageLearnerInput parsePartialFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return new ImageLearnerInput(input, extensionRegistry);
      }
    };

    // Use ImageLearnerInput.newBuilder() to construct.
    private ImageLearnerInput(com.google.protobuf.GeneratedMessageLite.Builder builder) {
      // Only the base state is set here; Builder.buildPartial assigns every field and the presence
      // bits directly after this returns.
      super(builder);
    }
    /**
     * Leaves every field at its Java zero value; the static block calls initFields afterwards to
     * give the default instance its empty lists.
     */
    private ImageLearnerInput(boolean noInit) {}
    
    private static final ImageLearnerInput defaultInstance;
    /**
     * Returns the one shared instance, so identity comparison against it (as in Builder.mergeFrom)
     * is a valid cheap check for an all-default message.
     */
    public static ImageLearnerInput getDefaultInstance() {
      return defaultInstance;
    }
    
    public ImageLearnerInput getDefaultInstanceForType() {
      return defaultInstance;
    }

    /**
     * Reads tag/value pairs until end of input or an end-group tag, dispatching on the whole tag
     * value, which is the field number shifted left three bits plus the wire type.
     */
    private ImageLearnerInput(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Defaults must be in place first, because fields absent from the input are never touched by
      // the loop below.
      initFields();
      // Local bits for fields 1 to 4 record which lists have been replaced by a fresh ArrayList
      // during this parse, so only those get wrapped in the finally block.
      int mutable_bitField0_ = 0;
      try {
        boolean done = false;
        while (!done) {
          // A tag of 0 means the input ran out cleanly, which ends the message.
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            // Tag 10 is field 1 with wire type 2 (length-delimited); for example, three such
            // entries in the input yield a three-element list, in input order.
            case 10: {
              // The ArrayList is created on the first element only, so a message with no entries
              // for this field keeps the shared empty list from initFields.
              if ((mutable_bitField0_ & 0x00000001) != 0x00000001) {
                allPrevPositiveImages_ = new ArrayList<com.htc.imagematch.ImageLearnerProto.ImageInfo>();
                mutable_bitField0_ |= 0x00000001;
              }
              allPrevPositiveImages_.add(input.readMessage(com.htc.imagematch.ImageLearnerProto.ImageInfo.PARSER, extensionRegistry));
              break;
            }
            // Tag 18 is field 2, handled the same way with bit 0x2.
            case 18: {
              if ((mutable_bitField0_ & 0x00000002) != 0x00000002) {
                allPrevNegativeImages_ = new ArrayList<com.htc.imagematch.ImageLearnerProto.ImageInfo>();
                mutable_bitField0_ |= 0x00000002;
              }
              allPrevNegativeImages_.add(input.readMessage(com.htc.imagematch.ImageLearnerProto.ImageInfo.PARSER, extensionRegistry));
              break;
            }
            // Tag 26 is field 3, handled the same way with bit 0x4.
            case 26: {
              if ((mutable_bitField0_ & 0x00000004) != 0x00000004) {
                currentPositiveImages_ = new ArrayList<com.htc.imagematch.ImageLearnerProto.ImageInfo>();
                mutable_bitField0_ |= 0x00000004;
              }
              currentPositiveImages_.add(input.readMessage(com.htc.imagematch.ImageLearnerProto.ImageInfo.PARSER, extensionRegistry));
              break;
            }
            // Tag 34 is field 4, handled the same way with bit 0x8.
            case 34: {
              if ((mutable_bitField0_ & 0x00000008) != 0x00000008) {
                currentNegativeImages_ = new ArrayList<com.htc.imagematch.ImageLearnerProto.ImageInfo>();
                mutable_bitField0_ |= 0x00000008;
              }
              currentNegativeImages_.add(input.readMessage(com.htc.imagematch.ImageLearnerProto.ImageInfo.PARSER, extensionRegistry));
              break;
            }
            // Tag 40 is field 5 as a varint; presence is recorded even for a value of 0, and a
            // repeated occurrence overwrites the earlier value.
            case 40: {
              bitField0_ |= 0x00000001;
              iteration_ = input.readInt32();
              break;
            }
            // Any other tag is handed to the base class to skip; a false result ends the loop.
            default: {
              if (!parseUnknownField(input, extensionRegistry, tag)) {
                done = true;
              }
              break;
            }
          }
        }
      } catch (InvalidProtocolBufferException e) {
        // Attaches the partly filled message so callers such as Builder.mergeFrom can keep what
        // was read before the error.
        throw e.setUnfinishedMessage(this);
      } catch (IOException e) {
        // Plain I/O errors are rewrapped so this constructor only throws
        // InvalidProtocolBufferException, again carrying the partial message.
        throw new InvalidProtocolBufferException(
            e.getMessage()).setUnfinishedMessage(this);
      } finally {
        // Runs on success and on failure alike, so even a partial message never exposes a mutable
        // list.
        if ((mutable_bitField0_ & 0x00000001) == 0x00000001) {
          allPrevPositiveImages_ = Collections.unmodifiableList(allPrevPositiveImages_);
        }
        if ((mutable_bitField0_ & 0x00000002) == 0x00000002) {
          allPrevNegativeImages_ = Collections.unmodifiableList(allPrevNegativeImages_);
        }
        if ((mutable_bitField0_ & 0x00000004) == 0x00000004) {
          currentPositiveImages_ = Collections.unmodifiableList(currentPositiveImages_);
        }
        if ((mutable_bitField0_ & 0x00000008) == 0x00000008) {
          currentNegativeImages_ = Collections.unmodifiableList(currentNegativeImages_);
        }
        makeExtensionsImmutable();
      }
    }
    
    // repeated ImageInfo allPrevPositiveImages = 1;
    private java.util.List<com.htc.imagematch.ImageLearnerProto.ImageInfo> allPrevPositiveImages_;
    /**
     * Returns the stored list directly; it is either the shared empty list or an unmodifiable
     * wrapper, so callers cannot change it.
     */
    public java.util.List<com.htc.imagematch.ImageLearnerProto.ImageInfo> getAllPrevPositiveImagesList() {
      return allPrevPositiveImages_;
    }
    
    // repeated ImageInfo allPrevNegativeImages = 2;
    private java.util.List<com.htc.imagematch.ImageLearnerProto.ImageInfo> allPrevNegativeImages_;
    public java.util.List<com.htc.imagematch.ImageLearnerProto.ImageInfo> getAllPrevNegativeImagesList() {
      return allPrevNegativeImages_;
    }
    
    // repeated ImageInfo currentPositiveImages = 3;
    private java.util.List<com.htc.imagematch.ImageLearnerProto.ImageInfo> currentPositiveImages_;
    public java.util.List<com.htc.imagematch.ImageLearnerProto.ImageInfo> getCurrentPositiveImagesList() {
      return currentPositiveImages_;
    }
    
    // repeated ImageInfo currentNegativeImages = 4;
    private java.util.List<com.htc.imagematch.ImageLearnerProto.ImageInfo> currentNegativeImages_;
    public java.util.List<com.htc.imagematch.ImageLearnerProto.ImageInfo> getCurrentNegativeImagesList() {
      return currentNegativeImages_;
    }
    
    // optional int32 iteration = 5;
    private int iteration_;
    /**
     * Bit 0x1 of the message bits is the only presence flag in this type, set by the parser or
     * carried over from builder bit 0x10.
     */
    public boolean hasIteration() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    /**
     * Returns 0 when the field is absent; use hasIteration to tell that apart from an explicit 0.
     */
    public int getIteration() {
      return iteration_;
    }
    
    /**
     * Only bit 0x1 (iteration present) is used in the message; list presence is simply whether a
     * list is empty.
     */
    private int bitField0_;
    /**
     * Sets the values an absent field reads as; it is called before parsing and once for the
     * default instance.
     */
    private void initFields() {
      allPrevPositiveImages_ = java.util.Collections.emptyList();
      allPrevNegativeImages_ = java.util.Collections.emptyList();
      currentPositiveImages_ = java.util.Collections.emptyList();
      currentNegativeImages_ = java.util.Collections.emptyList();
      iteration_ = 0;
    }
    private byte memoizedIsInitialized = -1;
    /**
     * No field here is required, so the check always passes; the byte cache (-1 unknown, 1 true)
     * just records that.
     */
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;
      
      memoizedIsInitialized = 1;
      return true;
    }
    
    /**
     * Lists are written element by element in field-number order, followed by the iteration value
     * only when present.
     */
    public void writeTo(com.google.protobuf.CodedOutputStream output)
                        throws java.io.IOException {
      // Fills the size cache before writing; the returned value is not used here.
      getSerializedSize();
      for (int i = 0; i < allPrevPositiveImages_.size(); i++) {
        output.writeMessage(1, allPrevPositiveImages_.get(i));
      }
      for (int i = 0; i < allPrevNegativeImages_.size(); i++) {
        output.writeMessage(2, allPrevNegativeImages_.get(i));
      }
      for (int i = 0; i < currentPositiveImages_.size(); i++) {
        output.writeMessage(3, currentPositiveImages_.get(i));
      }
      for (int i = 0; i < currentNegativeImages_.size(); i++) {
        output.writeMessage(4, currentNegativeImages_.get(i));
      }
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        output.writeInt32(5, iteration_);
      }
    }
    
    /**
     * Cached byte size, with -1 meaning not yet computed; caching is sound because a built message
     * never changes.
     */
    private int memoizedSerializedSize = -1;
    /**
     * Sums tag plus length prefix plus body for each list element, plus the iteration field; for
     * example, iteration set to 3 and all lists empty gives 1 tag byte plus 1 varint byte, so 2.
     */
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;
    
      size = 0;
      for (int i = 0; i < allPrevPositiveImages_.size(); i++) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(1, allPrevPositiveImages_.get(i));
      }
      for (int i = 0; i < allPrevNegativeImages_.size(); i++) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(2, allPrevNegativeImages_.get(i));
      }
      for (int i = 0; i < currentPositiveImages_.size(); i++) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(3, currentPositiveImages_.get(i));
      }
      for (int i = 0; i < currentNegativeImages_.size(); i++) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(4, currentNegativeImages_.get(i));
      }
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(5, iteration_);
      }
      memoizedSerializedSize = size;
      return size;
    }
    
    /**
     * Each call returns a new empty builder.
     */
    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    /**
     * Starts a builder that already holds a merge of the given message's fields.
     */
    public static Builder newBuilder(com.htc.imagematch.ImageLearnerProto.ImageLearnerInput prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    /**
     * Equivalent to newBuilder(this); the new builder shares this message's lists until it first
     * appends to one.
     */
    public Builder toBuilder() { return newBuilder(this); }
    
    /**
     * Mutable counterpart of the input message; its bits 0x1 to 0x8 mean the builder owns a
     * private mutable copy of lists 1 to 4, and bit 0x10 means iteration was set.
     */
    public static final class Builder extends
        com.google.protobuf.GeneratedMessageLite.Builder<
          com.htc.imagematch.ImageLearnerProto.ImageLearnerInput, Builder>
        implements com.htc.imagematch.ImageLearnerProto.ImageLearnerInputOrBuilder {
      // Construct using com.htc.imagematch.ImageLearnerProto.ImageLearnerInput.newBuilder()
      private Builder() {
        maybeForceBuilderInitialization();
      }
      
      private void maybeForceBuilderInitialization() {
      }
      private static Builder create() {
        return new Builder();
      }

      /**
       * Builds a snapshot and merges it into a fresh builder, so the clone adopts the same
       * immutable lists and copies them on its first append.
       */
      public Builder clone() {
        return create().mergeFrom(buildPartial());
      }
      
      public com.htc.imagematch.ImageLearnerProto.ImageLearnerInput getDefaultInstanceForType() {
        return com.htc.imagematch.ImageLearnerProto.ImageLearnerInput.getDefaultInstance();
      }
      
      /**
       * Identical to buildPartial because isInitialized is always true for this type.
       */
      public com.htc.imagematch.ImageLearnerProto.ImageLearnerInput build() {
        com.htc.imagematch.ImageLearnerProto.ImageLearnerInput result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }
      
      /**
       * Hands the current lists to the new message; any list the builder owns is first wrapped
       * unmodifiable and its bit cleared, so later appends on this builder copy instead of
       * changing the built message.
       */
      public com.htc.imagematch.ImageLearnerProto.ImageLearnerInput buildPartial() {
        com.htc.imagematch.ImageLearnerProto.ImageLearnerInput result = new com.htc.imagematch.ImageLearnerProto.ImageLearnerInput(this);
        // The iteration presence flag is read from this snapshot, since the loop below clears the
        // list bits of bitField0_.
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        // The bit is cleared after wrapping, making the builder treat the wrapped list as shared
        // from now on.
        if (((bitField0_ & 0x00000001) == 0x00000001)) {
          allPrevPositiveImages_ = java.util.Collections.unmodifiableList(allPrevPositiveImages_);
          bitField0_ = (bitField0_ & ~0x00000001);
        }
        result.allPrevPositiveImages_ = allPrevPositiveImages_;
        if (((bitField0_ & 0x00000002) == 0x00000002)) {
          allPrevNegativeImages_ = java.util.Collections.unmodifiableList(allPrevNegativeImages_);
          bitField0_ = (bitField0_ & ~0x00000002);
        }
        result.allPrevNegativeImages_ = allPrevNegativeImages_;
        if (((bitField0_ & 0x00000004) == 0x00000004)) {
          currentPositiveImages_ = java.util.Collections.unmodifiableList(currentPositiveImages_);
          bitField0_ = (bitField0_ & ~0x00000004);
        }
        result.currentPositiveImages_ = currentPositiveImages_;
        if (((bitField0_ & 0x00000008) == 0x00000008)) {
          currentNegativeImages_ = java.util.Collections.unmodifiableList(currentNegativeImages_);
          bitField0_ = (bitField0_ & ~0x00000008);
        }
        result.currentNegativeImages_ = currentNegativeImages_;
        // Builder bit 0x10 maps to message bit 0x1; for example, builder bits 0x11 (list 1 owned,
        // iteration set) become message bits 0x1.
        if (((from_bitField0_ & 0x00000010) == 0x00000010)) {
          to_bitField0_ |= 0x00000001;
        }
        result.iteration_ = iteration_;
        // Message presence bits are replaced outright, not combined with anything earlier.
        result.bitField0_ = to_bitField0_;
        return result;
      }
      
      /**
       * Appends the other message's lists to this builder's lists and copies iteration when it is
       * present there; fields absent in the other message leave this builder unchanged.
       */
      public Builder mergeFrom(com.htc.imagematch.ImageLearnerProto.ImageLearnerInput other) {
        // Merging the shared default instance adds nothing, so it returns at once.
        if (other == com.htc.imagematch.ImageLearnerProto.ImageLearnerInput.getDefaultInstance()) return this;
        // An empty local list simply adopts the other message's immutable list, with the ownership
        // bit cleared so a later append copies it first.
        if (!other.allPrevPositiveImages_.isEmpty()) {
          if (allPrevPositiveImages_.isEmpty()) {
            allPrevPositiveImages_ = other.allPrevPositiveImages_;
            bitField0_ = (bitField0_ & ~0x00000001);
          } else {
            // Otherwise the elements are appended in order; for example, local [a] merged with [b,
            // c] gives [a, b, c].
            ensureAllPrevPositiveImagesIsMutable();
            allPrevPositiveImages_.addAll(other.allPrevPositiveImages_);
          }
          
        }
        if (!other.allPrevNegativeImages_.isEmpty()) {
          if (allPrevNegativeImages_.isEmpty()) {
            allPrevNegativeImages_ = other.allPrevNegativeImages_;
            bitField0_ = (bitField0_ & ~0x00000002);
          } else {
            ensureAllPrevNegativeImagesIsMutable();
            allPrevNegativeImages_.addAll(other.allPrevNegativeImages_);
          }
          
        }
        if (!other.currentPositiveImages_.isEmpty()) {
          if (currentPositiveImages_.isEmpty()) {
            currentPositiveImages_ = other.currentPositiveImages_;
            bitField0_ = (bitField0_ & ~0x00000004);
          } else {
            ensureCurrentPositiveImagesIsMutable();
            currentPositiveImages_.addAll(other.currentPositiveImages_);
          }
          
        }
        if (!other.currentNegativeImages_.isEmpty()) {
          if (currentNegativeImages_.isEmpty()) {
            currentNegativeImages_ = other.currentNegativeImages_;
            bitField0_ = (bitField0_ & ~0x00000008);
          } else {
            ensureCurrentNegativeImagesIsMutable();
            currentNegativeImages_.addAll(other.currentNegativeImages_);
          }
          
        }
        // A later merge overwrites an earlier iteration value; it does not add to it.
        if (other.hasIteration()) {
          setIteration(other.getIteration());
        }
        return this;
      }

      /**
       * Parses a whole message from the stream and merges it in; on a parse error, whatever was
       * read is still merged before the exception propagates.
       */
      public Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        com.htc.imagematch.ImageLearnerProto.ImageLearnerInput parsedMessage = null;
        try {
          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          // The partial message attached by the stream constructor is taken so the finally block
          // can merge it.
          parsedMessage = (com.htc.imagematch.ImageLearnerProto.ImageLearnerInput) e.getUnfinishedMessage();
          throw e;
        } finally {
          // parsedMessage stays null only if the parser threw before building anything, and then
          // nothing is merged.
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }
      
      /**
       * No required fields exist, so a builder is always complete.
       */
      public final boolean isInitialized() {
        return true;
      }
      
      /**
       * Bits 0x1 to 0x8 mean the matching list is a private ArrayList owned by this builder; bit
       * 0x10 means setIteration was called.
       */
      private int bitField0_;
      
      // repeated ImageInfo allPrevPositiveImages = 1;
      private java.util.List<com.htc.imagematch.ImageLearnerProto.ImageInfo> allPrevPositiveImages_ =
        java.util.Collections.emptyList();
      /**
       * Copy-on-write step: an unowned list (the empty default, one adopted by mergeFrom, or one
       * wrapped by buildPartial) is copied into a new ArrayList before any append.
       */
      private void ensureAllPrevPositiveImagesIsMutable() {
        if (!((bitField0_ & 0x00000001) == 0x00000001)) {
          allPrevPositiveImages_ = new java.util.ArrayList<com.htc.imagematch.ImageLearnerProto.ImageInfo>(allPrevPositiveImages_);
          bitField0_ |= 0x00000001;
         }
      }
      /**
       * The list is made mutable first because the base-class addAll appends into the list passed
       * to it.
       */
      public Builder addAllAllPrevPositiveImages(
          java.lang.Iterable<? extends com.htc.imagematch.ImageLearnerProto.ImageInfo> values) {
        ensureAllPrevPositiveImagesIsMutable();
        super.addAll(values, allPrevPositiveImages_);
        return this;
      }
      
      // repeated ImageInfo allPrevNegativeImages = 2;
      private java.util.List<com.htc.imagematch.ImageLearnerProto.ImageInfo> allPrevNegativeImages_ =
        java.util.Collections.emptyList();
      private void ensureAllPrevNegativeImagesIsMutable() {
        if (!((bitField0_ & 0x00000002) == 0x00000002)) {
          allPrevNegativeImages_ = new java.util.ArrayList<com.htc.imagematch.ImageLearnerProto.ImageInfo>(allPrevNegativeImages_);
          bitField0_ |= 0x00000002;
         }
      }
      public Builder addAllAllPrevNegativeImages(
          java.lang.Iterable<? extends com.htc.imagematch.ImageLearnerProto.ImageInfo> values) {
        ensureAllPrevNegativeImagesIsMutable();
        super.addAll(values, allPrevNegativeImages_);
        return this;
      }
      
      // repeated ImageInfo currentPositiveImages = 3;
      private java.util.List<com.htc.imagematch.ImageLearnerProto.ImageInfo> currentPositiveImages_ =
        java.util.Collections.emptyList();
      private void ensureCurrentPositiveImagesIsMutable() {
        if (!((bitField0_ & 0x00000004) == 0x00000004)) {
          currentPositiveImages_ = new java.util.ArrayList<com.htc.imagematch.ImageLearnerProto.ImageInfo>(currentPositiveImages_);
          bitField0_ |= 0x00000004;
         }
      }
      public Builder addAllCurrentPositiveImages(
          java.lang.Iterable<? extends com.htc.imagematch.ImageLearnerProto.ImageInfo> values) {
        ensureCurrentPositiveImagesIsMutable();
        super.addAll(values, currentPositiveImages_);
        return this;
      }
      
      // repeated ImageInfo currentNegativeImages = 4;
      private java.util.List<com.htc.imagematch.ImageLearnerProto.ImageInfo> currentNegativeImages_ =
        java.util.Collections.emptyList();
      private void ensureCurrentNegativeImagesIsMutable() {
        if (!((bitField0_ & 0x00000008) == 0x00000008)) {
          currentNegativeImages_ = new java.util.ArrayList<com.htc.imagematch.ImageLearnerProto.ImageInfo>(currentNegativeImages_);
          bitField0_ |= 0x00000008;
         }
      }
      public Builder addAllCurrentNegativeImages(
          java.lang.Iterable<? extends com.htc.imagematch.ImageLearnerProto.ImageInfo> values) {
        ensureCurrentNegativeImagesIsMutable();
        super.addAll(values, currentNegativeImages_);
        return this;
      }
      
      // optional int32 iteration = 5;
      private int iteration_ ;
      /**
       * Records presence even when the value is 0, so buildPartial marks the field present and
       * writeTo emits it.
       */
      public Builder setIteration(int value) {
        bitField0_ |= 0x00000010;
        iteration_ = value;
        
        return this;
      }
    }
    
    static {
      // Built without initFields in the constructor, so defaults are applied explicitly right
      // after.
      defaultInstance = new ImageLearnerInput(true);
      defaultInstance.initFields();
    }
  }
  
  /**
   * Marker interface with no accessors of its own beyond the lite base interface.
   */
  public interface ImageLearnerInputOrBuilder
      extends com.google.protobuf.MessageLiteOrBuilder {
  }

  /**
   * Marker interface for the output message, with nothing beyond the lite base interface.
   */
  public interface ImageLearnerOutputOrBuilder
      extends com.google.protobuf.MessageLiteOrBuilder {
  }
  /**
   * Immutable message holding one repeated list of image records under field 1, with the same
   * parse, size, write and copy-on-write rules as the input message.
   */
  public static final class ImageLearnerOutput extends
      com.google.protobuf.GeneratedMessageLite
      implements ImageLearnerOutputOrBuilder {
    /**
     * Delegates to the stream constructor, which attaches the partial message on failure.
     */
    public static Parser<ImageLearnerOutput> PARSER =
        new AbstractParser<ImageLearnerOutput>() {
      public ImageLearnerOutput parsePartialFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return new ImageLearnerOutput(input, extensionRegistry);
      }
    };

    // Use ImageLearnerOutput.newBuilder() to construct.
    private ImageLearnerOutput(com.google.protobuf.GeneratedMessageLite.Builder builder) {
      // The Builder assigns the list field directly after this returns.
      super(builder);
    }
    /**
     * Used only by the static block to create the default instance.
     */
    private ImageLearnerOutput(boolean noInit) {}
    
    private static final ImageLearnerOutput defaultInstance;
    public static ImageLearnerOutput getDefaultInstance() {
      return defaultInstance;
    }
    
    public ImageLearnerOutput getDefaultInstanceForType() {
      return defaultInstance;
    }

    /**
     * Parses records under field 1 into a list and skips every other field; the list is made
     * unmodifiable whatever the outcome.
     */
    private ImageLearnerOutput(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      initFields();
      int mutable_bitField0_ = 0;
      try {
        boolean done = false;
        while (!done) {
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            // Tag 10 is field 1, length-delimited; the list is allocated on the first record only.
            case 10: {
              if ((mutable_bitField0_ & 0x00000001) != 0x00000001) {
                resultImages_ = new ArrayList<com.htc.imagematch.ImageLearnerProto.ImageInfo>();
                mutable_bitField0_ |= 0x00000001;
              }
              resultImages_.add(input.readMessage(com.htc.imagematch.ImageLearnerProto.ImageInfo.PARSER, extensionRegistry));
              break;
            }
            // Unrecognized tags are skipped through the base class; a false result stops reading.
            default: {
              if (!parseUnknownField(input, extensionRegistry, tag)) {
                done = true;
              }
              break;
            }
          }
        }
      } catch (InvalidProtocolBufferException e) {
        // The partly filled message travels with the exception so a builder can keep it.
        throw e.setUnfinishedMessage(this);
      } catch (IOException e) {
        throw new InvalidProtocolBufferException(
            e.getMessage()).setUnfinishedMessage(this);
      } finally {
        // Runs on every exit path so the stored list is never left mutable.
        if ((mutable_bitField0_ & 0x00000001) == 0x00000001) {
          resultImages_ = Collections.unmodifiableList(resultImages_);
        }
        makeExtensionsImmutable();
      }
    }
    
    // repeated ImageInfo resultImages = 1;
    private java.util.List<com.htc.imagematch.ImageLearnerProto.ImageInfo> resultImages_;
    /**
     * Returns the stored unmodifiable or empty list.
     */
    public java.util.List<com.htc.imagematch.ImageLearnerProto.ImageInfo> getResultImagesList() {
      return resultImages_;
    }
    /**
     * The number of records, which is 0 for a message parsed from empty input.
     */
    public int getResultImagesCount() { return resultImages_.size(); }
    
    /**
     * An absent field reads as the shared empty list.
     */
    private void initFields() {
      resultImages_ = java.util.Collections.emptyList();
    }
    private byte memoizedIsInitialized = -1;
    /**
     * Always true since no field is required; the byte only caches that result.
     */
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;
      
      memoizedIsInitialized = 1;
      return true;
    }
    
    /**
     * Writes each record under field 1, in list order.
     */
    public void writeTo(com.google.protobuf.CodedOutputStream output)
                        throws java.io.IOException {
      // Fills the size cache; the returned value is not used here.
      getSerializedSize();
      for (int i = 0; i < resultImages_.size(); i++) {
        output.writeMessage(1, resultImages_.get(i));
      }
    }
    
    private int memoizedSerializedSize = -1;
    /**
     * Sums tag, length prefix and body of each record; an empty list gives 0, and the value is
     * cached after the first call.
     */
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;
    
      size = 0;
      for (int i = 0; i < resultImages_.size(); i++) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(1, resultImages_.get(i));
      }
      memoizedSerializedSize = size;
      return size;
    }
    
    /**
     * Each call returns a new empty builder.
     */
    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder(com.htc.imagematch.ImageLearnerProto.ImageLearnerOutput prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    /**
     * The new builder shares this message's list until it first appends.
     */
    public Builder toBuilder() { return newBuilder(this); }
    
    /**
     * Mutable counterpart of the output message; bit 0x1 means the builder owns a private mutable
     * copy of the record list.
     */
    public static final class Builder extends
        com.google.protobuf.GeneratedMessageLite.Builder<
          com.htc.imagematch.ImageLearnerProto.ImageLearnerOutput, Builder>
        implements com.htc.imagematch.ImageLearnerProto.ImageLearnerOutputOrBuilder {
      // Construct using com.htc.imagematch.ImageLearnerProto.ImageLearnerOutput.newBuilder()
      private Builder() {
        maybeForceBuilderInitialization();
      }
      
      private void maybeForceBuilderInitialization() {
      }
      private static Builder create() {
        return new Builder();
      }

      /**
       * The clone adopts the built snapshot's immutable list and copies it on first append.
       */
      public Builder clone() {
        return create().mergeFrom(buildPartial());
      }
      
      public com.htc.imagematch.ImageLearnerProto.ImageLearnerOutput getDefaultInstanceForType() {
        return com.htc.imagematch.ImageLearnerProto.ImageLearnerOutput.getDefaultInstance();
      }
      
      /**
       * Same result as buildPartial because isInitialized is always true.
       */
      public com.htc.imagematch.ImageLearnerProto.ImageLearnerOutput build() {
        com.htc.imagematch.ImageLearnerProto.ImageLearnerOutput result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }
      
      /**
       * Gives the built message the current list, first wrapping an owned list unmodifiable and
       * clearing its bit so later appends on this builder copy instead.
       */
      public com.htc.imagematch.ImageLearnerProto.ImageLearnerOutput buildPartial() {
        com.htc.imagematch.ImageLearnerProto.ImageLearnerOutput result = new com.htc.imagematch.ImageLearnerProto.ImageLearnerOutput(this);
        int from_bitField0_ = bitField0_;
        if (((bitField0_ & 0x00000001) == 0x00000001)) {
          resultImages_ = java.util.Collections.unmodifiableList(resultImages_);
          bitField0_ = (bitField0_ & ~0x00000001);
        }
        result.resultImages_ = resultImages_;
        return result;
      }
      
      /**
       * Adopts the other message's list when this one is empty, otherwise appends its records
       * after the existing ones.
       */
      public Builder mergeFrom(com.htc.imagematch.ImageLearnerProto.ImageLearnerOutput other) {
        // Merging the shared default instance is a no-op.
        if (other == com.htc.imagematch.ImageLearnerProto.ImageLearnerOutput.getDefaultInstance()) return this;
        if (!other.resultImages_.isEmpty()) {
          if (resultImages_.isEmpty()) {
            resultImages_ = other.resultImages_;
            bitField0_ = (bitField0_ & ~0x00000001);
          } else {
            ensureResultImagesIsMutable();
            resultImages_.addAll(other.resultImages_);
          }
          
        }
        return this;
      }

      /**
       * Merges whatever was parsed, even a partial message from a failed parse, before rethrowing
       * the error.
       */
      public Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        com.htc.imagematch.ImageLearnerProto.ImageLearnerOutput parsedMessage = null;
        try {
          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          parsedMessage = (com.htc.imagematch.ImageLearnerProto.ImageLearnerOutput) e.getUnfinishedMessage();
          throw e;
        } finally {
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }
      
      /**
       * Always complete, as no field is required.
       */
      public final boolean isInitialized() {
        return true;
      }
      
      /**
       * Only bit 0x1 is used: it marks ownership of a private mutable record list.
       */
      private int bitField0_;
      
      // repeated ImageInfo resultImages = 1;
      private java.util.List<com.htc.imagematch.ImageLearnerProto.ImageInfo> resultImages_ =
        java.util.Collections.emptyList();
      /**
       * Copies a shared or wrapped list into a new ArrayList before the first append and marks it
       * owned.
       */
      private void ensureResultImagesIsMutable() {
        if (!((bitField0_ & 0x00000001) == 0x00000001)) {
          resultImages_ = new java.util.ArrayList<com.htc.imagematch.ImageLearnerProto.ImageInfo>(resultImages_);
          bitField0_ |= 0x00000001;
         }
      }
      /**
       * Ensures a mutable list first because the base-class helper appends into the list it is
       * given.
       */
      public Builder addAllResultImages(
          java.lang.Iterable<? extends com.htc.imagematch.ImageLearnerProto.ImageInfo> values) {
        ensureResultImagesIsMutable();
        super.addAll(values, resultImages_);
        return this;
      }
    }
    
    static {
      // Default instance with an empty record list.
      defaultInstance = new ImageLearnerOutput(true);
      defaultInstance.initFields();
    }
  }
  
  /**
   * Marker interface for the record type, adding nothing beyond the lite base interface.
   */
  public interface ImageInfoOrBuilder
      extends com.google.protobuf.MessageLiteOrBuilder {
  }
  /**
   * Immutable record with two optional int64 fields, two optional strings kept as either String or
   * raw bytes, and a repeated enum field 5 that is written unpacked but accepted in both packed
   * and unpacked form.
   */
  public static final class ImageInfo extends
      com.google.protobuf.GeneratedMessageLite
      implements ImageInfoOrBuilder {
    /**
     * Also used by the list-parsing code of the other two messages to read each nested record.
     */
    public static Parser<ImageInfo> PARSER =
        new AbstractParser<ImageInfo>() {
      public ImageInfo parsePartialFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return new ImageInfo(input, extensionRegistry);
      }
    };

    // Use ImageInfo.newBuilder() to construct.
    private ImageInfo(com.google.protobuf.GeneratedMessageLite.Builder builder) {
      // The Builder assigns every field and the presence bits directly after this returns.
      super(builder);
    }
    /**
     * Used only by the static block to create the default instance.
     */
    private ImageInfo(boolean noInit) {}
    
    private static final ImageInfo defaultInstance;
    public static ImageInfo getDefaultInstance() {
      return defaultInstance;
    }
    
    public ImageInfo getDefaultInstanceForType() {
      return defaultInstance;
    }

    /**
     * Reads fields 1 to 5 until end of input or an end-group tag, recording a presence bit for
     * each singular field seen.
     */
    private ImageInfo(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Defaults first, so absent fields read as 0, an empty string or the empty list.
      initFields();
      // Local bit 0x10 tracks whether the enum list was replaced by a fresh ArrayList during this
      // parse.
      int mutable_bitField0_ = 0;
      try {
        boolean done = false;
        while (!done) {
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            // Tag 8 is field 1 as a varint; a repeated occurrence overwrites the earlier value.
            case 8: {
              bitField0_ |= 0x00000001;
              id_ = input.readInt64();
              break;
            }
            // Tag 16 is field 2 as a varint, handled the same way.
            case 16: {
              bitField0_ |= 0x00000002;
              imageId_ = input.readInt64();
              break;
            }
            // Tag 26 is field 3, length-delimited; the raw bytes are stored and only decoded when
            // getDocId is first called.
            case 26: {
              bitField0_ |= 0x00000004;
              docId_ = input.readBytes();
              break;
            }
            // Tag 34 is field 4, stored as raw bytes in the same way.
            case 34: {
              bitField0_ |= 0x00000008;
              path_ = input.readBytes();
              break;
            }
            // Tag 40 is field 5 in unpacked form: a single enum varint per tag.
            case 40: {
              int rawValue = input.readEnum();
              com.htc.imagematch.ImageLearnerProto.ImageInfo.Learner value = com.htc.imagematch.ImageLearnerProto.ImageInfo.Learner.valueOf(rawValue);
              // Numbers with no matching constant, such as 9, are dropped silently rather than
              // stored.
              if (value != null) {
                if ((mutable_bitField0_ & 0x00000010) != 0x00000010) {
                  learnerSet_ = new ArrayList<com.htc.imagematch.ImageLearnerProto.ImageInfo.Learner>();
                  mutable_bitField0_ |= 0x00000010;
                }
                learnerSet_.add(value);
              }
              break;
            }
            // Tag 42 is field 5 with wire type 2: a length prefix followed by several enum varints
            // in a row.
            case 42: {
              // packed form of the learnerSet field
              int length = input.readRawVarint32();
              // Limits reading to the packed block so the loop stops exactly at its end; the
              // previous limit is restored below.
              int oldLimit = input.pushLimit(length);
              while (input.getBytesUntilLimit() > 0) {
                int rawValue = input.readEnum();
                com.htc.imagematch.ImageLearnerProto.ImageInfo.Learner value = com.htc.imagematch.ImageLearnerProto.ImageInfo.Learner.valueOf(rawValue);
                if (value != null) {
                  if ((mutable_bitField0_ & 0x00000010) != 0x00000010) {
                    learnerSet_ = new ArrayList<com.htc.imagematch.ImageLearnerProto.ImageInfo.Learner>();
                    mutable_bitField0_ |= 0x00000010;
                  }
                  learnerSet_.add(value);
                }
              }
              // Restores the enclosing limit so fields after the packed block are read normally.
              input.popLimit(oldLimit);
              break;
            }
            default: {
              // Unrecognized tags are skipped; a false result stops reading.
              if (!parseUnknownField(input, extensionRegistry, tag)) {
                done = true;
              }
              break;
            }
          }
        }
      } catch (InvalidProtocolBufferException e) {
        // The partly filled record is attached so a builder can keep what was read.
        throw e.setUnfinishedMessage(this);
      } catch (IOException e) {
        throw new InvalidProtocolBufferException(
            e.getMessage()).setUnfinishedMessage(this);
      } finally {
        // Runs on every exit so the enum list is never left mutable.
        if ((mutable_bitField0_ & 0x00000010) == 0x00000010) {
          learnerSet_ = Collections.unmodifiableList(learnerSet_);
        }
        makeExtensionsImmutable();
      }
    }
    
    /**
     * Learner kinds with wire numbers 0 to 4; numbers outside that range have no constant.
     */
    public enum Learner
        implements com.google.protobuf.Internal.EnumLite {
      NONE(0, 0),
      VIMA(1, 1),
      FACE(2, 2),
      TIME(3, 3),
      GPS(4, 4),
      ;
      
      
      /**
       * Returns the wire number written for this constant.
       */
      public final int getNumber() { return value; }
      
      /**
       * Maps a wire number back to its constant, returning null for any number other than 0 to 4,
       * which callers use to discard unknown values.
       */
      public static Learner valueOf(int value) {
        switch (value) {
          case 0: return NONE;
          case 1: return VIMA;
          case 2: return FACE;
          case 3: return TIME;
          case 4: return GPS;
          default: return null;
        }
      }
      
      /**
       * Number-to-constant lookup that delegates to valueOf, so it also returns null for unknown
       * numbers.
       */
      private static com.google.protobuf.Internal.EnumLiteMap<Learner>
          internalValueMap =
            new com.google.protobuf.Internal.EnumLiteMap<Learner>() {
              public Learner findValueByNumber(int number) {
                return Learner.valueOf(number);
              }
            };
      
      private final int value;
      
      /**
       * Only the wire number is kept; the index argument is ignored.
       */
      private Learner(int index, int value) {
        this.value = value;
      }
    }
    
    // optional int64 id = 1;
    private long id_;
    /**
     * Bit 0x1 is set only when field 1 was read or set, so an explicit 0 still counts as present.
     */
    public boolean hasId() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    /**
     * Returns 0 when absent; use hasId to distinguish.
     */
    public long getId() {
      return id_;
    }
    
    // optional int64 imageId = 2;
    private long imageId_;
    public boolean hasImageId() {
      return ((bitField0_ & 0x00000002) == 0x00000002);
    }
    /**
     * Returns 0 when absent; use hasImageId to distinguish.
     */
    public long getImageId() {
      return imageId_;
    }
    
    // optional string docId = 3;
    private java.lang.Object docId_;
    /**
     * Presence is tracked separately, so an explicitly set empty string still reports true.
     */
    public boolean hasDocId() {
      return ((bitField0_ & 0x00000004) == 0x00000004);
    }
    /**
     * Decodes stored bytes as UTF-8 on first call; the String replaces the bytes only when they
     * are valid UTF-8, so invalid input keeps its original bytes for writing while each call
     * decodes again.
     */
    public String getDocId() {
      java.lang.Object ref = docId_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        com.google.protobuf.ByteString bs = 
            (com.google.protobuf.ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          docId_ = s;
        }
        return s;
      }
    }
    /**
     * Encodes a stored String as UTF-8 and keeps the bytes in its place, so writeTo and
     * getSerializedSize reuse the same encoding.
     */
    public com.google.protobuf.ByteString
        getDocIdBytes() {
      java.lang.Object ref = docId_;
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8((String) ref);
        docId_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }
    
    // optional string path = 4;
    private java.lang.Object path_;
    public boolean hasPath() {
      return ((bitField0_ & 0x00000008) == 0x00000008);
    }
    /**
     * Same lazy decoding as getDocId: valid UTF-8 is cached as a String, invalid bytes are kept
     * and decoded on each call.
     */
    public String getPath() {
      java.lang.Object ref = path_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        com.google.protobuf.ByteString bs = 
            (com.google.protobuf.ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          path_ = s;
        }
        return s;
      }
    }
    /**
     * Same as getDocIdBytes: a String is encoded once and the bytes are cached in the field.
     */
    public com.google.protobuf.ByteString
        getPathBytes() {
      java.lang.Object ref = path_;
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8((String) ref);
        path_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }
    
    // repeated ImageInfo.Learner learnerSet = 5;
    private java.util.List<com.htc.imagematch.ImageLearnerProto.ImageInfo.Learner> learnerSet_;
    
    /**
     * Bits 0x1 to 0x8 mark presence of fields 1 to 4; enum list presence is just whether it is
     * empty.
     */
    private int bitField0_;
    /**
     * An absent field reads as 0, an empty string or the empty list.
     */
    private void initFields() {
      id_ = 0L;
      imageId_ = 0L;
      docId_ = "";
      path_ = "";
      learnerSet_ = java.util.Collections.emptyList();
    }
    private byte memoizedIsInitialized = -1;
    /**
     * Always true since no field is required; the byte caches the result.
     */
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;
      
      memoizedIsInitialized = 1;
      return true;
    }
    
    /**
     * Writes present singular fields in field-number order, then each enum value under its own
     * tag.
     */
    public void writeTo(com.google.protobuf.CodedOutputStream output)
                        throws java.io.IOException {
      // Fills the size cache; the returned value is not used here.
      getSerializedSize();
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        output.writeInt64(1, id_);
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        output.writeInt64(2, imageId_);
      }
      // Goes through getDocIdBytes so a String value is encoded once and cached as bytes.
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        output.writeBytes(3, getDocIdBytes());
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        output.writeBytes(4, getPathBytes());
      }
      // Unpacked form: one tag per element, matching the one tag byte per element counted in
      // getSerializedSize.
      for (int i = 0; i < learnerSet_.size(); i++) {
        output.writeEnum(5, learnerSet_.get(i).getNumber());
      }
    }
    
    private int memoizedSerializedSize = -1;
    /**
     * Sums every present field plus the enum list; for example, id 5 with learners FACE and GPS
     * gives 2 bytes for the id, 2 value bytes and 2 tag bytes for the list, so 6.
     */
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;
    
      size = 0;
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt64Size(1, id_);
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt64Size(2, imageId_);
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(3, getDocIdBytes());
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(4, getPathBytes());
      }
      {
        // Counts only the varint bodies of the enum values; for numbers 0 to 4 each body is one
        // byte.
        int dataSize = 0;
        for (int i = 0; i < learnerSet_.size(); i++) {
          dataSize += com.google.protobuf.CodedOutputStream
            .computeEnumSizeNoTag(learnerSet_.get(i).getNumber());
        }
        size += dataSize;
        // Adds one tag byte per element, because field 5 with wire type 0 encodes to a single-byte
        // tag.
        size += 1 * learnerSet_.size();
      }
      memoizedSerializedSize = size;
      return size;
    }
    
    /**
     * Each call returns a new empty builder.
     */
    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder(com.htc.imagematch.ImageLearnerProto.ImageInfo prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    /**
     * The new builder shares this record's enum list until it first appends.
     */
    public Builder toBuilder() { return newBuilder(this); }
    
    /**
     * Mutable counterpart of the record; bits 0x1 to 0x8 mark singular fields as set and bit 0x10
     * means it owns a private mutable copy of the enum list.
     */
    public static final class Builder extends
        com.google.protobuf.GeneratedMessageLite.Builder<
          com.htc.imagematch.ImageLearnerProto.ImageInfo, Builder>
        implements com.htc.imagematch.ImageLearnerProto.ImageInfoOrBuilder {
      // Construct using com.htc.imagematch.ImageLearnerProto.ImageInfo.newBuilder()
      private Builder() {
        maybeForceBuilderInitialization();
      }
      
      private void maybeForceBuilderInitialization() {
      }
      private static Builder create() {
        return new Builder();
      }

      /**
       * The clone adopts the built snapshot's immutable enum list and copies it on first append.
       */
      public Builder clone() {
        return create().mergeFrom(buildPartial());
      }
      
      public com.htc.imagematch.ImageLearnerProto.ImageInfo getDefaultInstanceForType() {
        return com.htc.imagematch.ImageLearnerProto.ImageInfo.getDefaultInstance();
      }
      
      /**
       * Same result as buildPartial because isInitialized is always true.
       */
      public com.htc.imagematch.ImageLearnerProto.ImageInfo build() {
        com.htc.imagematch.ImageLearnerProto.ImageInfo result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }
      
      /**
       * Copies each singular field with its presence bit carried over unchanged, then hands over
       * the enum list after wrapping an owned list unmodifiable.
       */
      public com.htc.imagematch.ImageLearnerProto.ImageInfo buildPartial() {
        com.htc.imagematch.ImageLearnerProto.ImageInfo result = new com.htc.imagematch.ImageLearnerProto.ImageInfo(this);
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
          to_bitField0_ |= 0x00000001;
        }
        result.id_ = id_;
        if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
          to_bitField0_ |= 0x00000002;
        }
        result.imageId_ = imageId_;
        if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
          to_bitField0_ |= 0x00000004;
        }
        result.docId_ = docId_;
        if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
          to_bitField0_ |= 0x00000008;
        }
        result.path_ = path_;
        // Clearing the ownership bit makes the next append on this builder copy the list, so the
        // built record is not affected.
        if (((bitField0_ & 0x00000010) == 0x00000010)) {
          learnerSet_ = java.util.Collections.unmodifiableList(learnerSet_);
          bitField0_ = (bitField0_ & ~0x00000010);
        }
        result.learnerSet_ = learnerSet_;
        // The result's presence bits come only from bits 0x1 to 0x8; the list bit never reaches
        // the message.
        result.bitField0_ = to_bitField0_;
        return result;
      }
      
      /**
       * Copies each singular field present in the other record, overwriting any local value, and
       * appends its enum list to the local list.
       */
      public Builder mergeFrom(com.htc.imagematch.ImageLearnerProto.ImageInfo other) {
        // Merging the shared default instance is a no-op.
        if (other == com.htc.imagematch.ImageLearnerProto.ImageInfo.getDefaultInstance()) return this;
        if (other.hasId()) {
          setId(other.getId());
        }
        if (other.hasImageId()) {
          setImageId(other.getImageId());
        }
        // The stored String or raw bytes are copied as they are, with no decoding, so an undecoded
        // value stays undecoded.
        if (other.hasDocId()) {
          bitField0_ |= 0x00000004;
          docId_ = other.docId_;
          
        }
        if (other.hasPath()) {
          bitField0_ |= 0x00000008;
          path_ = other.path_;
          
        }
        // An empty local list adopts the other's immutable list with ownership cleared; otherwise
        // elements are appended, so duplicates are kept, for example [FACE] merged with [FACE]
        // gives [FACE, FACE].
        if (!other.learnerSet_.isEmpty()) {
          if (learnerSet_.isEmpty()) {
            learnerSet_ = other.learnerSet_;
            bitField0_ = (bitField0_ & ~0x00000010);
          } else {
            ensureLearnerSetIsMutable();
            learnerSet_.addAll(other.learnerSet_);
          }
          
        }
        return this;
      }

      public Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        // parsedMessage stays null only if parsing failed before a record was created.
        com.htc.imagematch.ImageLearnerProto.ImageInfo parsedMessage = null;
        try {
          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          // The partial record is merged in the finally block before the error propagates.
          parsedMessage = (com.htc.imagematch.ImageLearnerProto.ImageInfo) e.getUnfinishedMessage();
          throw e;
        } finally {
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }
      
      /**
       * No required fields, so a builder is always complete.
       */
      public final boolean isInitialized() {
        return true;
      }
      
      /**
       * Bits 0x1 to 0x8 mark fields 1 to 4 as set; bit 0x10 marks ownership of a mutable enum
       * list.
       */
      private int bitField0_;
      
      // optional int64 id = 1;
      private long id_ ;
      /**
       * Marks the field present even for 0, so it will be written.
       */
      public Builder setId(long value) {
        bitField0_ |= 0x00000001;
        id_ = value;
        
        return this;
      }
      
      // optional int64 imageId = 2;
      private long imageId_ ;
      public Builder setImageId(long value) {
        bitField0_ |= 0x00000002;
        imageId_ = value;
        
        return this;
      }
      
      // optional string docId = 3;
      private java.lang.Object docId_ = "";
      /**
       * A null value is rejected before the presence bit is touched, leaving the builder
       * unchanged.
       */
      public Builder setDocId(String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000004;
        docId_ = value;
        
        return this;
      }
      
      // optional string path = 4;
      private java.lang.Object path_ = "";
      /**
       * Null is rejected the same way; an empty string is accepted and marked present.
       */
      public Builder setPath(String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000008;
        path_ = value;
        
        return this;
      }
      
      // repeated ImageInfo.Learner learnerSet = 5;
      private java.util.List<com.htc.imagematch.ImageLearnerProto.ImageInfo.Learner> learnerSet_ =
        java.util.Collections.emptyList();
      /**
       * Copies a shared or wrapped enum list into a new ArrayList before the first append and
       * marks it owned.
       */
      private void ensureLearnerSetIsMutable() {
        if (!((bitField0_ & 0x00000010) == 0x00000010)) {
          learnerSet_ = new java.util.ArrayList<com.htc.imagematch.ImageLearnerProto.ImageInfo.Learner>(learnerSet_);
          bitField0_ |= 0x00000010;
         }
      }
      /**
       * Rejects null before changing anything, then appends to the owned copy; duplicates are
       * allowed.
       */
      public Builder addLearnerSet(com.htc.imagematch.ImageLearnerProto.ImageInfo.Learner value) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureLearnerSetIsMutable();
        learnerSet_.add(value);
        
        return this;
      }
    }
    
    static {
      // Default record with every field absent and an empty enum list.
      defaultInstance = new ImageInfo(true);
      defaultInstance.initFields();
    }
  }
}
