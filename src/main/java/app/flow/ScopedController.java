/*
 * Emitter that exposes its SessionController and takes suspending calls to run a two-argument
 * function or handle a SessionState.
 */
package app.flow;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

import session.SessionState;

public interface ScopedController extends Emitter {

    SessionController getController();

    Object process(final Function2 function2, Continuation continuation);

    Object handle(SessionState state, Continuation continuation);
}
