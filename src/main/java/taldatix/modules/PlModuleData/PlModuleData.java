/*
 * Opens a dialog listing every sample of the current log in a table and keeps its row selection
 * tied to the shared graph.selection range and graph.currentTime properties. The menu command is
 * enabled once a log loads, and Execute builds at most one DataWindow, whose LogModel copies the
 * log and maps times to rows. Graph selection changes come in through update, and table drags go
 * out through valueChanged; the shared myIgnore flag stops each direction from echoing the other.
 * Copy writes the selected time range to the system clipboard as CSV text.
 */
package taldatix.modules.PlModuleData;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import taldatix.viewer.PlLogInterface;
import taldatix.viewer.PlMenuCommand;
import taldatix.viewer.PlPropertyFloat;
import taldatix.viewer.PlPropertyInt;
import taldatix.viewer.PlPropertyObj;
import taldatix.viewer.PlRegistryInterface;

/**
 * This module creates a tabular presentation of the current data log. If any
 * of the data is selected, it is shown selected in the table. If the user selects
 * data in the table, the selection is propagated to the graphing module.
 */
public class PlModuleData extends PlMenuCommand {

	/**
	 * Static because Register must store the registry before the constructor runs, since the
	 * constructor reads properties through it.
	 */
	private static PlRegistryInterface myReg = null;

	/**
	 * The open window, or null when none is open; Execute creates a window only while this is
	 * null, and DataWindow.destroy resets it.
	 */
	private DataWindow myData = null;
	private PlPropertyObj mySelection = null;

	private PlPropertyFloat myCurrentTime = null;
	private PlPropertyInt myWidth = null;
	private PlPropertyInt myHeight = null;

	public static void Register (PlRegistryInterface reg, String[] args) {
		myReg = reg;
		try {
			myReg.addCommand (new PlModuleData (), 
			                  "Windows", null, false);
		} catch (Exception e) {
			System.out.println ("Failed to initialize Legend Module: " + e);
			e.printStackTrace ();
		}
	}

	public PlModuleData () throws Exception {
		super ("Data", 'd');
		// Stays disabled until the first log-loaded event, since the window needs a current log to
		// build its table.
		disable ();

		mySelection = myReg.getProperties ().getPropertyObj ("graph.selection");
		myCurrentTime = myReg.getProperties ().getPropertyFloat ("graph.currentTime");

		myWidth = myReg.getProperties ().checkProperty ("window.data.width", 400);
		myHeight = myReg.getProperties ().checkProperty ("window.data.height", 400);

		// On each new log any open window is destroyed before Execute runs. Because destroy clears
		// myData and Execute builds a window only when it is null, the window reopens over the new
		// log.
		myReg.getProperties ().getProperty ("event.logLoaded").addObserver (new Observer () {
			public void update (Observable o, Object arg) {
				PlModuleData.this.enable ();
				if (PlModuleData.this.myData != null) {
					PlModuleData.this.myData.destroy ();
					PlModuleData.this.Execute ();
				}
			}
		});
	}

	public String getDescription () {
		return "Display raw sample data";
	}

	public void Execute () {
		if (myData == null) {
			try {
				myData = new DataWindow ();
				myData.show ();
			} catch (Exception e) {
				System.out.println ("Failed to create window: " + e.getMessage ());
				e.printStackTrace ();
			}
		}
	}

	/**
	 * Dialog showing the samples of the current log in a table, kept in
	 * sync with the graph selection.
	 */
	private class DataWindow extends JDialog implements ListSelectionListener, Observer {
		private LogModel myLogModel = null;
		private JTable myTable = null;
		/**
		 * Set while this table pushes its own selection out, so the resulting selection
		 * notification does not loop back and reselect the table, and while the graph selection
		 * is pushed into the table, so the table's event does not change it back.
		 */
		private boolean myIgnore = false;
		private JButton myCopyButton = null;

