package taldatix.viewer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

/**
 *
 * All commands implemented in the log file viewer are implemented
 * as menu commands, even if they are only invoked as tree operations.
 * This allows good definition of required and available commands through
 * the use of a menu. All menu commands should extend PlMenuCommand.
 *
 */

public abstract class PlMenuCommand {

    // Execute - Interface to actually execute the command
    // ===================================================
    public abstract void Execute();

    // Get the description of the command
    // ==================================
    public abstract String getDescription();

    /** Constructor
     */
    public PlMenuCommand(String name) {
        // The menu item is built here, so a subclass can call getItem() right after super()
        // returns.
        myMenuItem = new JMenuItem();
        myMenuItem.setText(name);
        myMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Execute is called on the Swing event thread when the item is chosen.
                Execute();
            }
        });
    }

    /** Constructor
     */
    public PlMenuCommand(String name, char c) {
        myMenuItem = new JMenuItem();
        myMenuItem.setText(name);
        // The mnemonic lets the item be picked from the keyboard while its menu is open.
        myMenuItem.setMnemonic(c);
        myMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Execute();
            }
        });
    }

    // Enable the menu item
    // --------------------
    public void enable() {
        myMenuItem.setEnabled(true);
    }
   
    // Disable the menu item
    // ---------------------
    public void disable() {
        myMenuItem.setEnabled(false);
    }

    // Get the underlying menu item representing this command
    // ------------------------------------------------------
    public JMenuItem getItem() {
        return myMenuItem;
    }

    private JMenuItem myMenuItem = null;
}
