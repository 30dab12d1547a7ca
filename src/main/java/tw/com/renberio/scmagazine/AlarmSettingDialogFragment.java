/*
 * Builds a dialog for adding and deleting repeating study alarms, each a day choice plus a time.
 * mArrayOfAlarms holds the alarms: when the dialog opens it is replaced by the list deserialized
 * from a file in external storage. After every add or delete, the whole list is rewritten to that
 * file and the adapter's display strings are rebuilt from it. Adding and deleting also schedule or
 * cancel the matching AlarmManager alarm through the static setupAlarm and cancelAlarm, which
 * AlarmBroadcastReceiver reuses at boot, with forday computing the first trigger time.
 */
package tw.com.renberio.scmagazine;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TimePicker;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import tw.com.ralvotra.utility.FileUtility;

public class AlarmSettingDialogFragment extends DialogFragment implements AlarmListAdapter.AlarmListDelegate {

    /**
     * File name under the external storage path; AlarmBroadcastReceiver reads the same file at
     * boot.
     */
    public static final String ALARM_FILENAME = "alarmlist.ser";

    /**
     * Newest alarm first; its order matches the adapter rows, so a row index from the adapter
     * indexes this list directly.
     */
    private ArrayList<StudyAlarm> mArrayOfAlarms = new ArrayList<>();
    /**
     * Holds only display strings built by refreshAlarmListAdapter, so it is rebuilt from
     * mArrayOfAlarms rather than edited in place.
     */
    AlarmListAdapter mAlarmListAdapter;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        RelativeLayout relativeLayout = (RelativeLayout)inflater.inflate(R.layout.layout_alarm_setting, null);

        builder.setView(relativeLayout);
        builder.setTitle(getString(R.string.alarm_notification));

        final Spinner spinner = (Spinner)relativeLayout.findViewById(R.id.spinner_day_picker);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.array_of_days, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        final TimePicker timePicker = (TimePicker)relativeLayout.findViewById(R.id.timepicker1);

        // The adapter must exist before refreshAlarmListAdapter runs below, since that method
        // clears it first.
        mAlarmListAdapter = new AlarmListAdapter(getActivity());
        ListView lv = (ListView)relativeLayout.findViewById(R.id.listview1);
        if (lv != null) {
            lv.setAdapter(mAlarmListAdapter);
            // The empty view is shown while the list has no rows.
            lv.setEmptyView(relativeLayout.findViewById(R.id.emptyElement));

            mAlarmListAdapter.setDelegate(this);
        }

        //Load the alarm data from storage
        loadAlarmList();
        //Fill the adapter with the loaded alarms
        refreshAlarmListAdapter();

