/*
 * Represents one reported event as a protobuf message made of a name, a project id, a 64-bit time
 * and a string-to-string metadata map. The adapter reads tags 1, 2, 4 and 10 into a Builder,
 * merging every tag-10 map entry into the Builder's map, and stores other tags as unknown bytes.
 * build then freezes the map as an immutable copy. newBuilder hands back a mutable copy of that
 * map, so editing a Builder never alters an existing Event.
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

public final class Event extends Message<Event, Event.Builder> {
    public static final ProtoAdapter<Event> ADAPTER = new ProtoAdapter_Event();
    public static final String DEFAULT_EVENT_NAME = "";
    public static final String DEFAULT_PROJECT_ID = "";
    public static final Long DEFAULT_TIME = Long.valueOf(0);
    private static final long serialVersionUID = 0;
    @WireField(adapter = "com.squareup.wire.ProtoAdapter#STRING", tag = 1)
    public final String event_name;
    @WireField(adapter = "com.squareup.wire.ProtoAdapter#STRING", tag = 2)
    public final String project_id;
    /**
     * Tag 10 holds a protobuf map, encoded as one length-delimited entry per key/value pair, each
     * under that same tag.
     */
    @WireField(adapter = "com.squareup.wire.ProtoAdapter#STRING", keyAdapter = "com.squareup.wire.ProtoAdapter#STRING", tag = 10)
    public final Map<String, String> metadata;
    /**
     * Boxed so that null can mean not set; encode writes a time of 0 but skips null, so the two
     * produce different bytes.
     */
    @WireField(adapter = "com.squareup.wire.ProtoAdapter#INT64", tag = 4)
    public final Long time;

    public Event(String event_name, String project_id, Long time, Map<String, String> metadata) {
        this(event_name, project_id, time, metadata, ByteString.EMPTY);
    }

    public Event(String event_name, String project_id, Long time, Map<String, String> metadata, ByteString unknownFields) {
        super(ADAPTER, unknownFields);
        this.event_name = event_name;
        this.project_id = project_id;
        this.time = time;
        // Stores an immutable copy, so later changes to the caller's map do not reach the Event;
        // equals, hashCode and toString treat this field as non-null.
        this.metadata = Internal.immutableCopyOf("metadata", metadata);
    }

    @Override
    public Builder newBuilder() {
        Builder builder = new Builder();
        builder.event_name = this.event_name;
        builder.project_id = this.project_id;
        builder.time = this.time;
        // A mutable copy lets the Builder be edited while this Event keeps its own frozen map.
        builder.metadata = Internal.copyOf("metadata", this.metadata);
        builder.addUnknownFields(unknownFields());
        return builder;
    }

    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Event)) {
            return false;
        }
        Event event = (Event) other;
        // Unlike the nullable scalars, metadata is compared with Map.equals directly, which
        // ignores entry order.
        if (unknownFields().equals(event.unknownFields()) && Internal.equals(this.event_name, event.event_name) && Internal.equals(this.project_id, event.project_id) && Internal.equals(this.time, event.time) && this.metadata.equals(event.metadata)) {
            return true;
        }
        return false;
    }

    public int hashCode() {
        int result = this.hashCode;
        if (result != 0) {
            return result;
        }
        int result2 = ((unknownFields().hashCode() * 37) + (this.event_name != null ? this.event_name.hashCode() : 0)) * 37;
        result2 = (result2 + (this.project_id != null ? this.project_id.hashCode() : 0)) * 37;
        // Uses the same 37-multiplier fold as the other messages:
        // (((u*37+name)*37+project)*37+time)*37+metadata, with null scalars counting as 0 and the
        // map always adding its own hash.
        result = ((result2 + (this.time != null ? this.time.hashCode() : 0)) * 37) + this.metadata.hashCode();
        this.hashCode = result;
        return result;
    }

    public String toString() {
        StringBuilder builder = new StringBuilder();
        if (this.event_name != null) {
            builder.append(", event_name=").append(this.event_name);
        }
        if (this.project_id != null) {
            builder.append(", project_id=").append(this.project_id);
        }
        if (this.time != null) {
            builder.append(", time=").append(this.time);
        }
        // An empty map is left out just as null scalars are, e.g. with only event_name set to a
        // the result is "Event{event_name=a}".
        if (!this.metadata.isEmpty()) {
            builder.append(", metadata=").append(this.metadata);
        }
        return builder.replace(0, 2, "Event{").append('}').toString();
    }

    private static final class ProtoAdapter_Event extends ProtoAdapter<Event> {
        /**
         * Created once per adapter and reused for every decode and encode of tag 10.
         */
        private final ProtoAdapter<Map<String, String>> metadata;

        ProtoAdapter_Event() {
            super(FieldEncoding.LENGTH_DELIMITED, Event.class);
            metadata = ProtoAdapter.newMapAdapter(ProtoAdapter.STRING, ProtoAdapter.STRING);
        }

        @Override
        public Event decode(ProtoReader reader) throws IOException {
            Builder builder = new Builder();
            long token = reader.beginMessage();
            while (true) {
                int tag = reader.nextTag();
                if (tag == -1) {
                    break;
                }
                switch (tag) {
                    case 1:
                        builder.event_name(ProtoAdapter.STRING.decode(reader));
                        break;

                    case 2:
                        builder.project_id(ProtoAdapter.STRING.decode(reader));
                        break;

                    // Tag 3 is not defined here, so it falls to the default branch like any other
                    // unknown tag.
                    case 4:
                        builder.time(ProtoAdapter.INT64.decode(reader));
                        break;

                    case 10:
                        // Each tag-10 field decodes a single entry, and putAll gathers the entries
                        // across repeated fields; a key seen twice keeps its later value. This
                        // needs the Builder's map to be mutable, which the field initializer
                        // provides.
                        builder.metadata.putAll(metadata.decode(reader));
                        break;

                    default:
                        FieldEncoding fieldEncoding = reader.peekFieldEncoding();
                        builder.addUnknownField(tag, fieldEncoding, fieldEncoding.rawProtoAdapter().decode(reader));
                        break;
                }
            }
            reader.endMessage(token);
            return builder.build();
        }

        @Override
        public void encode(ProtoWriter writer, Event event) throws IOException {
            if (event.event_name != null) {
                ProtoAdapter.STRING.encodeWithTag(writer, 1, event.event_name);
            }
            if (event.project_id != null) {
                ProtoAdapter.STRING.encodeWithTag(writer, 2, event.project_id);
            }
            if (event.time != null) {
                ProtoAdapter.INT64.encodeWithTag(writer, 4, event.time);
            }
            // There is no null check because the map is always present; the map adapter writes one
            // tag-10 entry per pair, so an empty map writes nothing.
            metadata.encodeWithTag(writer, 10, event.metadata);
            writer.writeBytes(event.unknownFields());
        }

        @Override
        public int encodedSize(Event event) {
            int size = event.event_name != null ? ProtoAdapter.STRING.encodedSizeWithTag(1, event.event_name) : 0;
            size += event.project_id != null ? ProtoAdapter.STRING.encodedSizeWithTag(2, event.project_id) : 0;
            // Must match encode byte for byte, including the summed size of every map entry under
            // tag 10.
            return size + (event.time != null ? ProtoAdapter.INT64.encodedSizeWithTag(4, event.time) : 0)
                    + metadata.encodedSizeWithTag(10, event.metadata) + event.unknownFields().size();
        }

        @Override
        public Event redact(Event event) {
            // Keeps every field including metadata and drops only the unknown bytes.
            Builder builder = event.newBuilder();
            builder.clearUnknownFields();
            return builder.build();
        }
    }

    public static final class Builder extends Message.Builder<Event, Builder> {
        public String event_name;
        public String project_id;
        public Long time;
        /**
         * Starts as an empty mutable map, so decode can putAll into it without a setter call.
         */
        public Map<String, String> metadata = Internal.newMutableMap();

        public Builder event_name(String event_name) {
            this.event_name = event_name;
            return this;
        }

        public Builder metadata(Map<String, String> metadata) {
            // Rejects null keys or values, then stores the caller's map itself without a copy, so
            // the caller's later changes show up until build copies it.
            Internal.checkElementsNotNull(metadata);
            this.metadata = metadata;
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

        @Override
        public Event build() {
            // The constructor copies the map, so the Builder can still be used and changed after
            // build without affecting the result.
            return new Event(this.event_name, this.project_id, this.time, this.metadata, super.buildUnknownFields());
        }
    }
}
