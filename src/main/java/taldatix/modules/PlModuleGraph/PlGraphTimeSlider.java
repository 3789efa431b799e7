/*
 * A slider over the whole seconds of the current log that drives graph.startTime. Moving the knob
 * writes the start time through stateChanged, and start-time changes move the knob back through
 * update. Changes to graph width or pixels per second rescale the upper limit so the last
 * screenful of data still fits.
 */
package taldatix.modules.PlModuleGraph;

import java.util.Observable;
import java.util.Observer;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import taldatix.viewer.PlLogInterface;
import taldatix.viewer.PlPropertyFloat;
import taldatix.viewer.PlPropertyInt;
import taldatix.viewer.PlRegistryInterface;

public class PlGraphTimeSlider extends JSlider implements ChangeListener, Observer {

	private PlRegistryInterface myReg = null;

	private PlPropertyFloat myStartTime = null;
	private PlPropertyInt myGraphWidth = null;
	private PlPropertyInt myPixelRatio = null;

	public PlGraphTimeSlider (PlRegistryInterface reg) throws Exception {
		myReg = reg;

		myStartTime = myReg.getProperties ().getPropertyFloat ("graph.startTime");
		myGraphWidth = myReg.getProperties ().getPropertyInt ("graph.graphWidth");
		myPixelRatio = myReg.getProperties ().getPropertyInt ("graph.pixelsPerSec");

		reset ();

		myStartTime.addObserver (this);
		myGraphWidth.addObserver (this);
		myPixelRatio.addObserver (this);

		/*
		 * Set our little options.
		 */
		setSnapToTicks (true);
		setPaintTicks (true);
		setPaintLabels (false);
		// Major ticks every 10 seconds and minor ticks every 2, with the knob snapping to ticks.
		setMajorTickSpacing (10);
		setMinorTickSpacing (2);

		addChangeListener (this);
		// reset () ran before the listener was added, so the value it clamped into the log is
		// written back to the start time here, as later loads do through the listener.
		stateChanged (null);

	}

	public void reset () {
		PlLogInterface log = myReg.getCurrentLog ();
		setMinimum ((int)(log.getMinTime ()));
		setMaximum ((int)(log.getMaxTime ()));
		// The start time is cut to a whole second, then limited by rescale.
		setValue ((int)(myStartTime.getValue ()));
		rescale ();
	}

	public void stateChanged (ChangeEvent e) {
		// Written only when the knob and the property differ, which stops the cycle of update,
		// setValue and stateChanged from repeating.
		if (myStartTime.getValue () != getValue ()) {
			myStartTime.setValue (getValue ());
			myReg.getProperties ().notifyListeners ();
		}
	}

	private void rescale () {
		PlLogInterface log = myReg.getCurrentLog ();

		// The latest start that still fills the graph width: the log's maximum time less the
		// seconds visible on screen, not below the log's start, plus one. For example, a 300 s log
		// shown 600 px wide at 10 px per second gives 300 − 60 + 1 = 241.
		float time = log.getMaxTime () - ((float)(myGraphWidth.getValue ()) / (float)(myPixelRatio.getValue ()));
		if (time < log.getMinTime ()) {
			time = log.getMinTime ();
		}
		time += 1;
		setMaximum ((int)(time));
		// A knob past the new limit is pulled back, and the start time is updated with it.
		if (getValue () > time) {
			setValue ((int)(time));
			myStartTime.setValue ((int)(time));
			myReg.getProperties ().notifyListeners ();
		}
	}

	public void update (Observable o, Object arg) {
		if (o.equals (myStartTime)) {
			/*
			 * The start time was reset, so our slider needs to be reset too.
			 */
			setValue ((int)(myStartTime.getValue ()));
		} else {
			rescale ();
		}
	}

	/**
	 * Detaches from all three observed properties.
	 */
	public void destroy () {
		myStartTime.deleteObserver (this);
		myGraphWidth.deleteObserver (this);
		myPixelRatio.deleteObserver (this);
	}

}
