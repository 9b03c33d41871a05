package app.flow;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

/**
 * Single suspending call that runs a two-argument function in scope.
 */
public interface SuspendRunner {

    Object runInScope(final Function2 function2, Continuation continuation);
}
