/*
 * Shows a consent page from the server in a WebView and turns the page's navigation into this
 * activity's result. On first creation it loads the consent URL with the account token, UUID and
 * UI language. The custom WebViewClient watches every navigation. A path containing the approve
 * marker records consent through UTIL.setConsent and finishes with RESULT_OK. The close marker
 * finishes with RESULT_CANCELED, and any other link is sent to an external app. Page scripts reach
 * the activity through the "Android" bridge, and the WebView history is saved and restored across
 * recreation.
 */
package com.synera.cards.merchant.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.synera.cards.merchant.BuildConfig;
import com.synera.cards.merchant.Config;
import com.synera.cards.merchant.R;
import com.synera.cards.merchant.helper.AccountHelper;
import com.synera.cards.merchant.util.UTIL;

public class ConsentActivity extends AppCompatActivity {

    private WebView webview;
    View close;

    private BroadcastReceiver mReceiver;
    String level, cardId, totp, serial;

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
        // Restores the history written by onSaveInstanceState; onCreate skips the initial load
        // when a saved state exists, so this is what brings the page back after recreation.
        webview.restoreState(savedInstanceState);
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        webview.saveState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_consent);
        close = findViewById(R.id.close_button);
        webview = (WebView) findViewById(R.id.webview);
        if (Build.VERSION.SDK_INT >= 19){
            // This is a static setting, available from API 19, that lets desktop tools inspect
            // WebView pages only in debug builds.
            webview.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
        }
        close.setVisibility(View.GONE);


        webview.setWebViewClient(new WebViewClient());
        WebSettings settings = webview.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        settings.setAppCacheEnabled(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Page scripts see this activity as window.Android, but only methods annotated with
        // @JavascriptInterface are callable, which here is canGoBack.
        webview.addJavascriptInterface(this, "Android");
        webview.callOnClick();

        settings.setLightTouchEnabled(false);
        settings.setTextZoom(100);
        webview.setOnTouchListener(null);
        settings.setSupportZoom(false);

        // Cancel is the default result; only the approve path changes it to RESULT_OK before
        // finishing.
        setResult(RESULT_CANCELED);
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Log.d("overid url0", request.toString());
                // Handles navigation only from API 21 up; the String overload below covers older
                // versions, and each overload defers to super outside its own range.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    // An opaque link such as mailto: has no path
                    String path = String.valueOf(request.getUrl().getPath());
                    Log.d("overid url1", path);
                    // This is a substring test on the path, so any path that contains the marker
                    // counts, for example "/a/privateweb/consent/approve/x". Consent is stored
                    // before finish() so the caller sees it once it gets RESULT_OK.
                    if (path.contains("/privateweb/consent/approve")) {
                        UTIL.setConsent(getApplicationContext(), true);
                        ConsentActivity.this.setResult(Activity.RESULT_OK);
                        ConsentActivity.this.finish();
                    }else if( path.contains("/privateweb/consent/close")){
                        ConsentActivity.this.setResult(Activity.RESULT_CANCELED);
                        ConsentActivity.this.finish();
                    }else{
                        // Any other link, including a path read as "null", is handed to whatever
                        // app handles ACTION_VIEW. Returning true stops the WebView from loading
                        // it itself, and a missing handler is only logged.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(request.getUrl().toString()));
                        try {
                            ConsentActivity.this.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Log.d("overid url", "no app for " + intent.getData());
                        }
                        return true;
                    }
                    // After finish(), super returns false, so the WebView still loads the approve
                    // or close URL while the activity closes.
                    return super.shouldOverrideUrlLoading(view, request);
                }else{
                    return super.shouldOverrideUrlLoading(view, request);
                }
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("overid url2", url);
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    Uri uri = Uri.parse(url);
                    // Below API 21 the markers are matched against the whole URL string, query
                    // included, not just the path.
                    if (url.contains("/privateweb/consent/approve")) {
                        UTIL.setConsent(getApplicationContext(), true);
                        ConsentActivity.this.setResult(Activity.RESULT_OK);
                        ConsentActivity.this.finish();
                    }else if( url.contains("/privateweb/consent/close")){
                        ConsentActivity.this.setResult(Activity.RESULT_CANCELED);
                        ConsentActivity.this.finish();
                    }else{
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        ConsentActivity.this.startActivity(intent);
                        return true;
                    }
                    return super.shouldOverrideUrlLoading(view, url);
                }else{
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }
        });



        // Load only on a fresh start; after recreation restoreState has already rebuilt the page.
        if (savedInstanceState == null) {
            // SERVER_URL must end with "/" because "privateweb/consent" is appended directly. The
            // channel and card_id values are fixed, for example giving
            // "...privateweb/consent?token=T&uuid=U&locale=en&channel=M&card_id=0".
            webview.loadUrl(Config.SERVER_URL + "privateweb/consent"+"?token=" + AccountHelper.getToken(this) + "&uuid=" + AccountHelper.getUUID(this)+"&locale="+getCurrentLocale()+"&channel=M&card_id=0");
        }
    }

    /**
     * Returns only the language code of the primary locale, for example "th" for Thai (Thailand).
     * It reads the locale list on API 24+ and the older single locale field below that.
     */
    public String getCurrentLocale() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return getResources().getConfiguration().getLocales().get(0).getLanguage();
        } else {
            //noinspection deprecation
            return getResources().getConfiguration().locale.getLanguage();
        }
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public void canGoBack(){
        // Bridge calls arrive on a WebView background thread, so the work is posted to the UI
        // thread. There the page's backCallback(true|false) is called with whether history can go
        // back.
        webview.post(new Runnable() {
            @Override
            public void run() {
                webview.loadUrl("javascript:backCallback(" + webview.canGoBack() + ")");
            }
        });
    }

    public void onDestroy() {
        // Unregisters only if a receiver was set, and nulls it so a repeated call does nothing.
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        //Check if webview can go back
        if (webview != null && webview.canGoBack()) {
            webview.goBack();
        }
    }
}
