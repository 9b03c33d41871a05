package com.calranor.webview;

/**
 * Abstract class without fields or methods, serving only as a type.
 */
public abstract class WebViewHolder {
}
