/*
 * Bridges calls from a web view's JavaScript to native code. The action name picks one of three
 * stored native callback addresses, and the JSON string is passed with that address to the native
 * callNativeCallback. Outside code sets and clears the addresses through the set and remove
 * methods, and an address of zero means unset. Each address has its own lock. That lock is held
 * both while the address changes and while the native call runs, so a remove waits until any call
 * using that address has returned.
 */
package com.calranor.webview;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;

public class CWebViewPluginInterfaceNative implements CWebViewPluginInterface
{
    private static final String TAG = "UbiWebview";

    /**
     * Held for getActivity; never reassigned after construction.
     */
    private Activity mActivity;

    private final Object mCallbackLock = new Object();
    private long mNativeCallbackAddress;

    private final Object mOnStartedCallbackLock = new Object();
    private long mNativeOnStartedCallbackAddress;

    private final Object mOnBackButtonPressedCallbackLock = new Object();
    private long mNativeOnBackButtonPressedCallbackAddress;

    public CWebViewPluginInterfaceNative(Activity activity)
    {
        mActivity = activity;
    }

    @Override
    public String getInterfaceName()
    {
        return "WebViewPluginNative";
    }

    @Override
    public Activity getActivity()
    {
        return mActivity;
    }

    /**
     * Exposed to page JavaScript by the JavascriptInterface annotation. Every such call is routed
     * as the CallFromJS action, which matches none of the three handled actions, so it reaches the
     * logging branch.
     */
    @Override
    @JavascriptInterface
    public void call(final String json)
    {
        this.call("CallFromJS", json);
    }

    @Override
    public void call(final String action, final String json)
    {
        if ( action.equals("CallOnHooked") )
        {
            synchronized ( mCallbackLock )
            {
                if ( mNativeCallbackAddress != 0 )
                {
                    callNativeCallback(mNativeCallbackAddress, json);
                }
                else
                {
                    // Only this action logs when its address is unset; the started and back-button
                    // actions are skipped without a log line.
                    Log.w(TAG, "[WARNING] Web View callback is not set!");
                }
            }
        }
        else if ( action.equals("CallOnStarted") )
        {
            synchronized ( mOnStartedCallbackLock )
            {
                if ( mNativeOnStartedCallbackAddress != 0 )
                {
                    callNativeCallback(mNativeOnStartedCallbackAddress, json);
                }
            }
        }
        else if ( action.equals("CallOnBackButtonPressed") )
        {
            synchronized ( mOnBackButtonPressedCallbackLock )
            {
                if ( mNativeOnBackButtonPressedCallbackAddress != 0 )
                {
                    callNativeCallback(mNativeOnBackButtonPressedCallbackAddress, json);
                }
            }
        }
        else
        {
            // Any action other than the three names above, including CallFromJS, only produces
            // this info log.
            Log.i(TAG, "Callback ignored for [" + action + "] " + json);
        }
    }

    @Override
    public void SetKeyboardVisible(boolean bIsVisible)
    {
    }

    @Override
    public boolean isGoBackCallbackSet()
    {

        // Read under the same lock the setter and remove use, so the answer matches the latest
        // completed set or remove.
        synchronized ( mOnBackButtonPressedCallbackLock )
        {
            return mNativeOnBackButtonPressedCallbackAddress != 0;
        }
    }

    /**
     * Any non-zero value counts as set; passing 0 has the same effect as removeNativeCallback.
     */
    public void setNativeCallback( long address )
    {
        synchronized ( mCallbackLock )
        {
            mNativeCallbackAddress = address;
        }
    }
    public void removeNativeCallback()
    {
        synchronized ( mCallbackLock )
        {
            mNativeCallbackAddress = 0;
        }
    }

    /**
     * Also makes isGoBackCallbackSet return true when the address is non-zero.
     */
    public void setNativeOnBackButtonPressedCallback( long address )
    {
        synchronized ( mOnBackButtonPressedCallbackLock )
        {
            mNativeOnBackButtonPressedCallbackAddress = address;
        }
    }
    public void removeNativeOnBackButtonPressedCallback()
    {
        synchronized ( mOnBackButtonPressedCallbackLock )
        {
            mNativeOnBackButtonPressedCallbackAddress = 0;
        }
    }

    public void setNativeOnStartedCallback( long address )
    {
        synchronized ( mOnStartedCallbackLock )
        {
            mNativeOnStartedCallbackAddress = address;
        }
    }

    public void removeNativeOnStartedCallback()
    {
        synchronized ( mOnStartedCallbackLock )
        {
            mNativeOnStartedCallbackAddress = 0;
        }
    }

    /**
     * Implemented in native code; it receives the stored address unchanged together with the JSON
     * text.
     */
    public static native void callNativeCallback( long address, String json );
}
