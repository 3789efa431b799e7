package taldatix.modules.PlModuleGraph;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.filechooser.FileFilter;

import taldatix.viewer.PlLogInterface;
import taldatix.viewer.PlMenuCommand;
import taldatix.viewer.PlModule;
import taldatix.viewer.PlPropertyInt;
import taldatix.viewer.PlPropertyObj;
import taldatix.viewer.PlPropertySet;
import taldatix.viewer.PlRegistryInterface;

public class PlModuleGraph implements Observer {
	// -----------------
	// Static Variables
	// -----------------
	// My Module
	private static PlModuleGraph myModule = null;
	// My Registry Reference
	private static PlRegistryInterface myReg = null;
	// Float the tool bar?
	private static boolean myFloatTool = false;
	// Float the slider bar?
	private static boolean myFloatSlider = false;
	
	//----------------------------
	// Register and unregister
	//----------------------------
	public static void Register(PlRegistryInterface reg, String[] args) {
		// Initialize my Main Pl Viewer Class
		myReg = reg;
		// Process command line options
		myFloatTool = PlModule.getOption(args, "-floattool");
		myFloatSlider = PlModule.getOption(args, "-floatslider");
		// Now Create the Module
		try {
			// Create Graph module in order to be added to menu...
			myModule = new PlModuleGraph();
		}
		catch(Exception ie) {
			// Error creating module
			reg.logMessage("Failed to initialize Graph Module: " + ie);
		}
	}
	
	public static void Unregister(PlRegistryInterface reg) {
		// No Action
	}
	
	// Frame Size preferences
	private PlPropertyInt myWidth = null;
	private PlPropertyInt myHeight = null;
	// Selection coordinates
	private PlPropertyObj mySelection = null;
	// Current Time
	private PlGraphTimeLabel myTimeLabel = null;
	private PlGraphTimeSlider myTimeSlider = null;
	// Graph Drawing Window
	private PlGraphWindow myGraphWindow = null;
	// Current Set of Graphs (property of type list-of-ArrayList<String>)
	private PlPropertySet myViews = null;
	// Printer Service
	private PlPrintCommand myPrinter = null;
	// Printer Setup
	private PlSetupCommand myPageSetup = null;
	// Print Preview
	private PlPreviewCommand myPreview = null;
	// Save Image 
	private PlSaveImageCommand myImage = null;
	// Copy Command
	private PlCopyCommand myCopy = null;
	// Page Format
	private PageFormat myPageFormat = null;

	PlModuleGraph() throws Exception {
		// Get the Properties object...
		PlPropertySet prop = (PlPropertySet)myReg.getProperties().getProperty("graph");
		// If it doesnt exist, create it
		if (prop==null) {
			prop = new PlPropertySet("graph");
			myReg.getProperties().addProperty(prop);
		}
		// Now check for required properties
		prop.checkProperty("graphHeight", 120);
		prop.checkProperty("graphWidth", 600);
		prop.checkProperty("pixelsPerSec", 16);
		prop.checkProperty("startTime", 0.0f);
		prop.checkProperty("currentTime", 0.0f);
		prop.checkProperty("legendOn", true);
		prop.checkProperty("ticksOn", true);
		prop.checkProperty("cursorOn", true);
		prop.checkProperty("graphBackground", Color.white);
		prop.checkProperty("graphAxes", Color.black);
		prop.checkProperty("legendText", Color.black);
		// The default selection is the range 0 to 0.
		float[] tmpSel = {0,0};
		prop.checkProperty("selection", tmpSel);
		prop.checkProperty("selectColor", new Color(220,220,220));	// Light Grey
		// Cache window size in Property List
		myWidth = myReg.getProperties().checkProperty("window.main.width", 640);
		myHeight = myReg.getProperties().checkProperty("window.main.height", 420);
		// Cache selection in Property List
		mySelection = myReg.getProperties().getPropertyObj("graph.selection");
		// Get the set of registered views, create if not present...
		myViews = (PlPropertySet)myReg.getProperties().getProperty("view");
		// The default views are only added when no view set is saved yet, so saved views are never
		// replaced.
		if (myViews==null) {
			// Create the new properties and add default Views
			myViews = new PlPropertySet("view");
			myReg.getProperties().addProperty(myViews);
			// Add default views (a list of titles to plot in each view)
			ArrayList vi1 = new ArrayList();
			vi1.add("Rpm");
			vi1.add("TPS");
			myViews.addProperty(new PlPropertyObj("1", vi1));
			ArrayList vi2 = new ArrayList();
			vi2.add("Timing");
			vi2.add("Knock");
			myViews.addProperty(new PlPropertyObj("2", vi2));
		}
		
		// Register to wait for real events
		myReg.getProperties().getProperty("event.logLoaded").addObserver(this);
		mySelection.addObserver(this);

		// Get the page format
		myPageFormat = PrinterJob.getPrinterJob().defaultPage();
		
		// Add Menu Entry for PrintCommand, PreviewCommand and Save Image
		myPrinter = new PlPrintCommand();
		myPageSetup = new PlSetupCommand();
		myPreview = new PlPreviewCommand();		
		// Catches Throwable, not just Exception, so a runtime without the imaging classes still
		// loads the module, with Save Image left out of the menu.
		try {
			myImage = new PlSaveImageCommand();
		} catch (Throwable t) {
			myReg.logMessage("Java version does not support imaging functions");
			myReg.logMessage("'Save Image' functionality not available");
		}
		myCopy = new PlCopyCommand();
		
		// myImage stays null when its constructor failed, so every later use has to check for
		// null.
		if (myImage!=null) {
			myReg.addCommand(myImage, "File", "Open", true);
		}
		myReg.addCommand(myPrinter, "File", "Open", true);
		myReg.addCommand(myPreview, "File", "Open", false);
		myReg.addCommand(myPageSetup, "File", "Open", false);
		myReg.addCommand(myCopy, "Edit", "Copy", false);
	}
	
