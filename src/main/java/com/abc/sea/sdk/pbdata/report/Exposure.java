/*
 * Models one exposure record as a Wire protobuf message: twelve optional fields under tags 1 to
 * 12, a string-to-string map under tag 15, and any unrecognised fields. A Builder gathers values,
 * and build() hands them to the constructor, which copies the map into an immutable one. Fields
 * left null are skipped alike by encodedSize and encode. ProtoAdapter_Exposure accepts fields in
 * any order and lets a repeated tag overwrite the earlier value. It keeps enum numbers it cannot
 * map and merges map entries. redact rebuilds the message with a redacted device and no unknown
 * fields.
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
import java.util.Map;

public final class Exposure extends Message<Exposure, Exposure.Builder> {

  private static final long serialVersionUID = 0L;

  public static final ProtoAdapter<Exposure> ADAPTER = new ProtoAdapter_Exposure();

  /**
   * These constants hold the zero value of each field. build() does not fill them in, so a field
   * never set stays null rather than taking its default.
   */
  public static final Long DEFAULT_GROUP_ID = 0L;

  public static final Long DEFAULT_TIME = 0L;

  public static final ExposureType DEFAULT_EXPOSURE_TYPE = ExposureType.EXPOSURE_TYPE_UNKNOWN;

  public static final String DEFAULT_UNIT_ID = "";

  public static final String DEFAULT_PROJECT_ID = "";

  public static final String DEFAULT_LAYER_KEY = "";

  public static final String DEFAULT_EXP_KEY = "";

  public static final String DEFAULT_UNIT_TYPE = "";

  public static final String DEFAULT_CLUSTER_ID = "";

  public static final String DEFAULT_SDK_TYPE = "";

  public static final String DEFAULT_SDK_VERSION = "";

  /**
   * Tag 1. For this and every other scalar or nested field, null means absent, and the adapter
   * then neither counts nor writes it.
   */
  @WireField(
      adapter = "com.squareup.wire.ProtoAdapter#STRING",
      tag = 1
  )
  public final String unit_id;

  @WireField(
      adapter = "com.squareup.wire.ProtoAdapter#INT64",
      tag = 2
  )
  public final Long group_id;

  @WireField(
      adapter = "com.squareup.wire.ProtoAdapter#STRING",
      tag = 3
  )
  public final String project_id;

  @WireField(
      adapter = "com.squareup.wire.ProtoAdapter#INT64",
      tag = 4
  )
  public final Long time;

  @WireField(
      adapter = "com.squareup.wire.ProtoAdapter#STRING",
      tag = 5
  )
  public final String layer_key;

  @WireField(
      adapter = "com.squareup.wire.ProtoAdapter#STRING",
      tag = 6
  )
  public final String exp_key;

  @WireField(
      adapter = "com.squareup.wire.ProtoAdapter#STRING",
      tag = 7
  )
  public final String unit_type;

  @WireField(
      adapter = "com.squareup.wire.ProtoAdapter#STRING",
      tag = 8
  )
  public final String cluster_id;

  @WireField(
      adapter = "com.squareup.wire.ProtoAdapter#STRING",
      tag = 9
  )
  public final String sdk_type;

  @WireField(
      adapter = "com.squareup.wire.ProtoAdapter#STRING",
      tag = 10
  )
  public final String sdk_version;

  /**
   * Decoded through ExposureType.ADAPTER. A wire number with no matching constant never lands
   * here; it is kept among the unknown fields instead.
   */
  @WireField(
      adapter = "com.abc.sea.sdk.pbdata.report.ExposureType#ADAPTER",
      tag = 11
  )
  public final ExposureType exposure_type;

  /**
   * A nested message. It is the only field that redact passes through a redactor.
   */
  @WireField(
      adapter = "com.abc.sea.sdk.pbdata.report.Device#ADAPTER",
      tag = 12
  )
  public final Device device;

  /**
   * Tag 15. On a built message this is never null, since the constructor copies it. It is empty
   * when no entries were set or read.
   */
  @WireField(
      adapter = "com.squareup.wire.ProtoAdapter#STRING",
      keyAdapter = "com.squareup.wire.ProtoAdapter#STRING",
      tag = 15
  )
  public final Map<String, String> extra_data;

  /**
   * Convenience form that starts with no unknown fields.
   */
  public Exposure(String unit_id, Long group_id, String project_id, Long time, String layer_key, String exp_key, String unit_type, String cluster_id, String sdk_type, String sdk_version, ExposureType exposure_type, Device device, Map<String, String> extra_data) {
    this(unit_id, group_id, project_id, time, layer_key, exp_key, unit_type, cluster_id, sdk_type, sdk_version, exposure_type, device, extra_data, ByteString.EMPTY);
  }

  public Exposure(String unit_id, Long group_id, String project_id, Long time, String layer_key, String exp_key, String unit_type, String cluster_id, String sdk_type, String sdk_version, ExposureType exposure_type, Device device, Map<String, String> extra_data, ByteString unknownFields) {
    super(ADAPTER, unknownFields);
    this.unit_id = unit_id;
    this.group_id = group_id;
    this.project_id = project_id;
    this.time = time;
    this.layer_key = layer_key;
    this.exp_key = exp_key;
    this.unit_type = unit_type;
    this.cluster_id = cluster_id;
    this.sdk_type = sdk_type;
    this.sdk_version = sdk_version;
    this.exposure_type = exposure_type;
    this.device = device;
    // Copied so that later edits to a Builder's map cannot reach this message.
    this.extra_data = Internal.immutableCopyOf("extra_data", extra_data);
  }

  @Override
  public Builder newBuilder() {
    Builder builder = new Builder();
    builder.unit_id = unit_id;
    builder.group_id = group_id;
    builder.project_id = project_id;
    builder.time = time;
    builder.layer_key = layer_key;
    builder.exp_key = exp_key;
    builder.unit_type = unit_type;
    builder.cluster_id = cluster_id;
    builder.sdk_type = sdk_type;
    builder.sdk_version = sdk_version;
    builder.exposure_type = exposure_type;
    builder.device = device;
    // The builder gets a mutable copy of the map, so editing it leaves this message alone. The
    // other values are strings, Longs, an enum and a message, and they are shared as they are.
    builder.extra_data = Internal.copyOf("extra_data", extra_data);
    builder.addUnknownFields(unknownFields());
    return builder;
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof Exposure)) return false;
    Exposure o = (Exposure) other;
    // Internal.equals counts two nulls as equal, so an absent field matches only another absent
    // field. Unknown fields must match byte for byte, and maps must hold the same entries.
    return unknownFields().equals(o.unknownFields())
        && Internal.equals(unit_id, o.unit_id)
        && Internal.equals(group_id, o.group_id)
        && Internal.equals(project_id, o.project_id)
        && Internal.equals(time, o.time)
        && Internal.equals(layer_key, o.layer_key)
        && Internal.equals(exp_key, o.exp_key)
        && Internal.equals(unit_type, o.unit_type)
        && Internal.equals(cluster_id, o.cluster_id)
        && Internal.equals(sdk_type, o.sdk_type)
        && Internal.equals(sdk_version, o.sdk_version)
        && Internal.equals(exposure_type, o.exposure_type)
        && Internal.equals(device, o.device)
        && extra_data.equals(o.extra_data);
  }

  @Override
  public int hashCode() {
    // Each field is folded in as result * 37 + its hash, with null counting as 0. For example, a
    // running result of 2 followed by a unit_id hashing to 5 gives 79. The total is cached in the
    // inherited hashCode field, except when it comes out as 0.
    int result = hashCode;
    if (result == 0) {
      result = unknownFields().hashCode();
      result = result * 37 + (unit_id != null ? unit_id.hashCode() : 0);
      result = result * 37 + (group_id != null ? group_id.hashCode() : 0);
      result = result * 37 + (project_id != null ? project_id.hashCode() : 0);
      result = result * 37 + (time != null ? time.hashCode() : 0);
      result = result * 37 + (layer_key != null ? layer_key.hashCode() : 0);
      result = result * 37 + (exp_key != null ? exp_key.hashCode() : 0);
      result = result * 37 + (unit_type != null ? unit_type.hashCode() : 0);
      result = result * 37 + (cluster_id != null ? cluster_id.hashCode() : 0);
      result = result * 37 + (sdk_type != null ? sdk_type.hashCode() : 0);
      result = result * 37 + (sdk_version != null ? sdk_version.hashCode() : 0);
      result = result * 37 + (exposure_type != null ? exposure_type.hashCode() : 0);
      result = result * 37 + (device != null ? device.hashCode() : 0);
      result = result * 37 + extra_data.hashCode();
      hashCode = result;
    }
    return result;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    if (unit_id != null) builder.append(", unit_id=").append(unit_id);
    if (group_id != null) builder.append(", group_id=").append(group_id);
    if (project_id != null) builder.append(", project_id=").append(project_id);
    if (time != null) builder.append(", time=").append(time);
    if (layer_key != null) builder.append(", layer_key=").append(layer_key);
    if (exp_key != null) builder.append(", exp_key=").append(exp_key);
    if (unit_type != null) builder.append(", unit_type=").append(unit_type);
    if (cluster_id != null) builder.append(", cluster_id=").append(cluster_id);
    if (sdk_type != null) builder.append(", sdk_type=").append(sdk_type);
    if (sdk_version != null) builder.append(", sdk_version=").append(sdk_version);
    if (exposure_type != null) builder.append(", exposure_type=").append(exposure_type);
    if (device != null) builder.append(", device=").append(device);
    if (!extra_data.isEmpty()) builder.append(", extra_data=").append(extra_data);
    // Only non-null fields and a non-empty map are printed. For example, group_id 3 and time 9
    // alone give "Exposure{group_id=3, time=9}", and the leading ", " is swapped for the class
    // name.
    return builder.replace(0, 2, "Exposure{").append('}').toString();
  }

  public static final class Builder extends Message.Builder<Exposure, Builder> {
    public String unit_id;

    public Long group_id;

    public String project_id;

    public Long time;

    public String layer_key;

    public String exp_key;

    public String unit_type;

    public String cluster_id;

    public String sdk_type;

    public String sdk_version;

    public ExposureType exposure_type;

    public Device device;

    public Map<String, String> extra_data;

    /**
     * Starts with an empty mutable map, so decode can putAll into it with no null check.
     */
    public Builder() {
      extra_data = Internal.newMutableMap();
    }

    /**
     * Each setter stores its value as given, null included, and returns the builder for chaining.
     * Passing null clears a field so it is left out of the encoding.
     */
    public Builder unit_id(String unit_id) {
      this.unit_id = unit_id;
      return this;
    }

    public Builder group_id(Long group_id) {
      this.group_id = group_id;
      return this;
    }

    public Builder project_id(String project_id) {
      this.project_id = project_id;
      return this;
    }

    public Builder time(Long time) {
      this.time = time;
      return this;
    }

    public Builder layer_key(String layer_key) {
      this.layer_key = layer_key;
      return this;
    }

    public Builder exp_key(String exp_key) {
      this.exp_key = exp_key;
      return this;
    }

    public Builder unit_type(String unit_type) {
      this.unit_type = unit_type;
      return this;
    }

    public Builder cluster_id(String cluster_id) {
      this.cluster_id = cluster_id;
      return this;
    }

    public Builder sdk_type(String sdk_type) {
      this.sdk_type = sdk_type;
      return this;
    }

    public Builder sdk_version(String sdk_version) {
      this.sdk_version = sdk_version;
      return this;
    }

    public Builder exposure_type(ExposureType exposure_type) {
      this.exposure_type = exposure_type;
      return this;
    }

    public Builder device(Device device) {
      this.device = device;
      return this;
    }

    /**
     * Rejects a map with null keys or values. The map is kept by reference, not copied, so the
     * caller's changes to it before build() show up in the built message.
     */
    public Builder extra_data(Map<String, String> extra_data) {
      Internal.checkElementsNotNull(extra_data);
      this.extra_data = extra_data;
      return this;
    }

    @Override
    public Exposure build() {
      // Unknown fields gathered through addUnknownField are passed to the constructor alongside
      // the set fields.
      return new Exposure(unit_id, group_id, project_id, time, layer_key, exp_key, unit_type, cluster_id, sdk_type, sdk_version, exposure_type, device, extra_data, super.buildUnknownFields());
    }
  }

  private static final class ProtoAdapter_Exposure extends ProtoAdapter<Exposure> {
    /**
     * Adapter for the map field. Each map entry travels as its own tag-15 record holding one key
     * and one value.
     */
    private final ProtoAdapter<Map<String, String>> extra_data = ProtoAdapter.newMapAdapter(ProtoAdapter.STRING, ProtoAdapter.STRING);

    ProtoAdapter_Exposure() {
      super(FieldEncoding.LENGTH_DELIMITED, Exposure.class);
    }

    @Override
    public int encodedSize(Exposure value) {
      // This must equal exactly what encode writes. Each null field counts 0, the map counts one
      // tagged record per entry, and unknown fields count their raw byte length.
      return (value.unit_id != null ? ProtoAdapter.STRING.encodedSizeWithTag(1, value.unit_id) : 0)
          + (value.group_id != null ? ProtoAdapter.INT64.encodedSizeWithTag(2, value.group_id) : 0)
          + (value.project_id != null ? ProtoAdapter.STRING.encodedSizeWithTag(3, value.project_id) : 0)
          + (value.time != null ? ProtoAdapter.INT64.encodedSizeWithTag(4, value.time) : 0)
          + (value.layer_key != null ? ProtoAdapter.STRING.encodedSizeWithTag(5, value.layer_key) : 0)
          + (value.exp_key != null ? ProtoAdapter.STRING.encodedSizeWithTag(6, value.exp_key) : 0)
          + (value.unit_type != null ? ProtoAdapter.STRING.encodedSizeWithTag(7, value.unit_type) : 0)
          + (value.cluster_id != null ? ProtoAdapter.STRING.encodedSizeWithTag(8, value.cluster_id) : 0)
          + (value.sdk_type != null ? ProtoAdapter.STRING.encodedSizeWithTag(9, value.sdk_type) : 0)
          + (value.sdk_version != null ? ProtoAdapter.STRING.encodedSizeWithTag(10, value.sdk_version) : 0)
          + (value.exposure_type != null ? ExposureType.ADAPTER.encodedSizeWithTag(11, value.exposure_type) : 0)
          + (value.device != null ? Device.ADAPTER.encodedSizeWithTag(12, value.device) : 0)
          + extra_data.encodedSizeWithTag(15, value.extra_data)
          + value.unknownFields().size();
    }

    @Override
    public void encode(ProtoWriter writer,
         Exposure value) throws IOException {
      if (value.unit_id != null) ProtoAdapter.STRING.encodeWithTag(writer, 1, value.unit_id);
      if (value.group_id != null) ProtoAdapter.INT64.encodeWithTag(writer, 2, value.group_id);
      if (value.project_id != null) ProtoAdapter.STRING.encodeWithTag(writer, 3, value.project_id);
      if (value.time != null) ProtoAdapter.INT64.encodeWithTag(writer, 4, value.time);
      if (value.layer_key != null) ProtoAdapter.STRING.encodeWithTag(writer, 5, value.layer_key);
      if (value.exp_key != null) ProtoAdapter.STRING.encodeWithTag(writer, 6, value.exp_key);
      if (value.unit_type != null) ProtoAdapter.STRING.encodeWithTag(writer, 7, value.unit_type);
      if (value.cluster_id != null) ProtoAdapter.STRING.encodeWithTag(writer, 8, value.cluster_id);
      if (value.sdk_type != null) ProtoAdapter.STRING.encodeWithTag(writer, 9, value.sdk_type);
      if (value.sdk_version != null) ProtoAdapter.STRING.encodeWithTag(writer, 10, value.sdk_version);
      if (value.exposure_type != null) ExposureType.ADAPTER.encodeWithTag(writer, 11, value.exposure_type);
      if (value.device != null) Device.ADAPTER.encodeWithTag(writer, 12, value.device);
      // An empty map writes nothing. Unknown fields are written last, after tag 15, whatever their
      // own tag numbers.
      extra_data.encodeWithTag(writer, 15, value.extra_data);
      writer.writeBytes(value.unknownFields());
    }

    @Override
    public Exposure decode(ProtoReader reader) throws IOException {
      Builder builder = new Builder();
      // The token from beginMessage is handed back to endMessage once the loop ends at -1; the two
      // calls pair around the field loop.
      long token = reader.beginMessage();
      for (int tag; (tag = reader.nextTag()) != -1;) {
        switch (tag) {
          // A tag seen twice keeps the later value, because each case calls the setter and
          // overwrites.
          case 1: builder.unit_id(ProtoAdapter.STRING.decode(reader)); break;
          case 2: builder.group_id(ProtoAdapter.INT64.decode(reader)); break;
          case 3: builder.project_id(ProtoAdapter.STRING.decode(reader)); break;
          case 4: builder.time(ProtoAdapter.INT64.decode(reader)); break;
          case 5: builder.layer_key(ProtoAdapter.STRING.decode(reader)); break;
          case 6: builder.exp_key(ProtoAdapter.STRING.decode(reader)); break;
          case 7: builder.unit_type(ProtoAdapter.STRING.decode(reader)); break;
          case 8: builder.cluster_id(ProtoAdapter.STRING.decode(reader)); break;
          case 9: builder.sdk_type(ProtoAdapter.STRING.decode(reader)); break;
          case 10: builder.sdk_version(ProtoAdapter.STRING.decode(reader)); break;
          // If the number has no ExposureType constant, exposure_type keeps any earlier value and
          // the raw number is stored as a varint unknown field under tag 11, so encode writes it
          // back. For example, an unmatched value 7 becomes unknown field (11, VARINT, 7).
          case 11: {
            try {
              builder.exposure_type(ExposureType.ADAPTER.decode(reader));
            } catch (ProtoAdapter.EnumConstantNotFoundException e) {
              builder.addUnknownField(tag, FieldEncoding.VARINT, (long) e.value);
            }
            break;
          }
          case 12: builder.device(Device.ADAPTER.decode(reader)); break;
          // Each record decodes to a single entry that is merged into the builder's map, so a key
          // that arrives again takes the later value.
          case 15: builder.extra_data.putAll(extra_data.decode(reader)); break;
          default: {
            FieldEncoding fieldEncoding = reader.peekFieldEncoding();
            // Unrecognised tags are stored raw under their peeked wire encoding, and they survive
            // a re-encode.
            builder.addUnknownField(tag, fieldEncoding, fieldEncoding.rawProtoAdapter().decode(reader));
          }
        }
      }
      reader.endMessage(token);
      return builder.build();
    }

    @Override
    public Exposure redact(Exposure value) {
      Builder builder = value.newBuilder();
      // Device is the only field run through a redactor. The strings, numbers, enum and map are
      // carried over as they are.
      if (builder.device != null) builder.device = Device.ADAPTER.redact(builder.device);
      builder.clearUnknownFields();
      return builder.build();
    }
  }
}
