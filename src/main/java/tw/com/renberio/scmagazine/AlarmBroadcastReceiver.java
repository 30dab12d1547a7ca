/*
 * Handles two kinds of broadcast. On boot it re-registers every study alarm from the serialized
 * list that AlarmSettingDialogFragment writes. For any other broadcast, such as the alarm
 * PendingIntents built by AlarmSettingDialogFragment.setupAlarm, it posts a reminder notification
 * that opens MainActivity. AlarmManager alarms do not survive a reboot, so the boot path depends
 * on the file path and stored request codes matching those used when the alarms were first set.
 */
package tw.com.renberio.scmagazine;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;

import tw.com.ralvotra.utility.FileUtility;

public class AlarmBroadcastReceiver extends BroadcastReceiver {

    /**
     * Fixed ID, so each new alarm notification replaces the previous one instead of stacking.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * Channel ID shared by the notification builder and the channel registered on Android O and
     * later.
     */
    private static final String CHANNEL_ID_DEFAULT = "default";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            String filename = String.format("%s/%s", FileUtility.getExternalStoragePath(context), AlarmSettingDialogFragment.ALARM_FILENAME);
            // No saved file means no alarms were ever stored, so there is nothing to re-register.
            if (!FileUtility.isFileExist(filename))
                return;

            ArrayList<StudyAlarm> alarmList = null;
            try (FileInputStream fis = new FileInputStream(filename)) {
                ObjectInputStream ois = new ObjectInputStream(fis);
                try {
                    @SuppressWarnings("unchecked")    //to get rid of "unchecked cast" warning.
                    ArrayList<StudyAlarm> oa = (ArrayList<StudyAlarm>) ois.readObject();
                    alarmList = oa;
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        ois.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Any read or class-loading failure leaves alarmList null, and then no alarm is
            // restored.
            if (alarmList != null) {
                for (StudyAlarm alarm : alarmList) {
                    // The stored request code is reused so each re-created PendingIntent matches
                    // the one cancelAlarm later builds for the same alarm.
                    AlarmSettingDialogFragment.setupAlarm(context, alarm.getRequestCode(), alarm.getDay(), alarm.getHour(), alarm.getMinute());
                }
            }
        }
        else {
            // Notification channels are required from Android O on, so the channel is registered
            // before every notification is posted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                createNotificationChannelForAndroid8(context);

            Intent intent2 = new Intent(context, MainActivity.class);
            intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // From Android S a mutability flag is required, so FLAG_IMMUTABLE is added there;
            // FLAG_UPDATE_CURRENT updates the single request-code-0 intent.
            PendingIntent notifyIntent = PendingIntent.getActivity(context, 0, intent2,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT  | PendingIntent.FLAG_IMMUTABLE
                    : PendingIntent.FLAG_UPDATE_CURRENT);

            CharSequence appName = context.getResources().getString(R.string.app_name);
            CharSequence message = context.getResources().getString(R.string.msg_alarm_notification);
            // The notification text comes from a format resource filled with the app name.
            String messageString = String.format(message.toString(), appName);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID_DEFAULT);
            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setContentTitle(appName);
            builder.setContentText(messageString);
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            builder.setContentIntent(notifyIntent);
            // Tapping the notification opens MainActivity and removes the notification.
            builder.setAutoCancel(true);

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        }
    }

    private void createNotificationChannelForAndroid8(Context context) {
        CharSequence name = context.getString(R.string.alarm_notification);
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID_DEFAULT, name, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(name.toString());

        // Register the channel with the system; you can't change the importance
        // or other notification behaviors after this
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
    }
}
