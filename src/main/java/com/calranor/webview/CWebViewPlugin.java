package com.calranor.webview;

/**
 * The web view plug-in's state shared with CustomTabsActivity.
 */
public class CWebViewPlugin
{
    /** The last completion redirect a custom tab sent back, or null. */
    public static volatile String mCustomTabsCompletionUrl;
}
