package com.fenvitix;

import android.content.Intent;
import android.util.SparseArray;

import com.fenvitix.core.interfaces.IActivityEventHandler;

/**
 * The host Activity hands its results and its destruction here; each handler in the queue gets them
 * (handlers remove themselves, so a copy is walked).
 */
public class FacebookLifeCycleObserver {
    public static final SparseArray<IActivityEventHandler> mActivityMessageQueue = new SparseArray<>();

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        SparseArray<IActivityEventHandler> handlers = mActivityMessageQueue.clone();
        for (int i = 0; i < handlers.size(); i++) {
            handlers.valueAt(i).onActivityResult(requestCode, resultCode, data);
        }
    }

    public static void onDestroy() {
        SparseArray<IActivityEventHandler> handlers = mActivityMessageQueue.clone();
        for (int i = 0; i < handlers.size(); i++) {
            handlers.valueAt(i).onDestroy();
        }
    }
}
