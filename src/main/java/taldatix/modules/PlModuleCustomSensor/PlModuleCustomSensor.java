package taldatix.modules.PlModuleCustomSensor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import taldatix.viewer.PlMenuCommand;
import taldatix.viewer.PlProperty;
import taldatix.viewer.PlPropertySet;
import taldatix.viewer.PlRegistryInterface;

/**
 * This is a simple module which manages configuration of custom sensors.
 * These sensors are really just configuration data for the log input filters
 * which tells them how to scale different sensors.
 */
public class PlModuleCustomSensor extends PlMenuCommand implements ActionListener {
 
    /**
     * Static so that the constructor, called from Register, can reach the registry; Register must
     * set it first.
     */
    private static PlRegistryInterface myReg = null;
    private PlPropertySet myConfig = null;
    private static JMenu myMenu = null;

    public static void Register(PlRegistryInterface myReg, String[] args) {
	PlModuleCustomSensor.myReg = myReg;
	try {
	    myReg.addCommand(new PlModuleCustomSensor(), "Preferences", null, false);
	} catch (Exception e) {
	    System.out.println("Failed to initialize Custom Sensor Module: " + e);
	    e.printStackTrace();
	}
    }

    public PlModuleCustomSensor() throws Exception {
	super("Custom Sensors...", 's');
	enable();

	// Sensor definitions live under the "customSensors" property set, which is created empty on
	// first use.
	myConfig = (PlPropertySet)(myReg.getProperties().getProperty("customSensors"));
	if (myConfig == null) {
	    // If not registered, create a set and add it to the properties
	    myConfig = new PlPropertySet("customSensors");
	    myReg.getProperties().addProperty(myConfig);
	}
	
	// Iterate through sets and add to menu
	myMenu = new JMenu("Custom Sensors");

	PlProperty[] sensors = myConfig.getProperties();
	for (int i = 0; i < sensors.length; ++i) {
	    if (sensors[i] instanceof PlPropertySet) {
		JMenuItem newMItem = new JMenuItem(sensors[i].getName());
		newMItem.setName(sensors[i].getName());
		newMItem.addActionListener(this);
		myMenu.add(newMItem);
	    }
	}
    }

    public void actionPerformed(ActionEvent myEvent) {
	if (myEvent.getSource() instanceof JMenuItem) {
	    // locate sensor
	    System.out.println("CUSTOM SENSOR: " + ((JMenuItem)(myEvent.getSource())).getName());
	    // Looks up the sensor by the clicked item's name; a name with no matching set makes the
	    // cast yield null.
	    PlPropertySet mySensor = (PlPropertySet)(myConfig.getProperty(((JMenuItem)(myEvent.getSource())).getName()));
	    try {
		new PlSensorWindow(mySensor).show();
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	}
    }

    public String getDescription() {
	return("Configure custom sensors");
    }

    public void Execute() {
	// empty
    }

    /**
     * The menu contributed to Preferences is the submenu built in the constructor, not a single
     * item.
     */
    public JMenuItem getItem() {
	return(myMenu);
    }
}
