/*
 * Cloud login screen. onCreate loads the stored credentials into the shared CloudUser and shows a
 * LoginRemoteFragment filled with them. The fragment's callbacks open RegisterActivity or
 * FindBackActivity, or check the input and start LoginThread. LoginThread logs in, syncs devices
 * through DeviceManager and posts codes 1 (show dialog), 3 (result) and 2 (hide dialog) to
 * handler. On success the credentials and auto-login flag are saved and the next screen depends on
 * the SessionState value read at construction. The title back button and back key choose their
 * destination the same way.
 */
package com.garladex.issmobile.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.garladex.issmobile.ActivityTransitions;
import com.garladex.issmobile.DatabaseManager;
import com.garladex.issmobile.DeviceDatabase;
import com.garladex.issmobile.DeviceInfo;
import com.garladex.issmobile.DeviceManager;
import com.garladex.issmobile.NetApi;
import com.garladex.issmobile.R;
import com.garladex.issmobile.SystemConfig;
import com.garladex.issmobile.TitleLayoutFragment;
import com.garladex.issmobile.adapter.ResultMessages;
import com.garladex.issmobile.configuration.ConfigurationActivity;
import com.garladex.issmobile.devicemanage.DeviceAddActivity;

import java.util.ArrayList;

public class LoginActivity extends Activity {
    private TitleLayoutFragment titleLayout;
    private LoginRemoteFragment loginFragment;
    private SystemConfig setting;
    ActivityTransitions ani = new ActivityTransitions();
    private ArrayList<DeviceInfo> devList = new ArrayList<DeviceInfo>();
    private ResultMessages resultMessages;
    private Dialog dialog;
    private CloudUser user = new CloudUser();
	private NetApi netApi = NetApi.getInstance();
	/**
	 * Read once when the activity object is created, so later SessionState changes do not affect
	 * where this screen goes next.
	 */
	private int nextActivity = SessionState.getInstance().state; 
	
