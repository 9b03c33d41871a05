/*
 * Logger that writes info and debug messages to Android logcat and silently drops any call whose
 * tag or message is null or empty.
 */
package sdk.exposure.report;

import android.text.TextUtils;
import android.util.Log;

import sdk.exposure.core.common.log.Logger;

final class LogcatLogger implements Logger {
    private boolean isMissing(String tag, String msg) {
        return TextUtils.isEmpty(tag) || TextUtils.isEmpty(msg);
    }

    @Override
    public void info(String tag, String msg) {
        if (isMissing(tag, msg)) {
            return;
        }
        Log.i(tag, msg);
    }

    @Override
    public void debug(String tag, String msg) {
        if (isMissing(tag, msg)) {
            return;
        }
        Log.d(tag, msg);
    }
}