		public DataWindow () throws Exception {
			setTitle ("Log Data: " + myReg.getCurrentLog ().getLogName ());
			myLogModel = new LogModel (myReg.getCurrentLog ());
			myTable = new JTable (myLogModel);
			myTable.getSelectionModel ().addListSelectionListener (this);
			myTable.getSelectionModel ().setSelectionMode (ListSelectionModel.SINGLE_INTERVAL_SELECTION);

			JPanel panel = new JPanel (new GridBagLayout ());
			panel.setPreferredSize (new Dimension (myWidth.getValue (), myHeight.getValue ()));
			GridBagConstraints c = new GridBagConstraints ();
			c.weightx = 1;
			c.weighty = 1;
			c.fill = GridBagConstraints.BOTH;
			c.anchor = GridBagConstraints.CENTER;
			JScrollPane pane = new JScrollPane (myTable);
			panel.add (pane, c);

			getContentPane ().add ("Center", panel);

			JToolBar tb = new JToolBar ();
			JButton jb = new JButton ("Close");
			jb.setToolTipText ("Closes the window");
			jb.addActionListener (new ActionListener () {
				public void actionPerformed (ActionEvent e) {
					DataWindow.this.destroy ();
				}
			});
			tb.add (jb);
			tb.addSeparator ();
			myCopyButton = new JButton ("Copy");
			myCopyButton.setToolTipText ("Copy the selected data");
			myCopyButton.addActionListener (new ActionListener () {
				public void actionPerformed (ActionEvent e) {
					DataWindow.this.copyData ();
				}
			});
			// Starts disabled when nothing is selected; update and valueChanged toggle it as the
			// selection comes and goes.
			if (mySelection.getValue () == null) {
				myCopyButton.setEnabled (false);
			}
			tb.add (myCopyButton);

			tb.setFloatable (false);

			getContentPane ().add ("South", tb);

			addWindowListener (new WindowAdapter () {
				public void windowClosing (WindowEvent e) {
					DataWindow.this.destroy ();
				}
			});

			// The panel size is written back to the width and height properties, so the next
			// window opens at the same size.
			panel.addComponentListener (new ComponentAdapter () {
				public void componentResized (ComponentEvent e) {
					myWidth.setValue (e.getComponent ().getWidth ());
					myHeight.setValue (e.getComponent ().getHeight ());
					myReg.getProperties ().notifyListeners ();
				}
			});

			mySelection.addObserver (this);

			pack ();
		}

		public void update (Observable o, Object arg) {
			if (myIgnore) {
				return;
			}
			// The graph selection is a two-element float array of start and end times, mapped here
			// to the nearest rows.
			if (o.equals (mySelection)) {
				float[] range = (float[])(mySelection.getValue ());
				if (range != null) {
					int startRange = myLogModel.timeToIndex (range[0]);
					int endRange = myLogModel.timeToIndex (range[1]);
					myIgnore = true;
					myTable.getSelectionModel ().setSelectionInterval (startRange, endRange);
					myIgnore = false;
					myCopyButton.setEnabled (true);
				} else {
					myTable.getSelectionModel ().clearSelection ();
					myCopyButton.setEnabled (false);
				}
			}
		}

		/**
		 * Pushes table selections out. During a drag (an adjusting event), a multi-row selection
		 * rewrites the shared range and the current time follows the moving end. A settled
		 * single-row selection clears the graph selection.
		 */
		public void valueChanged (ListSelectionEvent e) {
			if (myIgnore) {
				return;
			}
			myIgnore = true;
			int firstRow = myTable.getSelectedRow ();
			// With no selection getSelectedRow is -1 and the count is 0, so lastRow becomes -2;
			// an adjusting event with no row selected then changes nothing.
			int lastRow = firstRow + myTable.getSelectedRowCount () - 1;
			if (e.getValueIsAdjusting () && firstRow != -1) {
				if (firstRow != lastRow) {
					// The range array is filled in place, so a new one is stored first when none
					// exists; column 0 supplies the row times.
					float []range = (float[])(mySelection.getValue ());
					if (range == null) {
						range = new float[2];
						mySelection.setValue (range);
					}
					range[0] = ((Float)myLogModel.getValueAt (firstRow, 0)).floatValue ();
					range[1] = ((Float)myLogModel.getValueAt (lastRow, 0)).floatValue ();

					mySelection.changed ();
					myCopyButton.setEnabled (true);
				}

				// The anchor is where the drag began, and the current time tracks the other,
				// moving end. For example, dragging from row 9 up to row 4 gives anchor 9, which
				// equals lastRow, so the time of row 4 is used.
				if (lastRow == myTable.getSelectionModel ().getAnchorSelectionIndex ()) {
					myCurrentTime.setValue (((Float)(myLogModel.getValueAt (firstRow, 0))).floatValue ());
				} else {
					myCurrentTime.setValue (((Float)(myLogModel.getValueAt (lastRow, 0))).floatValue ());
				}
				myReg.getProperties ().notifyListeners ();
			}  else if (firstRow == lastRow) {
				mySelection.setValue (null);
				myReg.getProperties ().notifyListeners ();
				myCopyButton.setEnabled (false);
			}
			myIgnore = false;
		}

		/**
		 * Detaches the window from the table and the selection property so a closed window no
		 * longer reacts; clearing myData lets Execute open a new one.
		 */
		public void destroy () {
			dispose ();

			myData = null;
			myLogModel = null;
			myTable.getSelectionModel ().removeListSelectionListener (this);
			mySelection.deleteObserver (this);
			myTable = null;
		}

