package com.garladex.issmobile.cloud;

import android.util.Patterns;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each call overwrites the shared pattern and matcher fields, so one instance should not be used
 * from several threads at once.
 */
public class InputValidator {
	private Pattern pattern;
	private Matcher matcher;
	
	/**
	 * Validate username with regular expression.
	 * @param username
	 * @return true valid username 
	 */
	public boolean isValidUsername(String username) {
		// Needs 6 to 32 letters, digits, underscores or hyphens. "user_01" passes, and "abc" fails
		// as too short.
		pattern = Pattern.compile("^[a-zA-Z0-9_-]{6,32}$");
		matcher = pattern.matcher(username);
		return matcher.matches();
	}
	
	/**
	 * Validate password with regular expression
	 * @param password
	 * @return true valid password
	 */
	public boolean isValidPassword(String password) {
		pattern = Pattern.compile("^[a-zA-Z0-9_-]{6,32}$");
		matcher = pattern.matcher(password);
		return matcher.matches();
	}

	/**
	 * Validate phone number with regular expression 
	 * @param phone
	 * @return true valid phone number
	 */
	public boolean isValidPhone(String phone) {
		// matches() requires the whole string to fit the pattern, not just part of it.
		pattern = android.util.Patterns.PHONE;
		matcher = pattern.matcher(phone);
		return matcher.matches();
	}
	
	/**
	 * Validate email with regular expression
	 * @param email
	 * @return true valid email
	 */
	public boolean isValidEmail(String email) {
		pattern = android.util.Patterns.EMAIL_ADDRESS;
		matcher = pattern.matcher(email);
		return matcher.matches();
	}
}
