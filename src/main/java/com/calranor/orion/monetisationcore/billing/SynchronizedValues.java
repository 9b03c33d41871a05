package com.calranor.orion.monetisationcore.billing;

import j$.util.DesugarCollections;

import java.util.Collection;
import java.util.Hashtable;

public abstract class SynchronizedValues  {
    /**
     * This values view locks on the table, the same monitor Hashtable uses.
     */
    public static Collection synchronizedValues(Hashtable table){
        return DesugarCollections.bridge_synchronizedCollection(table.values(), table);
    }
}
