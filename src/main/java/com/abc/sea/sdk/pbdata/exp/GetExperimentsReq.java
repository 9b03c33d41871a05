/*
 * Defines an immutable protobuf request message using the Wire runtime. It carries an app id, a
 * guid, profile and extra-parameter maps, optional filter options and a time version. Callers fill
 * a Builder and call build(), which hands everything to the full constructor; newBuilder() goes
 * the other way so a message can be edited. The nested adapter, exposed as ADAPTER, decodes wire
 * bytes into a Builder and encodes a message back, and encodedSize mirrors encode so length
 * prefixes match. Tags the adapter does not know are kept as unknown fields and written back out.
 */
package com.abc.sea.sdk.pbdata.exp;

import com.squareup.wire.FieldEncoding;
import com.squareup.wire.Message;
import com.squareup.wire.ProtoAdapter;
import com.squareup.wire.ProtoReader;
import com.squareup.wire.ProtoWriter;
import com.squareup.wire.WireField;
import com.squareup.wire.internal.Internal;

import okio.ByteString;

import java.io.IOException;
import java.util.Map;

/**
 * 下发实验数据的请求.
 */
public final class GetExperimentsReq extends com.squareup.wire.Message<GetExperimentsReq, GetExperimentsReq.Builder> {
  /**
   * Shared adapter that every constructor passes to the superclass; it is also the entry point for
   * encoding and decoding this message.
   */
  public static final ProtoAdapter<GetExperimentsReq> ADAPTER = new ProtoAdapter_GetExperimentsReq();

  private static final long serialVersionUID = 0L;

  public static final String DEFAULT_APP_ID = "";

  public static final String DEFAULT_GUID = "";

  /**
   * None of the DEFAULT_ values is applied by the constructor or by decode, so a field absent from
   * the input stays null. For example, time_version is null, not 0, when tag 11 is missing.
   */
  public static final Integer DEFAULT_TIME_VERSION = 0;

  @WireField(
      tag = 1,
      adapter = "com.squareup.wire.ProtoAdapter#STRING"
  )
  public final String app_id;

  @WireField(
      tag = 2,
      adapter = "com.squareup.wire.ProtoAdapter#STRING"
  )
  public final String guid;

  /**
   * On the wire each key/value pair of this map travels as its own tag-3 entry.
   */
  @WireField(
      tag = 3,
      keyAdapter = "com.squareup.wire.ProtoAdapter#STRING",
      adapter = "com.abc.sea.sdk.pbdata.exp.ProfileValues#ADAPTER"
  )
  public final Map<String, ProfileValues> profiles;

  @WireField(
      tag = 4,
      keyAdapter = "com.squareup.wire.ProtoAdapter#STRING",
      adapter = "com.squareup.wire.ProtoAdapter#STRING"
  )
  public final Map<String, String> extra_params;

  /**
   * Tag numbers jump from 4 to 10, and decode, encode and encodedSize must all use these same
   * numbers.
   */
  @WireField(
      tag = 10,
      adapter = "com.abc.sea.sdk.pbdata.exp.FilterOptions#ADAPTER"
  )
  public final FilterOptions filter_options;

  @WireField(
      tag = 11,
      adapter = "com.squareup.wire.ProtoAdapter#INT32"
  )
  public final Integer time_version;

  public GetExperimentsReq(String app_id, String guid, Map<String, ProfileValues> profiles,
      Map<String, String> extra_params, FilterOptions filter_options, Integer time_version) {
    this(app_id, guid, profiles, extra_params, filter_options, time_version, ByteString.EMPTY);
  }

  /**
   * Full constructor used by build(). The maps go through Internal.immutableCopyOf, so later
   * changes to the builder's map do not show up in the built message.
   */
  public GetExperimentsReq(String app_id, String guid, Map<String, ProfileValues> profiles,
      Map<String, String> extra_params, FilterOptions filter_options, Integer time_version,
      ByteString unknownFields) {
    super(ADAPTER, unknownFields);
    this.app_id = app_id;
    this.guid = guid;
    this.profiles = Internal.immutableCopyOf("profiles", profiles);
    this.extra_params = Internal.immutableCopyOf("extra_params", extra_params);
    this.filter_options = filter_options;
    this.time_version = time_version;
  }

