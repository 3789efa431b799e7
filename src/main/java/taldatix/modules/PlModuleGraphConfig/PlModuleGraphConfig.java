/*
 * Adds a "Graph Setup..." menu command whose dialog edits the graph settings kept in the
 * registry's property set. Register adds one instance, and its constructor looks up nine
 * properties by key once and keeps them in fields. Execute opens a GraphConfigWindow only while no
 * window is open, and destroy clears that reference so a later Execute builds a new one. The
 * dialog copies property values into checkboxes, text fields and color-button backgrounds, and OK
 * or Apply writes the changed values back and then notifies the property listeners.
 */
package taldatix.modules.PlModuleGraphConfig;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

import taldatix.viewer.PlMenuCommand;
import taldatix.viewer.PlPropertyBool;
import taldatix.viewer.PlPropertyInt;
import taldatix.viewer.PlPropertyObj;
import taldatix.viewer.PlRegistryInterface;

/**
 * Module to provide preference editing features
 */
public class PlModuleGraphConfig extends PlMenuCommand
{ 
	
	//  When this module is loaded it executes this method
	public static void Register(PlRegistryInterface pri, String[] args)
	{
		// An exception from the constructor's property lookups or from addCommand is printed here
		// and not rethrown, so Register returns normally.
		try
		{
			// Create the Preferences command class
			pri.addCommand(new PlModuleGraphConfig(pri), "Preferences", null, false); 
		}
		catch(Exception ex)
		{
			System.out.println("Failed to initialize Graph Configuration Module: " + ex );
			ex.printStackTrace();
		}
	}

	//  System registry interface
	private PlRegistryInterface 	myReg = null;
	
	//  Configuration dialog
	private GraphConfigWindow		myGraphConfig = null;
	
	//  Configurable properties
	private PlPropertyInt			myHeight = null;
	private PlPropertyInt			myPixelRatio = null;
	private PlPropertyBool			myLegendOn = null;
	private PlPropertyBool			myTicksOn = null;
	private PlPropertyBool			myCursorOn = null;
	/**
	 * The dialog casts each of these values to Color; a value of another type makes the cast
	 * throw, and Execute catches and prints that.
	 */
	private PlPropertyObj			mySelectColor = null;
	private PlPropertyObj			myGraphBackground = null;
	private PlPropertyObj			myGraphAxes = null;
	private PlPropertyObj			myLegendText = null;
	
	//  Create command with global TALDATIX properties
	public PlModuleGraphConfig(PlRegistryInterface pri)
			throws Exception
	{
		super("Graph Setup...", 'g');	
		
		myReg = pri;
		
		// pointers to the global properties
		
		myHeight 		= myReg.getProperties().getPropertyInt("graph.graphHeight");
		myPixelRatio 	= myReg.getProperties().getPropertyInt("graph.pixelsPerSec");
		myLegendOn 		= myReg.getProperties().getPropertyBool("graph.legendOn");
		myTicksOn 		= myReg.getProperties().getPropertyBool("graph.ticksOn");
		myCursorOn 		= myReg.getProperties().getPropertyBool("graph.cursorOn");

		myGraphBackground = myReg.getProperties().getPropertyObj("graph.graphBackground");
		myGraphAxes 	= myReg.getProperties().getPropertyObj("graph.graphAxes");
		myLegendText 	= myReg.getProperties().getPropertyObj("graph.legendText");
		mySelectColor 	= myReg.getProperties().getPropertyObj("graph.selectColor");		
	}
	
	
	/**
	 * Get description string
	 */
	public String getDescription() 
	{
		return "Configure graphs";
	}
	
	//  Command execution
	public void Execute()
	{
		// While a window exists, further Execute calls do nothing; destroy sets the field back to
		// null.
		if(myGraphConfig == null)
		{
			try 
			{
				// If the constructor throws, the field stays null, so the next Execute tries
				// again.
				myGraphConfig = new GraphConfigWindow();
				myGraphConfig.show();
			}
			catch(Exception ex)
			{
				System.out.println("Failed to create window: " + ex.getMessage() );
				ex.printStackTrace();
			}
		}
	}
	
