/*
 * Edits one custom sensor's settings held in a property set: a voltage range mapped onto a display
 * range, a display name and a count of decimal places. The constructor copies the stored values
 * into text fields and a combo box, lays them out in a grid and packs the dialog, and the caller
 * shows it. The two log values are stored as raw numbers that the dialog divides by 51 to show
 * volts, and it multiplies by 51 when saving. Ok writes every field back through saveCurrent and
 * notifies the set's listeners. Close and the window's close control drop all edits.
 */
package taldatix.modules.PlModuleCustomSensor;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

import taldatix.viewer.PlPropertySet;

public class PlSensorWindow extends JDialog {
   
    private PlPropertySet myConfig = null;

    /**
     * The two log fields hold volts, and the two display fields hold the values those volts map
     * to.
     */
    private JTextField myLogMin = new JTextField(10);
    private JTextField myLogMax = new JTextField(10);
    private JTextField myDisMin = new JTextField(10);
    private JTextField myDisMax = new JTextField(10);
    private JTextField myDisplayName = new JTextField(10);

    /**
     * The selected index equals the number of decimal places, so the stored integer is used
     * directly as the index.
     */
    private JComboBox myDecimals = new JComboBox(new String[] { "0", "1", "2", "3", "4" });
    
    /**
     * Simple constructor.
     */
    public PlSensorWindow(PlPropertySet myConfig) throws Exception {
	setTitle("Sensor Configuration - " + myConfig.getName());
	this.myConfig = myConfig;

	// One verifier instance serves all four numeric fields, and the display name field has none.
	SensorVerifier verifierSW = new SensorVerifier();
	myLogMin.setInputVerifier(verifierSW);
	myLogMax.setInputVerifier(verifierSW);
	myDisMin.setInputVerifier(verifierSW);
	myDisMax.setInputVerifier(verifierSW);

	myLogMin.setHorizontalAlignment(SwingConstants.RIGHT);
	myLogMax.setHorizontalAlignment(SwingConstants.RIGHT);
	myDisMin.setHorizontalAlignment(SwingConstants.RIGHT);
	myDisMax.setHorizontalAlignment(SwingConstants.RIGHT);
	myDisplayName.setHorizontalAlignment(SwingConstants.RIGHT);

	myLogMin.setMargin(new Insets(2, 2, 2, 2));
	myLogMax.setMargin(new Insets(2, 2, 2, 2));
	myDisMin.setMargin(new Insets(2, 2, 2, 2));
	myDisMax.setMargin(new Insets(2, 2, 2, 2));
	myDisplayName.setMargin(new Insets(2, 2, 2, 2));

	// For example, a stored logMin of 255 is shown as 5.0 volts.
	myLogMin.setText(Float.toString((myConfig.getPropertyFloat("logMin").getValue()) / 51.0f));
	myLogMax.setText(Float.toString((myConfig.getPropertyFloat("logMax").getValue()) / 51.0f));
	myDisMin.setText(Float.toString(myConfig.getPropertyFloat("displayMin").getValue()));
	myDisMax.setText(Float.toString(myConfig.getPropertyFloat("displayMax").getValue()));
	myDisplayName.setText(myConfig.getPropertyString("displayName").getValue());
	// The decimal-places choice opens at the stored value; entry i reads "i".
	myDecimals.setSelectedIndex(myConfig.getPropertyInt("decimalPlaces").getValue());

	JPanel mainPanel = new JPanel(new GridBagLayout());
	GridBagConstraints myConstraints = new GridBagConstraints();

	myConstraints.insets = new Insets(8, 6, 8, 6);
	myConstraints.weightx = 0;
	myConstraints.weighty = 0;
	myConstraints.fill = GridBagConstraints.HORIZONTAL;
	myConstraints.anchor = GridBagConstraints.EAST;

	// Each label in the first row takes the insets and the east anchor set above.
	mainPanel.add(new JLabel("Display name:"), myConstraints);
	myConstraints.gridx = 1;
	myConstraints.anchor = GridBagConstraints.WEST;
	mainPanel.add(myDisplayName, myConstraints);
	
	myConstraints.gridx = 2;
	myConstraints.anchor = GridBagConstraints.EAST;
	mainPanel.add(new JLabel("Decimal places:"), myConstraints);
	myConstraints.gridx = 3;
	myConstraints.anchor = GridBagConstraints.WEST;
	mainPanel.add(myDecimals, myConstraints);

	// From here on, labels are centred in their cells.
	myConstraints.anchor = GridBagConstraints.CENTER;
	myConstraints.gridwidth = 1;

	myConstraints.gridx = 0;
	// Row 1 pairs the minimum voltage with the minimum display value, and row 2 pairs the maxima.
	myConstraints.gridy = 1;
	mainPanel.add(new JLabel("Sensor output (volts):"), myConstraints);
	myConstraints.gridx = 2;
	mainPanel.add(new JLabel("maps to:"), myConstraints);
	myConstraints.gridx = 0;
	myConstraints.gridy = 2;
	mainPanel.add(new JLabel("Sensor output (volts):"), myConstraints);
	myConstraints.gridx = 2;
	mainPanel.add(new JLabel("maps to:"), myConstraints);

	// A nonzero weight lets the four numeric fields take any extra width.
	myConstraints.weightx = 1.0;
	myConstraints.gridx = 1;
	myConstraints.gridy = 1;
	myConstraints.fill = GridBagConstraints.HORIZONTAL;
	mainPanel.add(myLogMin, myConstraints);
	myConstraints.gridx = 3;
	mainPanel.add(myDisMin, myConstraints);
	myConstraints.gridx = 1;
	myConstraints.gridy = 2;
	mainPanel.add(myLogMax, myConstraints);
	myConstraints.gridx = 3;
	mainPanel.add(myDisMax, myConstraints);

	mainPanel.setBorder(new TitledBorder(myConfig.getName()));
	getContentPane().add("Center", mainPanel);

	JPanel okPanel = new JPanel(new GridBagLayout());
	// The button panel reuses the same constraints, so the grid position, fill and anchor are
	// reset here to put the two buttons side by side at natural size.
	myConstraints.gridx = 0;
	myConstraints.gridy = 0;
	myConstraints.weightx = 1;
	myConstraints.gridwidth = 1;
	myConstraints.weightx = 1;
	myConstraints.fill = GridBagConstraints.NONE;
	myConstraints.anchor = GridBagConstraints.CENTER;


	JButton okButton = new JButton("Ok");
	okButton.setToolTipText("Accept all changes and close window");
	okButton.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent myEvent) {
		saveCurrent();
		dispose();
	    }
	});
	okPanel.add(okButton, myConstraints);

	JButton closeButton = new JButton("Close");
	closeButton.setToolTipText("Discard all changes and close window");
	closeButton.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent myEvent) {
		dispose();
	    }
	});
	myConstraints.gridx = 1;
	okPanel.add(closeButton, myConstraints);

	getContentPane().add("South", okPanel);

	// Closing from the title bar disposes the dialog without saving.
	addWindowListener(new WindowAdapter() {
	    public void windowClosing(WindowEvent event) {
		dispose();
	    }
	});

	pack();
    }

    private void saveCurrent() {
	// Volts are scaled back to the raw unit, so typing 3.3 stores about 168.3. Text that does not
	// parse as a float makes parseFloat throw here.
	myConfig.getPropertyFloat("logMin").setValue(Float.parseFloat(myLogMin.getText()) * 51);
	myConfig.getPropertyFloat("logMax").setValue(Float.parseFloat(myLogMax.getText()) * 51);
	myConfig.getPropertyFloat("displayMin").setValue(Float.parseFloat(myDisMin.getText()));
	myConfig.getPropertyFloat("displayMax").setValue(Float.parseFloat(myDisMax.getText()));
	myConfig.getPropertyString("displayName").setValue(myDisplayName.getText());
	// The selected index is stored as the decimal count, for example index 2 stores 2.
	myConfig.getPropertyInt("decimalPlaces").setValue(myDecimals.getSelectedIndex());

	// Listeners are notified once, after all six values are written, so they see a complete
	// update.
	myConfig.notifyListeners();
    }

    /**
     * Verifier used to ensure that input is valid.
     */
    class SensorVerifier extends InputVerifier {
	/**
	 * A field is valid when its whole text parses as a float, so "1e2" passes and an empty field
	 * fails.
	 */
	public boolean verify(JComponent input) {
	    try {
		Float.parseFloat(((JTextField)input).getText());
		return(true);
	    } catch (NumberFormatException e) {
		// invalid
		return(false);
	    }
	}

	/**
	 * Focus cannot leave a field until its text parses.
	 */
	public boolean shouldYieldFocus(JComponent input) {
	    return(verify(input));
	}
    }
}
