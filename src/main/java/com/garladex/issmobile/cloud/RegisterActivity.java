/*
 * Runs a registration form that checks each field as it loses focus, and checks them all again in
 * a fixed order when the register button is pressed. Valid input is copied into a shared
 * CloudUser, then a worker thread calls NetApi to request an SMS authentication code or to
 * register with that code. Worker threads never touch views; they post what-coded messages to
 * messageHandler, which shows and hides a progress dialog and reports results through
 * ResultMessages. After a successful code request it runs a 60-step countdown on the code button.
 * A successful registration, the title bar's left button and the back key all return to
 * LoginActivity.
 */
package com.garladex.issmobile.cloud;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Patterns;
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

import java.util.regex.Pattern;

public class RegisterActivity extends Activity implements View.OnClickListener {
	/**
	 * Current progress dialog, created on MSG_SHOW_PROGRESS and dismissed on MSG_HIDE_PROGRESS; it
	 * is null until the first request is sent.
	 */
	private Dialog progressDialog;
	private TitleLayoutFragment titleFragment; 
	
	private EditText usernameEdit, 
					 passwordEdit, 
					 confirmPasswordEdit, 
					 phoneEdit, 
					 emailEdit, 
					 codeEdit;
	/**
	 * One listener instance is shared by all five validated fields and tells them apart by view
	 * id.
	 */
	private FocusValidationListener focusListener;
	private TextView codeButton;
	private ResultMessages statusHelper;

	/**
	 * Message codes for messageHandler; each value must stay distinct because handleMessage
	 * switches on msg.what.
	 */
	private final int MSG_DISABLE_BUTTON   = 0;
	private final int MSG_COUNTDOWN_TICK   = 1;
	private final int MSG_ENABLE_BUTTON    = 2;
	private final int MSG_SHOW_PROGRESS    = 3;
	private final int MSG_HIDE_PROGRESS    = 4;
	private final int MSG_SMS_RESULT       = 5;
	private final int MSG_REGISTER_RESULT  = 6;
	ActivityTransitions loginNavigator = new ActivityTransitions();
	/**
	 * Filled by collectUserInput on the UI thread and read by the worker threads when they call
	 * NetApi, so it must be filled before a thread is started.
	 */
	private CloudUser cloudUser = new CloudUser();
	private NetApi netApi = NetApi.getInstance();
	