	// Graph configuration dialog
	private class GraphConfigWindow extends JDialog implements ActionListener
	{
		private JCheckBox 	myCBLegend = new JCheckBox("Legends enabled");
		private JCheckBox 	myCBTicks = new JCheckBox("Second marks enabled");
		private JCheckBox 	myCBCursor = new JCheckBox("Sample cursor enabled");
		private JTextField	myTFPixelRatio = new JTextField(5);
		private JTextField	myTFGraphHeight = new JTextField(5);
		private JButton		myBGraphBackgroundButton = new JButton("     ");
		private JButton		myBGraphAxesButton = new JButton("     ");
		private JButton		myBLegendTextButton = new JButton("     ");
		private JButton		myBSelectionButton = new JButton("     ");
		
		public GraphConfigWindow() throws Exception
		{
			setTitle("Graph Setup");
			
			// Layout is built and packed before the widgets receive their values from the
			// properties.
			reset();
		
			// Handle click on X button
			addWindowListener(new WindowAdapter()
			{
				public void windowClosing(WindowEvent evt) 
				{ 	
					// Closing through destroy clears myGraphConfig; without it Execute would never
					// open another window.
					destroy();
				}
			});
			
			// Initialize the state of all the widgets with what is in the registry
			myCBLegend.setSelected(myLegendOn.getValue());
			myCBTicks.setSelected(myTicksOn.getValue());
			myCBCursor.setSelected(myCursorOn.getValue());
			
			// A button's background holds the chosen color until saveValues reads it back, so no
			// separate color field is kept.
			myBGraphBackgroundButton.setBackground( (Color)myGraphBackground.getValue() );
			myBGraphAxesButton.setBackground( (Color)myGraphAxes.getValue() );
			myBLegendTextButton.setBackground( (Color)myLegendText.getValue() );
			myBSelectionButton.setBackground( (Color)mySelectColor.getValue() );
			
			myTFPixelRatio.setText(Integer.toString(myPixelRatio.getValue()));
			myTFGraphHeight.setText(Integer.toString(myHeight.getValue()));
		}
		
