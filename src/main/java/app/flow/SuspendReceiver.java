package app.flow;

import kotlin.coroutines.Continuation;

/**
 * Emitter with one suspending receive call returning an Object.
 */
public interface SuspendReceiver extends Emitter {

    Object receive(Continuation continuation);
}
