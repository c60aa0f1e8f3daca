/*
 * Start-up screen that can ask for a local password, then syncs devices and moves on to the main
 * screen. onCreate builds both dialogs and reads the stored password. If that password is empty,
 * onCreate goes straight to DeviceSyncTask and the two alarm services; otherwise the password
 * dialog must be passed first. A wrong entry shows the error dialog, whose OK clears the field and
 * reopens the password dialog; this repeats until the entry matches or the user presses Cancel.
 * DeviceSyncTask syncs off the main thread, then starts MainActivity and finishes this activity.
 */
package com.garladex.issmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.garladex.issmobile.adapter.ResultMessages;
import com.garladex.issmobile.alarm.AlarmService;
import com.garladex.issmobile.alarm.AlarmServiceDaemon;
import com.garladex.issmobile.liveplay.MainActivity;

public class LoadingActivity extends Activity {
	private ResultMessages resultMessages;
	private NetApi netApi = NetApi.getInstance();
	private SystemConfig settings;
	private EditText passwordInput;
	private TextView passwordLabel;
	private AlertDialog passwordDialog;
	private AlertDialog errorDialog;
	private String password;
	
	private void createPasswordDialog() {
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		LayoutParams label_lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 3f);
		LayoutParams edit_lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1f);
		edit_lp.setMargins(10, 0, 10, 0);
		
		passwordLabel = new TextView(this);
		passwordLabel.setText(R.string.PasswordText);
		passwordLabel.setGravity(Gravity.CENTER);
		passwordLabel.setLayoutParams(label_lp);
		
		passwordInput = new EditText(this);
		passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		// Typing stops at 10 characters.
		passwordInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
		passwordInput.setHint(R.string.PasswordHint);
		passwordInput.setLayoutParams(edit_lp);
		
		layout.addView(passwordLabel, 0);
		layout.addView(passwordInput, 1);
		
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(R.string.InputPassword);
		dialogBuilder.setView(layout);
		dialogBuilder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String input_passwd = passwordInput.getText().toString();
				// An exact, case-sensitive match against the password read in onCreate, which is
				// assigned before this dialog can be shown.
				if(!input_passwd.equals(password)) {
					errorDialog.show();
				}
				else {
					DeviceSyncTask syncTask = new DeviceSyncTask();
					syncTask.execute();
					// Same start sequence as the no-password branch of onCreate: the sync task
					// first, then the alarm service and its daemon.
					startService(new Intent(LoadingActivity.this, AlarmService.class));
					startService(new Intent(LoadingActivity.this, AlarmServiceDaemon.class));
				}
			}
		});
		dialogBuilder.setNegativeButton(R.string.Cancel,new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel ends the whole process, not just this activity.
				System.exit(0);
			
			}
		});
		
		passwordDialog = dialogBuilder.create();
		passwordDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Returning false leaves every key to the dialog's normal handling.
				return false;
			}
		});
	
		passwordDialog.setCanceledOnTouchOutside(false);
		
	}
	
	private void createErrorDialog() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(R.string.HintTitle);
		dialogBuilder.setMessage(R.string.PasswordError);
		dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
		dialogBuilder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Empties the rejected entry so the next attempt starts blank.
				passwordInput.setText("");
				passwordDialog.show();
			}
		});
		
		errorDialog = dialogBuilder.create();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loading);
		
		DatabaseManager.getInstance().init(this);
		createPasswordDialog();
		createErrorDialog();
		
		settings = new SystemConfig(this);
		password = settings.getPassword();
		resultMessages = new ResultMessages(this, getResources());
		// A non-empty stored password means the prompt must be passed before any sync starts.
		if(password.length() != 0)
		{
			passwordDialog.show();
		}
		else {
			DeviceSyncTask syncTask = new DeviceSyncTask();
			syncTask.execute();
			this.startService(new Intent(this, AlarmService.class));
			this.startService(new Intent(this,AlarmServiceDaemon.class));
		}
	}
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false without calling super skips the Activity's default key handling, so keys
		// such as Back do not finish this screen while it waits.
		return false;
	}
	
    class DeviceSyncTask extends AsyncTask{

		public boolean isActive = true;
		/**
		 * Runs on the background thread. With auto-login on, it logs in and syncs with the stored
		 * remote credentials and returns the sync result; with auto-login off, nothing is synced
		 * and -1 is returned.
		 */
		protected Integer syncDevices(Object ...ps)
		{
			int rst = -1;
			if(settings.getAutoLogin() == 1)
			{
				String user = settings.getRemoteUser();
				String password = settings.getRemotePassword();
				DeviceManager mgr = new DeviceManager(LoadingActivity.this);
				mgr.login(user, password);
				rst = mgr.syncDevices(user, password);
			}
			// Keeps the loading screen up 2 seconds after a positive result or when auto-login is
			// off; a result of 0 or below with auto-login on returns at once.
			if(rst > 0 || settings.getAutoLogin() != 1){
				try{
					Thread.sleep(2000);
				}
				catch(InterruptedException e){
					e.printStackTrace();
				}
			}
			return rst;
		}
		/**
		 * Runs on the main thread after doInBackground. With auto-login on, a negative result is
		 * shown through ResultMessages, and -10053 also logs out and clears through DeviceManager;
		 * any other result, 0 included, shows the success toast. MainActivity is started and this
		 * activity finishes in every case.
		 */
		protected void onSyncResult(Integer result)
		{
			int rst = result.intValue();
			if(settings.getAutoLogin() == 1){
				if(rst < 0)
				{
					resultMessages.showResult(rst);
					if(rst == -10053)
					{
						DeviceManager mgr = new DeviceManager(LoadingActivity.this);
						mgr.logoutAndClear(LoadingActivity.this);
					}
				}
				else {
					Toast.makeText(LoadingActivity.this, LoadingActivity.this.getString(R.string.DeviceSyncSuccess), Toast.LENGTH_SHORT).show();
				}
			}
			Intent intent = new Intent(LoadingActivity.this, MainActivity.class);         
			LoadingActivity.this.startActivity(intent);
			LoadingActivity.this.finish();
		}
		
		protected void onSyncProgress(Integer ...p){
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			return syncDevices(params);
		}
		
		@Override
		protected void onPostExecute(Object result) {
			// doInBackground always returns the Integer from syncDevices, so this cast holds.
			onSyncResult((Integer)result);
		}

		@Override
		protected void onProgressUpdate(Object[] values) {
			onSyncProgress((Integer[]) values);
		}
	}
	

}
