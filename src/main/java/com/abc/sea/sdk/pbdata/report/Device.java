/*
 * Carries four optional strings that describe the reporting client (project version, platform, OS
 * model and OS version) as a protobuf message handled by the Wire runtime. The adapter decodes
 * tags 1 to 4 into a Builder, keeps every other tag as unknown bytes, and builds an immutable
 * Device. Encode writes the present fields back in tag order, followed by those unknown bytes.
 * newBuilder reverses build so that a copy can be changed. equals, hashCode and toString all cover
 * the same four fields, and equals and hashCode also cover the unknown bytes.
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

public final class Device extends Message<Device, Device.Builder> {
    public static final ProtoAdapter<Device> ADAPTER = new ProtoAdapter_Device();
    public static final String DEFAULT_OS_MODEL = "";
    public static final String DEFAULT_OS_VERSION = "";
    public static final String DEFAULT_PLATFORM = "";
    public static final String DEFAULT_PROJECT_VERSION = "";
    private static final long serialVersionUID = 0;
    /**
     * The fields are declared alphabetically, not by tag; the constructors, encode and hashCode
     * use tag order 1 to 4, which is why os_model (tag 3) comes third in the constructor.
     */
    @WireField(adapter = "com.squareup.wire.ProtoAdapter#STRING", tag = 3)
    public final String os_model;
    @WireField(adapter = "com.squareup.wire.ProtoAdapter#STRING", tag = 4)
    public final String os_version;
    @WireField(adapter = "com.squareup.wire.ProtoAdapter#STRING", tag = 2)
    public final String platform;
    @WireField(adapter = "com.squareup.wire.ProtoAdapter#STRING", tag = 1)
    public final String project_version;

    /**
     * Parameters follow tag order: project_version (1), platform (2), os_model (3), os_version
     * (4); swapping two string arguments still compiles but stores the values under the wrong
     * tags.
     */
    public Device(String project_version, String platform, String os_model, String os_version) {
        this(project_version, platform, os_model, os_version, ByteString.EMPTY);
    }

    public Device(String project_version, String platform, String os_model, String os_version, ByteString unknownFields) {
        super(ADAPTER, unknownFields);
        this.project_version = project_version;
        this.platform = platform;
        this.os_model = os_model;
        this.os_version = os_version;
    }

    @Override
    public Builder newBuilder() {
        Builder builder = new Builder();
        builder.project_version = this.project_version;
        builder.platform = this.platform;
        builder.os_model = this.os_model;
        builder.os_version = this.os_version;
        builder.addUnknownFields(unknownFields());
        return builder;
    }

    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Device)) {
            return false;
        }
        Device device = (Device) other;
        // Internal.equals treats two nulls as equal, so an absent field matches only another
        // absent field and never an empty string.
        if (unknownFields().equals(device.unknownFields()) && Internal.equals(this.project_version, device.project_version) && Internal.equals(this.platform, device.platform) && Internal.equals(this.os_model, device.os_model) && Internal.equals(this.os_version, device.os_version)) {
            return true;
        }
        return false;
    }

    public int hashCode() {
        // A zero in the inherited cache means not yet computed; the fields never change, so the
        // first result stays valid.
        int result = this.hashCode;
        if (result != 0) {
            return result;
        }
        // Folds the unknown bytes and the fields in tag order, multiplying by 37 between steps:
        // (((u*37+pv)*37+pl)*37+om)*37+ov, with nulls counting as 0 and int overflow wrapping.
        int result2 = ((unknownFields().hashCode() * 37) + (this.project_version != null ? this.project_version.hashCode() : 0)) * 37;
        result2 = (result2 + (this.platform != null ? this.platform.hashCode() : 0)) * 37;
        result2 = (result2 + (this.os_model != null ? this.os_model.hashCode() : 0)) * 37;
        result = result2 + (this.os_version != null ? this.os_version.hashCode() : 0);
        this.hashCode = result;
        return result;
    }

    public String toString() {
        StringBuilder builder = new StringBuilder();
        if (this.project_version != null) {
            builder.append(", project_version=").append(this.project_version);
        }
        if (this.platform != null) {
            builder.append(", platform=").append(this.platform);
        }
        if (this.os_model != null) {
            builder.append(", os_model=").append(this.os_model);
        }
        if (this.os_version != null) {
            builder.append(", os_version=").append(this.os_version);
        }
        // Drops the first ", " and prefixes the class name, e.g. with only platform set to x the
        // result is "Device{platform=x}"; with no field set it is "Device{}".
        return builder.replace(0, 2, "Device{").append('}').toString();
    }

    private static final class ProtoAdapter_Device extends ProtoAdapter<Device> {
        ProtoAdapter_Device() {
            super(FieldEncoding.LENGTH_DELIMITED, Device.class);
        }

        @Override
        public Device decode(ProtoReader reader) throws IOException {
            Builder builder = new Builder();
            long token = reader.beginMessage();
            while (true) {
                // -1 means this message's bytes are used up.
                int tag = reader.nextTag();
                if (tag == -1) {
                    break;
                }
                // A repeated tag overwrites the earlier value, so the last occurrence on the wire
                // wins.
                switch (tag) {
                    case 1:
                        builder.project_version(ProtoAdapter.STRING.decode(reader));
                        break;

                    case 2:
                        builder.platform(ProtoAdapter.STRING.decode(reader));
                        break;

                    case 3:
                        builder.os_model(ProtoAdapter.STRING.decode(reader));
                        break;

                    case 4:
                        builder.os_version(ProtoAdapter.STRING.decode(reader));
                        break;

                    default:
                        // Unknown tags are decoded with the raw adapter for their wire type and
                        // stored, so tags this class does not define survive a decode and
                        // re-encode.
                        FieldEncoding fieldEncoding = reader.peekFieldEncoding();
                        builder.addUnknownField(tag, fieldEncoding, fieldEncoding.rawProtoAdapter().decode(reader));
                        break;
                }
            }
            reader.endMessage(token);
            return builder.build();
        }

        @Override
        public void encode(ProtoWriter writer, Device device) throws IOException {
            // Absent fields write nothing; an empty string is still written, because only null is
            // checked.
            if (device.project_version != null) {
                ProtoAdapter.STRING.encodeWithTag(writer, 1, device.project_version);
            }
            if (device.platform != null) {
                ProtoAdapter.STRING.encodeWithTag(writer, 2, device.platform);
            }
            if (device.os_model != null) {
                ProtoAdapter.STRING.encodeWithTag(writer, 3, device.os_model);
            }
            if (device.os_version != null) {
                ProtoAdapter.STRING.encodeWithTag(writer, 4, device.os_version);
            }
            // Unknown bytes always go last, after the known fields, wherever they appeared in the
            // input.
            writer.writeBytes(device.unknownFields());
        }

        @Override
        public int encodedSize(Device device) {
            // Must add up to exactly the bytes encode writes; any field added to encode needs the
            // same null check and tag here.
            int size = device.project_version != null ? ProtoAdapter.STRING.encodedSizeWithTag(1, device.project_version) : 0;
            size += device.platform != null ? ProtoAdapter.STRING.encodedSizeWithTag(2, device.platform) : 0;
            size += device.os_model != null ? ProtoAdapter.STRING.encodedSizeWithTag(3, device.os_model) : 0;
            return size + (device.os_version != null ? ProtoAdapter.STRING.encodedSizeWithTag(4, device.os_version) : 0)
                    + device.unknownFields().size();
        }

        @Override
        public Device redact(Device device) {
            // Keeps all four strings and clears only the unknown bytes.
            Builder builder = device.newBuilder();
            builder.clearUnknownFields();
            return builder.build();
        }
    }

    public static final class Builder extends Message.Builder<Device, Builder> {
        public String os_model;
        public String os_version;
        public String platform;
        public String project_version;

        public Builder os_model(String os_model) {
            this.os_model = os_model;
            return this;
        }

        public Builder os_version(String os_version) {
            this.os_version = os_version;
            return this;
        }

        public Builder platform(String platform) {
            this.platform = platform;
            return this;
        }

        public Builder project_version(String project_version) {
            this.project_version = project_version;
            return this;
        }

        @Override
        public Device build() {
            // Passes the fields in constructor (tag) order, not in the Builder's alphabetical
            // declaration order.
            return new Device(this.project_version, this.platform, this.os_model, this.os_version, super.buildUnknownFields());
        }
    }
}
