/*
 * Protobuf enum for how an exposure was recorded, each constant carrying its wire number.
 */
package com.abc.sea.sdk.pbdata.report;

import com.squareup.wire.ProtoAdapter;
import com.squareup.wire.WireEnum;

public enum ExposureType implements WireEnum {
  EXPOSURE_TYPE_UNKNOWN(0),

  EXPOSURE_TYPE_AUTOMATIC(1),

  EXPOSURE_TYPE_MANUAL(2);

  public static final ProtoAdapter<ExposureType> ADAPTER = ProtoAdapter.newEnumAdapter(ExposureType.class);

  private final int value;

  ExposureType(int value) {
    this.value = value;
  }

  @Override
  public int getValue() {
    return value;
  }

  public static ExposureType fromValue(int value) {
    switch (value) {
      case 0: return EXPOSURE_TYPE_UNKNOWN;
      case 1: return EXPOSURE_TYPE_AUTOMATIC;
      case 2: return EXPOSURE_TYPE_MANUAL;
      // Numbers outside 0 to 2 give null rather than an exception; for example, fromValue(3)
      // returns null, so callers must check.
      default: return null;
    }
  }
}
