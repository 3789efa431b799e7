/*
 * Turns one logged parameter into a time-versus-value polyline, split into consecutive segments of
 * about ten seconds each, and caches each segment's bounds in data units. setTransform must run
 * before draw, because draw paints the transformed copies that setTransform produces. draw uses
 * the untransformed bounds to skip segments outside the visible time window.
 */
package taldatix.modules.PlModuleGraph;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import taldatix.viewer.PlLogInterface;

class PlGraphParameter {

	private float myMinY = 0;
	private float myMaxY = 0;
	private GeneralPath[] myPath = null;
	private Rectangle2D[] myBounds = null;
	private GeneralPath[] myTransformedPath = null;
	private AffineTransform myTransform = null;
	private String myLabel = null;

	public PlGraphParameter (PlLogInterface log, String label) throws Exception {
		myLabel = label;

		float[] v = log.getSamples (label);
		float[] time = log.getSamples (PlLogInterface.PlCTimeLabel);
		int numData = log.getNumSamples ();

		Vector currentSet = new Vector ();
		// Each segment begins at the last point of the previous one, so the pieces join. For
		// example, times 0, 4, 8, 12, 16 give one segment from 0 to 8 (limit 10) and a second from
		// 8 to 16 (limit 20).
		float nextMaxTime = time[0] + 10;

		int current = 1;

		while (current < numData) {
			GeneralPath currentData = new GeneralPath ();

			currentData.moveTo (time[current - 1], v[current - 1]);
			while ((current < numData) && (time[current] < nextMaxTime)) {
				currentData.lineTo (time[current], v[current]);
				current++;
			}
			currentSet.add (currentData);
			nextMaxTime += 10;
		}

		myPath = new GeneralPath[currentSet.size ()];
		myBounds = new Rectangle2D[currentSet.size ()];
		myTransformedPath = new GeneralPath[currentSet.size ()];
		for (int i = 0; i < currentSet.size (); i++) {
			myPath[i] = (GeneralPath)(currentSet.get (i));
			myBounds[i] = myPath[i].getBounds2D ();
		}
		myMaxY = log.getMax (label);
		myMinY = log.getMin (label);
	}

	public final String getLabel () { return myLabel; }

	public final float getMinY () { return myMinY; }
	public final float getMaxY () { return myMaxY; }

	public final void setTransform (AffineTransform at) {
		myTransform = at;
		for (int i = 0; i < myPath.length; i++) {
			myTransformedPath[i] = (GeneralPath)(myPath[i].createTransformedShape (at));
		}
	}
	
	public final void draw (Graphics2D g, float minTime, float maxTime) {
		for (int i = 0; i < myPath.length; i++) {
			// Segments ending at or before minTime are skipped. Because segments follow time
			// order, the first segment starting at or after maxTime ends the drawing.
			if (!(minTime >= (myBounds[i].getMinX() + myBounds[i].getWidth ()))) {
				if (maxTime <= myBounds[i].getMinX ()) {
					return;
				}

				g.draw (myTransformedPath[i]);
			}
		}
	}

	public final void destroy () {
		myPath = null;
		myTransformedPath = null;
		myTransform = null;
		myLabel = null;
	}

}
