/*
 * Defines the immutable protobuf response to the experiments request, built on the Wire runtime.
 * It holds a return code and message, a map of experiments keyed by string, control data, a time
 * version and a data update type. The nested adapter, exposed as ADAPTER, decodes bytes into a
 * Builder and builds the message, and encode and encodedSize walk the same fields in the same
 * order. Enum numbers this code does not recognize are kept as unknown fields, as are unknown
 * tags, so they survive a decode followed by a re-encode.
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
 * 下发实验数据的返回结果.
 */
public final class GetExperimentsRes extends com.squareup.wire.Message<GetExperimentsRes, GetExperimentsRes.Builder> {
  /**
   * Shared adapter that every constructor passes to the superclass; it is used for all encoding,
   * decoding and redaction of this message.
   */
  public static final ProtoAdapter<GetExperimentsRes> ADAPTER = new ProtoAdapter_GetExperimentsRes();

  private static final long serialVersionUID = 0L;

  /**
   * These defaults are not filled in by the constructor or by decode. A response without tag 1 has
   * ret_code null rather than RET_CODE_UNKNOWN, so readers must handle null.
   */
  public static final RetCode DEFAULT_RET_CODE = RetCode.RET_CODE_UNKNOWN;

  public static final String DEFAULT_MSG = "";

  public static final Integer DEFAULT_TIME_VERSION = 0;

  public static final DataUpdateType DEFAULT_DATA_UPDATE_TYPE = DataUpdateType.DATA_UPDATE_TYPE_UNKNOWN;

  /**
   * Stays null when the wire carries a number that matches no RetCode constant; that raw number is
   * kept among the unknown fields instead.
   */
  @WireField(
      tag = 1,
      adapter = "com.abc.sea.sdk.pbdata.exp.RetCode#ADAPTER"
  )
  public final RetCode ret_code;

  @WireField(
      tag = 2,
      adapter = "com.squareup.wire.ProtoAdapter#STRING"
  )
  public final String msg;

  /**
   * 实验数据
   */
  @WireField(
      tag = 3,
      keyAdapter = "com.squareup.wire.ProtoAdapter#STRING",
      adapter = "com.abc.sea.sdk.pbdata.exp.Experiment#ADAPTER"
  )
  public final Map<String, Experiment> exp_data;

  @WireField(
      tag = 4,
      adapter = "com.abc.sea.sdk.pbdata.exp.ControlData#ADAPTER"
  )
  public final ControlData control_data;

  @WireField(
      tag = 5,
      adapter = "com.squareup.wire.ProtoAdapter#INT32"
  )
  public final Integer time_version;

  /**
   * Enum field with the same fallback as ret_code: an unmatched number leaves it null and is
   * stored as an unknown field under tag 6.
   */
  @WireField(
      tag = 6,
      adapter = "com.abc.sea.sdk.pbdata.exp.DataUpdateType#ADAPTER"
  )
  public final DataUpdateType data_update_type;

  public GetExperimentsRes(RetCode ret_code, String msg, Map<String, Experiment> exp_data,
      ControlData control_data, Integer time_version, DataUpdateType data_update_type) {
    this(ret_code, msg, exp_data, control_data, time_version, data_update_type, ByteString.EMPTY);
  }

  /**
   * Full constructor used by build(). The exp_data map goes through Internal.immutableCopyOf, so
   * changes made to the builder's map afterwards do not reach this message.
   */
  public GetExperimentsRes(RetCode ret_code, String msg, Map<String, Experiment> exp_data,
      ControlData control_data, Integer time_version, DataUpdateType data_update_type,
      ByteString unknownFields) {
    super(ADAPTER, unknownFields);
    this.ret_code = ret_code;
    this.msg = msg;
    this.exp_data = Internal.immutableCopyOf("exp_data", exp_data);
    this.control_data = control_data;
    this.time_version = time_version;
    this.data_update_type = data_update_type;
  }

  /**
   * Returns an editable Builder holding this message's values and unknown fields, with exp_data
   * copied so builder edits cannot alter this message; redact builds on this copy.
   */
  public Builder newBuilder() {
    Builder builder = new Builder();
    builder.ret_code = ret_code;
    builder.msg = msg;
    builder.exp_data = Internal.copyOf("exp_data", exp_data);
    builder.control_data = control_data;
    builder.time_version = time_version;
    builder.data_update_type = data_update_type;
    builder.addUnknownFields(unknownFields());
    return builder;
  }

