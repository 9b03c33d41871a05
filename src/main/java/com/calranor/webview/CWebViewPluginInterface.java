package com.calranor.webview;

import android.app.Activity;

/**
 * A JavaScript interface a web view page calls, under getInterfaceName().
 */
public interface CWebViewPluginInterface
{
    String getInterfaceName();

    Activity getActivity();

    void call(String json);

    void call(String action, String json);

    void SetKeyboardVisible(boolean bIsVisible);

    boolean isGoBackCallbackSet();
}
