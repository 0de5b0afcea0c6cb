/*
 * Turns a fired local alarm broadcast into a status-bar notification. onReceive reads the subject,
 * message and URL extras, and only when all three are present does sendNotification build a
 * notification: through the compat builder on Jelly Bean and later, or the older constructor
 * before that. createPendingIntent rewrites the URL into a view intent that fires when the
 * notification is tapped. Every notification uses the same tag and id, so a new alarm replaces the
 * one before it.
 */
package jp.valdefen.libs;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.util.Log;

import jp.valdefen.simcarry.R;

public class NotificationAlarmReceiver extends BroadcastReceiver {
	private static final String TAG = "NotificationAlarmReceiver";

	/**
	 * Used with the app_name resource id as the notification's tag/id pair, and also sent as an
	 * extra in the tap intent.
	 */
	private static final String NOTIFICATION_ALARM_TAG = "NotificationAlarm";

	/**
	 * ローカルプッシュアラームが発火した時に受け取るメソッドです。
	 * 
	 * @param context コンテキスト
	 * @param intent インテント。
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String subject = intent.getStringExtra("SUBJECT");
		String message = intent.getStringExtra("MESSAGE");
		String url = intent.getStringExtra("URL");

		// Subject,Message,Urlに1個でもnullがある場合はオールスキップ
		if (null != subject && null != message && null != url) {
			sendNotification(context, subject, message, url);
		}
	}

	private void sendNotification(Context context, String subject, String message, String url) {
		Log.d(TAG, "sendNotification: subject = " + subject + ", message = " + message + ", url = " + url);

    	// ステータスバーのアイコン・表示文字列
    	int icon = R.drawable.ic_notification0;
    	String tickerText = subject;

    	// 通知をクリックした時の情報
		PendingIntent contentIntent = createPendingIntent(context, url);
    	
    	// 通知を作る
		Notification notification = null;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
				.setContentTitle(Html.fromHtml(subject))
				.setContentText(Html.fromHtml(message))
				.setSmallIcon(R.drawable.ic_notification0)
				.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon))
				.setContentIntent(contentIntent);
			notification = mBuilder.build();
			
		}else{
	    	// On older versions the title comes from a string resource rather than the subject,
	    	// and subject and message are not parsed as HTML.
	    	notification = new Notification(icon, tickerText, System.currentTimeMillis());
	    	// 詳細
	    	notification.setLatestEventInfo(context, context.getString(R.string.notification_title), message, contentIntent);
		}
		
		NotificationManager notifyManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancelling under the same tag and id first removes any earlier alarm notification before
		// this one is posted.
		notifyManager.cancel(NOTIFICATION_ALARM_TAG, R.string.app_name);
		notifyManager.notify(NOTIFICATION_ALARM_TAG, R.string.app_name, notification);
	}

	private PendingIntent createPendingIntent(Context context, String url) {
		String baseUrl = url.replaceFirst("http://", "coloplsimcarry://");
		
		long rt = System.currentTimeMillis();
		
		// A URL already holding "?x=1" gets "&rt=<millis>" appended, and one without a query gets
		// "?rt=<millis>".
		String connector = baseUrl.contains("?")? "&" : "?";
		baseUrl = baseUrl + connector + "rt=" + rt;
		Uri uri = Uri.parse(baseUrl);

		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.putExtra("notifyid", R.string.app_name);
		intent.putExtra("notifytag", NOTIFICATION_ALARM_TAG);
		
		// The rt value makes each data URI differ, so this call does not match an earlier pending
		// intent whose extras FLAG_UPDATE_CURRENT would overwrite.
		return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
