/*
 * Shows the graph's current time as minutes, seconds and hundredths, followed by the selection's
 * length in the same form when a selection range exists. Only the current-time property is
 * observed, so the selection part is recomputed when the current time next changes.
 */
package taldatix.modules.PlModuleGraph;

import java.text.DecimalFormat;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JLabel;

import taldatix.viewer.PlPropertyFloat;
import taldatix.viewer.PlPropertyObj;
import taldatix.viewer.PlRegistryInterface;

public class PlGraphTimeLabel extends JLabel implements Observer {

	private DecimalFormat myFormat = new DecimalFormat ();

	private PlPropertyFloat myTime = null;
	private PlPropertyObj mySelection = null;

	PlGraphTimeLabel (PlRegistryInterface reg) throws Exception {
		myTime = reg.getProperties ().getPropertyFloat ("graph.currentTime");
		mySelection = reg.getProperties ().getPropertyObj ("graph.selection");

		myTime.addObserver (this);

		myFormat.setMaximumFractionDigits (0);
		myFormat.setMinimumIntegerDigits (2);

		// Filled once at construction so the label has text before any time change arrives.
		update (myTime, null);
	}

	public void reset () {
	}

	public void update (Observable o, Object arg) {
		// The cast holds because myTime is the only property this label observes.
		float time = ((PlPropertyFloat)o).getValue ();

		int minutes = (int) (time / 60.0f);
		int seconds = (int) (time - (minutes*60));
		// For example, 61.25 s shows as 01:01.25.
		int hundredths = (int) ((time - ((int)time))*100);

		StringBuffer msg = new StringBuffer ();
		msg.append ("Time: ");
		msg.append (myFormat.format (minutes));
		msg.append (':');
		msg.append (myFormat.format (seconds));
		msg.append ('.');
		msg.append (myFormat.format (hundredths));

		/*
		 * Add the selection times if they exist
		 */
		float[] sel = (float[])mySelection.getValue ();
		if (sel != null) {
			// Absolute value, so a range dragged backwards shows a positive length.
			float selTime = Math.abs (sel[1] - sel[0]);

			minutes = (int) (selTime / 60.0f);
			seconds = (int) (selTime - (minutes*60));
			hundredths = (int) ((selTime - ((int)selTime))*100);

			msg.append ("    Selected: ");
			msg.append (myFormat.format (minutes));
			msg.append (':');
			msg.append (myFormat.format (seconds));
			msg.append ('.');
			msg.append (myFormat.format (hundredths));
		}

		setText (msg.toString ());
	}

	public void destroy () {
		myTime.deleteObserver (this);
	}

	/**
	 * Also detaches from the time property when the label is finalized.
	 */
	protected void finalize () {
		destroy ();
	}

}
