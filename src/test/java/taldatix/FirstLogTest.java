package taldatix;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The first log of a fresh start, its times from 01:40.00 on, moves the graph start time into the log. */
public class FirstLogTest {
    @Test
    public void firstLogPullsTheStartTimeIntoTheLog() throws Exception {
        Gui.start();
        // Only sample lines start "\n00:0", so the times become 01:40.00 to 01:49.50. The expected
        // start time of 100 is 1:40 in seconds.
        Gui.load("late.csv", new String(Gui.csv(20)).replace("\n00:0", "\n01:4").getBytes());
        assertEquals(100, Gui.viewer.getProperties().getPropertyFloat("graph.startTime").getValue(), 0);
    }
}
