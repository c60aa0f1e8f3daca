/*
 * Recovers a forgotten password in two steps: request an SMS code for the identifier, then send
 * that code with a new password. onClick checks the fields, fills the shared CloudUser and starts
 * GetAuthCodeThread or ResetPasswordThread. Each thread posts show-dialog, result and hide-dialog
 * messages to handler. A code-request result of exactly 0 starts a 60-second CountdownThread that
 * disables the get-code button and shows the remaining seconds. A non-negative reset result
 * returns to LoginActivity with the extra "first" set to 1.
 */
package com.garladex.issmobile.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garladex.issmobile.ActivityTransitions;
import com.garladex.issmobile.NetApi;
import com.garladex.issmobile.R;
import com.garladex.issmobile.TitleLayoutFragment;
import com.garladex.issmobile.adapter.ResultMessages;

public class FindBackActivity extends Activity implements View.OnClickListener {
	private TextView getCode;
	private EditText etUsername, etCode, etPswd, etConfirmPswd;
	private TitleLayoutFragment titleLayout;
	private Dialog dialog;
	/**
	 * Seven distinct what-codes used by the three worker threads and switched on in handler.
	 * Countdown codes and request codes share one handler.
	 */
	private final int msgDisableCode = 0;
	private final int msgCountdownTick = 1;
	private final int msgEnableCode = 2;
	private final int msgShowDialog = 3;
	private final int msgHideDialog = 4;
	private final int msgSmsResult = 5;
	private final int msgResetResult = 6;
	ActivityTransitions ani = new ActivityTransitions();
	private ResultMessages resultMessages;
	private NetApi netApi = NetApi.getInstance();
	/**
	 * Filled by onClick before a worker thread starts, and read by that thread while the network
	 * call runs.
	 */
	private CloudUser user = new CloudUser();
	
	void initTitleBar() {
		titleLayout = (TitleLayoutFragment) getFragmentManager().findFragmentById(R.id.findback__navigationbar);
		titleLayout.updateTitle(R.drawable.button_back_selector, -1, getString(R.string.ForgetPassword));
		titleLayout.setTitleListener(new TitleLayoutFragment.TitleClickListener(){

			@Override
			public void onLeftClick() {
				Intent intent = new Intent(FindBackActivity.this,LoginActivity.class);
				// LoginActivity's onCreate checks this extra; a value of 1 makes its auto-login
				// condition false.
				intent.putExtra("first",1);
				startActivity(intent);
				finish();
				ani.applyBackTransition(FindBackActivity.this);
			}

			@Override
			public void onRightClick() {
			}
			
		});
	}

