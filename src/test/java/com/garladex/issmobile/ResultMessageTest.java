/*
 * Checks how ResultMessages maps result codes. Listed codes give their string, the unlisted
 * negative codes tried here give the failure text with the number, and 0, 100 and 255 give null.
 * showResult only toasts when there is text.
 */
package com.garladex.issmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.garladex.issmobile.adapter.ResultMessages;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The result-message table: known codes get their text, other failures the failure text with the number, success nothing. */
public class ResultMessageTest extends AppTestCase {

	@Test
	public void knownUnknownAndSuccessCodes() {
		ResultMessages results = new ResultMessages(app, app.getResources());
		assertEquals(app.getString(R.string.PTC_FRAME_STREAM_CONNECT_FAIL), results.getErrorMessage(242));
		assertEquals(app.getString(R.string.PTC_RESOLUTION_NOTSUPPORT), results.getErrorMessage(10));
		assertEquals("Operation failed (-10055)", results.getErrorMessage(-10055));
		assertNull(results.getErrorMessage(100));
		assertNull(results.getErrorMessage(0));
		assertNull(results.getErrorMessage(255));
		// Code 3 has no text, so no toast appears.
		results.showResult(3);
		assertEquals(0, ShadowToast.shownToastCount());
		results.showResult(-1);
		assertEquals("Operation failed (-1)", ShadowToast.getTextOfLatestToast());
	}
}