	/**
	 * Prefills the phone field from the number the telephony service reports, leaving the field
	 * unchanged when it reports none.
	 */
	private void fillPhoneNumber() {
		TelephonyManager tm = 
				(TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (tm.getLine1Number() != null) {
			phoneEdit.setText(tm.getLine1Number());
		}
	}
	
	void initTitleBar() {
		// get navigation bar fragment
		titleFragment = (TitleLayoutFragment) getFragmentManager().
				findFragmentById(R.id.regirster_navigationbar);
		titleFragment.updateTitle(R.drawable.button_back_selector, -1, getString(R.string.Register));
		titleFragment.setTitleListener(new TitleLayoutFragment.TitleClickListener() {
			
			@Override
			public void onRightClick() { }
			
			@Override
			public void onLeftClick() {
				// Returning to login passes the extra "first" = 1, as the back key and a
				// successful registration also do.
				Intent i = new Intent(RegisterActivity.this,
						LoginActivity.class);
				i.putExtra("first", 1);
				startActivity(i);
				finish();
				loginNavigator.applyBackTransition(RegisterActivity.this);
			}
		});
	}
	
	/**
	 * Scans the device accounts and puts the first name that matches the standard email pattern
	 * into the email field; if none match, the field stays as it is.
	 */
	void fillEmailAddress() {
	    Pattern emailPattern = Patterns.EMAIL_ADDRESS;
	    Account[] accounts = AccountManager.get(this).getAccounts();
	    for (Account account : accounts) {
	        if (emailPattern.matcher(account.name).matches()) {
	            emailEdit.setText(account.name);
	            break;
	        }
	    }
	}	
	
	/**
	 * Copies the current username, password, phone and email text into cloudUser; the confirm and
	 * code fields are not copied.
	 */
	void collectUserInput() {
		String username = usernameEdit.getText().toString();
		String password = passwordEdit.getText().toString();
		String phone    = phoneEdit.getText().toString();
		String email    = emailEdit.getText().toString();
		cloudUser.username = username;
		cloudUser.password = password;
		cloudUser.mobile   = phone;
		cloudUser.email    = email;
	}

	/*
	 * onClick Event
	 */
	@Override
	public void onClick(View v) {
		InputValidator validator = new InputValidator();
		switch(v.getId()) {
		case R.id.register_bn_register:
			String username = usernameEdit.getText().toString();
			String password = passwordEdit.getText().toString();
			String confirmPassword = confirmPasswordEdit.getText().toString();
			String phone    = phoneEdit.getText().toString();
			String email    = emailEdit.getText().toString();
			String authcode = codeEdit.getText().toString();
			// Checks run in this order, and the first failure shows its toast and leaves the
			// switch, so each press shows at most one message. For example, a username of "ab_12"
			// has five characters, below the 6 to 32 range of letters, digits, underscore and
			// hyphen, so no later check runs.
			if (!validator.isValidUsername(username)) {
				Toast.makeText(this,
						       getString(R.string.InvalidUserName),
						       Toast.LENGTH_SHORT).
						       show();
				break;
			}
			if (!validator.isValidPassword(password)) {
				Toast.makeText(this, 
						       getString(R.string.InvalidPassword),
						       Toast.LENGTH_SHORT).
						       show();
				break;
			}
			if (!confirmPassword.equals(password)) {
				Toast.makeText(this, 
						       getString(R.string.TwoPasswordNotSame),
						       Toast.LENGTH_SHORT).
						       show();
				break;
			}
			if (!validator.isValidPhone(phone)) {
				Toast.makeText(this, 
						       getString(R.string.InvalidPhone), 
						       Toast.LENGTH_SHORT).
						       show();
				break;
			}
			// The auth code is only checked for being non-empty; any other text is sent as typed.
			if (authcode.length() == 0) {
				Toast.makeText(this,
						       getString(R.string.InvalidAuthCode),
						       Toast.LENGTH_SHORT).
						       show();
				break;
			}
			if (!validator.isValidEmail(email)) {
				Toast.makeText(this,
						       getString(R.string.InvalidEmail),
						       Toast.LENGTH_SHORT).
						       show();
				break;
			}
			// cloudUser is filled before the thread starts so the thread reads this press's
			// values; the code travels separately as the thread's constructor argument.
			collectUserInput();
			new RegisterThread(authcode).start();
			break;
		case R.id.register_code_tv:
			// Requesting a code needs only a valid phone number; the other fields are copied too
			// but are not validated here.
			if (!validator.isValidPhone(phoneEdit.getText().toString())) {
				Toast.makeText(this, 
						       getString(R.string.InvalidPhone), 
						       Toast.LENGTH_SHORT).
						       show();
				break;
			}
			collectUserInput();
			new SmsCodeThread().start();
			break;
		}
	}
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		initTitleBar();
		usernameEdit        = (EditText)findViewById(R.id.register_username_et);
		passwordEdit        = (EditText)findViewById(R.id.register_pswd_et);
		confirmPasswordEdit = (EditText)findViewById(R.id.register_pswd_confirm_et);
		phoneEdit           = (EditText)findViewById(R.id.register_phone_et);
		emailEdit           = (EditText)findViewById(R.id.register_email_et);
		codeEdit            = (EditText)findViewById(R.id.register_code_et);
		codeButton          = (TextView)findViewById(R.id.register_code_tv);
		codeButton.setOnClickListener(this);
		
		// focus listener for validation
		focusListener = new FocusValidationListener();
		usernameEdit.setOnFocusChangeListener(focusListener);
		passwordEdit.setOnFocusChangeListener(focusListener);
		confirmPasswordEdit.setOnFocusChangeListener(focusListener);
		phoneEdit.setOnFocusChangeListener(focusListener);
		emailEdit.setOnFocusChangeListener(focusListener);
		
		findViewById(R.id.register_bn_register).setOnClickListener(this);
		fillEmailAddress();
		fillPhoneNumber();
        statusHelper = new ResultMessages(this, this.getResources());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back goes to LoginActivity and finishes this screen; other keys fall through to the
		// default handling.
		case KeyEvent.KEYCODE_BACK:
			Intent i = new Intent(this, LoginActivity.class);
			i.putExtra("first", 1);
			startActivity(i);
			finish();
			loginNavigator.applyBackTransition(this);
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Requests an SMS code off the UI thread. It posts show-progress, then the result, then
	 * hide-progress, and the handler processes them in that order, so the dialog closes after the
	 * result is reported.
	 */
	private class SmsCodeThread extends Thread {

		@Override
		public void run() {
			super.run();
			messageHandler.sendEmptyMessage(MSG_SHOW_PROGRESS);
			int ret = netApi.GetSmsReg(cloudUser);
			Message msg = new Message();
			msg.what = MSG_SMS_RESULT;
			msg.arg1 = ret;
			messageHandler.sendMessage(msg);
			messageHandler.sendEmptyMessage(MSG_HIDE_PROGRESS);
		}
	}
	
	private class RegisterThread extends Thread {
		private String authCode;
		
		public RegisterThread(String authcode) {
			this.authCode = authcode;
		}
		
		@Override
		public void run() {
			super.run();
			messageHandler.sendEmptyMessage(MSG_SHOW_PROGRESS);
			// NetApi's return code goes in arg1; messageHandler treats values of zero or more as
			// success.
			int ret = netApi.UserReg(cloudUser, this.authCode);
			Message msg = new Message();
			msg.what = MSG_REGISTER_RESULT;
			msg.arg1 = ret;
			messageHandler.sendMessage(msg);
			messageHandler.sendEmptyMessage(MSG_HIDE_PROGRESS);
		}
	}
	
	/**
	 * Validates a field only when it loses focus, using the same rules as the register button, and
	 * shows a toast on failure without blocking anything.
	 */
	class FocusValidationListener implements View.OnFocusChangeListener {
		InputValidator validator = new InputValidator();
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (!hasFocus) {
				switch (v.getId()) {
				case R.id.register_username_et:
					String username = usernameEdit.getText().toString();
					if (!validator.isValidUsername(username)) {
						Toast.makeText(RegisterActivity.this,
		   		  					   RegisterActivity.this.getString(R.string.InvalidUserName),
		   		  					   Toast.LENGTH_SHORT).
		   		  					   show();
					}
					break;
				case R.id.register_pswd_et: 
					String password = passwordEdit.getText().toString();
					if (!validator.isValidPassword(password)) {
						Toast.makeText(RegisterActivity.this,
		   		  					   RegisterActivity.this.getString(R.string.InvalidPassword),
		   		  					   Toast.LENGTH_SHORT).
		   		  					   show();
					}
					break;
				case R.id.register_pswd_confirm_et: 
					String confirm = confirmPasswordEdit.getText().toString();
					// Compares against the password field's current text, so a later edit to the
					// password is not rechecked until this field loses focus again or register is
					// pressed.
					if (!confirm.equals(passwordEdit.getText().toString())) {
						Toast.makeText(RegisterActivity.this,
		   		  					   RegisterActivity.this.getString(R.string.TwoPasswordNotSame),
		   		  					   Toast.LENGTH_SHORT).
		   		  					   show();
					}
					break;
				case R.id.register_phone_et: 
					String phone = phoneEdit.getText().toString();
					if (!validator.isValidPhone(phone)) {
						Toast.makeText(RegisterActivity.this,
		   		  					   RegisterActivity.this.getString(R.string.InvalidPhone),
		   		  					   Toast.LENGTH_SHORT).
		   		  					   show();
					}
					break;
				case R.id.register_email_et: 
					String email = emailEdit.getText().toString();
					if (!validator.isValidEmail(email)) {
						Toast.makeText(RegisterActivity.this,
		   		  					   RegisterActivity.this.getString(R.string.InvalidEmail),
		   		  					   Toast.LENGTH_SHORT).
		   		  					   show();
					}
					break;
				}
			}
		}
		
	}
	
