/*
 * Starts the viewer through the shared Gui helper and checks two things: the exact menus and item
 * texts the registered modules add to the menu bar, and the error dialog that Save As opens when
 * no log is loaded. Each test calls Gui.start itself before touching the window.
 */
package taldatix;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import org.junit.Test;

/** Job 1: the viewer started from its main entry point registers every module in modules.conf. */
public class StartTest {
    @Test
    public void menusHoldEveryModulesCommands() throws Exception {
        Gui.start();
        // The walk over the menu bar runs inside Gui.edt, and the list built in the lambda comes
        // back as its result.
        List<String> menus = Gui.edt(() -> {
            List<String> l = new ArrayList<String>();
            JMenuBar bar = Gui.viewer.getJMenuBar();
            for (int i = 0; i < bar.getMenuCount(); i++) {
                JMenu m = bar.getMenu(i);
                StringBuilder s = new StringBuilder(m.getText() + ":");
                // getMenuComponents also returns separators, which are not JMenuItem instances, so
                // the instanceof check leaves them out of the text.
                for (Component c : m.getMenuComponents()) {
                    if (c instanceof JMenuItem) s.append(" " + ((JMenuItem) c).getText());
                }
                l.add(s.toString());
            }
            return l;
        });
        // The list's toString joins the entries as "[File: ..., Edit: ...]", so menu order, item
        // order, and every added or missing item all change the string and fail the test.
        assertEquals("[File: Open... Page Setup... Print Preview Print Save Image Save As... Exit,"
                     + " Edit: Copy,"
                     + " Preferences: ZT Config... Custom Sensors Graph Setup... Parameters...,"
                     + " Windows: Data Legend Log Properties,"
                     + " Tools: Scatter,"
                     + " Help: About TaldaTix About PocketLOGGER]", menus.toString());
    }

    @Test
    public void saveAsWithNoLogReportsIt() throws Exception {
        Gui.start();
        Gui.click("File", "Save As...");
        Window w = Gui.window("Save Error");
        // The filter p -> true takes the first JOptionPane found in the dialog.
        assertEquals("Error: No log file loaded", Gui.find(w, JOptionPane.class, p -> true).getMessage());
        Gui.press(w, "OK");
    }
}