  /**
   * Returns a mutable Builder preloaded with this message's values and unknown fields. The maps
   * are copied again, so edits made on the builder leave this message untouched, which redact
   * relies on.
   */
  public Builder newBuilder() {
    Builder builder = new Builder();
    builder.app_id = app_id;
    builder.guid = guid;
    builder.profiles = Internal.copyOf("profiles", profiles);
    builder.extra_params = Internal.copyOf("extra_params", extra_params);
    builder.filter_options = filter_options;
    builder.time_version = time_version;
    builder.addUnknownFields(unknownFields());
    return builder;
  }

  /**
   * Unknown fields count toward equality, so two messages with the same known values but different
   * unrecognized tags are unequal. The maps are compared without a null check, unlike the scalar
   * and message fields.
   */
  public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof GetExperimentsReq)) return false;
    GetExperimentsReq o = (GetExperimentsReq) other;
    return unknownFields().equals(o.unknownFields())
        && Internal.equals(app_id, o.app_id)
        && Internal.equals(guid, o.guid)
        && profiles.equals(o.profiles)
        && extra_params.equals(o.extra_params)
        && Internal.equals(filter_options, o.filter_options)
        && Internal.equals(time_version, o.time_version);
  }

  /**
   * Caches the hash in the inherited hashCode field, where 0 means not yet computed; a hash that
   * works out to 0 is therefore recomputed on every call. Each field is folded in with a factor of
   * 37, and a null field counts as 0.
   */
  public int hashCode() {
    int result = hashCode;
    if (result == 0) {
      result = unknownFields().hashCode();
      result = result * 37 + (app_id != null ? app_id.hashCode() : 0);
      result = result * 37 + (guid != null ? guid.hashCode() : 0);
      result = result * 37 + profiles.hashCode();
      result = result * 37 + extra_params.hashCode();
      result = result * 37 + (filter_options != null ? filter_options.hashCode() : 0);
      result = result * 37 + (time_version != null ? time_version.hashCode() : 0);
      hashCode = result;
    }
    return result;
  }

  /**
   * Appends ", name=value" for each non-null field and non-empty map, then swaps the leading two
   * characters for the class prefix. With only guid "g" set, this yields
   * "GetExperimentsReq{guid=g}", and with nothing set it yields "GetExperimentsReq{}".
   */
  public String toString() {
    StringBuilder builder = new StringBuilder();
    if (app_id != null) builder.append(", app_id=").append(app_id);
    if (guid != null) builder.append(", guid=").append(guid);
    if (!profiles.isEmpty()) builder.append(", profiles=").append(profiles);
    if (!extra_params.isEmpty()) builder.append(", extra_params=").append(extra_params);
    if (filter_options != null) builder.append(", filter_options=").append(filter_options);
    if (time_version != null) builder.append(", time_version=").append(time_version);
    return builder.replace(0, 2, "GetExperimentsReq{").append('}').toString();
  }

  /**
   * Mutable counterpart with public fields. Its setters return this for chaining, and build()
   * takes a snapshot of the current state.
   */
  public static final class Builder extends Message.Builder<GetExperimentsReq, Builder> {
    public String app_id;

    public String guid;

    public Map<String, ProfileValues> profiles;

    public Map<String, String> extra_params;

    public FilterOptions filter_options;

    public Integer time_version;

    /**
     * Both maps start empty and non-null, so decode can putAll into them directly.
     */
    public Builder() {
      profiles = Internal.newMutableMap();
      extra_params = Internal.newMutableMap();
    }

    public Builder app_id(String app_id) {
      this.app_id = app_id;
      return this;
    }

    public Builder guid(String guid) {
      this.guid = guid;
      return this;
    }

    /**
     * Replaces the whole map rather than merging into it, after checking its entries for nulls.
     * The map is held by reference until build() copies it.
     */
    public Builder profiles(Map<String, ProfileValues> profiles) {
      Internal.checkElementsNotNull(profiles);
      this.profiles = profiles;
      return this;
    }

    public Builder extra_params(Map<String, String> extra_params) {
      Internal.checkElementsNotNull(extra_params);
      this.extra_params = extra_params;
      return this;
    }

    public Builder filter_options(FilterOptions filter_options) {
      this.filter_options = filter_options;
      return this;
    }

    public Builder time_version(Integer time_version) {
      this.time_version = time_version;
      return this;
    }

    public GetExperimentsReq build() {
      return new GetExperimentsReq(app_id, guid, profiles, extra_params, filter_options, time_version, super.buildUnknownFields());
    }
  }

  /**
   * Reads and writes the message in protobuf binary form, creating the two map adapters once per
   * adapter instance and reusing them.
   */
  private static final class ProtoAdapter_GetExperimentsReq extends ProtoAdapter<GetExperimentsReq> {
    private final ProtoAdapter<Map<String, ProfileValues>> profiles = ProtoAdapter.newMapAdapter(ProtoAdapter.STRING, ProfileValues.ADAPTER);

    private final ProtoAdapter<Map<String, String>> extra_params = ProtoAdapter.newMapAdapter(ProtoAdapter.STRING, ProtoAdapter.STRING);

    ProtoAdapter_GetExperimentsReq() {
      super(FieldEncoding.LENGTH_DELIMITED, GetExperimentsReq.class);
    }

    /**
     * Reads tags until nextTag returns -1, which marks the end of this message between
     * beginMessage and endMessage. Each tag-3 or tag-4 entry decodes to a one-pair map that is
     * merged with putAll, so a key seen twice keeps the later value. Any other tag is read with
     * the raw adapter for its wire encoding and kept as an unknown field.
     */
    public GetExperimentsReq decode(ProtoReader reader) throws IOException {
      Builder builder = new Builder();
      long token = reader.beginMessage();
      for (;;) {
        int tag = reader.nextTag();
        if (tag == -1) break;
        switch (tag) {
          case 1:
          builder.app_id(ProtoAdapter.STRING.decode(reader)); break;
          case 2:
          builder.guid(ProtoAdapter.STRING.decode(reader)); break;
          case 3:
          builder.profiles.putAll(profiles.decode(reader)); break;
          case 4:
          builder.extra_params.putAll(extra_params.decode(reader)); break;
          case 10:
          builder.filter_options(FilterOptions.ADAPTER.decode(reader)); break;
          case 11:
          builder.time_version(ProtoAdapter.INT32.decode(reader)); break;
          default: {
            FieldEncoding fieldEncoding = reader.peekFieldEncoding();
            builder.addUnknownField(tag, fieldEncoding, fieldEncoding.rawProtoAdapter().decode(reader));
          }
        }
      }
      reader.endMessage(token);
      return builder.build();
    }

    /**
     * Null fields are skipped, while both maps are always handed to their adapters, which write
     * one entry per pair. Unknown fields are appended last.
     */
    public void encode(ProtoWriter writer, GetExperimentsReq value) throws IOException {
      if (value.app_id != null) ProtoAdapter.STRING.encodeWithTag(writer, 1, value.app_id);
      if (value.guid != null) ProtoAdapter.STRING.encodeWithTag(writer, 2, value.guid);
      profiles.encodeWithTag(writer, 3, value.profiles);
      extra_params.encodeWithTag(writer, 4, value.extra_params);
      if (value.filter_options != null) FilterOptions.ADAPTER.encodeWithTag(writer, 10, value.filter_options);
      if (value.time_version != null) ProtoAdapter.INT32.encodeWithTag(writer, 11, value.time_version);
      writer.writeBytes(value.unknownFields());
    }

    /**
     * Must add up exactly what encode writes, field for field, because this size becomes the
     * length prefix when the message is nested; any change to encode needs the same change here.
     */
    public int encodedSize(GetExperimentsReq value) {
      return (value.app_id != null ? ProtoAdapter.STRING.encodedSizeWithTag(1, value.app_id) : 0)
        + (value.guid != null ? ProtoAdapter.STRING.encodedSizeWithTag(2, value.guid) : 0)
        + profiles.encodedSizeWithTag(3, value.profiles)
        + extra_params.encodedSizeWithTag(4, value.extra_params)
        + (value.filter_options != null ? FilterOptions.ADAPTER.encodedSizeWithTag(10, value.filter_options) : 0)
        + (value.time_version != null ? ProtoAdapter.INT32.encodedSizeWithTag(11, value.time_version) : 0)
        + value.unknownFields().size();
    }

    /**
     * Works on a builder copy, so the input is untouched. Nested ProfileValues and FilterOptions
     * are redacted through their own adapters and unknown fields are dropped, while app_id, guid,
     * extra_params and time_version are kept as they are.
     */
    public GetExperimentsReq redact(GetExperimentsReq value) {
      Builder builder = value.newBuilder();
      Internal.redactElements(builder.profiles, ProfileValues.ADAPTER);
      FilterOptions filter_options = builder.filter_options;
      if (filter_options != null) builder.filter_options = FilterOptions.ADAPTER.redact(filter_options);
      builder.clearUnknownFields();
      return builder.build();
    }
  }
}
