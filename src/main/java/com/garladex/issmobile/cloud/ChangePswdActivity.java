/*
 * Lets a user change the cloud account password. onCreate fills the username and old-password
 * fields from SystemConfig. onClick checks the four fields, copies the identifier into the shared
 * CloudUser and starts ChangePasswordThread. That thread calls NetApi.ChangePswd off the UI thread
 * and posts show-dialog, result and hide-dialog messages to handler, which handles them in that
 * order on the thread that built the activity. A non-negative result blanks the stored password,
 * logs out through DeviceManager, sets SessionState to idle and opens LoginActivity.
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
import com.garladex.issmobile.DeviceManager;
import com.garladex.issmobile.NetApi;
import com.garladex.issmobile.R;
import com.garladex.issmobile.SystemConfig;
import com.garladex.issmobile.TitleLayoutFragment;
import com.garladex.issmobile.adapter.ResultMessages;
import com.garladex.issmobile.configuration.ConfigurationActivity;

public class ChangePswdActivity extends Activity implements View.OnClickListener{

	private EditText etUser, etOldPswd, etNewPswd, etConfirmPswd;
	private Dialog dialog;
	private TitleLayoutFragment titleLayout;
	/**
	 * Message codes shared by ChangePasswordThread and handler, which switches on msg.what, so the
	 * three values must stay distinct.
	 */
	private final int showDialogMsg = 1;
	private final int hideDialogMsg = 2;
	private final int resultMsg = 3;
	ActivityTransitions ani = new ActivityTransitions();
	/**
	 * Filled by onClick before the thread starts, then read by the thread and by the result branch
	 * of handler; it is one object for the whole activity.
	 */
	private CloudUser user = new CloudUser();
	private ResultMessages resultMessages;
	private SystemConfig setting;
	private NetApi netApi = NetApi.getInstance();
	
	void initTitleBar() {
		titleLayout = (TitleLayoutFragment) getFragmentManager().findFragmentById(R.id.change_pswd_navigationbar);
		titleLayout.updateTitle(R.drawable.button_back_selector, -1, getString(R.string.ChangePassword));
		titleLayout.setTitleListener(new TitleLayoutFragment.TitleClickListener(){

			@Override
			public void onLeftClick() {
				// Starts ConfigurationActivity and finishes this screen instead of relying on the
				// back stack, the same as the back-key path in onKeyDown.
				startActivity(new Intent(ChangePswdActivity.this,ConfigurationActivity.class));
				finish();
				ani.applyBackTransition(ChangePswdActivity.this);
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
		case R.id.change_pswd_btn:
			String username = etUser.getText().toString(); 
			String oldPswd = etOldPswd.getText().toString(); 
			String newPswd = etNewPswd.getText().toString(); 
			String confirmPswd = etConfirmPswd.getText().toString();
			// The identifier passes if any one of the three checks accepts it. Which kind matched
			// is not kept, so the same string fills username, email and mobile below.
			if (validator.isValidUsername(username) || validator.isValidEmail(username) || validator.isValidPhone(username)) {
				if (validator.isValidPassword(oldPswd)) {
					if (validator.isValidPassword(newPswd)) {
						// The comparison is exact and case-sensitive, and it runs only after
						// newPswd has passed validation. For example, new "abc123" with confirm
						// "Abc123" shows TwoPasswordNotSame.
						if (confirmPswd.equals(newPswd)) {
							user.username = username;
							user.email = username;
							user.mobile = username;
							// password carries the old password, and the new one is passed to the
							// thread as a separate argument.
							user.password = oldPswd;
							new ChangePasswordThread(newPswd).start();
						} else {
							Toast.makeText(this, getString(R.string.TwoPasswordNotSame), Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(this, getString(R.string.InvalidPassword), Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(this, getString(R.string.InvalidPassword), Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this, getString(R.string.InvalidUserName), Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);
		initTitleBar();
		
		etUser = (EditText) findViewById(R.id.change_username_et);
		etOldPswd = (EditText) findViewById(R.id.change_old_pswd_et);
		etNewPswd = (EditText) findViewById(R.id.change_pswd_new_et);
		etConfirmPswd = (EditText) findViewById(R.id.change_pswd_confirm_et);
		
		findViewById(R.id.change_pswd_btn).setOnClickListener(this);
		resultMessages = new ResultMessages(this, getResources());
		setting = new SystemConfig(this);
		// After a successful change the stored password is set to "", so on a later visit the
		// old-password field starts empty.
		etUser.setText(setting.getRemoteUser());
		etOldPswd.setText(setting.getRemotePassword());
	}
	
	private class ChangePasswordThread extends Thread {
		private String password;
		public ChangePasswordThread(String password) {
			this.password = password;
		}
		public void run() {
			super.run();
			// All three messages go to the same handler and are handled in the order they were
			// sent, so the dialog appears before the result and is dismissed after it.
			handler.sendEmptyMessage(showDialogMsg);
			
			int retVal = netApi.ChangePswd(user, password);
			
			Message msg = new Message();
			msg.what = resultMsg;
			msg.arg1 = retVal;
			msg.obj = password;
			handler.sendMessage(msg);
			handler.sendEmptyMessage(hideDialogMsg);
		}
	}
	
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case showDialogMsg:
					LayoutInflater inflater = LayoutInflater.from(ChangePswdActivity.this);  
					View dialogView =inflater.inflate(R.layout.downloaddialog, null);    
					((TextView)dialogView.findViewById(R.id.updateText)).setText(R.string.nothing);
					AlertDialog.Builder builder=new AlertDialog.Builder(ChangePswdActivity.this);//创建对话框    
					builder.setView(dialogView);
					dialog = builder.create();
					dialog.show();
					// While the request is pending, a touch outside the dialog does not close it.
					dialog.setCanceledOnTouchOutside(false);
					break;
					
				case hideDialogMsg:
					dialog.setCanceledOnTouchOutside(true);
					dialog.dismiss();
					break;

				case resultMsg:
					resultMessages.showResult(msg.arg1);
					// Any non-negative code counts as success. A negative code only shows its
					// message and leaves the user on this screen.
					if (msg.arg1 >= 0) {
						// Keeps the username but clears the saved password, so the login screen
						// asks for the new one.
						setting.setRemoteCredentials(user.username, "");
						DeviceManager devMgr = new DeviceManager(ChangePswdActivity.this);
						devMgr.logoutAndClear(ChangePswdActivity.this);
						// LoginActivity reads SessionState once, when it is constructed, so
						// setting idle here sends its later navigation to ConfigurationActivity
						// rather than DeviceAddActivity.
						SessionState.getInstance().state = SessionState.STATE_IDLE;
						Intent intent = new Intent(ChangePswdActivity.this,LoginActivity.class);
						startActivity(intent);
						finish();
						ani.applyBackTransition(ChangePswdActivity.this);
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
			case KeyEvent.KEYCODE_BACK:
				// The hardware back key takes the same route as the title-bar back button.
				startActivity(new Intent(this,ConfigurationActivity.class));
				finish();
				ani.applyBackTransition(this);
				break;
		}
		return super.onKeyDown(keyCode, event);
	}
}
