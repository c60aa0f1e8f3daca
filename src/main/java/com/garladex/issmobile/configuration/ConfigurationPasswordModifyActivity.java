/*
 * Replaces the stored local password. The save handler checks three things in order: the old
 * password matches the stored one, the new one is not empty, and the new one equals its
 * confirmation. The first failing check shows its own toast and keeps the screen open. Only when
 * all three pass is the new password saved and a fresh configuration screen started.
 */
package com.garladex.issmobile.configuration;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.garladex.issmobile.R;
import com.garladex.issmobile.ActivityTransitions;
import com.garladex.issmobile.SystemConfig;

public class ConfigurationPasswordModifyActivity extends Activity implements View.OnClickListener {

    // 过渡类
    ActivityTransitions transitionHelper = new ActivityTransitions();

    // 密码管理类
    private SystemConfig passwordManager;
    private EditText oldPasswordInput = null;
    private EditText newPasswordInput = null;
    private EditText confirmPasswordInput = null;


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.configuration_password_modify_back_btn:
                startActivity(new Intent(this, ConfigurationActivity.class));
                this.finish();
                transitionHelper.applyBackTransition(this);
                break;


            case R.id.configuration_password_modify_save_btn:
                //获取输入信息
                String oldPassword = oldPasswordInput.getText().toString();
                String newPassword = newPasswordInput.getText().toString();
                String confirmPassword = confirmPasswordInput.getText().toString();
                // The stored password is read at save time and compared exactly with the old
                // input.
                String current = passwordManager.getPassword();
                Resources res = getResources();
                // Example: stored abc, old abc, new xyz and confirm xy pass the first two checks,
                // and the third shows the mismatch toast.
                if (!current.equals(oldPassword)) {
                    Toast.makeText(this, res.getString(R.string.PasswordError),
                                   Toast.LENGTH_SHORT).show();
                    break;
                }
                // The empty check comes before the comparison, so two empty new fields report an
                // empty password rather than a match.
                if (newPassword.length() == 0) {
                    Toast.makeText(this, res.getString(R.string.PasswordIsNull),
                                   Toast.LENGTH_SHORT).show();
                    break;
                }
                if (!newPassword.equals(confirmPassword)) {
                    Toast.makeText(this, res.getString(R.string.PasswordDifferent),
                                   Toast.LENGTH_SHORT).show();
                    break;
                }

                // 将新密码保存，退回系统配置页
                passwordManager.setPassword(newPassword);
                // The configuration screen is started after saving, so its list is built from the
                // new password.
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
        setContentView(R.layout.activity_password_modify);

        oldPasswordInput = (EditText) findViewById(R.id.configuration_password_modify_old);
        newPasswordInput = (EditText) findViewById(R.id.configuration_password_modify_new);
        confirmPasswordInput = (EditText) findViewById(R.id.configuration_password_modify_confirm);

        this.findViewById(R.id.configuration_password_modify_back_btn).setOnClickListener(this);
        this.findViewById(R.id.configuration_password_modify_save_btn).setOnClickListener(this);

        // Created in onCreate so it exists before any save click reads or writes the password.
        passwordManager = new SystemConfig(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            startActivity(new Intent(this, ConfigurationActivity.class));
            this.finish();
            transitionHelper.applyBackTransition(this);
            // true consumes the back key, so only this navigation happens.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
