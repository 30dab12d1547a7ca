/*
 * Holds one reminder's weekday, hour, minute and alarm request code as a serializable value with
 * plain getters and setters.
 */
package tw.com.ralvotra;

import java.io.Serializable;

/**
 * One study reminder of the bookcase: day (0 = Sunday), time and the request code of its alarm.
 */
public class ChtBookAlarm implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 0 = Sunday through 6 = Saturday, the range setOnetimeTimer maps onto Calendar days.
     */
    private int mDay;
    private int mHour;
    private int mMinute;
    /**
     * The code given to setOnetimeTimer and CancelAlarm; it alone identifies the scheduled alarm.
     */
    private int mRequestCode;

    public int getmDay() {
        return mDay;
    }

    public void setmDay(int day) {
        mDay = day;
    }

    public int getmHour() {
        return mHour;
    }

    public void setmHour(int hour) {
        mHour = hour;
    }

    public int getmMinute() {
        return mMinute;
    }

    public void setmMinute(int minute) {
        mMinute = minute;
    }

    public int getmRequestCode() {
        return mRequestCode;
    }

    public void setmRequestCode(int requestCode) {
        mRequestCode = requestCode;
    }
}
