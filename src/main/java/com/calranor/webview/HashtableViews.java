package com.calranor.webview;

import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

public abstract class HashtableViews {

    public static <K, V> Set<Map.Entry<K, V>> synchronizedEntrySet(Hashtable<K, V> table) {
        // Hashtable's entry view already synchronizes every access on the table itself.
        return table.entrySet();
    }

}
