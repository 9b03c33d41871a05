/*
 * Maps the numeric result codes carried in report responses to enum constants and back, so the
 * Wire runtime can read and write them as protobuf enum varints through ADAPTER. fromValue is the
 * reverse of getValue.
 */
package com.abc.sea.sdk.pbdata.report;

import com.squareup.wire.ProtoAdapter;
import com.squareup.wire.WireEnum;

public enum Code implements WireEnum {
    CODE_SUCCESS(0),
    CODE_NO_PERMISSION(1001),
    CODE_TRAFFIC_LIMIT(1002),
    CODE_INVALID_PROJECT_ID(1003),
    CODE_SERVER_ERR(1004),
    CODE_INVALID_PARAM(1005),
    CODE_SAME_VERSION(2001);

    public static final ProtoAdapter<Code> ADAPTER = ProtoAdapter.newEnumAdapter(Code.class);
    private final int value;

    private Code(int value) {
        this.value = value;
    }

    /**
     * Returns null for any number without a constant, such as 1006; CommonResp's decoder handles
     * that case by catching the enum adapter's exception.
     */
    public static Code fromValue(int value) {
        switch (value) {
            case 0:
                return CODE_SUCCESS;

            case 1001:
                return CODE_NO_PERMISSION;

            case 1002:
                return CODE_TRAFFIC_LIMIT;

            case 1003:
                return CODE_INVALID_PROJECT_ID;

            case 1004:
                return CODE_SERVER_ERR;

            case 1005:
                return CODE_INVALID_PARAM;

            case 2001:
                return CODE_SAME_VERSION;

            default:
                return null;
        }
    }

    @Override
    public int getValue() {
        return value;
    }
}
