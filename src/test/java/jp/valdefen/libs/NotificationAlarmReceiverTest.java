/*
 * Robolectric tests that broadcast an intent to NotificationAlarmReceiver and inspect what it
 * posts through the shadow NotificationManager. The alarm helper sends the broadcast, runs the
 * main looper so the receiver executes, then looks up the notification by tag "NotificationAlarm"
 * and id R.string.app_name; tap recovers the intent saved inside its content PendingIntent.
 */
package jp.valdefen.libs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import jp.valdefen.simcarry.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationAlarmReceiverTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

	private Notification alarm(String subject, String message, String url) {
		Intent intent = new Intent(context, NotificationAlarmReceiver.class).putExtra("SUBJECT", subject).putExtra("MESSAGE", message);
		// The URL extra is added only when non-null, so the no-URL test sends no such key at all.
		context.sendBroadcast(url == null ? intent : intent.putExtra("URL", url));
		// Broadcasts are delivered on the main looper; without idling it, the lookup would run
		// before the receiver.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(manager).getNotification("NotificationAlarm", R.string.app_name);
	}

	private static Intent tap(Notification notification) {
		return shadowOf(notification.contentIntent).getSavedIntent();
	}

	@Test
	public void alarmPostsNotificationThatTheNextAlarmReplaces() {
		// The tap URI must not keep the http scheme and gains an rt parameter of digits, joined
		// with ? here and with & when a query exists.
		assertTrue(tap(alarm("Old", "x", "http://h/p")).getDataString().matches("(?!http:)\\w+://h/p\\?rt=\\d+"));
		Notification notification = alarm("<b>Sale</b>", "Ends &amp; soon", "http://h/p?q=1");
		// The second alarm reuses the same tag and id, so it replaces the first rather than adding
		// one.
		assertEquals(1, shadowOf(manager).getAllNotifications().size());
		// Markup in the subject is stripped and the entity in the message is decoded.
		assertEquals("Sale", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Ends & soon", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.drawable.ic_notification0, notification.icon);
		assertNotNull(notification.getLargeIcon());
		Intent tap = tap(notification);
		assertEquals(Intent.ACTION_VIEW, tap.getAction());
		assertTrue(tap.getDataString().matches("(?!http:)\\w+://h/p\\?q=1&rt=\\d+"));
		assertEquals(R.string.app_name, tap.getIntExtra("notifyid", 0));
		assertEquals("NotificationAlarm", tap.getStringExtra("notifytag"));
	}

	@Test
	public void alarmWithoutUrlPostsNothing() {
		// Null means nothing was posted under that tag and id.
		assertNull(alarm("s", "m", null));
		assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
	}
}
