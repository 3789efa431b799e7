/*
 * Loads one ten-row CSV log for the whole class, then opens the Data, Legend, Log and Properties
 * windows from the Windows menu. It checks how each one reads and writes the viewer's shared
 * property set, mainly graph.selection and graph.currentTime. All tests share that single viewer
 * and log, and some change them: a deleted property stays deleted, and the Legend test reloads the
 * log. So no test should rely on the order in which the others run.
 */
package taldatix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;

import org.junit.BeforeClass;
import org.junit.Test;

import taldatix.viewer.PlPropertySet;

/** Jobs 10 to 13: the Data, Legend, Log and Properties windows. */
public class WindowsTest {
    /**
     * Runs once before any test, so every window sees the same log built by Gui.csv(10).
     */
    @BeforeClass
    public static void start() throws Exception {
        Gui.start();
        Gui.load("test.csv", Gui.csv(10));
    }

    @Test
    public void dataTableSelectionMovesGraphTimeAndSelection() throws Exception {
        Gui.click("Windows", "Data");
        Window w = Gui.window("Log Data: Test log");
        JTable table = Gui.find(w, JTable.class, t -> true);
        // Ten rows, one for each sample in the log built by Gui.csv(10).
        assertEquals(10, table.getRowCount());
        // A drag over rows 2 to 4, as the mouse makes it.
        Gui.edt(() -> {
            ListSelectionModel m = table.getSelectionModel();
            // Turning on value-is-adjusting before setting the interval reproduces the event
            // sequence of a mouse drag that is still in progress.
            m.setValueIsAdjusting(true);
            m.setSelectionInterval(2, 4);
            return null;
        });
        PlPropertySet p = Gui.viewer.getProperties();
        // The asserted values put row n at n × 0.5 s with Rpm 1000 + 100n. Rows 2 to 4 therefore
        // give the selection 1.0 to 2.0 s, and the zero tolerance requires exact times.
        assertArrayEquals(new float[] { 1, 2 }, (float[]) p.getPropertyObj("graph.selection").getValue(), 0);
        // Two seconds is the time of row 4, the lead end of the dragged interval.
        assertEquals(2, p.getPropertyFloat("graph.currentTime").getValue(), 0);
        Gui.press(w, "Copy");
        // The clipboard is polled until it holds the header line and rows 2 to 4, starting at
        // 00:01.00 with Rpm 1200.0. split drops a trailing empty piece, so a length of 4 means
        // exactly one header and three rows.
        Gui.await(() -> Gui.clipboard().startsWith("Time,Rpm,TPS,Knock,Timing,Coolant\n00:01.00,1200.0,")
                        && Gui.clipboard().split("\n").length == 4);
        // Ctrl-click on the last selected row while the mouse is down leaves no row selected.
        Gui.edt(() -> {
            ListSelectionModel m = table.getSelectionModel();
            m.clearSelection();
            // Adjusting is switched off only after the selection is cleared, the order a mouse
            // release produces.
            m.setValueIsAdjusting(false);
            return null;
        });
        // The graph selects 1.1 to 1.2 s, which both lie nearest row 2: the table follows and the
        // graph keeps its selection.
        Gui.edt(() -> {
            // 1.1 s is 0.1 from row 2 (1.0 s) and 0.4 from row 3 (1.5 s). 1.2 s is 0.2 from row 2
            // and 0.3 from row 3.
            p.getPropertyObj("graph.selection").setValue(new float[] { 1.1f, 1.2f });
            p.notifyListeners();
            return null;
        });
        // A zero tolerance shows the graph kept 1.1 to 1.2 exactly rather than snapping to the row
        // time 1.0.
        assertArrayEquals(new float[] { 1.1f, 1.2f }, (float[]) p.getPropertyObj("graph.selection").getValue(), 0);
        assertEquals(2, (int) Gui.edt(() -> table.getSelectedRow()));
        Gui.press(w, "Close");
    }

    @Test
    public void legendShowsValuesAtCurrentTimeAndReopensOnLoad() throws Exception {
        Gui.click("Windows", "Legend");
        Window w = Gui.window("Parameter Values");
        // The current time is moved to 1.5 s, the time of row 3, with the same setValue and
        // notifyListeners pair used for the selection.
        Gui.edt(() -> {
            Gui.viewer.getProperties().getPropertyFloat("graph.currentTime").setValue(1.5f);
            Gui.viewer.getProperties().notifyListeners();
            return null;
        });
        // At 1.5 s: Rpm 1300, TPS 6, Timing 13.
        for (String v : new String[] { "00:01.50", "1300.0", "6.0", "13.0" })
            assertTrue(v, Gui.edt(() -> Gui.find(w, JLabel.class, l -> l.getText().equals(v)) != null));
        // Loading the log again while the legend is open must produce a new Parameter Values
        // window, not reuse the old one.
        Gui.load("test.csv", Gui.csv(10));
        assertNotSame(w, Gui.window("Parameter Values"));
    }

    @Test
    public void logWindowShowsMessagesAndClears() throws Exception {
        Gui.click("Windows", "Log");
        Window w = Gui.window("TaldaTix Log");
        JTextArea text = Gui.find(w, JTextArea.class, t -> true);
        // The message is logged from the test thread, and the text area is read afterwards inside
        // Gui.edt.
        Gui.viewer.logMessage("a message for the log");
        // The "Set log to Test log" line comes from loading the log in start().
        assertTrue(Gui.edt(() -> text.getText().contains("Set log to Test log\n")
                           && text.getText().endsWith("a message for the log\n")));
        Gui.press(w, "Clear");
        Gui.await(() -> text.getText().isEmpty());
        Gui.press(w, "Close");
        // Close must take the window off screen, not just empty it.
        Gui.await(() -> !w.isShowing());
    }

    @Test
    public void propertiesDeleteRemovesTheSelectedOne() throws Exception {
        Gui.click("Windows", "Properties");
        Window w = Gui.window("TaldaTix Properties");
        JTree tree = Gui.find(w, JTree.class, t -> true);
        Gui.edt(() -> {
            // getRowCount is read again on every pass, so rows uncovered by an expansion are
            // expanded too, and every nested set ends up open.
            for (int row = 0; row < tree.getRowCount(); row++) tree.expandRow(row);
            for (int row = 0; row < tree.getRowCount(); row++)
                if (tree.getPathForRow(row).getLastPathComponent().toString().equals("fileSave(.)")) tree.setSelectionRow(row);
            return null;
        });
        Gui.press(w, "Delete");
        Gui.await(() -> Gui.viewer.getProperties().getProperty("directory.fileSave") == null);
        assertNull(Gui.viewer.getProperties().getProperty("directory.fileSave"));
        // Only the selected property goes; its sibling directory.fileLoad must remain.
        assertTrue(Gui.viewer.getProperties().getProperty("directory.fileLoad") != null);
        // The tree drops it and keeps its open sets open.
        Gui.await(() -> {
            StringBuilder shown = new StringBuilder();
            for (int row = 0; row < tree.getRowCount(); row++) shown.append(tree.getPathForRow(row).getLastPathComponent()).append(';');
            // Each label is followed by ';', so "fileLoad(.);" matches a whole label, and it is
            // only visible if its set stayed expanded.
            return shown.indexOf("fileLoad(.);") >= 0 && shown.indexOf("fileSave(.)") < 0;
        });
    }
}
