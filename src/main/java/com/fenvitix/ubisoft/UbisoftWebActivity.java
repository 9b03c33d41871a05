/*
 * Shows the login web page in a full-screen WebView and reports the outcome by a broadcast limited
 * to this package. onCreate loads the URL passed in the intent. When a page on the login host
 * finishes, a main-thread handler evaluates a page variable again and again until it holds login
 * data, which is sent as the ticket extra. The close button, the close page, a failed WebView
 * creation, a back press with no history and destruction without a ticket send a cancel broadcast
 * instead. Every send goes through sendUbisoftWebLoginResult, which also stops the polling.
 */
package com.fenvitix.ubisoft;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvitix.foundation.INTLLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: Ubisoft 登录WebView
 */
public class UbisoftWebActivity extends AppCompatActivity {

    // 相关资源id name
    private String ID_LAYOUT_NAME = "activity_ubisoft_web";

    /**
     * These resource names are resolved at runtime through getId, so the layout must define views
     * with exactly these names.
     */
    private String ID_WEBVIEW_NAME = "intl_ubisoft_web_view";
    private String ID_WEBVIEW_LAYOUT_NAME = "intl_ubisoft_web_view_layout";
    private String ID_CLOSE_NAME = "intl_ubisoft_btn_close";
    private String ID_BACK_NAME = "intl_ubisoft_btn_back";
    private String ID_TITLE_NAME = "intl_ubisoft_tv_title";
    private String ID_PROGRESS_NAME = "intl_ubisoft_bar_progress";

    // webview
    private WebView mWebView;
    private FrameLayout mWebViewLayout;

    // title
    private TextView mTvTitle;

    // progress bar
    private ProgressBar mProgressBar;

    // button
    private View mBtnClose;
    private View mBtnBack;

    /**
     * URL taken from the intent extra; it stays empty when the extra is missing.
     */
    private String mOriginalUrl = "";

    /**
     * Set once login data has been parsed, so onDestroy does not send a second, cancelling result.
     */
    private Boolean isHaveUbiTicket = false;

