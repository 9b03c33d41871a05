package app.flow;

import kotlin.coroutines.Continuation;

/**
 * Single suspending callback that consumes one Payload per call.
 */
public interface SuspendConsumer {

    Object consume(final Payload payload, Continuation continuation);
}
