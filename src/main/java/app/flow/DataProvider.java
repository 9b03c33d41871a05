/*
 * Gives access to a DataStore and runs a two-argument function as a suspending Kotlin call.
 */
package app.flow;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

import data.DataStore;

public interface DataProvider {

    DataStore getData();

    Object runWith(final Function2 function2, Continuation continuation);
}
