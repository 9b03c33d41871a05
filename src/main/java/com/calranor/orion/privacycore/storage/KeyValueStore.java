package com.calranor.orion.privacycore.storage;

import android.app.Activity;

import com.calranor.orion.privacycore.logger.Logger;

/**
 * The shared privacy KeyValueStore, logging as the privacy core's Logger is set.
 */
public class KeyValueStore extends com.calranor.privacycore.KeyValueStore {

    public KeyValueStore(Activity currentActivity, String name) {
        super(currentActivity, name);
        SetDebugLog(Logger.EnableDebug);
    }
}
