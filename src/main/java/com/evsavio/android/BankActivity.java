/*
 * Shows the bank page in a WebView and watches for navigations to custom-scheme URIs that report
 * the outcome and close the activity. The start URL comes from the settings' bank URL plus the
 * singleton's app and device IDs. A success URI copies token_count and unlocked from its query
 * into the singleton and calls updateCounters. A launch-browser URI opens its url parameter in an
 * external browser, and failure or cancel URIs just finish. A spinner covers each page load, a
 * load error shows a white cover and an alert that finishes on OK, and known sign-in pages get the
 * singleton's primary email typed in through javascript: URLs.
 */
package com.evsavio.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.mspacemedia.asteroid2012.R;

/**
 * Shows the EvsaVio bank in a web view.
 */
public class BankActivity extends Activity {
    private WebView mWebView;
    private ProgressDialog mSpinner;
    /**
     * Set once in setUpWebView, and only when debug is on, so each page-finished log measures time
     * from activity setup, not from that page's own start.
     */
    private long mLoadStartTime;
    static final String LOGTAG = "PCBank";

    /**
     * These are matched with startsWith in shouldOverrideUrlLoading, so a query string may follow
     * any of them; the success and launch-browser URIs carry their data that way.
     */
    static final String CANCEL_URI = "evsavio://cancel";
    static final String SUCCESS_URI = "evsavio://success";
    static final String FAILURE_URI = "evsavio://failure";
    static final String BROWSER_URI = "evsavio://launch-browser";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView; Android throws if the content
        // is already added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.pc_bank);
        setUpWebView();
    }

    private void setUpWebView() {
        mWebView = (WebView) findViewById(R.id.pcBank);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setWebViewClient(new PCWebViewClient());
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

        });

        WebSettings browserSettings = mWebView.getSettings();
        browserSettings.setSavePassword(false);
        browserSettings.setLoadsImagesAutomatically(true);
        browserSettings.setJavaScriptEnabled(true);
        browserSettings.setSupportZoom(false);

        // Created here but only shown from onPageStarted and dismissed from onPageFinished, so it
        // must exist before loadUrl starts the first page.
        mSpinner = new ProgressDialog(this);
        mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSpinner.setMessage("Loading...");
        if (getSettings().isDebugEnabled()) {
            mLoadStartTime = System.currentTimeMillis();
        }
        mWebView.loadUrl(getUrl());
        mWebView.setBackgroundColor(Color.TRANSPARENT);
    }

    private PCSingleton getSingleton() {
        return PCSingleton.getInstance();
    }

    private PCSettings getSettings() {
        return getSingleton().getSettings();
    }

    private String getUrl() {
        String baseURL = getSettings().getBankURL();
        String appParam = "?app_id=" + getSingleton().getAppId();
        String idParam = "&device_id=" + getSingleton().getDeviceId();
        String sdkParam = "&sdk_version=2.4.0";
        sdkParam += "&tokens_ordered=0";
        return baseURL + appParam + idParam + sdkParam;
    }

    private class PCWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true tells the WebView the URL was handled here and must not be loaded; it
            // is set back to false for ordinary URLs and for a launch-browser URI without a url,
            // so the WebView loads those itself.
            boolean result = true;

            if (getSettings().isDebugEnabled()) {
                Log.d(LOGTAG, "Loading url: " + url);
            }

            if (url.startsWith(SUCCESS_URI)) {
                // Each key is optional and only keys present change the singleton; for example
                // success?token_count=5&unlocked=true sets the count to 5 and unlocked to true. A
                // non-numeric token_count makes parseInt throw.
                Bundle queryPairs = Util.parseUrl(url);
                if (queryPairs.containsKey("token_count")) {
                    int tokens = Integer.parseInt(queryPairs.getString("token_count"));
                    getSingleton().setTokenCount(tokens);
                }

                if (queryPairs.containsKey("unlocked")) {
                    // Boolean.parseBoolean is true only for "true" in any case, so a value such as
                    // "1" sets unlocked to false.
                    boolean isUnlocked = Boolean.parseBoolean(queryPairs.getString("unlocked"));
                    getSingleton().setIsUnlocked(isUnlocked);
                }
                // Runs even when neither key was present, so the counters refresh on every success
                // URI.
                getSingleton().updateCounters();
                finish();
            } else if (url.startsWith(BROWSER_URI)) {
                Bundle queryPairs = Util.parseUrl(url);
                if (queryPairs.containsKey("url")) {
                    Uri pageUri = Uri.parse(queryPairs.getString("url"));
                    Intent launchBrowser = new Intent(Intent.ACTION_VIEW, pageUri);
                    // NEW_TASK is needed because the intent is started from the base context
                    // rather than from the activity itself.
                    launchBrowser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    launchBrowser.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    getBaseContext().startActivity(launchBrowser);
                    finish();
                } else {
                    // Without a url parameter the activity stays open and the WebView handles the
                    // custom URI like any other page.
                    result = false;
                }
            } else if (url.startsWith(FAILURE_URI) || url.startsWith(CANCEL_URI)) {
                finish();
            } else {
                result = false;
            }

            return result;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            if (getSettings().isDebugEnabled()) {
                Log.d(LOGTAG, "Webview failed url: " + failingUrl + " ERROR CODE: " + errorCode + " DESC: " + description);
            }
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Posted to the UI thread; the white view is added on top of the existing content so
            // the failed page is hidden. The dialog is cancelable, so Back closes only the dialog
            // and leaves the activity open behind the white view.
            mWebView.post(new Runnable() {
                public void run() {
                    RelativeLayout errorView = new RelativeLayout(BankActivity.this);
                    errorView.setBackgroundColor(Color.WHITE);
                    BankActivity.this.addContentView(errorView,
                            new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.FILL_PARENT,
                                    RelativeLayout.LayoutParams.FILL_PARENT));

                    AlertDialog.Builder builder = new AlertDialog.Builder(BankActivity.this);
                    builder
                            .setMessage("Error connecting to the server. Please check your network settings and try again.")
                            .setCancelable(true)
                            .setNeutralButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    }
                            ).show();
                }
            });
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (getSettings().isDebugEnabled()) {
                Log.d(LOGTAG, "Webview  URL: " + url);
            }
            super.onPageStarted(view, url, favicon);
            // Runs for every page start, including redirects inside the bank flow; each start is
            // paired with a dismiss in onPageFinished.
            mWebView.post(new Runnable() {
                public void run() {
                    mSpinner.show();
                }
            });
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (getSettings().isDebugEnabled()) {
                Log.d(LOGTAG, "Page finished in: " + Long.toString(System.currentTimeMillis() - mLoadStartTime) + " ms");
            }
            mWebView.post(new Runnable() {
                public void run() {
                    mSpinner.dismiss();
                    mWebView.setVisibility(View.VISIBLE);
                }
            });

            // An empty string means no known email, and the field fill is skipped; the white
            // background is still set on the matching sign-in page.
            String email = getSingleton().getPrimaryEmail();
            if (url.startsWith("https://accounts.google.com")) {
                mWebView.loadUrl("javascript:document.body.style.backgroundColor='white';");
                if (!email.equals("")) {
                    // The email is escaped so a quote or backslash in it cannot end the
                    // single-quoted JavaScript literal it is placed in.
                    mWebView.loadUrl("javascript:document.getElementsByName('Email')[0].value='" + escapeJsString(email) + "';");
                }
            } else if (url.startsWith("http://m.facebook.com/login.php")) {
                if (!email.equals("")) {
                    mWebView.loadUrl("javascript:document.getElementsByName('email')[0].value='" + escapeJsString(email) + "';");
                }
            } else if (url.startsWith("https://api.twitter.com")) {
                if (!email.equals("")) {
                    mWebView.loadUrl("javascript:document.getElementById('username_or_email').value='" + escapeJsString(email) + "';");
                }
            }
        }

        // Escapes a value for use inside a single-quoted JavaScript string.
        private String escapeJsString(String value) {
            // Backslashes are doubled first so that the backslashes added for quotes are not
            // doubled again; a'b becomes a\'b and a\b becomes a\\b.
            return value.replace("\\", "\\\\").replace("'", "\\'");
        }
    }
}
