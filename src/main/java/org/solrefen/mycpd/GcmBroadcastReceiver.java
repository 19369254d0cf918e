/*
 * Turns incoming GCM broadcasts into status-bar notifications. A message passes only if it carries
 * an alert string and a data JSON with a deeplink field; the notification then opens MainActivity
 * at that deep link's URI. The title and icon depend on the deep link type. Each notification
 * takes a fresh id from a counter kept in default shared preferences, so new ones do not replace
 * earlier ones. A message with bad JSON or an unparsable deep link produces no notification.
 */
package org.solrefen.mycpd;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.solrefen.mycpd.utils.AppUtils;
import org.solrefen.mycpd.utils.DeepLink;
import org.json.JSONException;
import org.json.JSONObject;

public class GcmBroadcastReceiver extends BroadcastReceiver {

    private static String lastNotificationIdKey = "lastNotificationId";

    /**
     * On first use the stored default 2 becomes 3. Math.max keeps ids at 2 or above: a stored -5
     * gives -4, then 2, and Integer.MAX_VALUE plus one wraps negative and also yields 2. apply
     * saves the new value asynchronously.
     */
    private static int nextNotificationId(Context context) {
        SharedPreferences prefs = AppUtils.getDefaultPrefs(context);
        int lastNotificationId = Math.max(2, prefs.getInt(lastNotificationIdKey, 2) + 1);
        prefs.edit().putInt(lastNotificationIdKey, lastNotificationId).apply();
        return lastNotificationId;
    }

    public static void showNotification(Context context, String alert, String deepLinkString) {
        DeepLink deepLink;
        // A string that DeepLink rejects ends the call with nothing shown.
        try {
            deepLink = DeepLink.parse(deepLinkString);
        } catch (IllegalArgumentException e) {
            return;
        }

        Intent mainIntent = new Intent(context, MainActivity.class);
        mainIntent.setData(deepLink.getUri());
        // CLEAR_TOP makes an existing MainActivity in the task come forward with the activities
        // above it closed.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // With request code 0 and no flags, the system reuses an existing PendingIntent whose
        // intent matches on component and data, so equal deep links share one.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                mainIntent, 0);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        String title;
        int icon;

        if (deepLink.getType() == DeepLink.DeepLinkType.HotTopic) {
            title = "New hot topic";
            icon = R.drawable.ic_stat_notify_hottopic;
        } else if (deepLink.getType() == DeepLink.DeepLinkType.Activity) {
            title = "My CPD";
            icon = R.drawable.ic_stat_notify_reminder;
        } else {
            title = "My CPD";
            icon = R.drawable.ic_launcher;
        }

        mBuilder.setSmallIcon(icon);
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(alert);
        // Auto-cancel removes the notification once the user taps it.
        mBuilder.setAutoCancel(true);

        mBuilder.setContentIntent(contentIntent);

        NotificationManager manager = (NotificationManager)context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        manager.notify(nextNotificationId(context), mBuilder.build());
    }

    private String getAlert(Intent gcmIntent) {
        Bundle data = gcmIntent.getExtras();
        return data.getString("alert");
    }

    public String getDeepLink(Intent gcmIntent) throws JSONException {
        Bundle data = gcmIntent.getExtras();
        String json = data.getString("data");
        // A message without data has no deep link.
        if (json == null) return null;
        JSONObject jsonObject = new JSONObject(json);
        // A missing deeplink key makes getString throw JSONException, which handleMessage catches.
        return jsonObject.getString("deeplink");
    }

    public void handleMessage(Context context, Intent gcmIntent) {
        try {
            String deepLink = getDeepLink(gcmIntent);
            String alert = getAlert(gcmIntent);
            // Both parts are required; a message without an alert posts nothing.
            if (deepLink != null && alert != null) {
                showNotification(context, alert, deepLink);
            }
        } catch (JSONException e) {}
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging googleCloudMessaging =
                GoogleCloudMessaging.getInstance(context);
        // Only the type "gcm" with non-empty extras passes the test below, which already rules out
        // the two error types named there.
        String messageType = googleCloudMessaging.getMessageType(intent);

        // Only regular GCM messages are turned into notifications
        if (!extras.isEmpty()  // has effect of unparcelling Bundle
                && !"send_error".equals(messageType)
                && !"deleted_messages".equals(messageType)
                && "gcm".equals(messageType)) {
            handleMessage(context, intent);
        }
    }
}