    @SuppressLint("InlinedApi")
    private void adaptSpecialFullScreen() {
        // 处理全面屏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // From Android P, content may extend into the display cutout on the short edges.
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // From KitKat, the status and navigation bars are hidden in sticky immersive mode;
            // older versions only get the fullscreen window flag.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    private class UbisoftWebClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Callbacks can still arrive while the activity finishes; skipping them avoids
            // touching views or sending a second result.
            if(isFinishing()) {
                return;
            }
            String title = view.getTitle();
            // Only titles of 1 to 30 characters replace the header; an empty or longer title
            // leaves the previous text.
            if(title != null && title.length() > 0 && title.length() <= 30) {
                mTvTitle.setText(title);
            }
            // Back stays disabled until the first page has finished loading.
            mBtnBack.setEnabled(true);

            // The close page is checked before the general host check because it also lies on the
            // login host and must end the flow without a ticket.
            if(url.contains(UbisoftConstants.getUbiConnectHost() + "/mobile-close-page")) {
                // 到达关闭页面，不带ticket结束
                sendUbisoftWebLoginResult(null, true);
            } else {
                if(isUbisoftLoginURL(url)) {
                    // Removing before posting keeps a single poll chain even when several login
                    // pages finish one after another.
                    ubisoftJsHandler.removeCallbacks(ubisoftJsEvalRunner);
                    ubisoftJsHandler.post(ubisoftJsEvalRunner);
                }
            }

        }
    }

    private class UbisoftWebChrome extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

            // The bar is shown only while loading and is hidden at 100.
            if(newProgress < 100) {
                mProgressBar.setVisibility(View.VISIBLE);
            } else {
                mProgressBar.setVisibility(View.GONE);
            }

            mProgressBar.setProgress(newProgress);
        }
    }

    /**
     * 判断当前的 URL 是否为 Ubisoft 的 URL 地址
     * @param url 当前的 URL 地址
     * @return 是否为 Ubisoft 的 URL 地址
     */
    private boolean isUbisoftLoginURL(String url) {
        return url != null && url.contains(UbisoftConstants.getUbiConnectHost());
    }

    /**
     * Handler on the main looper, so evaluateJavascript is always called on the UI thread.
     */
    Handler ubisoftJsHandler = new Handler(Looper.getMainLooper());
    Runnable ubisoftJsEvalRunner = new Runnable() {
        @Override
        public void run() {
            if (mWebView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // The result arrives in ubisoftJavascriptEvalCallback as a JSON-encoded value, or
                // the string null while the variable is unset.
                mWebView.evaluateJavascript("window.ubisoftConnectLoginDataForUnity", ubisoftJavascriptEvalCallback);
            }
        }
    };

    ValueCallback<String> ubisoftJavascriptEvalCallback = new ValueCallback<String>() {
        @Override
        public void onReceiveValue(String loginData) {
            INTLLog.e("ubisoftJavascriptEvalCallback thread=[" + Thread.currentThread().getId() + "|" + Thread.currentThread().getName() + "]");
            INTLLog.e("ubisoftJavascriptEvalCallback window.ubisoftConnectLoginDataForUnity length=[" + (loginData == null ? 0 : loginData.length()) + "]");

            // Cancels any queued poll, so at most one is pending after this callback.
            ubisoftJsHandler.removeCallbacks(ubisoftJsEvalRunner);

            // Polling retries only on an empty or null value. A value that is not a JSON object,
            // or that lacks any of the five fields, throws JSONException. The exception is
            // printed, polling ends and no result is sent.
            if (!TextUtils.isEmpty(loginData) && !loginData.equals("null")) {
                try {
                    JSONObject json = new JSONObject(loginData);

                    INTLLog.e("ubisoftJavascriptEvalCallback json keys=" + json.length());

                    String userId = json.getString("userId");
                    String uplayUsername = json.getString("uplayUsername");
                    String ticket = json.getString("ticket");
                    String sessionId = json.getString("sessionId");
                    String rmTicket = json.getString("rmTicket");

                    INTLLog.e("ubisoftJavascriptEvalCallback userId=[" + userId+"][" + userId.length() + "]");
                    INTLLog.e("ubisoftJavascriptEvalCallback uplayUsername=[" + uplayUsername + "][" + uplayUsername.length() + "]");
                    INTLLog.e("ubisoftJavascriptEvalCallback ticket length=[" + ticket.length() + "]");
                    INTLLog.e("ubisoftJavascriptEvalCallback sessionId length=[" + sessionId.length() + "]");
                    INTLLog.e("ubisoftJavascriptEvalCallback rmTicket length=[" + rmTicket.length() + "]");

                    // The raw JSON string, not the parsed fields, is forwarded as the ticket.
                    isHaveUbiTicket = true;
                    sendUbisoftWebLoginResult(loginData, true);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // 登录数据尚未就绪，1秒后再次查询
                ubisoftJsHandler.postDelayed(ubisoftJsEvalRunner, 1000);
            }
        }
    };

    /**
     * Loads the intent URL again, restarting the flow from its first page.
     */
    private void reloadWebViewByCheckingOriginUrl() {
        mWebView.loadUrl(mOriginalUrl);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getId(this, "layout", ID_LAYOUT_NAME));
        adaptSpecialFullScreen();

        if(getIntent() != null && getIntent().getExtras() != null) {
            String url = getIntent().getStringExtra(UbisoftConstants.UBISOFT_INTENT_URL);
            if(url != null) {
                mOriginalUrl = url;
            }
        }

        mWebViewLayout = findViewById(getId(this, "id", ID_WEBVIEW_LAYOUT_NAME));
        try {
            // The WebView is created in code rather than in the layout so that a failure can be
            // caught here.
            mWebView = new WebView(this);
        } catch (Exception exception) {
            exception.printStackTrace();
            INTLLog.e(exception.getMessage());
            // 某些机型的 WebView 异常，创建失败时直接结束
            sendUbisoftWebLoginResult(null, true);
            // Returning here leaves mWebView null, which onDestroy, onPause and onResume check
            // for.
            return;
        }

        FrameLayout.LayoutParams webViewParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mWebViewLayout.addView(mWebView, webViewParams);

        WebSettings webSetting = mWebView.getSettings();
        setWebSetting(webSetting);

        // title
        mTvTitle = findViewById(getId(this, "id", ID_TITLE_NAME));

        // button
        mBtnBack = findViewById(getId(this, "id", ID_BACK_NAME));
        mBtnBack.setEnabled(false);
        mBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                }
            }
        });
        mWebView.setWebViewClient(new UbisoftWebClient());

        // progressBar
        mProgressBar = findViewById(getId(this, "id", ID_PROGRESS_NAME));
        mWebView.setWebChromeClient(new UbisoftWebChrome());

        // button
        mBtnClose = findViewById(getId(this, "id", ID_CLOSE_NAME));
        mBtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendUbisoftWebLoginResult(null, true);
            }
        });

        // Loading starts only after both clients are set, so they receive the first page's events.
        mWebView.loadUrl(mOriginalUrl);
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView history and cancels only when there is nothing to go back
        // to.
        if(mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            // needFinish is false because super.onBackPressed finishes the activity itself.
            sendUbisoftWebLoginResult(null, false);
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mWebView != null) {
            // a finishing screen has already sent its result
            if(!isHaveUbiTicket && !isFinishing()) {
                // Reached when the activity is destroyed without finish() having been called, so a
                // cancel result is still delivered.
                sendUbisoftWebLoginResult(null, true);
            }
            mWebView.removeAllViews();
            mWebView.destroy();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(mWebView != null) {
            // Forwards the lifecycle so the WebView pauses its processing while the screen is
            // hidden.
            mWebView.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(mWebView != null) {
            mWebView.onResume();
        }
    }

    private void sendUbisoftWebLoginResult(String params, boolean needFinish) {
        // 通过广播发送登录结果
        ubisoftJsHandler.removeCallbacks(ubisoftJsEvalRunner);
        // Empty or null params means cancel and sets the onBackPressed extra; otherwise the login
        // JSON goes in ubiTicket. setPackage limits delivery to receivers in this app.
        if (TextUtils.isEmpty(params)) {
            sendBroadcast(new Intent("com.fenvitix.auth.UbisoftAuth").setPackage(getPackageName()).putExtra("onBackPressed", true));
        } else {
            sendBroadcast(new Intent("com.fenvitix.auth.UbisoftAuth").setPackage(getPackageName()).putExtra("ubiTicket", params));
        }
        if(needFinish) {
            finish();
        }
    }

    private void setWebSetting(WebSettings webSetting) {
        webSetting.setDomStorageEnabled(true);
        // JavaScript and DOM storage are needed for the login page and for the polled variable;
        // LOAD_NO_CACHE fetches each page from the network.
        webSetting.setJavaScriptEnabled(true);
        // cache
        webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSetting.setDatabaseEnabled(true);
        webSetting.setSavePassword(true);
        // zoom
        webSetting.setBuiltInZoomControls(false);
        // font
        webSetting.setTextZoom(100);
    }

    /**
     * Returns 0 when no resource of that type and name exists in this package.
     */
    public int getId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
