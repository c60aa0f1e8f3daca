/*
 * Removes the stored local password once the user re-enters it. The save button compares the typed
 * text with the password stored in SystemConfig. On a match it clears the password and starts a
 * new configuration screen, which rebuilds its list and so offers to set a password again. The
 * back button and the back key return to the configuration screen without changing anything.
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

public class ConfigurationPasswordCloseActivity extends Activity implements View.OnClickListener {

    ActivityTransitions transitionHelper = new ActivityTransitions();

    /**
     * Read again on every save, so the comparison always uses the currently stored value.
     */
    private SystemConfig passwordManager;

    private  EditText oldPasswordInput;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.configuration_password_clean_back_btn:
                startActivity(new Intent(this, ConfigurationActivity.class));
                this.finish();
                transitionHelper.applyBackTransition(this);
              break;

            case R.id.configuration_password_clean_save_btn:
                String current = passwordManager.getPassword();
                String oldPassword = oldPasswordInput.getText().toString();
                Resources res = getResources();

                // A mismatch shows an error toast and leaves the screen open with the input as
                // typed. Example: stored 1234 and typed 123 stays here.
                if(!current.equals(oldPassword)){
                    Toast.makeText(this, res.getString(R.string.PasswordError),
                                   Toast.LENGTH_SHORT).show();
                    break;
                }
                else{//输入的密码正确，取消该密码
                    // Cleared before the configuration screen starts, because its buildGroups
                    // reads the password and would otherwise still show the remove option.
                    passwordManager.clearPassword();

                    startActivity(new Intent(this, ConfigurationActivity.class));
                    this.finish();
                    transitionHelper.applyBackTransition(this);
                }
                break;
                default:
                    break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_clean);

        oldPasswordInput = (EditText) findViewById(R.id.configuration_password_clean);
        this.findViewById(R.id.configuration_password_clean_back_btn).setOnClickListener(this);
        this.findViewById(R.id.configuration_password_clean_save_btn).setOnClickListener(this);

        passwordManager = new SystemConfig(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            startActivity(new Intent(this, ConfigurationActivity.class));
            this.finish();
            transitionHelper.applyBackTransition(this);
            // Returning true consumes the back key after the manual navigation.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
