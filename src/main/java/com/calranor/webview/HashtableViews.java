package com.calranor.webview;

import j$.util.DesugarCollections;

import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

public abstract class HashtableViews {

    public static <K, V> Set<Map.Entry<K, V>> synchronizedEntrySet(Hashtable<K, V> table) {
        // Entries are wrapped so that every access synchronizes on the table itself.
        return DesugarCollections.bridge_synchronizedSet(table.entrySet(), table);
    }

}
