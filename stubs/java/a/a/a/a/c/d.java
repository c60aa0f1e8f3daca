/*
 * Stand-in for the support library's (obfuscated) notification builder that the app's
 * AlarmNotifier chains. Each one-letter method maps onto android.app.Notification.Builder
 * (mapping per /work/shared/notes/ui.md section 7.2); only the calls AlarmNotifier makes exist.
 */
package a.a.a.a.c;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

public class d {

	private final Notification.Builder builder;

	public d(Context context) {
		builder = new Notification.Builder(context);
	}

	/** setLargeIcon */
	public d a(Bitmap icon) { builder.setLargeIcon(icon); return this; }

	/** setAutoCancel */
	public d a(boolean autoCancel) { builder.setAutoCancel(autoCancel); return this; }

	/** setContentTitle */
	public d a(CharSequence title) { builder.setContentTitle(title); return this; }

	/** setSmallIcon */
	public d a(int iconRes) { builder.setSmallIcon(iconRes); return this; }

	/** setContentIntent */
	public d a(PendingIntent intent) { builder.setContentIntent(intent); return this; }

	/** setContentText */
	public d b(CharSequence text) { builder.setContentText(text); return this; }

	/** setDefaults (-1 = DEFAULT_ALL) */
	public d b(int defaults) { builder.setDefaults(defaults); return this; }

	/** setContentInfo */
	public d c(CharSequence info) { builder.setContentInfo(info); return this; }

	/** setTicker */
	public d d(CharSequence ticker) { builder.setTicker(ticker); return this; }

	/** build */
	public Notification a() { return builder.build(); }
}
