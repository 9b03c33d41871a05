/*
 * Records every MonetisationEvents call as an Event holding the method name and its arguments,
 * using a java.lang.reflect.Proxy whose handler queues each call. A test passes the events field
 * to Monetisation and then calls next() to take the events one at a time in the order they
 * arrived. next() alternates between idling the Robolectric main looper and a short poll, so
 * callbacks posted to the main thread can fire and queue their events while it waits.
 */
package com.calranor.orion.monetisationcore;

import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** A MonetisationEvents that records each event (and prints it, if given a printer) for the engine's side to read in order. */
public final class StoreEvents {

    public static final class Event {
        public final String name;
        public final Object[] args;

        Event(String name, Object[] args) {
            this.name = name;
            this.args = args;
        }

        /**
         * Casts the first argument, so it works only for listeners whose first parameter is an int
         * status.
         */
        public int status() {
            return (Integer) args[0];
        }

        public String message() {
            // Casts the last argument, so it works only for listeners whose last parameter is a
            // String.
            return (String) args[args.length - 1];
        }

        @Override
        public String toString() {
            return name + Arrays.toString(args);
        }
    }

    public final MonetisationEvents events;
    private final BlockingQueue<Event> queue = new LinkedBlockingQueue<>();

    public StoreEvents(Consumer<String> printer) {
        // Every interface method goes to this handler; it returns null, which serves the void
        // listener methods.
        events = (MonetisationEvents) Proxy.newProxyInstance(MonetisationEvents.class.getClassLoader(), new Class<?>[] {MonetisationEvents.class}, (proxy, method, args) -> {
            Event event = new Event(method.getName(), args);
            if (printer != null) {
                printer.accept(event.toString());
            }
            // The queue is unbounded and thread-safe, so events added from background threads are
            // kept in arrival order.
            queue.add(event);
            return null;
        });
    }

    /** The next event; runs the main-looper posts (the stores' callbacks) while it waits. */
    public Event next() throws InterruptedException {
        // Up to 1000 rounds of a 10 ms poll, at least about 10 s in all, before the test fails
        // with "no store event".
        for (int i = 0; i < 1000; i++) {
            // Runs the pending main-looper posts before each poll, because store callbacks queue
            // their events only once they have run.
            ShadowLooper.idleMainLooper();
            Event event = queue.poll(10, TimeUnit.MILLISECONDS);
            if (event != null) {
                return event;
            }
        }
        throw new AssertionError("no store event");
    }
}
