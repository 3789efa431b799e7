/*
 * Opens each Preferences dialog of the shared viewer, fills in its fields on the event thread,
 * presses its buttons, and then reads the viewer's property set to see what was stored. A bad
 * number must bring up a message dialog and leave both the stored values and the open dialog
 * unchanged. Gui.click and Gui.press only queue their action, so each step waits for the next
 * window to show, or the last one to close, before it goes on. The property set is fetched once,
 * after a CSV log is loaded, and all the tests read from that one set.
 */
package taldatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

import taldatix.viewer.PlParameterInfo;
import taldatix.viewer.PlPropertySet;

/** Jobs 15 to 18: the Preferences dialogs. */
public class PreferencesTest {
    /**
     * The viewer's own property set; the dialogs write into it on Ok or Apply, so reads see those
     * changes.
     */
    static PlPropertySet props;

    @BeforeClass
    public static void start() throws Exception {
        Gui.start();
        Gui.load("test.csv", Gui.csv(10));
        props = Gui.viewer.getProperties();
    }

    @Test
    public void graphSetupStoresHeightRatioAndColoursAndRefusesBadNumbers() throws Exception {
        Gui.click("Preferences", "Graph Setup...");
        Window w = Gui.window("Graph Setup");
        // The fields are found by the values they show, 120 and 16, because they have no names to
        // search by.
        JTextField height = Gui.find(w, JTextField.class, f -> f.getText().equals("120"));
        JTextField ratio = Gui.find(w, JTextField.class, f -> f.getText().equals("16"));
        // Refused: nothing changes and the dialog stays open.
        refused(w, height, "0", "Graph height must be greater than 0");
        refused(w, ratio, "0", "Pixel ratio must be greater than 0");
        // A non-numeric entry is reported with the parse exception's message in quotes.
        refused(w, ratio, "ten", "'For input string: \"ten\"' is not a numeric value");
        assertEquals(120, props.getPropertyInt("graph.graphHeight").getValue());
        assertEquals(16, props.getPropertyInt("graph.pixelsPerSec").getValue());

        Gui.edt(() -> {
            height.setText("150");
            ratio.setText("8");
            return null;
        });
        // The colour button has no text, so an empty trimmed label finds it.
        Gui.press(w, "");
        Window chooser = Gui.window("Graph Background Color");
        Gui.edt(() -> {
            Gui.find(chooser, JColorChooser.class, c -> true).setColor(Color.yellow);
            return null;
        });
        Gui.press(chooser, "OK");
        Gui.await(() -> !chooser.isShowing());
        // The values are stored only on OK, after the colour dialog has closed.
        Gui.press(w, "OK");
        Gui.await(() -> !w.isShowing());
        assertEquals(150, props.getPropertyInt("graph.graphHeight").getValue());
        assertEquals(8, props.getPropertyInt("graph.pixelsPerSec").getValue());
        assertEquals(Color.yellow, props.getPropertyObj("graph.graphBackground").getValue());
    }

    @Test
    public void parametersStoreMinMaxAndNewAndRefuseBadNumbers() throws Exception {
        Gui.click("Preferences", "Parameters...");
        Window w = Gui.window("Parameter Configuration");
        // The min and max fields beside the Rpm name button, in that order.
        List<JTextField> rpm = Gui.edt(() -> row(w, "Rpm"));
        Gui.edt(() -> {
            rpm.get(0).setText("low");
            return null;
        });
        // "low" is not a number, so Ok shows Input Error and stores nothing, which leaves Rpm's
        // min at 0.
        Gui.press(w, "Ok");
        Window bad = Gui.window("Input Error");
        assertEquals("Bad value for Rpm", Gui.find(bad, JOptionPane.class, p -> true).getMessage());
        Gui.press(bad, "OK");
        assertEquals(0, info("Rpm").getMin(), 0);

        Gui.edt(() -> {
            rpm.get(0).setText("100");
            rpm.get(1).setText("7000");
            return null;
        });
        // New asks for a name and adds a row for it; the row's two fields show that it exists.
        Gui.press(w, "New");
        Window ask = Gui.window("Input");
        Gui.edt(() -> {
            Gui.find(ask, JTextField.class, f -> true).setText("Lambda");
            return null;
        });
        Gui.press(ask, "OK");
        Gui.await(() -> row(w, "Lambda").size() == 2);
        // Ok stores both the Rpm limits and the new Lambda parameter, whose only alias is its
        // name.
        Gui.press(w, "Ok");
        Gui.await(() -> !w.isShowing());
        assertEquals(100, info("Rpm").getMin(), 0);
        assertEquals(7000, info("Rpm").getMax(), 0);
        assertEquals("[Lambda]", info("Lambda").getAliases().toString());

        // Renamed, then saved with Apply twice: the second save finds it under its new name.
        Gui.click("Preferences", "Parameters...");
        Window again = Gui.window("Parameter Configuration");
        // Pressing a parameter's name button opens its edit dialog.
        Gui.press(again, "Lambda");
        Window edit = Gui.window("Edit Parameter");
        Gui.edt(() -> {
            Gui.find(edit, JTextField.class, f -> f.getText().equals("Lambda")).setText("Wideband");
            return null;
        });
        Gui.press(edit, "Ok");
        Gui.await(() -> row(again, "Wideband").size() == 2);
        // The first Apply stores the renamed entry as parameter.Wideband and leaves the dialog
        // open.
        Gui.press(again, "Apply");
        Gui.await(() -> props.getProperty("parameter.Wideband") != null);
        Gui.edt(() -> {
            row(again, "Wideband").get(0).setText("10");
            return null;
        });
        // The second Apply has to update that same entry, so its min becomes 10.
        Gui.press(again, "Apply");
        Gui.await(() -> info("Wideband").getMin() == 10);
        Gui.press(again, "Ok");
        Gui.await(() -> !again.isShowing());
    }

