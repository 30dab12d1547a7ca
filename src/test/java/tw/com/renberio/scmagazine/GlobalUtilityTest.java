package tw.com.renberio.scmagazine;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GlobalUtilityTest {
    @Test
    public void allLongWordsButTheFirstAreHidden() {
        // Every long word counts toward the quota, whatever its place in the text.
        assertEquals("apple _____ _____ _____, [grape]", GlobalUtility.hideCertainWords("apple mango grape lemon, [grape]", 100, 5));
    }

    @Test
    public void anUnclosedBracketRunsToTheEndOfTheText() {
        assertEquals("Look at [the note", GlobalUtility.hideCertainWords("Look at [the note", 100, 5));
        assertEquals("apple _____ <grape", GlobalUtility.hideCertainWords("apple mango <grape", 100, 5));
    }
}
