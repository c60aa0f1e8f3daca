package com.garladex.issmobile.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

import com.garladex.issmobile.ErrorMessageResolver;
import com.garladex.issmobile.R;

/**
 * Turns a result code into its message. Codes ErrorMessageResolver knows get its text, any other
 * negative code a failure text with the number, and a success no message.
 */
public class ResultMessages {
	private Context context;
	private Resources resources;

	public ResultMessages(Context context, Resources resources) {
		this.context = context;
		this.resources = resources;
	}

	/**
	 * Null when there is nothing to show. A fresh resolver is used so an unknown code does not
	 * return the text of an earlier one.
	 */
	public String getErrorMessage(int code) {
		String message = new ErrorMessageResolver(resources).getErrorMessage(code);
		if (message == null && code < 0) {
			message = resources.getString(R.string.ResultFailed, code);
		}
		return message;
	}

	public void showResult(int code) {
		String message = getErrorMessage(code);
		if (message != null) {
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		}
	}
}