		//  Reset the window contents
		public void reset()
		{
			//  Grid bag layout for the controls
			JPanel mainPanel = new JPanel( new GridBagLayout() );
			getContentPane().add("Center",  mainPanel);
			
			// One constraints object is reused for the first three panels, so values set for one
			// panel carry into the next unless reset; the checkboxes land in rows 0, 1 and 2 of
			// column 0.
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.insets = new Insets(4, 4, 4, 4);
			gbc.gridwidth = 1;
			gbc.weightx = 1;
			gbc.weighty = 1;
			gbc.fill = GridBagConstraints.NONE;
			gbc.anchor = GridBagConstraints.WEST;
			
			JPanel cbPanel = new JPanel(new GridBagLayout());
            cbPanel.setBorder(new TitledBorder(new LineBorder(Color.black, 1), "Options"));
            cbPanel.add(myCBLegend, gbc);
            gbc.gridy = 1;
            cbPanel.add(myCBTicks, gbc);
            gbc.gridy = 2;
            cbPanel.add(myCBCursor, gbc);
 			
 			JPanel scalePanel = new JPanel(new GridBagLayout());
 			scalePanel.setBorder(new TitledBorder(new LineBorder(Color.black, 1), "Scaling"));
 			myTFGraphHeight.setHorizontalAlignment(SwingConstants.RIGHT);
 			myTFPixelRatio.setHorizontalAlignment(SwingConstants.RIGHT);
			// Labels go in column 0, rows 0 and 1; after the increment gridy is 1, so the height
			// field added at gridx 1 sits beside "Graph height" and the pixel ratio field, added
			// after gridy is set back to 0, sits beside "Time / pixel ratio".
			gbc.weightx = 0;
			gbc.gridy = 0;
			scalePanel.add(new JLabel("Time / pixel ratio     "), gbc);
			gbc.gridy++;
			scalePanel.add(new JLabel("Graph height (pixels)    "), gbc);
			gbc.weightx = 1;
			gbc.anchor = GridBagConstraints.CENTER;
			gbc.gridx = 1;
			scalePanel.add(myTFGraphHeight, gbc);
			gbc.gridy = 0;
			scalePanel.add(myTFPixelRatio, gbc);
 			
			JPanel colorPanel = new JPanel(new GridBagLayout());
			colorPanel.setBorder(new TitledBorder(new LineBorder(Color.black, 1), "Colors"));
			myBGraphBackgroundButton.addActionListener(this);
			// The name becomes the chooser's title in actionPerformed, because the button text is
			// only blanks.
			myBGraphBackgroundButton.setName("Graph Background Color");
			myBGraphAxesButton.addActionListener(this);
			myBGraphAxesButton.setName("Graph Axes Color");
			myBLegendTextButton.addActionListener(this);
			myBLegendTextButton.setName("Legend Text Color");
			myBSelectionButton.addActionListener(this);
			myBSelectionButton.setName("Graph Selection Color");
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.weightx = 0;
			gbc.anchor = GridBagConstraints.WEST;
			// Labels and buttons are added in the same order (background, axes, selection,
			// legend), so each button shares a row with its label.
			colorPanel.add(new JLabel("Graph background"), gbc);
			gbc.gridy++;
			colorPanel.add(new JLabel("Graph axes"), gbc);
			gbc.gridy++;
			colorPanel.add(new JLabel("Graph selection"), gbc);
			gbc.gridy++;
			colorPanel.add(new JLabel("Legend text"), gbc);	
			gbc.gridx = 1;
			gbc.gridy = 0;
			gbc.weightx = 1;
			gbc.anchor = GridBagConstraints.CENTER;
			colorPanel.add(myBGraphBackgroundButton, gbc);		
			gbc.gridy++;
			colorPanel.add(myBGraphAxesButton, gbc);
			gbc.gridy++;
			colorPanel.add(myBSelectionButton, gbc);
			gbc.gridy++;
			colorPanel.add(myBLegendTextButton, gbc);		
			
			// Create the bottom button panel
			JButton bok 	= new JButton("  OK  ");
			bok.addActionListener(this);
			JButton bapply 	= new JButton(" Apply");
			bapply.addActionListener(this);
			JButton bcancel = new JButton("Cancel");
			bcancel.addActionListener(this);
			
			// Fresh constraints for the outer panel: gridwidth 3 makes each section span the three
			// button columns used in row 3.
			gbc = new GridBagConstraints();
			gbc.insets = new Insets(5, 10, 5, 10);
			gbc.gridwidth = 3;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.anchor = GridBagConstraints.WEST;
			
			mainPanel.add(cbPanel, gbc);
			gbc.gridy = 1;
			mainPanel.add(scalePanel, gbc);
			gbc.gridy = 2;
			mainPanel.add(colorPanel, gbc);
			gbc.fill = GridBagConstraints.NONE;
			gbc.anchor = GridBagConstraints.CENTER;
			gbc.weightx = 1;
			gbc.gridwidth = 1;
			gbc.gridy = 3;
			gbc.gridx = 0;
			mainPanel.add(bok, gbc);
			gbc.gridx = 1;
			mainPanel.add(bapply, gbc);
			gbc.gridx = 2;
			mainPanel.add(bcancel, gbc);
			pack();
		}
		
		
		// Take window parameters and change data system
		public boolean saveValues()
		{
			// Stays false unless parsing, validation and every write succeed.
			boolean bRC = false;
			
			try
			{
				// get the values from the edit fields into integers
				int h = Integer.valueOf(myTFGraphHeight.getText()).intValue();
				int ppt = Integer.valueOf(myTFPixelRatio.getText()).intValue();
				
				// check values
				if(h <= 0)
				{
					throw new Exception("Graph height must be greater than 0");
				}
				if(ppt <= 0)
				{
					throw new Exception("Pixel ratio must be greater than 0");
				}
				
				//  only store the values that have changed
				if(myLegendOn.getValue() != myCBLegend.isSelected())
					myLegendOn.setValue(myCBLegend.isSelected());
				
				if(myTicksOn.getValue() != myCBTicks.isSelected())
					myTicksOn.setValue(myCBTicks.isSelected());
				
				if(myCursorOn.getValue() != myCBCursor.isSelected())
					myCursorOn.setValue(myCBCursor.isSelected());
				
				if(myHeight.getValue() != h)
					myHeight.setValue(h);
				
				if(myPixelRatio.getValue() != ppt)
					myPixelRatio.setValue(ppt);
				
				// Colors are compared with equals, so a color picked again with the same
				// components is not written.
				if(!mySelectColor.getValue().equals(myBSelectionButton.getBackground()))
					mySelectColor.setValue(myBSelectionButton.getBackground());
				
				if(!myLegendText.getValue().equals(myBLegendTextButton.getBackground()))
					myLegendText.setValue(myBLegendTextButton.getBackground());
				
				if(!myGraphAxes.getValue().equals(myBGraphAxesButton.getBackground()))
					myGraphAxes.setValue(myBGraphAxesButton.getBackground());
				
				if(!myGraphBackground.getValue().equals(myBGraphBackgroundButton.getBackground()))
					myGraphBackground.setValue(myBGraphBackgroundButton.getBackground());
				
				//  let all registered observers know about the new values
				myReg.getProperties().notifyListeners();
				
				bRC = true;
			} 
			catch(NumberFormatException ex)
			{
				// Wraps the exception's own message in quotes for the error dialog.
				String msg = "'" + ex.getMessage() + "' is not a numeric value";
				JOptionPane.showMessageDialog(myReg.getFrame(), msg, "Graph setup Error", JOptionPane.ERROR_MESSAGE);
			}
			catch(Exception ex)
			{
				// Shows the text of the range checks above, e.g. "Graph height must be greater
				// than 0" for a height of 0 or -5.
				JOptionPane.showMessageDialog(myReg.getFrame(), ex.getMessage() , "Configuration Error", JOptionPane.ERROR_MESSAGE);
		    }
		    
			return bRC;
		}
		
