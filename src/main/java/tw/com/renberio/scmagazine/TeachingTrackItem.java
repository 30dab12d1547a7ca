package tw.com.renberio.scmagazine;

import java.util.ArrayList;

/**
 * One lecture of the teaching XML: its day and its units.
 */
public class TeachingTrackItem {
    int mTrackDay;
    ArrayList<TeachingUnit> mArrayOfUnits;
}
