/*
 * Shows a contact page from the app assets in a WebView, using the Chinese page when the default
 * locale's language is "zh" and the English page otherwise. The page is loaded in onStart, so it
 * reloads each time the activity becomes visible. Tapped links are handed to an external
 * ACTION_VIEW intent. The back key first walks the WebView history and only then returns to
 * AboutActivity.
 */
package com.garladex.issmobile.configuration;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garladex.issmobile.R;
import com.garladex.issmobile.ActivityTransitions;

import java.util.Locale;

public class ContactActivity extends Activity implements View.OnClickListener {
    ActivityTransitions transition = new ActivityTransitions();
    private WebView webView;

    /***********************************
     * Override Function
     *
     * @param v
     **********************************/
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.configuration_contact_back_btn:
                startActivity(new Intent(ContactActivity.this, AboutActivity.class));
                finish();
                transition.applyBackTransition(ContactActivity.this);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);

        findViewById(R.id.configuration_contact_back_btn).setOnClickListener(this);
        webView = (WebView) findViewById(R.id.configuration_contact_webView);
        webView.getSettings().setJavaScriptEnabled(true);

        // Links clicked inside the page are opened by an external viewer
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                // Returning true keeps the WebView from loading the link itself; if no app can
                // handle the URI, startActivity throws ActivityNotFoundException.
                return true;
            }

        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            // Back pages through the WebView history first and consumes the key. With no history
            // it opens AboutActivity, finishes, and still passes the key to the default handling.
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            } else {
                startActivity(new Intent(ContactActivity.this, AboutActivity.class));
                finish();
                transition.applyBackTransition(ContactActivity.this);
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // getLanguage gives only the language code, so both zh_CN and zh_TW locales select the
        // Chinese page.
        String language = Locale.getDefault().getLanguage();
        if (language.equals("zh")){
            webView.loadUrl("file:///android_asset/contact/contactus_zh.htm");
        } else {
            webView.loadUrl("file:///android_asset/contact/contactus_en.htm");
        }
    }
}