  /**
   * Unknown fields take part in the comparison, so an unrecognized enum number kept there makes
   * two otherwise identical responses unequal. exp_data is compared directly, while the nullable
   * fields go through Internal.equals.
   */
  public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof GetExperimentsRes)) return false;
    GetExperimentsRes o = (GetExperimentsRes) other;
    return unknownFields().equals(o.unknownFields())
        && Internal.equals(ret_code, o.ret_code)
        && Internal.equals(msg, o.msg)
        && exp_data.equals(o.exp_data)
        && Internal.equals(control_data, o.control_data)
        && Internal.equals(time_version, o.time_version)
        && Internal.equals(data_update_type, o.data_update_type);
  }

  /**
   * The result is cached in the inherited hashCode field, with 0 meaning not computed, so a
   * computed value of 0 is redone on each call. Each field is folded in with a factor of 37, and a
   * null field counts as 0.
   */
  public int hashCode() {
    int result = hashCode;
    if (result == 0) {
      result = unknownFields().hashCode();
      result = result * 37 + (ret_code != null ? ret_code.hashCode() : 0);
      result = result * 37 + (msg != null ? msg.hashCode() : 0);
      result = result * 37 + exp_data.hashCode();
      result = result * 37 + (control_data != null ? control_data.hashCode() : 0);
      result = result * 37 + (time_version != null ? time_version.hashCode() : 0);
      result = result * 37 + (data_update_type != null ? data_update_type.hashCode() : 0);
      hashCode = result;
    }
    return result;
  }

  /**
   * Builds ", name=value" pieces for set fields and a non-empty exp_data, then replaces the first
   * two characters with the prefix. With only msg "ok" set, this gives
   * "GetExperimentsRes{msg=ok}".
   */
  public String toString() {
    StringBuilder builder = new StringBuilder();
    if (ret_code != null) builder.append(", ret_code=").append(ret_code);
    if (msg != null) builder.append(", msg=").append(msg);
    if (!exp_data.isEmpty()) builder.append(", exp_data=").append(exp_data);
    if (control_data != null) builder.append(", control_data=").append(control_data);
    if (time_version != null) builder.append(", time_version=").append(time_version);
    if (data_update_type != null) builder.append(", data_update_type=").append(data_update_type);
    return builder.replace(0, 2, "GetExperimentsRes{").append('}').toString();
  }

  /**
   * Mutable form with public fields that decode writes into directly; build() hands the current
   * values and collected unknown fields to the full constructor.
   */
  public static final class Builder extends Message.Builder<GetExperimentsRes, Builder> {
    public RetCode ret_code;

    public String msg;

    public Map<String, Experiment> exp_data;

    public ControlData control_data;

    public Integer time_version;

    public DataUpdateType data_update_type;

    /**
     * exp_data starts as an empty mutable map so decode can merge entries into it without a null
     * check.
     */
    public Builder() {
      exp_data = Internal.newMutableMap();
    }

    public Builder ret_code(RetCode ret_code) {
      this.ret_code = ret_code;
      return this;
    }

    public Builder msg(String msg) {
      this.msg = msg;
      return this;
    }

    /**
     * 实验数据
     */
    public Builder exp_data(Map<String, Experiment> exp_data) {
      // Entries are checked for nulls before the map is taken by reference, and any earlier
      // contents of exp_data are replaced rather than merged.
      Internal.checkElementsNotNull(exp_data);
      this.exp_data = exp_data;
      return this;
    }

    public Builder control_data(ControlData control_data) {
      this.control_data = control_data;
      return this;
    }

    public Builder time_version(Integer time_version) {
      this.time_version = time_version;
      return this;
    }

    public Builder data_update_type(DataUpdateType data_update_type) {
      this.data_update_type = data_update_type;
      return this;
    }

    public GetExperimentsRes build() {
      return new GetExperimentsRes(ret_code, msg, exp_data, control_data, time_version, data_update_type, super.buildUnknownFields());
    }
  }

  /**
   * Binary protobuf adapter for this message; the experiment map adapter is created once and
   * reused across calls.
   */
  private static final class ProtoAdapter_GetExperimentsRes extends ProtoAdapter<GetExperimentsRes> {
    private final ProtoAdapter<Map<String, Experiment>> exp_data = ProtoAdapter.newMapAdapter(ProtoAdapter.STRING, Experiment.ADAPTER);

    ProtoAdapter_GetExperimentsRes() {
      super(FieldEncoding.LENGTH_DELIMITED, GetExperimentsRes.class);
    }

    /**
     * Loops over tags between beginMessage and endMessage until nextTag returns -1. Each tag-3
     * entry arrives as a one-pair map merged with putAll, so a repeated key keeps its later value.
     * Unmatched tags are read with the raw adapter for their wire encoding and kept as unknown
     * fields.
     */
    public GetExperimentsRes decode(ProtoReader reader) throws IOException {
      Builder builder = new Builder();
      long token = reader.beginMessage();
      for (;;) {
        int tag = reader.nextTag();
        if (tag == -1) break;
        switch (tag) {
          // If the number matches no RetCode constant, the exception carries the raw value, which
          // is stored as a VARINT unknown field under tag 1 while ret_code stays null.
          case 1: {
            try {
              builder.ret_code(RetCode.ADAPTER.decode(reader));
            } catch (com.squareup.wire.ProtoAdapter.EnumConstantNotFoundException e) {
              builder.addUnknownField(tag, FieldEncoding.VARINT, (long) e.value);
            }
            break;
          }
          case 2:
          builder.msg(ProtoAdapter.STRING.decode(reader)); break;
          case 3:
          builder.exp_data.putAll(exp_data.decode(reader)); break;
          case 4:
          builder.control_data(ControlData.ADAPTER.decode(reader)); break;
          case 5:
          builder.time_version(ProtoAdapter.INT32.decode(reader)); break;
          // Same fallback as tag 1: an unmatched DataUpdateType number is kept as a VARINT unknown
          // field under tag 6 and the field stays null.
          case 6: {
            try {
              builder.data_update_type(DataUpdateType.ADAPTER.decode(reader));
            } catch (com.squareup.wire.ProtoAdapter.EnumConstantNotFoundException e) {
              builder.addUnknownField(tag, FieldEncoding.VARINT, (long) e.value);
            }
            break;
          }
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
     * Null fields are skipped, and exp_data is always passed to its adapter, which writes one
     * entry per pair. An enum number kept by decode goes out through unknownFields at the end
     * rather than in tag order.
     */
    public void encode(ProtoWriter writer, GetExperimentsRes value) throws IOException {
      if (value.ret_code != null) RetCode.ADAPTER.encodeWithTag(writer, 1, value.ret_code);
      if (value.msg != null) ProtoAdapter.STRING.encodeWithTag(writer, 2, value.msg);
      exp_data.encodeWithTag(writer, 3, value.exp_data);
      if (value.control_data != null) ControlData.ADAPTER.encodeWithTag(writer, 4, value.control_data);
      if (value.time_version != null) ProtoAdapter.INT32.encodeWithTag(writer, 5, value.time_version);
      if (value.data_update_type != null) DataUpdateType.ADAPTER.encodeWithTag(writer, 6, value.data_update_type);
      writer.writeBytes(value.unknownFields());
    }

    /**
     * Has to total exactly what encode writes, field for field, because the size is used as the
     * length prefix when this message is nested inside another.
     */
    public int encodedSize(GetExperimentsRes value) {
      return (value.ret_code != null ? RetCode.ADAPTER.encodedSizeWithTag(1, value.ret_code) : 0)
        + (value.msg != null ? ProtoAdapter.STRING.encodedSizeWithTag(2, value.msg) : 0)
        + exp_data.encodedSizeWithTag(3, value.exp_data)
        + (value.control_data != null ? ControlData.ADAPTER.encodedSizeWithTag(4, value.control_data) : 0)
        + (value.time_version != null ? ProtoAdapter.INT32.encodedSizeWithTag(5, value.time_version) : 0)
        + (value.data_update_type != null ? DataUpdateType.ADAPTER.encodedSizeWithTag(6, value.data_update_type) : 0)
        + value.unknownFields().size();
    }

    /**
     * Redacts a builder copy, leaving the input untouched. Each Experiment value and the control
     * data go through their own adapters and unknown fields are cleared, while ret_code, msg,
     * time_version and data_update_type are kept as they are.
     */
    public GetExperimentsRes redact(GetExperimentsRes value) {
      Builder builder = value.newBuilder();
      Internal.redactElements(builder.exp_data, Experiment.ADAPTER);
      ControlData control_data = builder.control_data;
      if (control_data != null) builder.control_data = ControlData.ADAPTER.redact(control_data);
      builder.clearUnknownFields();
      return builder.build();
    }
  }
}
