/*
 * Registers a cloud account and resets a forgotten password, each with the code texted to the
 * phone, and walks both forms through their checks. assertCountdown expects the code button
 * disabled and showing a seconds count from 55 to 60, the state after a code request is accepted.
 * The forms are filled one field at a time, so each toast names the next check in the form's
 * order. Once all local checks pass, the forms meet the service's refusal, shown as its error
 * code.
 */
package com.garladex.issmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.garladex.issmobile.cloud.FindBackActivity;
import com.garladex.issmobile.cloud.LoginActivity;
import com.garladex.issmobile.cloud.RegisterActivity;

import org.junit.Test;

/** J47 register with an SMS code, J48 reset a forgotten password; the forms' checks in order. */
public class CloudRegisterTest extends SettingsCase {

	/**
	 * The 55 to 60 window allows a few seconds of countdown to pass between the request and this
	 * read.
	 */
	private void assertCountdown(Activity a, int button) {
		TextView code = (TextView) a.findViewById(button);
		assertFalse(code.isEnabled());
		int left = Integer.parseInt(code.getText().toString());
		assertTrue(left <= 60 && left >= 55);
	}

	@Test
	public void registerWithTheSmsCodeThenBackToLogin() throws Exception {
		click(start(LoginActivity.class), R.id.login_bn_reg);
		RegisterActivity reg = next(RegisterActivity.class);
		// A unique user name and phone number, so the registration cannot clash with accounts made
		// by earlier tests on the shared service.
		String[] n = unique();
		type(reg, R.id.register_phone_et, n[1]);
		submit(reg, R.id.register_code_tv);
		assertCountdown(reg, R.id.register_code_tv);
		type(reg, R.id.register_username_et, n[0]);
		type(reg, R.id.register_pswd_et, "reg_pw01");
		type(reg, R.id.register_pswd_confirm_et, "reg_pw01");
		type(reg, R.id.register_email_et, n[0] + "@example.com");
		type(reg, R.id.register_code_et, smsCode(n[1]));
		submit(reg, R.id.register_bn_register);
		LoginActivity login = next(LoginActivity.class);
		assertNotNull(login);
		// After a registration the login screen is opened with the first extra set to 1.
		assertEquals(1, login.getIntent().getIntExtra("first", 0));
		assertEquals(0, cloudLogin(n[0], "reg_pw01"));
	}

	@Test
	public void registerFormChecksInOrderAndTheServersRefusal() throws Exception {
		RegisterActivity reg = start(RegisterActivity.class);
		click(reg, R.id.register_code_tv);
		assertEquals("Invalid phone number", toast());
		String[] n = unique();
		// The first row holds only the expected toast: the empty form is submitted as it stands.
		assertChecks(reg, R.id.register_bn_register, new String[][] { { "Invalid user name" },
				{ "register_username_et", n[0], "Invalid password" },
				{ "register_pswd_et", "reg_pw01", "The passwords do not match" },
				{ "register_pswd_confirm_et", "reg_pw01", "Invalid phone number" },
				{ "register_phone_et", n[1], "Enter the verification code" },
				{ "register_code_et", "123456", "Invalid email address" } });
		// The earlier code request was refused for the phone number, so no countdown started and
		// the button is still enabled.
		assertTrue(((TextView) reg.findViewById(R.id.register_code_tv)).isEnabled());
		type(reg, R.id.register_email_et, "x@example.com");
		type(reg, R.id.register_code_et, "00000");
		assertRefused(reg, R.id.register_bn_register, "Operation failed (-10051)");
		// The refused registration leaves no account behind: logging in with that name fails with
		// the same code as a wrong login.
		assertEquals(-10053, cloudLogin(n[0], "reg_pw01"));
	}

	@Test
	public void resetAForgottenPasswordWithTheSmsCode() throws Exception {
		String[] account = newAccount();
		click(start(LoginActivity.class), R.id.login_bn_find);
		FindBackActivity find = next(FindBackActivity.class);
		type(find, R.id.find_username_et, account[0]);
		submit(find, R.id.find_bn_getcode);
		assertCountdown(find, R.id.find_bn_getcode);
		type(find, R.id.find_code_et, smsCode(account[1]));
		type(find, R.id.find_pswd_et, "new_pw02");
		type(find, R.id.find_pswd_confirm_et, "new_pw02");
		submit(find, R.id.find_bn_save);
		assertNotNull(next(LoginActivity.class));
		assertEquals(0, cloudLogin(account[0], "new_pw02"));
		assertEquals(-10053, cloudLogin(account[0], account[2]));
	}

	@Test
	public void resetFormChecksInOrderAndAnUnknownUser() throws Exception {
		FindBackActivity find = start(FindBackActivity.class);
		click(find, R.id.find_bn_getcode);
		assertEquals("Invalid user name", toast());
		assertChecks(find, R.id.find_bn_save, new String[][] { { "Invalid user name" },
				{ "find_username_et", "t1nobody_x", "Enter the verification code" },
				{ "find_code_et", "123456", "Invalid password" }, { "find_pswd_et", "new pw", "Invalid password" },
				{ "find_pswd_et", "new_pw02", "The passwords do not match" } });
		// A code request for an unknown user is refused, and the button returns to its label
		// instead of counting down.
		assertRefused(find, R.id.find_bn_getcode, "Operation failed (-10054)");
		TextView code = (TextView) find.findViewById(R.id.find_bn_getcode);
		assertTrue(code.isEnabled());
		assertEquals("Get code", code.getText().toString());
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