        builder.setPositiveButton(R.string.add, null);
        builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setNeutralButton(R.string.explain, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showAlarmExplanationMessage();
            }
        });

        final AlertDialog dialogAlarmSetting = builder.create();
        // Replace the positive button's listener so the dialog stays open after adding an alarm
        dialogAlarmSetting.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The dialog's buttons exist only once it is shown, which is why this lookup runs
                // in the show listener.
                Button b = dialogAlarmSetting.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The spinner position is stored as the day: 0 means daily, and 1 to 7 are
                        // compared with Calendar.DAY_OF_WEEK in forday.
                        int day = spinner.getSelectedItemPosition();

                        // getHour returns 0 to 23 whatever the picker's display mode.
                        int hour = timePicker.getHour();
                        int minute = timePicker.getMinute();

                        //Skip if the same alarm already exists
                        boolean bExist = false;
                        // Rejecting duplicates also keeps request codes unique, since each day,
                        // hour and minute combination yields a different code.
                        for (StudyAlarm alarm : mArrayOfAlarms) {
                            if (day == alarm.getDay() && hour == alarm.getHour() && minute == alarm.getMinute()) {
                                bExist = true;
                                break;
                            }
                        }
                        if (bExist)
                            return;

                        StudyAlarm alarm = new StudyAlarm();
                        alarm.setDay(day);
                        alarm.setHour(hour);
                        alarm.setMinute(minute);
                        // Minutes counted from day 0; for example, day 3 at 07:30 gives 3*1440 +
                        // 450 = 4770. The same value identifies the PendingIntent later for cancel
                        // and boot restore.
                        final int requestCode = day*24*60 + hour*60 + minute;
                        alarm.setRequestCode(requestCode);
                        //Add the new alarm at the top.
                        mArrayOfAlarms.add(0, alarm);
                        // A failed save is only printed; the list and adapter are still updated
                        // and the alarm is still scheduled.
                        saveAlarmList();
                        refreshAlarmListAdapter();

                        setupAlarm(getActivity(), requestCode, day, hour, minute);
                    }
                });
            }
        });

        return dialogAlarmSetting;
    }

    private void showAlarmExplanationMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.msg_alarm_explanation);
        builder.setPositiveButton(R.string.i_know, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    public void onDeleteAlarmItem(int row) {
        // row must be a valid index into mArrayOfAlarms, otherwise get throws.
        StudyAlarm alarm = mArrayOfAlarms.get(row);
        if (alarm == null)
            return;

        int requestCode = alarm.getRequestCode();
        // Cancelled before removal because the request code is read from the item being removed.
        cancelAlarm(getActivity(), requestCode);

        mArrayOfAlarms.remove(row);
        saveAlarmList();
        refreshAlarmListAdapter();
    }

    private String getAlarmListFilename() {
        String filePath = FileUtility.getExternalStoragePath(getActivity());
        return String.format("%s/%s", filePath, ALARM_FILENAME);
    }

    /**
     * Returns true only when the file exists and deserializes; on any failure mArrayOfAlarms keeps
     * its current contents.
     */
    private boolean loadAlarmList() {
        String filename = getAlarmListFilename();
        if (!FileUtility.isFileExist(filename))
            return false;

        boolean retValue = false;
        try (FileInputStream fis = new FileInputStream(filename)) {
            ObjectInputStream ois = new ObjectInputStream(fis);
            try {
                @SuppressWarnings("unchecked")    //to get rid of "unchecked cast" warning.
                ArrayList oa = (ArrayList<StudyAlarm>)ois.readObject();
                // The whole list is replaced by the deserialized object; its elements are not
                // checked here.
                mArrayOfAlarms = oa;
                retValue = true;
            }
            catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            finally {
                try {
                    ois.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return retValue;
    }

    /**
     * Rewrites the whole file from mArrayOfAlarms; errors, including an element that cannot be
     * serialized, are printed and otherwise ignored.
     */
    private void saveAlarmList() {
        String filename = getAlarmListFilename();
        try {
            FileOutputStream fos = new FileOutputStream(filename);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            try {
                oos.writeObject(mArrayOfAlarms);
            } finally {
                oos.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void refreshAlarmListAdapter() {
        mAlarmListAdapter.clear();

        String[] AryOfDays = getResources().getStringArray(R.array.array_of_days);
        for (StudyAlarm alarm : mArrayOfAlarms) {
            int day = alarm.getDay();
            int hour = alarm.getHour();
            String ampm = "";
            // Converts to 12-hour text: 15 becomes 3 with the pm label, 12 stays 12 with pm, and
            // hours below 12 keep their value with am.
            if (hour < 12) {
                ampm = getString(R.string.am);
            }
            else {
                ampm = getString(R.string.pm);
                if (hour > 12) {
                    hour -= 12;
                }
            }
            String strAlarm;
            // A day index past the end of the day-name array is shown with the first name instead.
            if (day < AryOfDays.length) {
                // Parts are joined with no separators, so any spacing must come from the string
                // resources.
                strAlarm = String.format(Locale.getDefault(), "%s%s%d%s%d%s", AryOfDays[day], ampm, hour, getString(R.string.hour), alarm.getMinute(), getString(R.string.minute));
            }
            else {
                strAlarm = String.format(Locale.getDefault(), "%s%s%d%s%d%s", AryOfDays[0], ampm, hour, getString(R.string.hour), alarm.getMinute(), getString(R.string.minute));
            }

            mAlarmListAdapter.addAlarmString(strAlarm);
        }

        mAlarmListAdapter.notifyDataSetChanged();
    }

    /**
     * Schedules a repeating broadcast to AlarmBroadcastReceiver. The requestCode makes the
     * PendingIntent distinct per alarm, and FLAG_UPDATE_CURRENT updates an existing one with the
     * same code.
     */
    public static void setupAlarm(Context context, int requestCode, int day, int hour, int minute) {
        AlarmManager alarmManager =(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmBroadcastReceiver.class);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, requestCode, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                        : PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar calendar = forday(day, hour, minute);
        // Daily alarms repeat every day, weekday alarms every week
        long interval = (day == 0) ? AlarmManager.INTERVAL_DAY : AlarmManager.INTERVAL_DAY*7;
        // RTC_WAKEUP uses wall-clock time and wakes the device; the system may batch repeating
        // alarms, so delivery can drift from the exact minute.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                interval, alarmIntent);
    }

    /**
     * Rebuilds a PendingIntent equal to the one setupAlarm created, with the same receiver intent
     * and request code, so AlarmManager.cancel matches and removes it.
     */
    public static void cancelAlarm(Context context, int requestCode) {
        Intent intent = new Intent(context, AlarmBroadcastReceiver.class);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, requestCode, intent,
                Build.VERSION.SDK_INT>=Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                        : PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(alarmIntent);
    }

    /**
     * Returns a Calendar for hour:minute with zero seconds, on today or a later date. Day 0 means
     * daily and moves to tomorrow if the time has already passed today; any other day is treated
     * as a Calendar.DAY_OF_WEEK value.
     */
    public static Calendar forday(int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        //Calendar: Sunday as 1, Monday as 2, Friday as 6, and Saturday as 7
        if (day == 0) {//Daily
            int currentTime = hour * 60 + minute;
            int systemTime = calendar.get(Calendar.HOUR_OF_DAY)*60 + calendar.get(Calendar.MINUTE);
            // For example, at 14:30 (870) an alarm at 09:00 (540) gives 540 < 870, so it is moved
            // to tomorrow; an alarm in the current minute stays today.
            if (currentTime < systemTime) {
                calendar.add(Calendar.DATE, 1);
            }
        }
        else {
            if (calendar.get(Calendar.DAY_OF_WEEK) < day) {
                //set the alarm date to the future
                int delta = day - calendar.get(Calendar.DAY_OF_WEEK);
                calendar.add(Calendar.DATE, delta);
            }
            else if (calendar.get(Calendar.DAY_OF_WEEK) == day) {
                //Check the time, if it is already past the alarm time, set date to next week
                int currentTime = hour * 60 + minute;
                int systemTime = calendar.get(Calendar.HOUR_OF_DAY)*60 + calendar.get(Calendar.MINUTE);
                // An alarm time already past on the chosen weekday moves a full week ahead, while
                // the current minute stays today.
                if (currentTime < systemTime) {
                    calendar.add(Calendar.DATE, 7);
                }
            }
            else if (calendar.get(Calendar.DAY_OF_WEEK) > day) {
                //set the alarm date to next week
                int delta = 7 - (calendar.get(Calendar.DAY_OF_WEEK) - day);
                calendar.add(Calendar.DATE, delta);
            }
        }
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        // Seconds and milliseconds are zeroed so the trigger falls exactly on the minute rather
        // than at the current second.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar;
    }
}
