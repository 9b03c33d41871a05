package com.fenvitix.core.interfaces;

import android.content.Intent;

/** Gets the host Activity's results through FacebookLifeCycleObserver. */
public interface IActivityEventHandler {
    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onDestroy();
}
