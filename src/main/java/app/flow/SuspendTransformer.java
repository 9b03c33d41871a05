package app.flow;

import kotlin.coroutines.Continuation;

/**
 * SuspendReceiver that can also emit a value through a suspending call.
 */
public interface SuspendTransformer extends SuspendReceiver {

    Object emit(final Object value, Continuation continuation);
}
