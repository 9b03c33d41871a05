/*
 * Carries a list of Event messages as one protobuf message built on Wire, along with any fields
 * the reader did not recognise. Builder collects events, and build() freezes them into an
 * immutable list. ProtoAdapter_EventGroup writes each event under tag 1 and reads them back in
 * arrival order. It writes unknown fields after the events, so they survive a decode and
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

public final class EventGroup extends Message<EventGroup, EventGroup.Builder> {

  private static final long serialVersionUID = 0L;

  public static final ProtoAdapter<EventGroup> ADAPTER = new ProtoAdapter_EventGroup();

  @WireField(
      adapter = "com.abc.sea.sdk.pbdata.report.Event#ADAPTER",
      label = WireField.Label.REPEATED,
      tag = 1
  )
  public final List<Event> events;

  public EventGroup(List<Event> events) {
    this(events, ByteString.EMPTY);
  }

  public EventGroup(List<Event> events, ByteString unknownFields) {
    super(ADAPTER, unknownFields);
    // The list is copied into an immutable one, so changing a Builder's list after build() leaves
    // this message unchanged.
    this.events = Internal.immutableCopyOf("events", events);
  }

  @Override
  public Builder newBuilder() {
    Builder builder = new Builder();
    builder.events = Internal.copyOf("events", events);
    builder.addUnknownFields(unknownFields());
    return builder;
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof EventGroup)) return false;
    EventGroup o = (EventGroup) other;
    return unknownFields().equals(o.unknownFields())
        && events.equals(o.events);
  }

  @Override
  public int hashCode() {
    // The hash is cached in the inherited hashCode field. A computed hash of exactly 0 looks
    // uncached, so it is recomputed on every call.
    int result = hashCode;
    if (result == 0) {
      result = unknownFields().hashCode();
      result = result * 37 + events.hashCode();
      hashCode = result;
    }
    return result;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    if (!events.isEmpty()) builder.append(", events=").append(events);
    // Every field part starts with ", ", so replacing the first two characters turns ",
    // events=[e]" into "EventGroup{events=[e]}". With no events the buffer is empty, and the
    // result is "EventGroup{}".
    return builder.replace(0, 2, "EventGroup{").append('}').toString();
  }

  public static final class Builder extends Message.Builder<EventGroup, Builder> {
    public List<Event> events;

    public Builder() {
      events = Internal.newMutableList();
    }

    public Builder events(List<Event> events) {
      // Rejects a list that holds null. The list itself is kept as given until build() copies it.
      Internal.checkElementsNotNull(events);
      this.events = events;
      return this;
    }

    @Override
    public EventGroup build() {
      return new EventGroup(events, super.buildUnknownFields());
    }
  }

  private static final class ProtoAdapter_EventGroup extends ProtoAdapter<EventGroup> {
    ProtoAdapter_EventGroup() {
      super(FieldEncoding.LENGTH_DELIMITED, EventGroup.class);
    }

    @Override
    public int encodedSize(EventGroup value) {
      // An empty list adds 0 bytes. Otherwise each event counts its own tag and length prefix.
      return Event.ADAPTER.asRepeated().encodedSizeWithTag(1, value.events)
          + value.unknownFields().size();
    }

    @Override
    public void encode(ProtoWriter writer,
         EventGroup value) throws IOException {
      Event.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.events);
      writer.writeBytes(value.unknownFields());
    }

    @Override
    public EventGroup decode(ProtoReader reader) throws IOException {
      Builder builder = new Builder();
      long token = reader.beginMessage();
      // The loop ends when reader.nextTag() returns -1. reader.endMessage must then get the token
      // taken from reader.beginMessage before the loop.
      for (int tag; (tag = reader.nextTag()) != -1;) {
        switch (tag) {
          // Each tag-1 record appends one Event, so the list keeps wire order.
          case 1: builder.events.add(Event.ADAPTER.decode(reader)); break;
          default: {
            FieldEncoding fieldEncoding = reader.peekFieldEncoding();
            // Unrecognised tags are stored raw with the encoding peeked from the wire, and encode
            // writes them back unchanged.
            builder.addUnknownField(tag, fieldEncoding, fieldEncoding.rawProtoAdapter().decode(reader));
          }
        }
      }
      reader.endMessage(token);
      return builder.build();
    }

    @Override
    public EventGroup redact(EventGroup value) {
      Builder builder = value.newBuilder();
      // Every event is replaced by its own redacted form.
      Internal.redactElements(builder.events, Event.ADAPTER);
      builder.clearUnknownFields();
      return builder.build();
    }
  }
}
