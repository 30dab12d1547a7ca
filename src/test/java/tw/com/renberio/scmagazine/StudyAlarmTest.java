/*
 * Runs study reminders end to end. AlarmSettingDialogFragment adds rows from a day spinner and a
 * time picker, schedules one repeating RTC_WAKEUP broadcast per row, and saves the list to
 * alarmlist.ser on external storage. Firing an alarm makes AlarmBroadcastReceiver post a
 * notification. A boot broadcast reads the saved list back and schedules each alarm again. Each
 * alarm is found by its PendingIntent request code, which packs day, hour and minute. Day 0 means
 * every day, and days 1 to 7 follow Calendar's Sunday-to-Saturday numbering.
 */
package tw.com.renberio.scmagazine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import tw.com.ralvotra.utility.FileUtility;

/** Study reminders, from the dialog as MainActivity's menu shows it to the receiver. */
@RunWith(RobolectricTestRunner.class)
public class StudyAlarmTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * The shadow of this service lists every alarm the code under test has scheduled.
     */
    private final AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

    /**
     * Shows the fragment on a plain host activity, runs pending fragment transactions and idles
     * the looper. Without this, the dialog and its views would not exist yet when they are looked
     * up.
     */
    private AlertDialog showDialog(Activity host) {
        AlarmSettingDialogFragment fragment = new AlarmSettingDialogFragment();
        fragment.show(host.getFragmentManager(), "alarm setting");
        host.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) fragment.getDialog();
    }

    /**
     * Fills in one alarm as a user would and presses the positive button. The spinner position is
     * the day (0 for every day, 1 to 7 for Sunday to Saturday).
     */
    private void add(AlertDialog dialog, int day, int hour, int minute) {
        ((Spinner) dialog.findViewById(R.id.spinner_day_picker)).setSelection(day);
        TimePicker picker = (TimePicker) dialog.findViewById(R.id.timepicker1);
        picker.setHour(hour);
        picker.setMinute(minute);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Scans the scheduled alarms for the matching request code. It returns null when none matches,
     * which lets the test check that a deleted alarm is gone.
     */
    private ScheduledAlarm alarmWithCode(int requestCode) {
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms())
            if (shadowOf(alarm.operation).getRequestCode() == requestCode)
                return alarm;
        return null;
    }

    /**
     * The hour and minute are checked in the local time zone. The weekday is checked only when
     * dayOfWeek is above 0, so daily alarms pass 0.
     */
    private static void assertFiresAt(ScheduledAlarm alarm, int dayOfWeek, int hour, int minute, long interval) {
        long now = System.currentTimeMillis();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(interval, alarm.interval);
        assertEquals(hour, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(minute, at.get(Calendar.MINUTE));
        if (dayOfWeek > 0)
            assertEquals(dayOfWeek, at.get(Calendar.DAY_OF_WEEK));
        // The first time is the next one to come, within one repeat.
        assertTrue(alarm.triggerAtTime > now - 60000 && alarm.triggerAtTime <= now + interval);
        assertTrue(shadowOf(alarm.operation).isBroadcast());
        assertEquals(AlarmBroadcastReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void dialogAddsListsRefusesDuplicatesDeletesAndKeepsTheList() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AlertDialog dialog = showDialog(host);
        ListView list = (ListView) dialog.findViewById(R.id.listview1);
        assertEquals(0, list.getAdapter().getCount());

        // The second Monday 08:30 entry is refused, so three rows and three alarms remain.
        add(dialog, 2, 8, 30);            // Monday 08:30, weekly
        add(dialog, 2, 8, 30);            // the same again is refused
        add(dialog, 0, 13, 5);            // daily 13:05
        add(dialog, 7, 0, 0);             // Saturday 00:00
        assertTrue(dialog.isShowing());
        assertEquals(3, list.getAdapter().getCount());
        // The rows are expected newest first, not sorted by time. Hours show on a 12-hour clock
        // with a morning or afternoon word, so 13:05 reads as afternoon 1 and midnight as morning
        // 0.
        assertEquals("星期六上午0點0分", list.getAdapter().getItem(0));
        assertEquals("每天下午1點5分", list.getAdapter().getItem(1));
        assertEquals("星期一上午8點30分", list.getAdapter().getItem(2));

        // Request code = day*1440 + hour*60 + minute.
        assertEquals(3, shadowOf(alarmManager).getScheduledAlarms().size());
        // Monday 08:30 packs to 2*1440 + 510 = 3390 and repeats every 7 days. The daily 13:05 has
        // day 0, so its code is 785.
        assertFiresAt(alarmWithCode(2 * 1440 + 8 * 60 + 30), Calendar.MONDAY, 8, 30, 7 * AlarmManager.INTERVAL_DAY);
        assertFiresAt(alarmWithCode(13 * 60 + 5), 0, 13, 5, AlarmManager.INTERVAL_DAY);
        assertFiresAt(alarmWithCode(7 * 1440), Calendar.SATURDAY, 0, 0, 7 * AlarmManager.INTERVAL_DAY);

        // Delete the daily row with its own button.
        shadowOf(list).populateItems();
        list.getChildAt(1).findViewById(R.id.btn_delete_alarm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getAdapter().getCount());
        // Deleting a row cancels only that row's alarm.
        assertNull(alarmWithCode(13 * 60 + 5));
        assertNotNull(alarmWithCode(2 * 1440 + 8 * 60 + 30));
        // The negative button closes the dialog. By then the list file must already exist.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        // The list comes back from alarmlist.ser next time.
        assertTrue(new File(FileUtility.getExternalStoragePath(ctx), "alarmlist.ser").isFile());
        // A second dialog on the same host reads the saved list back and keeps the newest-first
        // order.
        dialog = showDialog(host);
        list = (ListView) dialog.findViewById(R.id.listview1);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("星期六上午0點0分", list.getAdapter().getItem(0));
        assertEquals("星期一上午8點30分", list.getAdapter().getItem(1));

        // The neutral button opens a separate dialog holding the explanation text.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog explanation = (AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
        assertEquals(ctx.getString(R.string.msg_alarm_explanation), shadowOf(explanation).getMessage().toString());
    }

    @Test
    public void firedAlarmPostsTheNotification() {
        // Schedules code 785, the daily 13:05 alarm, directly. Firing it by hand delivers the
        // broadcast without waiting for that time.
        AlarmSettingDialogFragment.setupAlarm(ctx, 785, 0, 13, 5);
        shadowOf(alarmManager).fireAlarm(shadowOf(alarmManager).peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // The receiver posts notification id 1 on a "default" channel, which must also be
        // registered. The notification cancels itself on tap and opens MainActivity.
        Notification notification = shadowOf(nm).getNotification(1);
        assertNotNull(notification);
        assertEquals("default", notification.getChannelId());
        assertNotNull(nm.getNotificationChannel("default"));
        assertEquals(ctx.getString(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(String.format(ctx.getString(R.string.msg_alarm_notification), ctx.getString(R.string.app_name)),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void bootSetsTheSavedAlarmsAgain() throws Exception {
        // Writes the file the dialog would have saved: an ArrayList of StudyAlarm in
        // ALARM_FILENAME. Codes are computed as the dialog does, so 3*1440 + 1260 + 45 = 5565 and
        // 6*60 = 360.
        List<StudyAlarm> saved = new ArrayList<>();
        int[][] alarms = {{3, 21, 45}, {0, 6, 0}};
        for (int[] a : alarms) {
            StudyAlarm alarm = new StudyAlarm();
            alarm.setDay(a[0]);
            alarm.setHour(a[1]);
            alarm.setMinute(a[2]);
            alarm.setRequestCode(a[0] * 1440 + a[1] * 60 + a[2]);
            saved.add(alarm);
        }
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(
                new File(FileUtility.getExternalStoragePath(ctx), AlarmSettingDialogFragment.ALARM_FILENAME)))) {
            out.writeObject(saved);
        }

        // Delivered through the manifest's BOOT_COMPLETED filter.
        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, shadowOf(alarmManager).getScheduledAlarms().size());
        assertFiresAt(alarmWithCode(3 * 1440 + 21 * 60 + 45), Calendar.TUESDAY, 21, 45, 7 * AlarmManager.INTERVAL_DAY);
        assertFiresAt(alarmWithCode(6 * 60), 0, 6, 0, AlarmManager.INTERVAL_DAY);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Scheduling again on boot posts no notification.
        assertEquals(0, shadowOf(nm).size());
    }
}
