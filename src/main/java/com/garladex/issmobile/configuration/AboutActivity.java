/*
 * Shows the app's version and offers three navigation buttons. onCreate connects every button to
 * the one onClick handler and fills the version label from the package manager. Each button, like
 * the back key, starts another screen and then finishes this one, so this activity does not stay
 * under the screen it opened. Going back uses the back transition, and the two forward targets use
 * the forward transition.
 */
package com.garladex.issmobile.configuration;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.garladex.issmobile.ActivityTransitions;
import com.garladex.issmobile.R;

public class AboutActivity extends Activity implements View.OnClickListener {

    ActivityTransitions transitionHelper = new ActivityTransitions();

    private String versionName = null;
    private int versionCode = 0;
    private TextView versionText;

    @Override
    public void onClick(View v) {
        // Every branch starts the next screen before calling finish(), and the transition helper
        // is called last, after both.
        switch (v.getId()) {
            case R.id.configuration_about_back_btn: {
                startActivity(new Intent(this, ConfigurationActivity.class));
                this.finish();
                transitionHelper.applyBackTransition(this);
                break;
            }
            case R.id.configuration_about_newfunction: {
                startActivity(new Intent(this, NewFeaturesActivity.class));
                this.finish();
                transitionHelper.applyForwardTransition(this);
                break;
            }
            case R.id.configuration_about_connect: {
                startActivity(new Intent(this, ContactActivity.class));
                this.finish();
                transitionHelper.applyForwardTransition(this);
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        this.findViewById(R.id.configuration_about_back_btn)
                .setOnClickListener(this);
        this.findViewById(R.id.configuration_about_newfunction)
                .setOnClickListener(this);
        this.findViewById(R.id.configuration_about_connect)
                .setOnClickListener(this);
        versionText = (TextView) findViewById
                (R.id.configuration_about_versioninfo);

        try {
            PackageManager manager = this.getPackageManager();
            // Flag 0 asks only for the basic package fields, which is enough for versionName and
            // versionCode; the package looked up is this app's own.
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            versionName = info.versionName;
            versionCode = info.versionCode;
            versionText.setText("Version" + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup fails, the label keeps the text from the layout, and the two version
            // fields keep their initial null and 0.
            e.printStackTrace();
        }


    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key returns to the configuration screen rather than to an earlier activity,
        // because that screen finished itself when it opened this one.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            startActivity(new Intent(this, ConfigurationActivity.class));
            this.finish();
            transitionHelper.applyBackTransition(this);
        }
        return super.onKeyDown(keyCode, event);
    }
}
