/*
 * Shows a login form with user and password fields and three buttons, and hands each button press
 * to a caller-supplied LoginRemoteListener instead of acting on it. newInstance stores optional
 * starting credentials in the arguments Bundle. onCreateView inflates the layout, routes the
 * buttons to onClick and copies those values into the fields. The listener is supplied through
 * setListener; while it is null, button presses do nothing.
 */
package com.garladex.issmobile.cloud;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.garladex.issmobile.R;

public class LoginRemoteFragment extends Fragment implements View.OnClickListener {
	private final String tag = "LoginRemoteFragment";
	private View rootView;
	private LoginRemoteListener listener;
	private Activity activity;
	private EditText userEdit, passwordEdit;
	
	/**
	 * The keys "user" and "pswd" must match the ones read back in onCreateView. Either value may
	 * be null, and that field is then left as inflated.
	 */
	public static LoginRemoteFragment newInstance(String user, String password) {
		LoginRemoteFragment fragment = new LoginRemoteFragment();
		Bundle args = new Bundle();
		args.putString("user", user);
		args.putString("pswd", password);
		fragment.setArguments(args);
		return fragment;
	}
	
	public void setListener(LoginRemoteListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public void onClick(View view) {
		// Dispatches by button id. Only the login button reads the fields, passing their current
		// text, which may be empty, to the listener.
		switch (view.getId()) {
		case R.id.login_bn_login:
			if (listener != null) {
				String user = userEdit.getText().toString();
				String pswd = passwordEdit.getText().toString();
				listener.onLoginClick(user, pswd);
			}
			break;
		case R.id.login_bn_reg:
			if (listener != null) {
				listener.onRegisterClick();
			}
			break;
		case R.id.login_bn_find:
			if (listener != null) {
				listener.onFindPasswordClick();
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		activity = getActivity();
		rootView = inflater.inflate(R.layout.fragment_login_remote, container, false);
		userEdit = (EditText)rootView.findViewById(R.id.login_user);
		passwordEdit = (EditText)rootView.findViewById(R.id.login_password);
		rootView.findViewById(R.id.login_bn_login).setOnClickListener(this);
		rootView.findViewById(R.id.login_bn_reg).setOnClickListener(this);
		rootView.findViewById(R.id.login_bn_find).setOnClickListener(this);
		
		// fill user and password if available
		Bundle args = getArguments();
		if (args != null) {
			// Each value is filled only if present, so passing null for one credential still
			// prefills the other.
			if (args.getString("user") != null) {
				userEdit.setText(args.getString("user"));
			}
			if (args.getString("pswd") != null) {
				passwordEdit.setText(args.getString("pswd"));
			}
		}
		return rootView;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	public interface LoginRemoteListener {
		public void onRegisterClick();
		public void onLoginClick(String name, String password);
		public void onFindPasswordClick();
	}
}
