/*
 * Exercises PlLog and PlPropertySet directly, with no window: the rules for labels and sample
 * lengths, and how checkProperty handles a name that is already taken.
 */
package taldatix.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

/** The log and property rules that every reader and module rests on. */
public class PlRulesTest {
    @Test
    public void logRefusesBadLabelsAndColumns() throws Exception {
        PlLog log = new PlLog();
        // Index 0 must be labelled Time, so Rpm in that slot is rejected with a message naming it.
        assertEquals("Parameter 0 must be Time, not Rpm",
                     assertThrows(Exception.class, () -> log.setLabels(new String[] { "Rpm", "Time" })).getMessage());
        log.setLabels(new String[] { "Time", "Rpm" });
        // Filling column 0 with two values sets the sample count to 2.
        log.setSamples(0, new float[] { 0, 1 });
        assertEquals("Number of samples does not match existing data",
                     assertThrows(Exception.class, () -> log.setSamples("rpm", new float[] { 1000 })).getMessage());
    }

    @Test
    public void checkPropertyReturnsTheSameOneAndRefusesAnotherType() throws Exception {
        PlPropertySet root = new PlPropertySet("root");
        // An int default makes checkProperty create a PlPropertyInt.
        PlPropertyInt x = root.checkProperty("window.main.x", 280);
        x.setValue(5);
        // A second call returns the existing object and ignores the new default of 1, so the value
        // stays 5.
        assertSame(x, root.checkProperty("window.main.x", 1));
        assertEquals(5, root.getPropertyInt("window.main.x").getValue());
        // A String default for a name already holding an int property is an error, not a
        // replacement.
        assertEquals("Named property of a different type already exists",
                     assertThrows(Exception.class, () -> root.checkProperty("window.main.x", "5")).getMessage());
    }
}
