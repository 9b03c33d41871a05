/*
 * Holds a protobuf response status made of a Code and a text message, and keeps any bytes with
 * unrecognized tags as unknown fields. ProtoAdapter_CommonResp reads wire bytes into a Builder
 * field by field and calls build, and writes an instance back out as bytes in tag order.
 * newBuilder copies an instance back into a Builder so it can be edited. Instances never change
 * after construction, so the hash code is cached after the first call.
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

public final class CommonResp extends Message<CommonResp, CommonResp.Builder> {
    public static final ProtoAdapter<CommonResp> ADAPTER = new ProtoAdapter_CommonResp();
    public static final Code DEFAULT_CODE = Code.CODE_SUCCESS;
    public static final String DEFAULT_MESSAGE = "";
    private static final long serialVersionUID = 0;
    /**
     * Tag 1; null means the field was absent on the wire, and encode then skips it.
     */
    @WireField(adapter = "com.abc.sea.sdk.pbdata.report.Code#ADAPTER", tag = 1)
    public final Code code;
    @WireField(adapter = "com.squareup.wire.ProtoAdapter#STRING", tag = 2)
    public final String message;

    public CommonResp(Code code, String message) {
        this(code, message, ByteString.EMPTY);
    }

    public CommonResp(Code code, String message, ByteString unknownFields) {
        super(ADAPTER, unknownFields);
        this.code = code;
        this.message = message;
    }

    @Override
    public Builder newBuilder() {
        Builder builder = new Builder();
        builder.code = this.code;
        builder.message = this.message;
        builder.addUnknownFields(unknownFields());
        return builder;
    }

    /**
     * Two responses are equal only when code, message and the retained unknown bytes all match, so
     * a message carrying an unrecognized tag differs from one without it.
     */
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof CommonResp)) {
            return false;
        }
        CommonResp resp = (CommonResp) other;
        if (unknownFields().equals(resp.unknownFields()) && Internal.equals(this.code, resp.code) && Internal.equals(this.message, resp.message)) {
            return true;
        }
        return false;
    }

    public int hashCode() {
        // The cache lives in the inherited hashCode field, where 0 means not yet computed; a hash
        // that really comes out as 0 is recomputed on each call.
        int result = this.hashCode;
        if (result != 0) {
            return result;
        }
        // Combines as (unknown*37 + code)*37 + message, with null fields counting as 0; int
        // overflow just wraps.
        int result2 = ((unknownFields().hashCode() * 37) + (this.code != null ? this.code.hashCode() : 0)) * 37;
        result = result2 + (this.message != null ? this.message.hashCode() : 0);
        this.hashCode = result;
        return result;
    }

    public String toString() {
        StringBuilder builder = new StringBuilder();
        if (this.code != null) {
            builder.append(", code=").append(this.code);
        }
        if (this.message != null) {
            builder.append(", message=").append(this.message);
        }
        // Each present field is prefixed with ", " and replacing the first two characters swaps
        // that leading separator for the class name, e.g. ", code=CODE_SUCCESS" becomes
        // "CommonResp{code=CODE_SUCCESS}"; with both fields null the buffer is empty and the
        // result is "CommonResp{}".
        return builder.replace(0, 2, "CommonResp{").append('}').toString();
    }

    private static final class ProtoAdapter_CommonResp extends ProtoAdapter<CommonResp> {
        ProtoAdapter_CommonResp() {
            super(FieldEncoding.LENGTH_DELIMITED, CommonResp.class);
        }

        @Override
        public CommonResp decode(ProtoReader reader) throws IOException {
            Builder builder = new Builder();
            long token = reader.beginMessage();
            while (true) {
                // -1 marks the end of this message's bytes.
                int tag = reader.nextTag();
                if (tag == -1) {
                    break;
                }
                switch (tag) {
                    case 1:
                        // Keeping the raw number means a later encode writes it back unchanged
                        // instead of losing it.
                        try {
                            builder.code(Code.ADAPTER.decode(reader));
                        } catch (ProtoAdapter.EnumConstantNotFoundException e) {
                            // keep the unrecognized enum value as an unknown varint field
                            builder.addUnknownField(tag, FieldEncoding.VARINT, (long) e.value);
                        }
                        break;

                    case 2:
                        builder.message(ProtoAdapter.STRING.decode(reader));
                        break;

                    default:
                        // Any other tag is read in its own wire encoding and stored, so encode
                        // writes it back after the known fields.
                        FieldEncoding fieldEncoding = reader.peekFieldEncoding();
                        builder.addUnknownField(tag, fieldEncoding, fieldEncoding.rawProtoAdapter().decode(reader));
                        break;
                }
            }
            reader.endMessage(token);
            return builder.build();
        }

        @Override
        public void encode(ProtoWriter writer, CommonResp resp) throws IOException {
            // Null fields are not written at all; encodedSize must skip exactly the same fields or
            // the length prefix will not match the bytes.
            if (resp.code != null) {
                Code.ADAPTER.encodeWithTag(writer, 1, resp.code);
            }
            if (resp.message != null) {
                ProtoAdapter.STRING.encodeWithTag(writer, 2, resp.message);
            }
            writer.writeBytes(resp.unknownFields());
        }

        @Override
        public int encodedSize(CommonResp resp) {
            int size = resp.code != null ? Code.ADAPTER.encodedSizeWithTag(1, resp.code) : 0;
            return size + (resp.message != null ? ProtoAdapter.STRING.encodedSizeWithTag(2, resp.message) : 0)
                    + resp.unknownFields().size();
        }

        @Override
        public CommonResp redact(CommonResp resp) {
            // Keeps code and message and drops only the unknown fields.
            Builder builder = resp.newBuilder();
            builder.clearUnknownFields();
            return builder.build();
        }
    }

    public static final class Builder extends Message.Builder<CommonResp, Builder> {
        public Code code;
        public String message;

        public Builder code(Code code) {
            this.code = code;
            return this;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        @Override
        public CommonResp build() {
            // buildUnknownFields collects what decode or newBuilder added through addUnknownField
            // or addUnknownFields.
            return new CommonResp(this.code, this.message, super.buildUnknownFields());
        }
    }
}
