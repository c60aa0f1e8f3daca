/*
 * Shows the bundled help page in a WebView, picking the Chinese or English asset by the device
 * language each time the screen starts. Links open inside the same WebView, and back steps through
 * its history before returning to ConfigurationActivity.
 */
package com.garladex.issmobile.configuration;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garladex.issmobile.ActivityTransitions;
import com.garladex.issmobile.R;

import java.util.Locale;

public class HelpActivity  extends Activity implements View.OnClickListener {

    private WebView webView;
    ActivityTransitions activityTransition = new ActivityTransitions() ;

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.configuration_help_back_btn:
                startActivity(new Intent(HelpActivity.this, ConfigurationActivity.class));
                finish();
                activityTransition.applyBackTransition(this);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        findViewById(R.id.configuration_help_back_btn).setOnClickListener(this);

        webView = (WebView) findViewById(R.id.configuration_help_webView);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        // Pinch zoom works but the on-screen zoom buttons stay hidden.
        settings.setDisplayZoomControls(false);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
    }

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Back first walks the page history; only from the first page does it leave for
            // ConfigurationActivity, then it still falls through to the default key handling
            // below.
            if(webView.canGoBack())
            {
            	webView.goBack();
                return true;
            }
            else 
            {
            	startActivity(new Intent(HelpActivity.this, ConfigurationActivity.class));
            	finish();
            	activityTransition.applyBackTransition(this);
			}
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so returning to this screen reloads the help page from the top; any
        // language other than zh gets the English file.
        if(Locale.getDefault().getLanguage().equals("zh")) {
            webView.loadUrl("file:///android_asset/help/help_zh-Hans.htm");
        }else{
            webView.loadUrl("file:///android_asset/help/help_en.htm");
        }
    }
}
