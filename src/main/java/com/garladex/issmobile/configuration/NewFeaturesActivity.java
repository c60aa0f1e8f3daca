/*
 * Shows a bundled what's-new page in a WebView, choosing the Chinese or English asset from the
 * device language on each start. Links load in the same WebView, and back walks its history before
 * returning to AboutActivity. Its layout reuses the same WebView id that the help screen uses.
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

public class NewFeaturesActivity extends Activity implements View.OnClickListener {

    private WebView webView;
    ActivityTransitions activityTransition = new ActivityTransitions();
    
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.configuration_about_newfeatures_back_btn:
                startActivity(new Intent(NewFeaturesActivity.this, AboutActivity.class));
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
        setContentView(R.layout.activity_new_features);

        findViewById(R.id.configuration_about_newfeatures_back_btn).setOnClickListener(this);

        webView = (WebView) findViewById(R.id.configuration_help_webView);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Loading the URL here and returning true keeps link navigation inside this WebView.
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
            // Back goes through page history first; from the first page it opens AboutActivity,
            // finishes, and still passes the key to the default handler.
            if(webView.canGoBack())
            {
            	webView.goBack();
                return true;
            }
            else
            {
            	startActivity(new Intent(NewFeaturesActivity.this, AboutActivity.class));
                finish();
                activityTransition.applyBackTransition(this);
			}
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Any language other than zh falls back to the English page, and the page reloads each
        // time the screen starts.
        if(Locale.getDefault().getLanguage().equals("zh")) {
            webView.loadUrl("file:///android_asset/about/features_zh.html");
        }else{
            webView.loadUrl("file:///android_asset/about/features_en.html");
        }
    }
}
