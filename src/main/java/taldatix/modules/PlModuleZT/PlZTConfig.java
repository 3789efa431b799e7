/*
 * Menu command that lets the user set the cylinder count used by the ZT decoder's RPM conversion.
 * The constructor looks up the shared "zt" property set. Execute builds a ZTDialog on first use
 * and shows that same instance afterwards. In the dialog, Ok writes the spinner value back to the
 * cylinder property and Cancel restores the spinner from it. The property set must already exist
 * when the constructor runs, and PlModuleZT.Register ensures this.
 */
package taldatix.modules.PlModuleZT;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import taldatix.viewer.PlMenuCommand;
import taldatix.viewer.PlPropertyInt;
import taldatix.viewer.PlPropertySet;
import taldatix.viewer.PlRegistryInterface;

/**
 *
 * Configuration for ZtoL log files
 *
 */

public class PlZTConfig extends PlMenuCommand {

    /**
     * Static, so these hold the values from the latest constructor call and are shared by every
     * instance.
     */
    private static PlRegistryInterface myReg = null;
    private static PlPropertySet myConfig = null;
    private static PlPropertyInt myNumCylinders = null;

    /** Constructor */
    PlZTConfig(PlRegistryInterface reg) throws Exception {
        // The menu text and the 'z' mnemonic go to PlMenuCommand, which calls Execute when the
        // item is chosen.
        super("ZT Config...", 'z');
        myReg = reg;
        myConfig = (PlPropertySet)myReg.getProperties().getProperty("zt");
        // Uses the same property name and default as PlModuleZT, so both read one stored count.
        myNumCylinders = myConfig.checkProperty("cylinders", 4);
    }
    /** Get the description of the command */
    public String getDescription() {
        return "ZT configuration";
    }
    /** Execute the command */
    public void Execute() {
        try {
            // Built once and reused, so the spinner keeps its state between showings.
            if (myDialog == null) {
                myDialog = new ZTDialog();
            }
            myDialog.setVisible(true);
        }
        catch (Exception e) {
            // Errors building or showing the dialog are logged, not thrown.
            myReg.logMessage("Error displaying ZT configuration dialog: " +
                             e.getMessage());
            e.printStackTrace();
        }
    }

    private ZTDialog myDialog = null;

    public class ZTDialog extends JDialog implements ActionListener {

        /**
         * Holds the pending count, which reaches the property only when Ok is pressed.
         */
        JSpinner _cylinders = new JSpinner();

        public void actionPerformed(ActionEvent e) {
            if (e.getSource() instanceof JButton) {
                SpinnerNumberModel spim =
                    (SpinnerNumberModel)_cylinders.getModel();
                JButton button = (JButton)e.getSource();
                setVisible(false);
                // Buttons are told apart by the names set in the constructor, not by their text.
                if (button.getName().equals("cancel")) {
                    // Cancel puts the stored count back so the next showing starts from it.
                    spim.setValue(new Integer(myNumCylinders.getValue()));
                }
                else {
                    myNumCylinders.setValue((Integer)spim.getValue());
                }
            }
        }
        public ZTDialog() throws Exception {
            setTitle("ZT Configuration");

            // Cylinder specification
            // ----------------------
            SpinnerNumberModel sp = new SpinnerNumberModel(myNumCylinders.getValue(),
                                                     1, 12, 1);
            _cylinders.setModel(sp);
            JPanel specPanel = new JPanel(new GridBagLayout());
            GridBagConstraints spg = new GridBagConstraints();
            spg.gridx = 0;
            spg.gridy = 0;
            spg.weighty = 0;
            spg.weightx = 0;
            spg.gridwidth = 1;
            spg.insets = new Insets(20, 10, 20, 10);
            spg.anchor = GridBagConstraints.WEST;
            spg.fill = GridBagConstraints.NONE;

            specPanel.add(new JLabel("Number of Cylinders"), spg);
            spg.gridx = 1;
            specPanel.add(_cylinders, spg);
            getContentPane().add(specPanel, BorderLayout.NORTH);

            // Panel for buttons
            // -----------------
            JPanel buttonPanel = new JPanel(new GridBagLayout());
            JButton okButton = new JButton(" Ok ");
            okButton.setName("ok");
            okButton.addActionListener(this);
            JButton cancelButton = new JButton("Cancel");
            cancelButton.setName("cancel");
            cancelButton.addActionListener(this);

            spg.gridx = 0;
            spg.gridy = 1;
            spg.weighty = 0;
            spg.weightx = 1;
            spg.gridwidth = 1;
            spg.insets = new Insets(10, 20, 10, 20);
            spg.fill = GridBagConstraints.NONE;
            spg.anchor = GridBagConstraints.CENTER;
            buttonPanel.add(okButton, spg);
            spg.gridx = 1;
            buttonPanel.add(cancelButton, spg);
            getContentPane().add(buttonPanel, BorderLayout.SOUTH);
            addWindowListener(new WindowAdapter() {
                    // Closing the window only hides it; neither the spinner nor the stored count
                    // changes.
                    public void windowClosing(WindowEvent e) {
                        setVisible(false);
                    }
            });
            pack();
        }
    }
}
