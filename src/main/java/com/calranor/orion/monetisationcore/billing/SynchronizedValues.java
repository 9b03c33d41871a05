package com.calranor.orion.monetisationcore.billing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;

public abstract class SynchronizedValues  {
    /**
     * This copies the values under the table's lock, the same monitor Hashtable uses.
     */
    public static <V> Collection<V> synchronizedValues(Hashtable<?, V> table){
        synchronized (table) {
            return new ArrayList<>(table.values());
        }
    }
}
