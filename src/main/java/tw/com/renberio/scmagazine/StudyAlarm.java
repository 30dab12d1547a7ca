package tw.com.renberio.scmagazine;

import java.io.Serializable;

/**
 * One study reminder. AlarmSettingDialogFragment keeps an ArrayList of these serialized in
 * alarmlist.ser, and AlarmBroadcastReceiver reads them back after a reboot. Day 0 is daily and
 * 1 to 7 are Sunday to Saturday.
 */
public class StudyAlarm implements Serializable {
    private static final long serialVersionUID = 1L;

    private int mDay;
    private int mHour;
    private int mMinute;
    private int mRequestCode;

    public int getDay() {
        return mDay;
    }

    public void setDay(int day) {
        mDay = day;
    }

    public int getHour() {
        return mHour;
    }

    public void setHour(int hour) {
        mHour = hour;
    }

    public int getMinute() {
        return mMinute;
    }

    public void setMinute(int minute) {
        mMinute = minute;
    }

    public int getRequestCode() {
        return mRequestCode;
    }

    public void setRequestCode(int requestCode) {
        mRequestCode = requestCode;
    }
}
