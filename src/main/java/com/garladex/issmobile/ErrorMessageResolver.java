/*
 * Turns a numeric stream or device status code into a localized message from the app's string
 * resources. Codes 0 to 3 and 255 give null, meaning there is no message to show. The result is
 * kept in a field, so one resolver instance carries state from one call to the next.
 */
package com.garladex.issmobile;

import android.content.res.Resources;

public class ErrorMessageResolver {
	
	/**
	 * Kept between calls: an unknown code returns whatever the last known code set, or null on a
	 * fresh instance. Example: calling with 242 and then with 999 returns the connect-fail text
	 * both times.
	 */
	private String message;
	private Resources resources;
	
	public ErrorMessageResolver(Resources resources) {
		this.resources = resources;
	}

	public String getErrorMessage(int ret) {
		
		switch(ret) {
		// The cases cover every code from 236 to 254 plus 10; their order here does not affect the
		// result.
		case 251:
			message = resources.getString(R.string.PTC_FRAME_STREAM_TALK_BUSY);
			break;
		case 241:
			message = resources.getString(R.string.PTC_FRAME_STREAM_CONNECT);
			break;
		case 242:
			message = resources.getString(R.string.PTC_FRAME_STREAM_CONNECT_FAIL);
			break;
		case 243:
			message = resources.getString(R.string.PTC_FRAME_STREAM_LOGIN);
			break;
		case 244:
			message = resources.getString(R.string.PTC_FRAME_STREAM_LOGIN_FAIL);
			break;
		case 245:
			message = resources.getString(R.string.PTC_FRAME_STREAM_AUTH_FAIL);
			break;
		case 246:
			message = resources.getString(R.string.PTC_FRAME_STREAM_MAX_CONNECT);
			break;
		case 252:
			message = resources.getString(R.string.PTC_FRAME_STREAM_LOCATION);
			break;
		case 253:
			message = resources.getString(R.string.PTC_FRAME_STREAM_LOCATION_FAIL);
			break;
		case 250:
			message = resources.getString(R.string.PTC_FRAME_STREAM_NOVIDEO);
			break;
		case 237:
			message = resources.getString(R.string.PTC_FRAME_STREAM_TIMEOUT);
			break;
		case 239:
			message = resources.getString(R.string.PTC_FRAME_STREAM_BROKEN);
			break;
		case 238:
			message = resources.getString(R.string.PTC_FRAME_STREAM_POSTION);
			break;
		case 240:
			message = resources.getString(R.string.PTC_FRAME_STREAM_WAIT);
			break;
		case 247:
			message = resources.getString(R.string.PTC_FRAME_STREAM_START);
			break;
		case 248:
			message = resources.getString(R.string.PTC_FRAME_STREAM_START_FAIL);
			break;
		case 249:
			message = resources.getString(R.string.PTC_FRAME_STREAM_RUNNING);
			break;
		case 236:
			message = resources.getString(R.string.PTC_FRAME_STREAM_VIDEO_BUSY);
			break;
		case 254:
			message = resources.getString(R.string.PTC_FRAME_STREAM_DEVICE_OFFLINE);
			break;
		case 10:
			message = resources.getString(R.string.PTC_RESOLUTION_NOTSUPPORT);
			break;
			
		// These codes clear the message, so callers get null and show nothing.
		case 0:
			message = null;
			break;
		case 1:
			message = null;
			break;
		case 2:
			message = null;
			break;
		case 3:
			message = null;
			break;
		case 255:
			message = null;
			break;
		default:
			// unknown codes keep the previous message
			break;
		}
		
		return message;
	}

}
