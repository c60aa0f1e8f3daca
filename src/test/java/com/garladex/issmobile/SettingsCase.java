package com.garladex.issmobile;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.garladex.issmobile.cloud.CloudUser;
import com.garladex.issmobile.configuration.ConfigurationActivity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Steps of the settings and cloud-account screens (J36-J39, J46-J50): the settings list's rows as the user taps
 * them, typing into a form, and the SMS codes the stand-in writes to $NETAPI_SMS_FILE.
 */
public abstract class SettingsCase extends AppTestCase {
	private static int serial;

	protected ExpandableListView list(ConfigurationActivity a) {
		return (ExpandableListView) a.findViewById(R.id.configuration_expandablelistview);
	}

	/** The row at a flat position of the list (groups and expanded children), laid out as on screen. */
	protected View row(ExpandableListView l, int flat) {
		l.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		l.layout(0, 0, 480, 1600);
		return l.getChildAt(flat - l.getFirstVisiblePosition());
	}

	/** A tap on the row at a flat position. */
	protected void tap(ExpandableListView l, int flat) {
		l.performItemClick(row(l, flat), flat, l.getItemIdAtPosition(flat));
		idle();
	}

	protected void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	protected String text(Activity a, int id) {
		return ((android.widget.TextView) a.findViewById(id)).getText().toString();
	}

	/** The newest SMS code the stand-in sent to this user or phone. */
	protected String smsCode(String to) throws Exception {
		List<String> lines = Files.readAllLines(Paths.get(System.getenv("NETAPI_SMS_FILE")));
		String code = null;
		for (String s : lines) if (s.startsWith("SMS to " + to + ":")) code = s.substring(s.length() - 6);
		return code;
	}

	/** A name no other test uses: {user, phone}. */
	protected static String[] unique() {
		String n = String.format("%08d", (System.currentTimeMillis() / 10 + 7 * ++serial) % 100000000L);
		return new String[] { "t1u" + n, "139" + n };
	}

	/** A new cloud account made with an SMS code, as the register screen makes one: {user, phone, password}. */
	protected String[] newAccount() throws Exception {
		String[] n = unique();
		CloudUser u = new CloudUser();
		u.username = n[0];
		u.mobile = n[1];
		u.email = n[0] + "@example.com";
		u.password = "first_pw1";
		NetApi.getInstance().GetSmsReg(u);
		if (NetApi.getInstance().UserReg(u, smsCode(n[1])) != 0) throw new IllegalStateException("no account");
		return new String[] { n[0], n[1], u.password };
	}

	protected int cloudLogin(String user, String password) {
		CloudUser u = new CloudUser();
		u.username = u.email = u.mobile = user;
		u.password = password;
		int r = NetApi.getInstance().CloudUserLogin(u);
		NetApi.getInstance().CloudUserLogout();
		return r;
	}
}
