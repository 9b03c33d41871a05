/*
 * Suspending session interface over a DataStore, with start and stop calls and two ways to run
 * work: execute with a two-argument function, or transact with a one-argument function.
 */
package app.flow;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import data.DataStore;

public interface SessionController {

    DataStore getStore();

    Object start(Continuation continuation);

    Object execute(final Function2 function2, Continuation continuation);

    Object transact(Function1 function1, Continuation continuation);

    Object stop(Continuation continuation);
}
