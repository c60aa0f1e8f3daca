/*
 * Changes the cloud password from the settings' account group, where flat position 6 is the change
 * row once group 4 is expanded, and exercises the change form's checks. A successful change clears
 * auto-login and the account's stored devices, then reopens login with the user name kept. A wrong
 * old password leaves the saved login and the old password working.
 */
package com.garladex.issmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ExpandableListView;

import com.garladex.issmobile.cloud.ChangePswdActivity;
import com.garladex.issmobile.cloud.LoginActivity;
import com.garladex.issmobile.configuration.ConfigurationActivity;

import org.junit.Test;

/** J49: change the cloud password (logs out, back to login); the change form's checks. */
public class CloudPasswordTest extends SettingsCase {

	@Test
	public void changePasswordLogsOutAndOpensLogin() throws Exception {
		// Uses a fresh account, so the change cannot disturb the t1cloud login that other tests
		// sign in with on the shared service.
		String[] account = newAccount();
		SystemConfig config = savedLogin(account[0], account[2]);
		storeDevice("Cloud NVR", 4, "192.168.1.10", 5000, account[0], account[2], 1, "SIMQR0003");

		ExpandableListView l = list(start(ConfigurationActivity.class));
		tap(l, 4);
		tap(l, 6);
		ChangePswdActivity change = next(ChangePswdActivity.class);
		assertEquals(account[0], text(change, R.id.change_username_et));
		assertEquals(account[2], text(change, R.id.change_old_pswd_et));
		type(change, R.id.change_pswd_new_et, "changed_3");
		type(change, R.id.change_pswd_confirm_et, "changed_3");
		submit(change, R.id.change_pswd_btn);
		LoginActivity login = next(LoginActivity.class);
		assertEquals(account[0], text(login, R.id.login_user));
		assertEquals("", text(login, R.id.login_password));
		assertEquals(0, config.getAutoLogin());
		assertEquals(0, devices(4).size());
		assertEquals(0, cloudLogin(account[0], "changed_3"));
	}

	@Test
	public void changeFormChecksAndAWrongOldPassword() throws Exception {
		SystemConfig config = savedLogin("t1cloud", "t1pass_01");
		ChangePswdActivity change = start(ChangePswdActivity.class);
		// Empties the old password filled in from the saved login, so the check on it is reached
		// before the check that the new passwords match.
		type(change, R.id.change_old_pswd_et, "");
		assertChecks(change, R.id.change_pswd_btn, new String[][] { { "change_username_et", "t1", "Invalid user name" },
				{ "change_username_et", "t1cloud", "Invalid password" },
				{ "change_old_pswd_et", "wrong_pw1", "Invalid password" },
				{ "change_pswd_new_et", "changed_3", "The passwords do not match" } });
		type(change, R.id.change_pswd_confirm_et, "changed_3");
		// The form now passes every local check, so this refusal comes from the service for the
		// wrong old password.
		assertRefused(change, R.id.change_pswd_btn, "Operation failed (-10053)");
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(1, config.getAutoLogin());
		assertEquals(0, cloudLogin("t1cloud", "t1pass_01"));
	}
}