		// All the button events are here
		public void actionPerformed(ActionEvent be) 
		{
			// Get the command button 
			JButton btn = (JButton)be.getSource();
		    // Dispatch uses the trimmed button text: "  OK  " gives "OK", " Apply" gives "Apply",
		    // and the blank color buttons give "", which falls to the last branch; changing a
		    // label's text changes which branch it takes.
		    String strName = btn.getText().trim();
		    
		    if(strName.equals("OK"))
		    {
		        // The dialog closes only after a successful save, so after a validation error the
		        // entries stay open for correction.
		        if(saveValues())
		            destroy();
		    }
		    else if(strName.equals("Apply"))
		    {
		        // Apply keeps the dialog open whether or not the save succeeded; the error dialog
		        // has already been shown.
		        saveValues();
		    }
		    else if(strName.equals("Cancel"))
		    {
		        // Unsaved edits are dropped, including picked colors, which existed only as button
		        // backgrounds.
		        destroy();
		    }
		    else  // the color wheel selection
		    {
		    	// showDialog returns null when the chooser is cancelled, leaving the button's
		    	// color unchanged.
		    	Color newColor = JColorChooser.showDialog(this, btn.getName(), btn.getBackground());
		    	if(newColor != null)
		    		btn.setBackground(newColor);
		    }
		}
		
		// Destroy the window
		public void destroy()
		{
			// Clearing the outer reference lets the next Execute create a new window; the
			// properties are not touched.
			myGraphConfig = null;
			dispose();
		}
		
	}
}