		/**
		 * Builds CSV text for the graph selection range: a header of the log labels, then one line
		 * per sample. Column 0 is formatted as minutes, seconds and hundredths, and the other
		 * columns are printed as raw floats.
		 */
		public void copyData () {
			try {
				PlLogInterface myLog = myReg.getCurrentLog ();
				float[] range = (float[])(mySelection.getValue ());
				if (myLog == null || range == null) {
					return;
				}

				ByteArrayOutputStream byteOut = new ByteArrayOutputStream ();
				PrintWriter out = new PrintWriter (byteOut);

				String[] labels = myLog.getLabels ();
				float[][] data = new float[labels.length][];

				/*
				 * Get the data from the log.
				 */
				for (int i = 0; i < labels.length; i++) {
					// Each parameter is read over the same time range; the row count below comes
					// from column 0, so every column is expected to return that many samples.
					data[i] = myLog.getSamples (i, range[0], range[1]);
					if (i > 0) {
						out.print (',');
					}
					out.print (labels[i]);
				}
				out.println ();

				/*
				 * Format it into a csv file.
				 */
				int len = data[0].length;
				// No fraction digits and at least two integer digits, so 5 prints as 05.
				DecimalFormat format = new DecimalFormat ();
				format.setMaximumFractionDigits (0);
				format.setMinimumIntegerDigits (2);

				for (int i = 0; i < len; i++) {
					float currentTime = data[0][i];
					int minutes = (int) (currentTime / 60.0f);
					int seconds = (int) (currentTime - (minutes*60));
					// For example, 75.456 s gives minutes 1, seconds 15, hundredths 45, printed
					// as 01:15.45.
					int hundredths = (int) ((currentTime - ((int)currentTime))*100);

					out.print (format.format (minutes));
					out.print (':');
					out.print (format.format (seconds));
					out.print ('.');
					out.print (format.format (hundredths));

					for (int param = 1; param < labels.length; param++) {
						out.print (',');
						out.print (data[param][i]);
					}
					out.println ();
				}
				// The writer is flushed and closed before byteOut is read; otherwise buffered text
				// would be missing from the clipboard.
				out.flush ();
				out.close ();

				Clipboard cb = Toolkit.getDefaultToolkit ().getSystemClipboard ();
				StringSelection ss = new StringSelection (byteOut.toString ());
				cb.setContents (ss, ss);
				System.out.println ("Set clipboard contents to: \n" + byteOut.toString ());

			} catch (Throwable t) {
				// Any failure from the log or the clipboard is logged and reported in a dialog
				// instead of reaching the button handler.
				myReg.logMessage ("ERROR: " + t.toString ());
				JOptionPane.showMessageDialog (myReg.getFrame (), "Error: " + t.getMessage (),
											   "Error copying data to Clipboard", JOptionPane.ERROR_MESSAGE);
			}
		}

		/**
		 * Table model over the samples of a log, with a binary search from
		 * time to row.
		 */
		private class LogModel extends AbstractTableModel {
			private int myNumRows;
			private int myNumCols;
			private String[] myColNames;
			private Float[][] myValues;

			/**
			 * Copies every sample once into boxed values indexed by column, then row, which is why
			 * getValueAt swaps its arguments.
			 */
			public LogModel (PlLogInterface log) throws Exception {
				myColNames = log.getLabels ();
				myNumCols = log.getNumParams ();
				myNumRows = log.getNumSamples ();
				myValues = new Float[myNumCols][myNumRows];
				for (int i = 0; i < myNumCols; i++) {
					float[] data = log.getSamples (i);
					for (int j = 0; j < myNumRows; j++) {
						myValues[i][j] = new Float (data[j]);
					}
				}
			}

			public int getRowCount () { return myNumRows; }
			public int getColumnCount () { return myNumCols; }
			public Object getValueAt (int row, int col) { return myValues[col][row]; }
			public String getColumnName (int col) { return myColNames[col]; }

			/**
			 * Returns the row whose column-0 time is nearest to time, assuming that column
			 * ascends; times outside the log clamp to the first or last row.
			 */
			public final int timeToIndex (float time) {
				int min = 0;
				int mid = 0;
				int max = myNumRows - 1;

				if (time <= myValues[0][0]) {
					return 0;
				}
				if (time >= myValues[0][myNumRows - 1]) {
					return myNumRows - 1;
				}

				// Keeps the time of row min below time and the time of row max at or above it,
				// until the two rows are adjacent.
				while ((max - min) > 1) {
					mid = (max + min)/2;
					if (time > myValues[0][mid]) {
						min = mid;
					} else {
						max = mid;
					}
				}

				// Picks the closer neighbour, with ties going to max. For example, with row times
				// 0, 1, 2, 3 and time 1.4, the search ends at min 1 and max 2; low is 0.4 and high
				// is 0.6, so row 1 is returned.
				float low = time - myValues[0][min];
				float high = myValues[0][max] - time;
				if (low < high) {
					return min;
				}
				return max;
			}
		}
	}
}
