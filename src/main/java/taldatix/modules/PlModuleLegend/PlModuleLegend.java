package taldatix.modules.PlModuleLegend;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DecimalFormat;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;

import taldatix.viewer.PlMenuCommand;
import taldatix.viewer.PlParameterInfo;
import taldatix.viewer.PlProperty;
import taldatix.viewer.PlPropertyBool;
import taldatix.viewer.PlPropertyFloat;
import taldatix.viewer.PlPropertyObj;
import taldatix.viewer.PlPropertySet;
import taldatix.viewer.PlRegistryInterface;

/**
 * This is a menu command that opens a dialog showing each log parameter's value at
 * graph.currentTime. It stays disabled until a log is loaded.
 */
public class PlModuleLegend extends PlMenuCommand {
    /**
     * The registry interface saved when this plugin is registered.
     * It is used by this module for all lookups into the system
     * registry.
     */
    private static PlRegistryInterface myReg = null;

    /**
     * This method is called by the system when the plugin is loaded
     * at startup. A plugin for a single command is responsible for
     * adding itself to the menu system.
     * @param mainReg The interface to system registry that is available
     * to all clients in this application.
     */
    public static void Register(PlRegistryInterface mainReg, String[] args) {
        // save this registry interface
        myReg = mainReg;

        // The constructor reads myReg and several registry properties, so myReg must be set before
        // this line. Any lookup failure ends up in the catch below.
        try {
            // add item to the Window Menu
            myReg.addCommand(new PlModuleLegend(),  "Windows", null, false);
        }
        catch(Exception e) {
            System.out.println("Failed to initialize Legend Module: " + e);
            e.printStackTrace();
        }
    }

    /**
     * Whether the legend window is displayed. It is checked when a log
     * has been loaded so the window can be reopened.
     */
    private PlPropertyBool myDisplayed = null;

    /**
     * The system property holding the current time. This window
     * observes it and updates the values when it changes.
     */
    private PlPropertyFloat myCurrentTime = null;

    /**
     * The system property that defines the color of the text in this
     * legend
     */
    private PlPropertyObj myTextColor = null;

    /**
     * The system property set that contains all the graph property
     * objects.
     */
    private PlPropertySet myParameters = null;

    /**
     * This class provides the legend support
     */
    private LegendWindow myLegend = null;

    /**
     * A decimal formatter is used in the time label
     */
    private DecimalFormat myDecimalFormat = null;

    /**
     * The constructor for this single menu item plugin. The menu
     * name (Legend) and its hot key (l).
     */
    public PlModuleLegend() throws Exception {
        // call parent to setup the command name and its hot key
        super("Legend", 'l');

        // Create the formatter used for the time label
        myDecimalFormat = new DecimalFormat();
        // Whole numbers only, padded to at least two digits, so 5 prints as "05".
        myDecimalFormat.setMaximumFractionDigits(0);
        myDecimalFormat.setMinimumIntegerDigits(2);

        // get a reference to the graph.currentTime property so we can
        // watch it for changes
        myCurrentTime = myReg.getProperties().getPropertyFloat("graph.currentTime");

        // get a reference to the graph.legendText property so we can
        // get the correct text color
        myTextColor = myReg.getProperties().getPropertyObj("graph.legendText");

        // save a reference to the global parameter set for updates
        myParameters = (PlPropertySet)myReg.getProperties().
            getProperty("parameter");

        // By using checkProperty a default is supplied in case the
        // value doesn't exist in the registry table.
        myDisplayed = myReg.getProperties().
            checkProperty("window.legend.displayed", false);

        // disable this menu item. It can't be used until a log file has
        // been properly loaded.
        disable();

        // get the log file loaded property and register as an observer
        // to enable this module when an event happens.
        myReg.getProperties().getProperty("event.logLoaded").addObserver(new Observer() {
                // Fires on every log load. An open window still holds the old log's labels and
                // sample arrays, so it is destroyed and built again for the new log.
                public void update(Observable object, Object param) {
                    // enable the menu item
                    enable();

                    // is the legend window supposed to be displayed?
                    if(myDisplayed.getValue()) {
                        // Execute only builds a window while myLegend is null, so it has to be
                        // cleared here or the rebuild would be skipped.
                        if(myLegend != null) {
                            // destroy the legend window
                            myLegend.destroy();
                            myLegend = null;
                        }

                        // execute this module command
                        Execute();
                    }
                }
            });
    }


