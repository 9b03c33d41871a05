package com.syrotro.gcloud.msdk.core;

import com.syrotro.gcloud.msdk.api.MSDKRet;

/**
 * Answer of an inner framework request: onNotify with the data on success, onResult with the
 * failure.
 */
public interface MSDKInnerCallback<T>
{
    void onNotify(T result);

    void onResult(MSDKRet retObj);
}
