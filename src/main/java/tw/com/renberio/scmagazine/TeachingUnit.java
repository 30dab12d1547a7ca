package tw.com.renberio.scmagazine;

/**
 * One unit of a teaching lecture: its title and its time (mm:ss in the XML) in milliseconds, -1
 * when the time could not be read.
 */
public class TeachingUnit {
    String unitTitle;
    int unitTime;
}