    /**
     * This method supplies a description of this command. It is
     * intended as a one line description of the command.
     * @return the one line description of the command
     */
    public String getDescription() {
        return "Display sample values at current time";
    }

    /**
     * This method is called by the Menu bar when this item is selected
     * (as subclasses define accelerator keys, these will also trigger
     * this method).
     */
    public void Execute() {
        // only allow one window to be open
        if(myLegend == null) {
            try {
                // create a new legend window
                myLegend = new LegendWindow();

                // make it visible
                myLegend.show();

                // save this in the system registry
                myDisplayed.setValue(true);
            }
            catch(Exception e) {
                System.out.println("Failed to create graph: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * This defines the legend window.
     */
    private class LegendWindow extends JDialog implements Observer {
        /**
         * This is the array of sample values representing each plotted
         * parameter
         */
        private float[] mySamples = null;

        /**
         * This is the array of ParameterInfo references that correspond
         * to each parameter to plot. This array is indexed identically to
         * the myLabels array.
         */
        private PlParameterInfo[] myInfos = null;

        /**
         * This is the array of labels representing the parameter names.
         * A colored label is placed in front of each name to show the
         * color of that parameter.
         */
        private String[] myLabels = null;

        /**
         * This is the array of labels to display each parameters values
         * at the current time.
         */
        private JLabel[] myValues = null;
        private JLabel[] myColors = null;

        /**
         * Throws if there is no current log or a property lookup fails; Execute catches that and
         * leaves myLegend null.
         */
        public LegendWindow() throws Exception {
            // call parent to setup the frame
            super(myReg.getFrame());

            // Set the title for this dialog.
            setTitle("Parameter Values");

            // fetch the name of the parameters from the current log
            myLabels = myReg.getCurrentLog().getLabels();

            // create the info array that describes each label.
            myInfos = new PlParameterInfo[myLabels.length];

            // iterate over the global parameter set looking for these
            // values. Not all of them will be defined in the log file.
            PlProperty[] properties = myParameters.getProperties();
            // For each label, the first parameter with a matching alias wins, so when two entries
            // share an alias, the order they were added in decides which one is used.
            for(int i=0; i < myLabels.length; i++) {
                for(int  j=0; j < properties.length; j++) {
                    // Every entry in the "parameter" set must be a PlPropertyObj holding a
                    // PlParameterInfo, or this cast throws.
                    PlParameterInfo info = (PlParameterInfo)((PlPropertyObj)properties[j]).getValue();
                    if(info.isAlias(myLabels[i])) {
                        // caught a parameter object, use it
                        myInfos[i] = info;
                        break;
                    }
                }

                // A label with no matching alias gets a default info, so myInfos never has null
                // entries for the color code below.
                if(myInfos[i] == null) {
                    // haven't found this parameter in the list in system
                    // properties. Create a default one.
                    myInfos[i] = new PlParameterInfo();
                }
            }

            // create the value and color label arrays
            myValues = new JLabel[myLabels.length];
            // Index 0 is kept for the time row: myValues[0] holds the time, and myColors[0] is
            // never filled in.
            myColors = new JLabel[myLabels.length];

            // create the time value at the top of this window
            myValues[0] = new JLabel("        ");

            // get the text color property
            Color text = (Color)myTextColor.getValue();

            // bordered panel holding all the labels
            JPanel titlePanel = new JPanel(new GridBagLayout());
            titlePanel.setBorder(new LineBorder(Color.black, 1));
            getContentPane().add("Center", titlePanel);

            // all components use the same constraints for now
            GridBagConstraints constraints = new GridBagConstraints();
            // The time row gets more vertical padding (14) than the parameter rows (4) so it
            // stands apart.
            constraints.insets = new Insets(14, 4, 14, 4);
            constraints.gridy = 0;
            constraints.weightx = 1.0;
            constraints.weighty = 1.0;
            constraints.fill = GridBagConstraints.BOTH;
            constraints.anchor = GridBagConstraints.WEST;

            // create the time label and its value
            constraints.gridx = 1;
            JLabel time = new JLabel("Time:");
            time.setForeground(text);
            titlePanel.add(time, constraints);
            constraints.gridx = 2;
            myValues[0].setForeground(text);
            titlePanel.add(myValues[0], constraints);

            // all parameter values now that use the same constraints
            constraints.gridy++;
            constraints.insets = new Insets(4, 4, 4, 4);
            // The loop starts at 1 because column 0 of the log is taken to be time and is shown in
            // the time row. With fewer than two labels, only the time row is built.
            for(int i=1; i < myLabels.length; i++) {
                // create the color biased label
                constraints.weightx = 0.0;
                constraints.gridx = 0;
                myColors[i] = new JLabel("   ");
                // The color swatch only shows once setOpaque(true) is called; without it the
                // background is not painted.
                myColors[i].setBackground(myInfos[i].getColor());
                myColors[i].setOpaque(true);
                titlePanel.add(myColors[i], constraints);

                // create the parameter label and value
                constraints.weightx = 1.0;
                constraints.anchor = GridBagConstraints.WEST;
                constraints.gridx = 1;
                JLabel label = new JLabel(myLabels[i]);
                label.setForeground(text);
                titlePanel.add(label, constraints);

                // set the value into the right column
                constraints.anchor = GridBagConstraints.CENTER;
                constraints.gridx = 2;
                myValues[i] = new JLabel("    ");
                myValues[i].setForeground(text);
                titlePanel.add(myValues[i], constraints);

                // set the next gridy
                constraints.gridy++;
            }

            // set the current time. This will set the values as well.
            setValues(myCurrentTime.getValue());

            // pack this window
            pack();

            // add window listener to catch closes
            addWindowListener(new WindowAdapter() {
                    // Besides destroying the window, this records that it was closed, so the next
                    // log load does not reopen it.
                    public void windowClosing(WindowEvent e) {
                        // destroy this window
                        destroy();

                        // mark it as closed in the system registry
                        myDisplayed.setValue(false);
                        myReg.getProperties().notifyListeners();
                    }
                });

            // observe changes in the current time
            myCurrentTime.addObserver(this);

            // observe changes in the global parameter table to respond
            // to color changes
            myParameters.addObserver(this);
        }

        /**
         * This method sets the time label and the sample value of
         * each parameter at the given time.
         */
        public void setValues(float newValue) {
            // take time to format a nice string to display time
            int minutes = (int)(newValue / 60);
            // For example, 125.37 seconds gives minutes 2, seconds 5 and hundredths 36 (the float
            // 0.37 is slightly under, so it truncates), which prints as "02:05.36".
            int seconds = (int)(newValue - (minutes * 60));
            int hundredths = (int)((newValue - (int)newValue) * 100.0f);

            // now create the time string with it
            StringBuffer title = new StringBuffer();
            title.append(myDecimalFormat.format(minutes));
            title.append(':');
            title.append(myDecimalFormat.format(seconds));
            title.append('.');
            title.append(myDecimalFormat.format(hundredths));

            // get the list of sample values for the current time.
            mySamples = myReg.getCurrentLog().getSamples(newValue);

            // set the values
            myValues[0].setText(title.toString());
            for(int i=1; i < myLabels.length; i++) {
                // This assumes getSamples returns at least as many entries as there are labels,
                // with matching indexes.
                myValues[i].setText(Float.toString(mySamples[i]));
            }
        }

        /**
         * This method is called to set a new color into each color label
         */
        public void setColors() {
            for(int i=1; i < myLabels.length; i++) {
                myColors[i].setBackground(myInfos[i].getColor());
            }
        }

        /*********************************************************
         * These methods deal with updates to the data
         ********************************************************/

        public void update(Observable object, Object param) {
            // The window observes two properties, and the source object tells which one changed.
            if(object.equals(myParameters)) {
                // set the new colors
                setColors();
            }
            else if(object.equals(myCurrentTime)) {
                // set the new values
                setValues(myCurrentTime.getValue());
            }
        }

        /**
         * Call this to remove all the components for this panel
         * so that it can be destroyed.
         */
        public void destroy() {
            // destroy the dialog
            dispose();

            // destroy things
            myLabels = null;
            mySamples = null;
            myValues = null;
            myColors = null;

            // stop listening to things
            myCurrentTime.deleteObserver(this);
            // Both observer registrations are removed so that later property changes stop reaching
            // a disposed window.
            myParameters.deleteObserver(this);

            // must be done last as it kills the last reference
            myLegend = null;
        }
    }
}