	/**
	 * Created on the main thread along with the activity, so every message, including those sent
	 * from the worker threads, is handled on the UI thread, where views may be changed.
	 */
	private Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_DISABLE_BUTTON:
				codeButton.setEnabled(false);
				break;
			case MSG_COUNTDOWN_TICK:
				codeButton.setText(String.valueOf(msg.arg1));
				break;
			case MSG_ENABLE_BUTTON:
				codeButton.setEnabled(true);
				// Restores the label after the countdown ends so the user can ask for a new code.
				codeButton.setText(R.string.GetAuthCode);
				break;
			case MSG_SHOW_PROGRESS:
				LayoutInflater inflater = LayoutInflater.from(RegisterActivity.this); 
			    View dialogView = inflater.inflate(R.layout.downloaddialog, null);
			    TextView text = (TextView)dialogView.findViewById(R.id.updateText);
			    text.setText(R.string.nothing);
			    AlertDialog.Builder builder =new AlertDialog.Builder(RegisterActivity.this);
			    builder.setView(dialogView); 
			    // A dialog still open for an earlier request is closed, so none is left behind.
			    if (progressDialog != null) progressDialog.dismiss();
			    progressDialog = builder.create();
			    progressDialog.show();
			    progressDialog.setCanceledOnTouchOutside (false);
				break;
			case MSG_HIDE_PROGRESS:
				progressDialog.setCanceledOnTouchOutside (true);
				progressDialog.dismiss();
				break;
			case MSG_SMS_RESULT:
				statusHelper.showResult(msg.arg1);
				// Only a non-negative result starts the 60-second countdown that locks the code
				// button; a negative one is just reported.
				if (msg.arg1 >= 0) {
					new CountdownThread(60).start();
				}
				break;
			case MSG_REGISTER_RESULT:
				statusHelper.showResult(msg.arg1);
				// On a non-negative result the user is sent back to login and this activity
				// finishes; otherwise the form stays open for another try.
				if (msg.arg1 >= 0) {
					Intent intent = new Intent(RegisterActivity.this,
							LoginActivity.class);
					intent.putExtra("first", 1);
					startActivity(intent);
					finish();
					loginNavigator.applyBackTransition(RegisterActivity.this);
				}
				break;
			}
		}
	};
		
	/*
	 * Countdown from the given number of seconds
	 */
	private class CountdownThread extends Thread {
		private int secondsLeft;
		
		public CountdownThread(int count) {
			this.secondsLeft = count;
		}
		
		@Override
		public void run() {
			super.run();
			messageHandler.sendEmptyMessage(MSG_DISABLE_BUTTON);
			// Sends one tick before each decrement. Starting at 60 it posts 60 down to 1 and
			// sleeps about a second after each, then re-enables the button, so the lock lasts
			// roughly 60 seconds.
			while (secondsLeft > 0) {
				Message msg = new Message();
				msg.what = MSG_COUNTDOWN_TICK;
				msg.arg1 = secondsLeft;
				messageHandler.sendMessage(msg);
				secondsLeft--;
				// An interrupted sleep is only logged; the loop keeps counting, so the countdown
				// still finishes.
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			messageHandler.sendEmptyMessage(MSG_ENABLE_BUTTON);
		}
	}
}