	@Override
	public void onClick(View v) {
		InputValidator validator = new InputValidator();
		switch (v.getId()) {
			case R.id.find_bn_getcode:
				String username = etUsername.getText().toString(); 
				// For a code request only emptiness is checked; the identifier format is not
				// validated here.
				if (username.length() == 0) {
					Toast.makeText(this, getString(R.string.InvalidUserName), Toast.LENGTH_SHORT).show();
				} else {
					user.username = username;
					user.email = username;
					user.mobile = username;
					// The object is shared with the reset path, which stores the new password in
					// it. Clearing it stops a password from an earlier save attempt from being
					// carried into this request.
					user.password = "";
					new GetAuthCodeThread().start();
				}
				break;
			case R.id.find_bn_save:
				String resetUsername = etUsername.getText().toString(); 
				// Checks run in order: username, code, new password, confirmation. The first
				// failure shows its toast, and break leaves the switch, so no thread starts.
				if (resetUsername.length() == 0) {
					Toast.makeText(this, getString(R.string.InvalidUserName), Toast.LENGTH_SHORT).show();
					break;
				}
				
				String authCode = etCode.getText().toString(); 
				if (authCode.length() == 0) {
					Toast.makeText(this, getString(R.string.InvalidAuthCode), Toast.LENGTH_SHORT).show();
					break;
				}
				
				String newPswd = etPswd.getText().toString(); 
				// An empty password is rejected before isValidPassword is called, whatever the
				// validator would say about it.
				if (newPswd.length() == 0 || !validator.isValidPassword(newPswd)) {
					Toast.makeText(this, getString(R.string.InvalidPassword), Toast.LENGTH_SHORT).show();
					break;
				}
				
				String confirmPswd = etConfirmPswd.getText().toString();
				if (confirmPswd.equals(newPswd)) {
					//ask to reset password
					user.username = resetUsername;
					user.email = resetUsername;
					user.mobile = resetUsername;
					// Here password is the new password, unlike ChangePswdActivity, where it holds
					// the old one. The auth code is passed to the thread separately.
					user.password = newPswd;
					new ResetPasswordThread(authCode).start();
				} else {
					Toast.makeText(this, getString(R.string.TwoPasswordNotSame), Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_findback);
		initTitleBar();
		findViewById(R.id.find_bn_getcode).setOnClickListener(this);
		findViewById(R.id.find_bn_save).setOnClickListener(this);
		// The same view is registered as a click source above. Its text is replaced by the
		// countdown digits and later restored to GetAuthCode.
		getCode = (TextView) findViewById(R.id.find_bn_getcode);
		resultMessages = new ResultMessages(this, getResources());
		
		etUsername = (EditText) findViewById(R.id.find_username_et);
		etCode = (EditText) findViewById(R.id.find_code_et);
		etPswd = (EditText) findViewById(R.id.find_pswd_et);
		etConfirmPswd = (EditText) findViewById(R.id.find_pswd_confirm_et);
	}

	private class GetAuthCodeThread extends Thread {
		public void run() {
			super.run();
			handler.sendEmptyMessage(msgShowDialog);
			
			// The request's return code is sent to handler as arg1 without being read here.
			int retVal = netApi.GetSmsPswd(user);
			
			Message msg = new Message();
			msg.what = msgSmsResult;
			msg.arg1 = retVal;
			handler.sendMessage(msg);
			handler.sendEmptyMessage(msgHideDialog);
		}
	}
	
	private class ResetPasswordThread extends Thread {
		private String authCode;
		public ResetPasswordThread(String authCode) {
			this.authCode = authCode;
		}
		public void run() {
			super.run();
			handler.sendEmptyMessage(msgShowDialog);
			
			int retVal = netApi.ResetPswd(user, authCode);
			
			Message msg = new Message();
			msg.what = msgResetResult;
			msg.arg1 = retVal;
			handler.sendMessage(msg);
			handler.sendEmptyMessage(msgHideDialog);
		}
	}
	
	private class CountdownThread extends Thread {
		private int remainingSeconds;
		
		public CountdownThread(int seconds) {
			this.remainingSeconds = seconds;
		}
		
		public void run() {
			super.run();
			handler.sendEmptyMessage(msgDisableCode);
			// Counts down from the given seconds to 1. With 60 it posts ticks 60, 59, and so on
			// down to 1, one second apart, then re-enables the button after about 60 seconds.
			for (int i = remainingSeconds; i > 0; i--) {
				Message msg = new Message();
    			msg.what = msgCountdownTick;
    			msg.arg1 = i;
    			handler.sendMessage(msg);
				try {
					// An interrupted sleep is printed, and the loop goes on to the next tick.
					sleep(1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			handler.sendEmptyMessage(msgEnableCode);
		}
	}
	
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// While disabled, the button cannot start another code request during the countdown.
			case msgDisableCode:
				getCode.setEnabled(false);
				break;
			case msgCountdownTick:
				getCode.setText(String.valueOf(msg.arg1));
				break;
			case msgEnableCode:
				getCode.setEnabled(true);
				getCode.setText(R.string.GetAuthCode);
				break;
			case msgShowDialog:
				LayoutInflater inflater = LayoutInflater.from(FindBackActivity.this);  
				View dialogView =inflater.inflate(R.layout.downloaddialog, null);    
				((TextView)dialogView.findViewById(R.id.updateText)).setText(R.string.nothing);
				AlertDialog.Builder builder=new AlertDialog.Builder(FindBackActivity.this);//创建对话框    
				builder.setView(dialogView);
				dialog = builder.create();
				dialog.show();
				dialog.setCanceledOnTouchOutside(false);
				break;
				
			case msgHideDialog:
				dialog.setCanceledOnTouchOutside(true);
				dialog.dismiss();
				break;

			case msgSmsResult:
				resultMessages.showResult(msg.arg1);
				// Only exactly 0 starts the countdown. The reset branch below instead treats any
				// non-negative code as success.
				if (msg.arg1 == 0) {
					new CountdownThread(60).start();
				}
				break;
			case msgResetResult:
				resultMessages.showResult(msg.arg1);
				if (msg.arg1 >= 0) {
					Intent intent = new Intent(FindBackActivity.this,LoginActivity.class);
					// Same "first" flag as the back paths, so returning after a reset does not
					// meet LoginActivity's auto-login condition.
					intent.putExtra("first",1);
	    			startActivity(intent);
	    			finish();
	    			ani.applyBackTransition(FindBackActivity.this);
				}
				break;
			default:
				
				break;
			}
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			// The hardware back key takes the same route as the title-bar back button, including
			// the "first" extra.
			case KeyEvent.KEYCODE_BACK:
				Intent intent = new Intent(this,LoginActivity.class);
				intent.putExtra("first",1);
				startActivity(intent);
				finish();
				ani.applyBackTransition(FindBackActivity.this);
				break;
		}
		return super.onKeyDown(keyCode, event);
	}
}
