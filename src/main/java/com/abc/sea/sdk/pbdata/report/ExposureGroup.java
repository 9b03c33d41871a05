/*
 * Immutable protobuf message holding a repeated list of Exposure entries under field tag 1, built
 * on Wire. A Builder collects entries, and build() freezes them into an immutable copy.
 * newBuilder() copies them back out for editing. The nested adapter encodes, sizes, decodes and
 * redacts instances, and keeps unrecognised fields as raw bytes so they survive a decode and
 * re-encode.
 */
package com.abc.sea.sdk.pbdata.report;

import com.squareup.wire.FieldEncoding;
import com.squareup.wire.Message;
import com.squareup.wire.ProtoAdapter;
import com.squareup.wire.ProtoReader;
import com.squareup.wire.ProtoWriter;
import com.squareup.wire.WireField;
import com.squareup.wire.internal.Internal;

import okio.ByteString;

import java.io.IOException;
import java.util.List;

public final class ExposureGroup extends Message<ExposureGroup, ExposureGroup.Builder> {
  /**
   * Passed to the superclass in every constructor, so each instance encodes through this adapter.
   */
  public static final ProtoAdapter<ExposureGroup> ADAPTER = new ProtoAdapter_ExposureGroup();

  private static final long serialVersionUID = 0L;

  @WireField(
      tag = 1,
      adapter = "com.abc.sea.sdk.pbdata.report.Exposure#ADAPTER",
      label = WireField.Label.REPEATED
  )
  public final List<Exposure> exposures;

  public ExposureGroup(List<Exposure> exposures) {
    this(exposures, ByteString.EMPTY);
  }

  public ExposureGroup(List<Exposure> exposures, ByteString unknownFields) {
    super(ADAPTER, unknownFields);
    // Copies into an immutable list, so later changes to the caller's or Builder's list do not
    // alter this message; a null list fails here.
    this.exposures = Internal.immutableCopyOf("exposures", exposures);
  }

  @Override
  public Builder newBuilder() {
    Builder builder = new Builder();
    // Gives the Builder its own mutable copy, so edits there never reach this instance.
    builder.exposures = Internal.copyOf("exposures", exposures);
    builder.addUnknownFields(unknownFields());
    return builder;
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof ExposureGroup)) return false;
    ExposureGroup o = (ExposureGroup) other;
    // Unknown fields count toward equality, so equal exposures with different preserved bytes are
    // not equal.
    return unknownFields().equals(o.unknownFields())
        && exposures.equals(o.exposures);
  }

  @Override
  public int hashCode() {
    // The inherited hashCode cache uses 0 for not yet computed, so a hash that really is 0 is
    // recomputed on each call.
    int result = hashCode;
    if (result == 0) {
      result = unknownFields().hashCode();
      result = result * 37 + exposures.hashCode();
      hashCode = result;
    }
    return result;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    if (!exposures.isEmpty()) builder.append(", exposures=").append(exposures);
    // Each present field adds a leading ", ", and replacing the first two characters drops it. An
    // empty list gives ExposureGroup{} because replace clamps its end to the length.
    return builder.replace(0, 2, "ExposureGroup{").append('}').toString();
  }

  public static final class Builder extends Message.Builder<ExposureGroup, Builder> {
    public List<Exposure> exposures;

    public Builder() {
      exposures = Internal.newMutableList();
    }

    public Builder exposures(List<Exposure> exposures) {
      // Rejects null elements but keeps the given list itself rather than a copy; build() makes
      // the immutable copy.
      Internal.checkElementsNotNull(exposures);
      this.exposures = exposures;
      return this;
    }

    @Override
    public ExposureGroup build() {
      return new ExposureGroup(exposures, super.buildUnknownFields());
    }
  }

  private static final class ProtoAdapter_ExposureGroup extends ProtoAdapter<ExposureGroup> {
    ProtoAdapter_ExposureGroup() {
      super(FieldEncoding.LENGTH_DELIMITED, ExposureGroup.class);
    }

    @Override
    public int encodedSize(ExposureGroup value) {
      // Must agree with encode: the tagged size of every element plus the raw unknown bytes.
      return Exposure.ADAPTER.asRepeated().encodedSizeWithTag(1, value.exposures)
          + value.unknownFields().size();
    }

    @Override
    public void encode(ProtoWriter writer, ExposureGroup value) throws IOException {
      Exposure.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.exposures);
      writer.writeBytes(value.unknownFields());
    }

    @Override
    public ExposureGroup decode(ProtoReader reader) throws IOException {
      Builder builder = new Builder();
      long token = reader.beginMessage();
      // nextTag returns -1 at the end of this message. Each tag 1 occurrence appends one element
      // in stream order.
      for (int tag; (tag = reader.nextTag()) != -1;) {
        switch (tag) {
          case 1: builder.exposures.add(Exposure.ADAPTER.decode(reader)); break;
          default: {
            FieldEncoding fieldEncoding = reader.peekFieldEncoding();
            // Unrecognised tags are read with the raw adapter for their wire encoding and kept, so
            // re-encoding reproduces them.
            builder.addUnknownField(tag, fieldEncoding, fieldEncoding.rawProtoAdapter().decode(reader));
          }
        }
      }
      reader.endMessage(token);
      return builder.build();
    }

    @Override
    public ExposureGroup redact(ExposureGroup value) {
      Builder builder = value.newBuilder();
      // Redacts each element through its own adapter, then drops unknown fields.
      Internal.redactElements(builder.exposures, Exposure.ADAPTER);
      builder.clearUnknownFields();
      return builder.build();
    }
  }
}