	/**
	 * Literal codes: 1 shows the progress dialog, 2 dismisses it, and 3 carries the sync result in
	 * arg1. They must match the values LoginThread sends.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 1:
					LayoutInflater inflater = LayoutInflater.from(LoginActivity.this);
					View dialogView = inflater.inflate(R.layout.downloaddialog, null);  
					((TextView)dialogView.findViewById(R.id.updateText)).setText(R.string.nothing);
					AlertDialog.Builder builder=new AlertDialog.Builder(LoginActivity.this);
					builder.setView(dialogView);
					dialog = builder.create(); 
					dialog.show();
					dialog.setCanceledOnTouchOutside(false);
					break;
				case 2:
					dialog.setCanceledOnTouchOutside(true);
					dialog.dismiss();
					break;

				case 3:
					resultMessages.showResult(msg.arg1);
					// Any non-negative code is success. Credentials and the auto-login flag are
					// saved only then, so a failed attempt leaves the stored values as they were.
					if(msg.arg1 >= 0) {
						setting.setAutoLogin(1);
						setting.setRemoteCredentials(user.username, user.password);
						
						Intent intent;
						if (nextActivity == SessionState.STATE_ACTIVE) {
							intent = new Intent(LoginActivity.this,DeviceAddActivity.class);
							// Marks the intent with "login" set to 1 for DeviceAddActivity.
							intent.putExtra("login", 1);
						} else {
							intent = new Intent(LoginActivity.this,ConfigurationActivity.class);
						}
		    			startActivity(intent);
		    			finish();
		    			ani.applyDefaultTransition(LoginActivity.this);
					}
					else {
						DeviceManager devManager = new DeviceManager(LoginActivity.this);
						// On failure the DeviceManager login state is reset, because LoginThread
						// called login before the sync returned an error.
						devManager.logout();
					}
					break;
				default:
					break;
			}
		}
	};
	
	void initTitleBar() {
		titleLayout = (TitleLayoutFragment) getFragmentManager().findFragmentById(R.id.login_navigationbar);
		titleLayout.updateTitle(R.drawable.button_back_selector, -1, getString(R.string.Login));
		titleLayout.setTitleListener(new TitleLayoutFragment.TitleClickListener(){

			@Override
			public void onLeftClick() {
				Intent intent;
				// Uses the same rule as the result handler: STATE_ACTIVE leads to
				// DeviceAddActivity, and any other state leads to ConfigurationActivity.
				if (nextActivity == SessionState.STATE_ACTIVE) {
					intent = new Intent(LoginActivity.this,DeviceAddActivity.class);
					intent.putExtra("login", 1);
				} else {
					intent = new Intent(LoginActivity.this,ConfigurationActivity.class);
				}
				startActivity(intent);
				finish();
				new ActivityTransitions().applyBackTransition(LoginActivity.this);
			}

			@Override
			public void onRightClick() {
				
			}
			
		});
	}
	
	void showLoginFragment(String username, String password) {
		FragmentManager fMgr = getFragmentManager();
        FragmentTransaction transaction = fMgr.beginTransaction();
        // The fragment and its listener are created only on the first call. Later calls reuse that
        // fragment with its original username and password and ignore the new arguments.
        if (loginFragment == null) {
        	loginFragment = LoginRemoteFragment.newInstance(username, password);
        	loginFragment.setListener(new LoginRemoteFragment.LoginRemoteListener() {

				@Override
				public void onRegisterClick() {
					Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
					startActivity(intent);
					finish();
				}

				@Override
				public void onLoginClick(String username, String pwd) {
					InputValidator validator = new InputValidator();
					// Same identifier and password checks as ChangePswdActivity. The identifier
					// string also fills email and mobile.
					if (validator.isValidUsername(username) || validator.isValidEmail(username) || validator.isValidPhone(username)) {
						if (validator.isValidPassword(pwd)) {
							user.username = username;
							user.password = pwd;
							user.email = username;
							user.mobile = username;
							// LoginThread reads its credentials from the shared user object, so
							// the fields must be set before start.
							new LoginThread().start();
						} else {
							Toast.makeText(LoginActivity.this, getString(R.string.InvalidPassword), Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(LoginActivity.this, getString(R.string.InvalidUserName), Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onFindPasswordClick() {
					Intent intent = new Intent(LoginActivity.this,FindBackActivity.class);
					startActivity(intent);
					finish();
				}
			});
        }
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.login_fragment, loginFragment);
        transaction.commit();
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initTitleBar();
        
        setting = new SystemConfig(this);
        // The stored username fills username, email and mobile, as the login callback does for
        // typed input.
        user.username = setting.getRemoteUser();
        user.email=user.username;
        user.mobile=user.username;
        user.password = setting.getRemotePassword();

        resultMessages = new ResultMessages(this, getResources());
        showLoginFragment(user.username, user.password);
        // auto login is not started from here
        if (user.username.length() != 0 && user.password.length() != 0 && getIntent().getIntExtra("first", 0) != 1
                && setting.getAutoLogin() == 1) {
        	
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				Intent intent;
				// Same destination rule as the title-bar back button, but this path uses the
				// default transition instead of the back transition.
				if (nextActivity == SessionState.STATE_ACTIVE) {
					intent = new Intent(LoginActivity.this,DeviceAddActivity.class);
					intent.putExtra("login", 1);
				} else {
					intent = new Intent(LoginActivity.this,ConfigurationActivity.class);
				}
				startActivity(intent);
				finish();
				ani.applyDefaultTransition(LoginActivity.this);
				break;
		}
		return super.onKeyDown(keyCode, event);
	}
    
    class LoginThread extends Thread {
    	public void run() {
    		super.run();
			Message msg = new Message();
  			msg.what = 1;
  			handler.sendMessage(msg);
  			
  			DeviceManager devManager = new DeviceManager(LoginActivity.this);
  			// The code sent to the handler comes only from syncDevices; nothing from the login
  			// call is passed on.
  			devManager.login(user.username, user.password);
  			int retVal = devManager.syncDevices(user.username, user.password);
  			
  			Message msg2 = new Message();
  			msg2.what = 3;
  			msg2.arg1=retVal;
  			handler.sendMessage(msg2);

            // The hide message is sent after the result, so the dialog stays up until the result
            // branch has run.
            Message msg3 = new Message();
            msg3.what = 2;
            handler.sendMessage(msg3);
    	}
    }
}