	public void update(Observable o, Object arg) {
		// Only two subjects are observed: the selection property and the log-loaded event, so
		// anything that is not the selection counts as a loaded log.
		if (o.equals(mySelection))  {
			// Selection has changed
			if (mySelection.getValue() == null) {
				myCopy.disable(); // No selection made
			} else {
				myCopy.enable();
			}
		} else {
			// LogFile Loaded event
			logLoaded();
		}
	}
	
	private void logLoaded() {
		// Create the objects for the graph
		try {
			JFrame frame = myReg.getFrame();
			// First, make sure that we reset the selection prop
			mySelection.setValue(null);
			// Create the components for the Graph Module...
			if (myGraphWindow==null) {
				// Then, add in the toolbar
				myTimeLabel = new PlGraphTimeLabel(myReg);
				myTimeSlider = new PlGraphTimeSlider(myReg);
				// Attempt to load the graph.gif file...
				JButton button = null;
				URL image = getClass().getClassLoader().getResource("taldatix/modules/PlModuleGraph/graph.gif");
				if (image!=null) {
					ImageIcon icon = new ImageIcon(image);
					button = new JButton(icon);
				}
				else button = new JButton("New Graph");
				// Add action listener to add a view to myViews group
				button.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent event) {
						// The current time in milliseconds is the view name, so two clicks in the
						// same millisecond give the same name.
						String name = Long.toString(System.currentTimeMillis());
						PlPropertyObj grf = new PlPropertyObj(name, new ArrayList());
						try {
							myViews.addProperty(grf);
							myReg.getProperties().notifyListeners();
						} catch (Exception e) {
							// Ignore
						}
					}
				});
				// Create the Tool Bar for new graphs and current time...
				// Add new graph button and current time label
				JToolBar toolbar = new JToolBar();
				toolbar.add(button);
				toolbar.addSeparator();
				toolbar.add(myTimeLabel);
				toolbar.addSeparator();
				toolbar.setFloatable(myFloatTool);
				// Now, add to the Content Pane
				frame.getContentPane().removeAll(); // Remove all existing items
				frame.getContentPane().add(BorderLayout.NORTH, toolbar);
				// Add time slider
				toolbar = new JToolBar();
				toolbar.setMargin(new Insets(4,2,4,2));
				toolbar.add(myTimeSlider);
				toolbar.addSeparator();
				toolbar.setFloatable(myFloatSlider);
				// Now, add to the Content Pane
				frame.getContentPane().add(BorderLayout.SOUTH, toolbar);
				// Create the Scrolling Class for the plotting pane
				myGraphWindow = new PlGraphWindow(myReg);
				final JScrollPane scrlPane = new JScrollPane(myGraphWindow);
				// No horizontal scroll bar, so the graph width follows the viewport.
				scrlPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
				// Load up our preferred size
				scrlPane.setPreferredSize(new Dimension(myWidth.getValue(), myHeight.getValue()));
				// Finally, add the plotting pane
				frame.getContentPane().add(BorderLayout.CENTER, scrlPane);
				// Pack the frame to get new layout...
				frame.pack();
				// Finally, add a component Listener for resize in order to
				// save the preferred size on closedown...
				scrlPane.addComponentListener(
					new ComponentAdapter() {
						// Writes each resize back to the window size properties so the next start
						// uses the last size.
						public void componentResized(ComponentEvent event) {
							// Update the preferred height/width in the property list
							myWidth.setValue(event.getComponent().getWidth());
							myHeight.setValue(event.getComponent().getHeight());
						}
					}
				);
			}
			else {
				// Reset the components
				myGraphWindow.reset();
				myTimeLabel.reset();
				myTimeSlider.reset();
			}
			// Perform final layout
			frame.validate();
			frame.repaint();
		}
		catch(Exception me) {
			System.out.println("Failed to create graph: "+ me.getMessage());
			me.printStackTrace();
		}
		// Runs even when building the graph failed, so Print and Preview may be enabled with no
		// graph window.
		myPrinter.enable();
		myPreview.enable();
		if (myImage!=null) {
			myImage.enable();
		}
	}
	
	/**
	 * <p>Inner class PlPrintCommand - simple menu command to invoke printing engine</p>
	 */
	class PlPrintCommand extends PlMenuCommand {
		public PlPrintCommand() throws Exception {
			super("Print", 'p');
			// Set to disabled by default
			disable();
		}
		public String getDescription() {
			return "Prints the current graphs";
		}
		// Open command
		public void Execute() {
			// Printing runs on its own thread so the dialog and the print job do not block the
			// Swing event thread; the cursor is set back to normal after a print or an error, but
			// not after a cancelled dialog, which returns early.
			new Thread() {
				public void run() {
					JFrame frame = myReg.getFrame();
					try {
						// Create the printer job...
						PrinterJob job = PrinterJob.getPrinterJob();
						job.setPrintable(myGraphWindow,myPageFormat);
						// Display the printer dialog...
						if (job.printDialog()) {
							// Set cursor to wait
							frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
							// Now do the printing
							job.print();
						}
						else {
							return;
						}
					} catch (PrinterException pe) {
						// Display error
						JOptionPane.showMessageDialog(frame, pe.getMessage(),
													  "Print Error", JOptionPane.ERROR_MESSAGE);
					}						
					// The cursor again to normal
					frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
			}.start();
		}
	}

	/**
	 * <p>Inner class PlSetupCommand - simple menu command to display printing setup dialog</p>
	 */
	class PlSetupCommand extends PlMenuCommand {
		public PlSetupCommand() throws Exception {
			super("Page Setup...", 'u');
		}
		public String getDescription() {
			return "Configure the printer options";
		}
		// Open command
		public void Execute() {
			// Create the printer job...
			PrinterJob job = PrinterJob.getPrinterJob();
			// pageDialog gives back the same format when the user cancels, so myPageFormat is
			// never null.
			myPageFormat = job.pageDialog(myPageFormat);
		}
	}
	
	/**
	 * <p>Inner class PlPreviewCommand - simple menu command to preview printing</p>
	 */
	class PlPreviewCommand extends PlMenuCommand {
		public PlPreviewCommand() throws Exception {
			super("Print Preview", 'v');
			// Set to disabled by default
			disable();
		}
		public String getDescription() {
			return "Print Preview";
		}
		// Open command
		public void Execute() {
			myReg.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			PlPrintPreview preview = new PlPrintPreview(myReg, myGraphWindow, myPageFormat);
			preview.setVisible(true);
			myReg.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			
		}
	}
	class PlSaveImageCommand extends PlMenuCommand {
		// File chooser
		JFileChooser mySaveImage = null;
		public PlSaveImageCommand() throws Exception {
			super("Save Image", 'i');
			// Set to disabled by default
			disable();
			// Initialize the file chooser
			mySaveImage = new JFileChooser(new File("."));
			// Configure...
			mySaveImage.setAcceptAllFileFilterUsed(false);
			mySaveImage.setMultiSelectionEnabled(false);
			// Get the write formats...
			String formats[] = ImageIO.getWriterFormatNames();
			// ImageIO can report the same format under differently cased names, such as "png" and
			// "PNG"; only the first spelling gets a filter, so the chooser lists no duplicates.
			for (int j=0; j<formats.length; j++) {
				// Clean for duplicates
				boolean found = false;
				for (int k=0; k<j; k++) {
					if (formats[j].equalsIgnoreCase(formats[k])) {
						found = true;
						break;
					}
				}
				if (!found) {
					ImageFilter f = new ImageFilter(formats[j]);
					// Add to merged list of acceptable formats
					mySaveImage.addChoosableFileFilter(f);
				}
			}
		}
		public String getDescription() {
			return "Save graphs as image";
		}
		// Open command
		public void Execute() {
			myReg.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			mySaveImage.setDialogTitle("Save graph as image");
			try {
				if (mySaveImage.showSaveDialog(myReg.getFrame())== JFileChooser.APPROVE_OPTION) {
					String fn = mySaveImage.getSelectedFile().getPath();
					// toString of an ImageFilter is its raw format name, which is also the name
					// handed to ImageIO.write below.
					String ft = mySaveImage.getFileFilter().toString();
					// Only add the file type if we don't already have that suffix
					if (!fn.endsWith(ft.toLowerCase())) {
						fn = fn + "." +ft.toLowerCase();
					}
					// Create the image
					BufferedImage image = new BufferedImage(myGraphWindow.getWidth(),
								                            myGraphWindow.getHeight(),
											                BufferedImage.TYPE_3BYTE_BGR);
					// Paint the frame on the graphics of the image
					Graphics2D g2 = image.createGraphics();
					myGraphWindow.paintAll(g2);
					// Now write the image
					ImageIO.write(image, ft, new File(fn));
				}					
			} catch (Exception e) {
				myReg.logMessage(e.toString());
				JOptionPane.showMessageDialog(myReg.getFrame(),
						"Error: " + e.getMessage(),
						"Error saving Image", JOptionPane.ERROR_MESSAGE);
			}
			myReg.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
	}
	/**
	 * Inner class for image file filters
	 */
	class ImageFilter extends FileFilter {
		private String myType;

		public ImageFilter(String type) {
			myType = type;
		}

		public boolean accept(File file) {
			if (file.isDirectory()) {
				// Special - we always accept directories...
				return true;
			}
			return accept(file.getName());
		}

		public boolean accept(String fileName) {
			if (fileName.toLowerCase().endsWith(myType.toLowerCase())) return true;
			return false;
		}

		public String getDescription() {
			return myType.toLowerCase() + " image";
		}
		// User visible descriptor
		public String toString() {
			return myType;
		}
}

	/**
	 * <p>Inner class Copy Command - copy the spreadsheet to a comma separated string</p>
	 */
	class PlCopyCommand extends PlMenuCommand {
		// Copy Command
		public PlCopyCommand() throws Exception {
			super("Copy", 'c');
			// Set to disabled by default
			disable();
		}

		public String getDescription() {
			return "Copy selected data to clipboard";
		}

		// Execute command
		public void Execute() {
			try
			{
				PlLogInterface log = myReg.getCurrentLog();
				float[] selection = (float[]) mySelection.getValue();
				// Nothing is copied while no log is loaded or no range is selected; the menu item
				// should already be disabled for a null selection.
				if (log == null || selection == null) return;
				ByteArrayOutputStream bs = new ByteArrayOutputStream();
				PrintWriter out = new PrintWriter(bs);
				String[] labels = log.getLabels();
				int numCols = labels.length;
				float[][] cols = new float[numCols][];
				for (int i = 0; i < numCols; i++) {
					// selection holds the start and end of the range, in that order, and the
					// samples between them are taken for each column.
					cols[i] = log.getSamples(i, selection[0], selection[1]);
					if (i > 0) out.print(',');
					out.print(labels[i]);
				}
				out.println();
				// Row count comes from the first column, so every column must return as many
				// samples as column 0 for the range; column 0 is printed as a time, not as a plain
				// value.
				int rowCount = cols[0].length;
				DecimalFormat f = new DecimalFormat();
				f.setMaximumFractionDigits(0);
				// Pads every time field to at least two digits and drops any fraction, so 5 prints
				// as "05".
				f.setMinimumIntegerDigits(2);
				for (int row = 0; row < rowCount; row++) {
					float tval = cols[0][row];
					// Splits seconds into minutes, whole seconds and hundredths, so 75.25 becomes
					// min 1, sec 15, hundredths 25, printed as "01:15.25".
					int min = (int) (tval / 60f);
					int sec = (int) (tval - (min * 60));
					int hundredths = (int) ((tval - (int) tval) * 100);
					out.print(f.format(min));
					out.print(':');
					out.print(f.format(sec));
					out.print('.');
					out.print(f.format(hundredths));
					for (int col = 1; col < numCols; col++) {
						out.print(',');
						out.print(cols[col][row]);
					}
					out.println();
				}
				out.flush();
				out.close();
				// Put the bytestream in the clipboard
				Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
				StringSelection selection2 = new StringSelection(bs.toString());
				clipboard.setContents(selection2, selection2);
				// Print values...
				System.out.println("Set clipboard contents to: \n"+bs.toString());
			}
			catch (Throwable e) {
				myReg.logMessage("ERROR: "+e.toString());
				JOptionPane.showMessageDialog(myReg.getFrame(),
						"Error: " + e.getMessage(),
						"Error copying data to Clipboard", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

}
