/*
 * Declares one native call that passes an activity, an environment number and a string array to
 * native code.
 */
package com.calranor.bridge;

import android.app.Activity;

// Native methods definitions
abstract class NativeInterface
{
    public static final native int injectActivity(Activity activity, int houston_env, String[] codashop_secrets);
}
