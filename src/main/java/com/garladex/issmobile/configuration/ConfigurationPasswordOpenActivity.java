/*
 * Sets a local password when none is stored. Save checks that the new password is not empty and
 * that it matches its confirmation, showing a toast and staying on the first failed check.
 * Otherwise it stores the password through SystemConfig and starts a fresh configuration screen,
 * whose list then offers to remove or change the password. Back leaves without storing anything.
 */
package com.garladex.issmobile.configuration;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.garladex.issmobile.R;
import com.garladex.issmobile.ActivityTransitions;
import com.garladex.issmobile.SystemConfig;

public class ConfigurationPasswordOpenActivity extends Activity implements View.OnClickListener {


    ActivityTransitions transitionHelper = new ActivityTransitions();

    /**
     * Both inputs are held as TextView, which is enough for reading their text.
     */
    TextView newPasswordInput;
    TextView confirmPasswordInput;

    // 用于存储密码
    private SystemConfig passwordManager;

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.configuration_password_open_back_btn:
                startActivity(new Intent(this, ConfigurationActivity.class));
                this.finish();
                transitionHelper.applyBackTransition(this);
                break;

            case R.id.configuration_password_open_save_btn:
                //获取输入信息
                String newPassword = newPasswordInput.getText().toString();
                String confirmPassword = confirmPasswordInput.getText().toString();
                Resources res = getResources();
                // An empty first field is rejected even when the confirmation is also empty.
                // Example: new 12 and confirm 21 pass this check and fail the next one.
                if (newPassword.length() == 0) {//输入为空，报错
                    Toast.makeText(this, res.getString(R.string.PasswordIsNull),
                                   Toast.LENGTH_SHORT).show();
                    break;
                }
                if (!newPassword.equals(confirmPassword)) {//密码不统一，报错
                    Toast.makeText(this, res.getString(R.string.PasswordDifferent),
                                   Toast.LENGTH_SHORT).show();
                    break;
                }


                // Saved before the configuration screen starts, because that screen reads the
                // password while building its list.
                passwordManager.setPassword(newPassword);
                startActivity(new Intent(this, ConfigurationActivity.class));
                this.finish();
                transitionHelper.applyBackTransition(this);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_open);

        this.findViewById(R.id.configuration_password_open_back_btn).setOnClickListener(this);
        this.findViewById(R.id.configuration_password_open_save_btn).setOnClickListener(this);

        // Looked up after the listeners are set but still inside onCreate, so both fields exist
        // before any click arrives.
        newPasswordInput = (TextView) findViewById(R.id.configuration_password_open_new);
        confirmPasswordInput = (TextView) findViewById(R.id.configuration_password_open_confirm);
        passwordManager = new SystemConfig(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            startActivity(new Intent(this, ConfigurationActivity.class));
            this.finish();

            transitionHelper.applyBackTransition(this);
            // true consumes the back key, so the system does not also handle it.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
