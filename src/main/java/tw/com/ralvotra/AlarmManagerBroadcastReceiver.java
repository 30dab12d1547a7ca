/*
 * Schedules wake-up alarms that broadcast back to this same receiver, and posts a reminder
 * notification each time one arrives. setOnetimeTimer and CancelAlarm both get their PendingIntent
 * from pendingIntent, so an alarm is known only by its request code, and cancelling needs the code
 * it was set with. onReceive first makes sure the notification channel exists on Android O and
 * later, then posts a notification whose tap opens ChtBookCaseActivity.
 */
package tw.com.ralvotra;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.util.Calendar;

import tw.com.ralvotra.utility.R;

/**
 * The bookcase's study reminders: schedules an alarm per reminder (day 0 = Sunday .. 6 = Saturday)
 * under its request code, and posts the reminder notification when one fires.
 */
public class AlarmManagerBroadcastReceiver extends BroadcastReceiver {

    private static final String CHANNEL_ID = "chtbook_alarm";
    /**
     * One fixed id, so a new reminder replaces one that is still showing instead of adding a
     * second.
     */
    private static final int NOTIFICATION_ID = 2;

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; creating the same channel id again does not add a
        // second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.cht_alarm_channel), NotificationManager.IMPORTANCE_DEFAULT));
        Intent open = new Intent(context, ChtBookCaseActivity.class);
        // NEW_TASK is needed because a receiver's context is not an activity; CLEAR_TOP brings
        // back a bookcase already in the task instead of stacking another.
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with UPDATE_CURRENT means every notification shares and refreshes one
        // content PendingIntent.
        PendingIntent content = PendingIntent.getActivity(context, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.cht_alarm_notification))
                .setContentIntent(content)
                .setAutoCancel(true);
        nm.notify(NOTIFICATION_ID, builder.build());
    }

    /** Weekly from the next given weekday and time on, or once when oneTime is set. */
    public void setOnetimeTimer(Context context, int requestCode, int day, int hour, int minute, boolean oneTime) {
        Calendar calendar = Calendar.getInstance();
        long now = calendar.getTimeInMillis();
        // Day 0..6 maps to Calendar.SUNDAY (1)..SATURDAY (7) within the current week. Example: on
        // Wednesday 10:00, day 1 at 9:00 gives this week's Monday 9:00, which is past, so the
        // check below moves it to next Monday.
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY + day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Only a time strictly before now is pushed a week; a time equal to now is kept.
        if (calendar.getTimeInMillis() < now)
            calendar.add(Calendar.DATE, 7);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // A one-time alarm fires once; otherwise it repeats every 7 days from the first trigger.
        if (oneTime)
            am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent(context, requestCode));
        else
            am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY * 7,
                    pendingIntent(context, requestCode));
    }

    public void CancelAlarm(Context context, int requestCode) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent(context, requestCode));
    }

    /**
     * The intent has no action or extras, so these PendingIntents differ only by request code;
     * scheduling again with a code that is already set replaces that earlier alarm.
     */
    private static PendingIntent pendingIntent(Context context, int requestCode) {
        Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
        return PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