    @Test
    public void customSensorsStoreTheScaling() throws Exception {
        // Custom Sensors is a submenu, and its items are found in its popup menu.
        JMenu sensors = (JMenu) Gui.item("Preferences", "Custom Sensors");
        JMenuItem analog = Gui.edt(() -> (JMenuItem) Gui.find(sensors.getPopupMenu(), JMenuItem.class,
                                                              i -> i.getText().equals("Analog Input 1")));
        Gui.later(() -> analog.doClick());
        Window w = Gui.window("Sensor Configuration - Analog Input 1");
        List<JTextField> fields = Gui.edt(() -> Gui.all(w, JTextField.class, f -> true));
        // Display name, then log min (volts), display min, log max (volts), display max.
        Gui.edt(() -> {
            // Index 3 is log max in volts and index 4 is display max.
            fields.get(3).setText("4.0");
            fields.get(4).setText("20");
            return null;
        });
        Gui.press(w, "Ok");
        Gui.await(() -> !w.isShowing());
        // 4.0 volts is stored as 204 on the log's scale, 51 per volt.
        assertEquals(204, props.getPropertyFloat("customSensors.Analog Input 1.logMax").getValue(), 0.001);
        assertEquals(20, props.getPropertyFloat("customSensors.Analog Input 1.displayMax").getValue(), 0);
    }

    @Test
    public void ztConfigStoresTheCylinders() throws Exception {
        Gui.click("Preferences", "ZT Config...");
        Window w = Gui.window("ZT Configuration");
        Gui.edt(() -> {
            // The spinner holds the cylinder count, set here from its start value to 8.
            Gui.find(w, JSpinner.class, s -> true).setValue(8);
            return null;
        });
        Gui.press(w, "Ok");
        Gui.await(() -> !w.isShowing());
        assertEquals(8, props.getPropertyInt("zt.cylinders").getValue());
    }

    /**
     * Enters the bad text and presses OK, then checks the message and dismisses it. It confirms
     * that the dialog is still open and puts the old text back, so the next check starts from
     * valid fields.
     */
    private static void refused(Window w, JTextField field, String text, String message) throws Exception {
        String old = Gui.edt(() -> field.getText());
        Gui.edt(() -> {
            field.setText(text);
            return null;
        });
        Gui.press(w, "OK");
        // The error window is found as whichever showing window holds an option pane, without
        // using its title.
        Window error = Gui.await(() -> {
            for (Window e : Window.getWindows())
                if (e.isShowing() && Gui.find(e, JOptionPane.class, p -> true) != null) return e;
            return null;
        });
        assertEquals(message, Gui.find(error, JOptionPane.class, p -> true).getMessage());
        Gui.press(error, "OK");
        Gui.await(() -> !error.isShowing());
        assertTrue(w.isShowing());
        Gui.edt(() -> {
            field.setText(old);
            return null;
        });
    }

    /**
     * Each parameter is stored under parameter.<name>, holding a PlParameterInfo.
     */
    private static PlParameterInfo info(String name) {
        return (PlParameterInfo) props.getPropertyObj("parameter." + name).getValue();
    }

    /** The min and max fields that follow the parameter's name button in the dialog's rows. */
    private static List<JTextField> row(Window w, String name) {
        // Returns the next two components after the name button in its parent, min then max. A
        // missing button gives an empty list, which keeps the callers' await on size polling.
        List<JTextField> l = new ArrayList<JTextField>();
        JButton b = Gui.find(w, JButton.class, x -> x.getText().equals(name));
        Container rows = b == null ? new Container() : b.getParent();
        for (int i = 0; i < rows.getComponentCount(); i++)
            if (rows.getComponent(i) == b) {
                l.add((JTextField) rows.getComponent(i + 1));
                l.add((JTextField) rows.getComponent(i + 2));
            }
        return l;
    }
}
