/*
 * Posts a local notification each time this broadcast arrives, using a title, text and channel id
 * stored in the default shared preferences, with string resources and the package name as
 * fallbacks. On Android 8.0 and later it registers the notification channel once, guarded by a
 * preference flag. One notification id is persisted, so each new notification replaces the
 * previous one. Tapping the notification opens the app's launch activity in a fresh task.
 */
package mivara.nativeservices;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Random;

public class AlarmReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String label = sharedPreferences.getString("notify_title", context.getString(R.string.notify_channel_name));
        String description = sharedPreferences.getString("notify_content", context.getString(R.string.notify_channel_description));
        String channelId = sharedPreferences.getString("notify_day_channel", context.getPackageName());

        //1 注册通知渠道
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The flag is saved before the channel is created, so later broadcasts skip this block
            // even if the stored channel id or texts have changed since.
            if(sharedPreferences.getBoolean("register_notification_channel", false) == false) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("register_notification_channel", true);
                editor.commit();

                //actual notification channel registration.
                NotificationChannel channel = new NotificationChannel(channelId, label, NotificationManager.IMPORTANCE_DEFAULT);
				channel.setDescription(description);

				NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
				notificationManager.createNotificationChannel(channel);
            }
        }

        if(label == null || description == null) {
            //do not send notification for invalid info.
            return;
        }

        //保证每次发送send一个固定的唯一notificationId，保证覆盖之前的老通知
        int notifyId = sharedPreferences.getInt("notify_id", -1);
		// The id is drawn once, from 0 to Integer.MAX_VALUE - 1, and persisted, so every later
		// alarm reuses the same id.
		if(notifyId < 0) {
            Random random = new Random();
			notifyId = random.nextInt(Integer.MAX_VALUE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("notify_id", notifyId);
            editor.commit();
        }

        //2 发通知
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(label)
                .setContentText(description)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true);
        
        //点击通知进入游戏界面
        Intent enterGameIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // CLEAR_TASK together with NEW_TASK removes any activities already in the app's task, so a
        // tap always starts the launch activity fresh.
        enterGameIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Request code 0 with FLAG_UPDATE_CURRENT makes every alarm reuse one PendingIntent,
        // updated with the latest launch intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, enterGameIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(pendingIntent);
        
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        // Cancelling first removes any notification still showing under this id, and the new one
        // is then posted in its place.
        notificationManagerCompat.cancel(notifyId);
        notificationManagerCompat.notify(notifyId, builder.build());
    }
}
