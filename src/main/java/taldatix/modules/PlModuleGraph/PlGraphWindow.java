/*
 * Builds a Swing panel that stacks one time-series graph per configured view, and plots the
 * current log's columns against time. reset() matches each log label to a parameter definition. It
 * fills the parallel arrays that every view and legend reads by column index, then rebuilds the
 * views. The window observes the registry properties: structural changes trigger a full reset,
 * while cursor and selection changes are forwarded to the views, which repaint only the strip
 * between the old and new positions. Mouse clicks and the popup menu write back to the registry
 * and call notifyListeners. Printing scales the views to the page width and packs them into pages.
 */
package taldatix.modules.PlModuleGraph;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import taldatix.viewer.PlLogInterface;
import taldatix.viewer.PlParameterInfo;
import taldatix.viewer.PlProperty;
import taldatix.viewer.PlPropertyBool;
import taldatix.viewer.PlPropertyFloat;
import taldatix.viewer.PlPropertyInt;
import taldatix.viewer.PlPropertyObj;
import taldatix.viewer.PlPropertySet;
import taldatix.viewer.PlRegistryInterface;

// ======================================================================
/**
 * The "graph" module's main window.  This class manages the list of
 * PlGraphView panels, one per configured view, and observes the
 * registry properties that affect them.
 */
class PlGraphWindow extends JPanel implements Observer, Printable
{
    //
    // reg main object
    //
    private PlRegistryInterface     myReg = null;
    /**
     * The log taken from the registry at the last reset; views, legends and mouse handling read
     * labels, samples and times from it.
     */
    private PlLogInterface	    myLog = null;

    /**
     * These properties are looked up once in the constructor. The window or its views observe most
     * of them, and the same objects are compared by equals() in both update methods.
     */
    private PlPropertyFloat	    myCurrentTime = null;
    private PlPropertyFloat	    myStartTime = null;
    private PlPropertyInt	    myHeight = null;
    private PlPropertyInt	    myPixelRatio = null;
    private PlPropertyBool	    myLegendOn = null;
    private PlPropertyBool	    myTicksOn = null;
    private PlPropertyBool	    myCursorOn = null;
    private PlPropertyObj	    mySelection = null;
    private PlPropertyObj	    mySelectColor = null;
    private PlPropertyObj	    myGraphBackground = null;
    private PlPropertyObj           myGraphAxes = null;
    private PlPropertyObj	    myLegendText = null;

    // views parameters aliases sets
    
    private PlPropertySet	    myParameters = null;
    private PlPropertySet	    myViews = null;

    // Shared by all instances.

    private static BasicStroke      myStroke = new BasicStroke(0.8f);

    // meat and bones instance variables

    private ArrayList               myGraphViews = new ArrayList();

    /**
     * These four arrays are parallel and indexed by log column. Entry i of myParmInfos,
     * myParmNames, myLogLabels and mySampleValues all describe the i-th label returned by the log.
     */
    private PlParameterInfo         myParmInfos[] = null;
    private ArrayList               myParmNames = null;
    private String                  myLogLabels[] = null;
    /**
     * Log values at the current time, one per column. reset() and the current-time branch of
     * update() refresh them before any legend reads them.
     */
    private float                   mySampleValues[] = null;
    /**
     * The cursor time shown before the latest change. update() sets it only after the views have
     * used it to repaint the strip from the old cursor to the new one.
     */
    private float                   myLastCursorTime = -1.0f;
    /**
     * A private copy of the previous selection as {start, end}, or null when there is none. A copy
     * is needed because shift-click writes into the selection property's own array, which would
     * otherwise lose the old extent that must be repainted.
     */
    private float                   myLastSelection[] = null;

    // ------------------------------------------------------------------
    /**
     * Constructs a <code>Graph</code> window.
     */
    PlGraphWindow(PlRegistryInterface reg)
        throws Exception
    {
	// GridBagLayout lets reset() place each view in its own row of a single column.
	super(new GridBagLayout());

        // Cache some registry properties
        
	myReg = reg;

	// These lookups must come before reset(), which sets myCurrentTime and reads myParameters and
	// myViews.
	myCurrentTime = myReg.getProperties().getPropertyFloat("graph.currentTime");
	myStartTime = myReg.getProperties().getPropertyFloat("graph.startTime");
	myHeight = myReg.getProperties().getPropertyInt("graph.graphHeight");
	myPixelRatio = myReg.getProperties().getPropertyInt("graph.pixelsPerSec");
	myLegendOn = myReg.getProperties().getPropertyBool("graph.legendOn");
	myTicksOn = myReg.getProperties().getPropertyBool("graph.ticksOn");
	myCursorOn = myReg.getProperties().getPropertyBool("graph.cursorOn");
	myGraphBackground = myReg.getProperties().getPropertyObj("graph.graphBackground");
	myGraphAxes = myReg.getProperties().getPropertyObj("graph.graphAxes");
	myLegendText = myReg.getProperties().getPropertyObj("graph.legendText");
	mySelection = myReg.getProperties().getPropertyObj("graph.selection");
	mySelectColor = myReg.getProperties().getPropertyObj("graph.selectColor");

        // Cache some property sets
        
        myParameters = (PlPropertySet) myReg.getProperties().getProperty("parameter");
        // The "parameter" set holds PlParameterInfo values. The "view" set holds one PlPropertyObj
        // per view, whose value is a list of parameter names to plot.
        myViews = (PlPropertySet) myReg.getProperties().getProperty("view");
        
        // Construct the graphs
        
        reset();

        // Observe changes in (1) parameters/aliases and views and (2) graph properties.
        
        myParameters.addObserver(this);
        // Observers are added after reset() has built the first set of views, so the initial build
        // runs before this window receives any callbacks.
        myViews.addObserver(this);
        myHeight.addObserver(this);
        myPixelRatio.addObserver(this);
        myLegendText.addObserver(this);
        myLegendOn.addObserver(this);
        myCurrentTime.addObserver(this);
        mySelection.addObserver(this);
        mySelectColor.addObserver(this);
        myGraphAxes.addObserver(this);
        myCursorOn.addObserver(this);
        myTicksOn.addObserver(this);
        myGraphBackground.addObserver(this);
    }

    // ------------------------------------------------------------------
    /**
     * Resets the Graph window
     */
    public void reset()
    {
        int i = 0;
        int j = 0;
        
        // Any exception while rebuilding is caught below, so a failed reset leaves whatever views
        // were added before the failure.
        try
        {
            // Cache current log
            
            myLog = myReg.getCurrentLog();

            // Reset current time
            
            myCurrentTime.setValue(myLog.getMinTime());
            // The cursor moves to the earliest time in the log, and the legend values are taken at
            // that time.
            mySampleValues = myLog.getSamples(myCurrentTime.getValue());
            myLastCursorTime = myCurrentTime.getValue();
            // A new log has no previous selection extent to erase.
            myLastSelection = null;

            // Reset views
            
            removeAll();
            // Each old view is destroyed so that it stops observing the start time and pixel ratio
            // before the list is cleared.
            for(i = 0; i < myGraphViews.size(); i++)
            {
                ((PlGraphView) myGraphViews.get(i)).destroy();
            }
            myGraphViews.clear();

            // Update parameter information
            
            PlProperty parameters[] = myParameters.getProperties();
            // Each log label is looked up against every parameter definition. The first definition
            // that lists the label as an alias supplies both its info and its display name. For
            // example, label "rpm" matched by parameter "engineSpeed" gives the name "engineSpeed"
            // at that column.
            myLogLabels = myLog.getLabels();
            myParmInfos = new PlParameterInfo[myLogLabels.length];
            myParmNames = new ArrayList();
            for(i = 0; i < myLogLabels.length; i++)
            {
                String name = myLogLabels[i];
                for(j = 0; j < parameters.length; j++)
                {
                    PlParameterInfo info = (PlParameterInfo) ((PlPropertyObj) parameters[j]).getValue();
                    if(info.isAlias(name))
                    {
                        myParmInfos[i] = info;
                        myParmNames.add(parameters[j].getName());
                        // Stopping at the first match means a label claimed by several parameters
                        // takes the earliest one in the set.
                        break;
                    }
                }
                // An unmatched label gets a default definition: the log's own min and max, black,
                // and the label as its only alias. The label itself is used as the name.
                if(myParmInfos[i] == null)
                {
                    myParmInfos[i] = new PlParameterInfo(myLog.getMin(name), myLog.getMax(name), Color.black, new String[] { name });
                    myParmNames.add(name);
                }
            }
            
            // Create views
            
            GridBagConstraints gridc = new GridBagConstraints();
            // weighty 0 keeps each view at its preferred height and weightx 1 stretches it to the
            // window's width. gridy is set per view below.
            gridc.insets = new Insets(10, 5, 10, 5);
            gridc.gridx = 0;
            gridc.weightx = 1.0;
            gridc.weighty = 0.0;
            gridc.fill = GridBagConstraints.BOTH;
            gridc.anchor = GridBagConstraints.CENTER;

            PlProperty views[] = myViews.getProperties();
            for(i = 0; i < views.length; i++)
            {
                // PlGraphView reads myParmNames, myLogLabels and myLog while it is being built, so
                // it must be created after the parameter arrays above are filled.
                PlGraphView view = new PlGraphView((PlPropertyObj) views[i]);
                myGraphViews.add(view);
                gridc.gridy = i;
                add(view, gridc);
            }
        }
	catch(Exception e)
	{
	    // The failure is only printed, so callers of reset() get no error back.
	    System.out.println("Failed to create graph: " + e .getMessage());
            e.printStackTrace();
	}
    }

    // ------------------------------------------------------------------
    /**
     * Called if any of the registry are updated
     */
    public void update (Observable observed, Object data)
    {
        // Order matters here. Samples are refreshed first so legends show the new values, and
        // myLastCursorTime changes last so each view repaints from the old cursor position to the
        // new one.
        if(observed.equals(myCurrentTime))
        {
            mySampleValues = myLog.getSamples(myCurrentTime.getValue());
            for(int i = 0; i < myGraphViews.size(); i++)
            {
                ((PlGraphView) myGraphViews.get(i)).update(observed, data);
            }
            myLastCursorTime = myCurrentTime.getValue();
        }
        else if(observed.equals(mySelection))
        {
            // Views are notified first so that updateSelection still sees the previous extent in
            // myLastSelection. The copy is then refreshed.
            for(int i = 0; i < myGraphViews.size(); i++)
            {
                ((PlGraphView) myGraphViews.get(i)).update(observed, data);
            }
            if(mySelection.getValue() == null)
            {
                myLastSelection = null;
            }
            else
            {
                if(myLastSelection == null)
                {
                    myLastSelection = new float[2];
                }
                // Only the two ends are copied. The array is reused across updates and allocated
                // only when coming from no selection.
                System.arraycopy(mySelection.getValue(), 0, myLastSelection, 0, 2);
            }
        }
        else if(observed.equals(myParameters) || observed.equals(myViews) ||
                observed.equals(myLegendText) || observed.equals(myPixelRatio) ||
                observed.equals(myHeight) || observed.equals(myGraphBackground) ||
                observed.equals(myLegendOn))
        {
            // These properties change layout, colors fixed at build time, or the set of plotted
            // columns, so the views are rebuilt. The container two levels up is then revalidated
            // so the new sizes take effect; this requires the panel to have both a parent and a
            // grandparent.
            reset();
            getParent().getParent().validate();
            getParent().repaint();
        }
        else
        {
            // Generic update, so invalidate this panel
            
            validate();
            repaint();
        }
    }
    
    // ------------------------------------------------------------------
    /**
     * Method impelmented for Printable interface.
     */
    public int print(Graphics g, PageFormat pf, int pageIndex) throws PrinterException
    {
        // With no views there is nothing to print, so even page 0 is reported as absent.
        if(myGraphViews.size() == 0)  // Nothing to do!
        {
            return(Printable.NO_SUCH_PAGE);
        }
        
        int iw = (int) pf.getImageableWidth();
        int ih = (int) pf.getImageableHeight();
        // Every view is scaled by the same factor, which fits the first view's width to the page.
        // For example, a 468-point imageable width and a 936-pixel view give 0.5.
        float factor = ((float) iw) / ((PlGraphView) myGraphViews.get(0)).getWidth();
        g.translate((int) pf.getImageableX(), (int) pf.getImageableY());
        ((Graphics2D)g).scale(factor, factor);
        int hoffset = 0;
        
        // Paint every view that fits on the specific page
        
        for(int i = 0; i < myGraphViews.size() && pageIndex >= 0; i++)
        {
            // Scaled heights are added up. When a view would overflow, it starts a new page and
            // pageIndex counts down. Only views on the page where pageIndex reaches 0 are painted,
            // and the loop stops once that page has been passed. With a 700-point page, factor 0.5
            // and three 600-pixel views, the third view starts page 1.
            int gh = ((PlGraphView) myGraphViews.get(i)).getHeight();
            hoffset += (int)(factor * gh);
            if(hoffset > ih)
            {
                // Does not fit
                hoffset = (int)(factor * gh);
                pageIndex--;
            }
            if(pageIndex == 0)
            {
                // Is on this page
                ((PlGraphView) myGraphViews.get(i)).print(g);
                // The translation uses the unscaled height because the scale transform above is
                // already applied to g.
                g.translate(0, gh);
            }
        }
        
        // Report on pageIndex remaining
        
        if(pageIndex > 0)
        {
            // A positive pageIndex here means the requested page lies beyond the last page the
            // views fill.
            return(Printable.NO_SUCH_PAGE);
        }
        return(Printable.PAGE_EXISTS);
    }

    // ------------------------------------------------------------------
    /**
     * How many pages does the graph window take?
     */
    public int getNumPages(PageFormat pf)
    {
        if(myGraphViews.size() == 0)  // Nothing to do!
        {
            return(0);
        }

        int iw = (int) pf.getImageableWidth();
        int ih = (int) pf.getImageableHeight();
        float factor = ((float) iw) / ((PlGraphView) myGraphViews.get(0)).getWidth();
        int numpages = 1;
        int hoffset = 0;
        
        // This uses the same packing rule as print(): pages start at 1 and each overflow adds one.
        // Both methods must change together or the page count and the printed pages will disagree.
        for(int i = 0; i < myGraphViews.size(); i++)
        {
            int gh = (int)(factor * ((PlGraphView) myGraphViews.get(i)).getHeight());
            hoffset += gh;
            if(hoffset > ih)
            {
                hoffset = gh;
                numpages++;
            }
        }
        return(numpages);
    }
    
    // ------------------------------------------------------------------
    /**
     * Destroys the graph GUI
     */
    public final void destroy()
    {
        // Observers registered in the constructor are removed here, and each view is torn down;
        // without this the properties keep calling back into a discarded window.
        myParameters.deleteObserver(this);
        myViews.deleteObserver(this);
        myHeight.deleteObserver(this);
        myPixelRatio.deleteObserver(this);
        myLegendText.deleteObserver(this);
        myCurrentTime.deleteObserver(this);
        mySelection.deleteObserver(this);
        mySelectColor.deleteObserver(this);
        myGraphAxes.deleteObserver(this);
        myCursorOn.deleteObserver(this);
        myTicksOn.deleteObserver(this);
        myLegendOn.deleteObserver(this);
        myGraphBackground.deleteObserver(this);
        
        for(int i = 0; i < myGraphViews.size(); i++)
        {
            ((PlGraphView) myGraphViews.get(i)).destroy();
        }
        myGraphViews.clear();
    }

    // ------------------------------------------------------------------
    /**
     * The graph panel itself.
     */
    class PlGraphView extends JPanel implements Observer
    {
        /**
         * Only the first myNumGraphs entries of myGraphParms and mySampleIndices are filled.
         * mySampleIndices[k] is the log column of the k-th plotted series and indexes the window's
         * parallel arrays.
         */
        private PlGraph                  myGraph = null;
        private PlLegend                 myLegend = null;
        private int                      myNumGraphs = 0;
        private PlGraphParameter         myGraphParms[] = null;
        private PlPropertyObj            myView = null;
        private int                      mySampleIndices[] = null;
        
        // ------------------------------------------------------------------
        /**
         * Constructs a <code>PlGraphView</code> panel.
         */
        public PlGraphView(PlPropertyObj view)
            throws Exception
        {
            super(new GridBagLayout());

            myView = view;
            // The view's value is a list of parameter names. Names not found in myParmNames are
            // skipped, so the arrays can end up longer than myNumGraphs.
            ArrayList plots = (ArrayList) myView.getValue();
            int index = 0;
            
            // Construct graph parameter objects for each parameter
            
            myNumGraphs = 0;
            mySampleIndices = new int[plots.size()];
            myGraphParms = new PlGraphParameter[plots.size()];
            for(index = 0; index < plots.size(); index++)
            {
                // Matching is by display name. The series itself is built from the log label at
                // that column, which may differ from the name when an alias matched.
                int plndx = myParmNames.indexOf((String) plots.get(index));
                if(plndx != -1)
                {
                    mySampleIndices[myNumGraphs] = plndx;
                    myGraphParms[myNumGraphs] = new PlGraphParameter(myLog, myLogLabels[plndx]);
                    myNumGraphs++;
                }
            }

            // PlGraph's constructor calls computeTransforms, which reads myGraphParms and
            // myNumGraphs, so they must be filled first.
            myGraph = new PlGraph();
            
            GridBagConstraints gridc = new GridBagConstraints();
            gridc.gridwidth = 1;
            gridc.gridy = 1;
            gridc.weightx = 1.0;
            gridc.weighty = 1.0;
            gridc.fill = GridBagConstraints.BOTH;
            gridc.anchor = GridBagConstraints.CENTER;
            
            add(myGraph, gridc);
	
            // Construct the legend
            
            if(myLegendOn.getValue())
            {
                // The legend sits in row 0 above the graph in row 1. It exists only if legendOn
                // was set at construction; a later change to legendOn triggers a window reset that
                // rebuilds the view.
                myLegend = new PlLegend();
                gridc.insets = new Insets(10, 0, 10, 0);
                gridc.gridx = 0;
                gridc.gridy = 0;
                gridc.weighty = 0.0;
                gridc.fill = GridBagConstraints.NONE;
                gridc.anchor = GridBagConstraints.WEST;
                add(myLegend, gridc);
            }

            // Register as observer of some registry properties
            
            myStartTime.addObserver(this);
            // Each view observes the start time and pixel ratio directly. Current-time and
            // selection changes reach it only through the window's update(), which supplies the
            // observed object.
            myPixelRatio.addObserver(this);
        }

        // ------------------------------------------------------------------
        /**
         * Called if any of the registry are updated
         */
        public void update (Observable observed, Object data)
        {
            try
            {
                // Exceptions are caught so that one failing view does not stop the window's loop
                // from notifying the other views.
                if (observed.equals(myStartTime))
                {
                    myGraph.repaint();
                }
                else if (observed.equals(myCurrentTime))
                {
                    if(myLegend != null)
                    {
                        myLegend.updateValues();
                    }
                    myGraph.updateCursor();
                }
                else if (observed.equals(mySelection))
                {
                    myGraph.updateSelection();
                }
                else if (observed.equals(myPixelRatio))
                {
                    // The pixel ratio is the horizontal scale inside each series transform, so the
                    // transforms must be recomputed before repainting.
                    myGraph.computeTransforms();
                    myGraph.repaint();
                }
            }
            catch (Exception e)
            {
                System.out.println("Failed on property update: " + e.getMessage());
                e.printStackTrace();
            }
        }

        // ------------------------------------------------------------------
        /**
         * Prints this graph view to the provided graphics context
         */
        public void print(Graphics g)
        {
            // Painting the child components lets the graph and legend render into the printer's
            // graphics.
            super.printComponents(g);
        }

        // ------------------------------------------------------------------
        /**
         * Destroys the graph view
         */
        public final void destroy()
        {
            // Observer removal comes first so that no callback reaches the graph after it is
            // nulled. Releasing each series also releases its reference to the log.
            myStartTime.deleteObserver(this);
            myPixelRatio.deleteObserver(this);
            myGraph.destroy();
            if(myLegend != null)
            {
                myLegend.destroy();
            }
            myGraph = null;
            myLegend = null;
            for(int i = 0; i < myNumGraphs; i++)
            {
                myGraphParms[i].destroy();
                myGraphParms[i] = null;
            }
            myGraphParms = null;
        }

        // ------------------------------------------------------------------
        /**
         * A graph window.
         */
        class PlGraph extends JPanel implements MouseListener, MouseMotionListener, ActionListener
        {
            private JPopupMenu myPopup = null;
            
            // ------------------------------------------------------------------
            /**
             * Constructs a new default PlGraph
             */
            public PlGraph()
                throws Exception
            {
                super();
                // The preferred width of 100 is only a minimum request; the window's fill and
                // weightx stretch the graph. The height comes from the graphHeight property.
                setPreferredSize(new Dimension(100, myHeight.getValue()));
                addMouseListener(this);
                addMouseMotionListener(this);
                // Transforms are built once here. After that they are rebuilt only when the pixel
                // ratio changes or the window is reset.
                computeTransforms();
            }
    
            // ------------------------------------------------------------------
            /**
             * If the left mouse button is clicked, set the current time to match
             * the time at the click.
             */
            public void mouseClicked(MouseEvent e)
            {
                // Only the left button moves the cursor. Drags also arrive here, so dragging
                // scrubs the cursor continuously.
                if((e.getModifiers() & MouseEvent.BUTTON1_MASK) != 0)
                {
                    // The pixel x is converted to seconds and snapped to the nearest sample time.
                    // For example, x=250, 50 pixels per second and a start time of 10 give 15.0
                    // seconds before snapping.
                    float newTime = ((float) e.getX()) / myPixelRatio.getValue() + myStartTime.getValue();
                    float samplet = myLog.getClosestTime(newTime);
                    if(myCurrentTime.getValue() != samplet)
                    {
                        // Shift extends a selection anchored at the current cursor when none
                        // exists, or moves the far end of the existing selection. The existing
                        // array is changed in place, which is why the window keeps a separate copy
                        // of the old extent.
                        if(e.isShiftDown())
                        {
                            float selection[] = (float[]) mySelection.getValue();
                            if(selection == null)
                            {
                                selection = new float[2];
                                selection[0] = myCurrentTime.getValue();
                            }
                            selection[1] = samplet;
                            mySelection.setValue(selection);
                        }
                        else if(mySelection.getValue() != null)
                        {
                            // A plain click that moves the cursor drops any selection.
                            mySelection.setValue(null);
                        }
                        myCurrentTime.setValue(samplet);
                        // Both properties are set first, then the registry is asked once to notify
                        // its listeners.
                        myReg.getProperties().notifyListeners();
                    }
                }
            }
    
            // ------------------------------------------------------------------
            /** Shows the popup menu on a popup trigger */
            public void mousePressed(MouseEvent e)
            {
                // The menu is built on first use and then reused, so it reflects the parameter
                // list that existed when it was created.
                if(e.isPopupTrigger())
                {
                    if(myPopup == null)
                    {
                        myPopup = createPopup();
                    }
                    myPopup.show(this, e.getX(), e.getY());
                }
            }
            /** Same handling as a press */
            public void mouseReleased(MouseEvent e)
            {
                // The popup trigger can arrive on either the press or the release depending on the
                // platform, so both are checked.
                mousePressed(e);
            }
            /** Same handling as a click */
            public void mouseDragged(MouseEvent e)
            {
                // Dragging with the left button moves the cursor the same way a click does.
                mouseClicked(e);
            }
            /** Ignore this mouse action */
            public void mouseMoved(MouseEvent e) {}
            /** Ignore this mouse action */
            public void mouseEntered(MouseEvent e) {}
            /** Ignore this mouse action */
            public void mouseExited(MouseEvent e) {}
            
            // ------------------------------------------------------------------
            /**
             * Creates the graph popup menu
             */
            private final JPopupMenu createPopup()
            {
                int i = 0;
                
                // Create Graph popup menu
                
                JPopupMenu popup = new JPopupMenu("Graph");
                popup.setBorderPainted(true);
                popup.setLightWeightPopupEnabled(true);

                // Create Parameter menu items
                
                JMenu pmenu = new JMenu("Parameters");
                popup.add(pmenu);
                JCheckBoxMenuItem item = null;
                // Items are created from name index 1 onward, so menu item k stands for
                // myParmNames entry k+1. The checking loop below therefore subtracts one from each
                // plotted column.
                for(i = 1; i < myParmNames.size(); i++)
                {
                    item = new JCheckBoxMenuItem((String) myParmNames.get(i));
                    item.addActionListener(this);
                    pmenu.add(item);
                }

                // Check the ones that are on
                
                for(i = 0; i < myNumGraphs; i++)
                {
                    ((JCheckBoxMenuItem) pmenu.getItem(mySampleIndices[i] - 1)).setState(true);
                }
                
                // Each check box's text is its action command, which actionPerformed adds to or
                // removes from the view's list.
                popup.addSeparator();

                // Zoom in / zoom out menu items
                
                JMenuItem miZI = new JMenuItem("Zoom In");
                // Component names, not labels, identify these items in actionPerformed.
                miZI.setName("+");
                miZI.addActionListener(this);
                popup.add(miZI);
                JMenuItem miZO = new JMenuItem("Zoom Out");
                miZO.setName("-");
                miZO.addActionListener(this);
                popup.add(miZO);

                popup.addSeparator();

                // Close menu item
                
		JMenuItem mi = new JMenuItem("Close");
		mi.addActionListener(this);
		mi.setName("Close");
		popup.add(mi);
                return(popup);
            }

            // ------------------------------------------------------------------
            /**
             * Callback for ActionEvent
             */
            public void actionPerformed(ActionEvent e)
            {
                // JCheckBoxMenuItem is tested first because it is also a JMenuItem and would
                // otherwise fall into the branch below.
                if(e.getSource() instanceof JCheckBoxMenuItem)
                {
                    ArrayList plots = (ArrayList) myView.getValue();
                    if(((JCheckBoxMenuItem) e.getSource()).getState())
                    {
                        // The view's own list is changed in place and then set back. Removal
                        // matches by string equality, so it drops the first entry with that name.
                        plots.add(new String(e.getActionCommand()));
                    }
                    else
                    {
                        plots.remove(e.getActionCommand());
                    }
                    myView.setValue(plots);
                    myReg.getProperties().notifyListeners();
                }
                else if(e.getSource() instanceof JMenuItem)
                {
                    JMenuItem mi = (JMenuItem) e.getSource();
                    if(mi.getName().equals("Close"))
                    {
                        // This removes the view's property from the registry; what follows from
                        // that is handled by the registry's observers.
                        myView.remove();
                    }
                    else if(mi.getName().equals("-"))
                    {
                        // Zoom out halves the pixels per second using integer division, and only
                        // when the value is above 1. For example, 3 becomes 1, and 1 stays 1.
                        if(myPixelRatio.getValue() > 1)
                        {
                            myPixelRatio.setValue(myPixelRatio.getValue() / 2);
                        }
                    }
                    else if(mi.getName().equals("+"))
                    {
                        // Zoom in doubles the pixels per second with no upper limit in this code.
                        myPixelRatio.setValue(myPixelRatio.getValue() * 2);
                    }
                    myReg.getProperties().notifyListeners();
                }
            }

            /**
             * This rectangle is reused on every paint so that getClipBounds does not allocate.
             */
            private Rectangle clip = new Rectangle();
            
            // ------------------------------------------------------------------
            /**
             * Draw the graph
             */
            public void paintComponent(Graphics g)
            {
                // The background is read from the property on each paint, so a color change shows
                // on the next repaint.
                setBackground((Color) myGraphBackground.getValue());
                try
                {
                    Graphics2D g2 = (Graphics2D) g;
                    super.paintComponent(g2);  // Paint background
                    drawAxes(g2);              // Paint the axes
                    float pixelRatio = myPixelRatio.getValue();
                    g2.setStroke(myStroke);
                    // After this translation, x is measured from time zero, matching the series
                    // transforms, which carry no start-time offset. The clip bounds then give the
                    // visible range in seconds: start 10, 50 pixels per second and a component
                    // clip of 0..500 become 500..1000, or 10 to 20 seconds.
                    g2.translate(-myStartTime.getValue() * pixelRatio, 0.0);
                    g2.getClipBounds(clip);
                    float startSec = ((float) clip.getX()) / pixelRatio;
                    float endSec = (float) (clip.getX() + clip.getWidth()) / pixelRatio;

                    // Paint the realtime values
                    
                    for(int i = 0; i < myNumGraphs; i++)
                    {
                        // Each series is drawn in its parameter's color, looked up through its log
                        // column.
                        g2.setColor(myParmInfos[mySampleIndices[i]].getColor());
                        myGraphParms[i].draw(g2, startSec, endSec);
                    }
                    
                    // Paint the selection
                    
                    float selection[] = (float[]) mySelection.getValue();
                    if(selection != null)
                    {
                        // The ends are sorted so a selection dragged leftward draws the same as
                        // one dragged rightward. Both are in the translated pixel space, like the
                        // clip.
                        int left = (int)(pixelRatio * Math.min(selection[0], selection[1]));
                        int right = (int)(pixelRatio * Math.max(selection[0], selection[1]));
                        if(right > clip.x && left < clip.x + clip.width)
                        {
                            g2.setColor((Color) myGraphBackground.getValue());
                            g2.setXORMode((Color) mySelectColor.getValue());
                            // XOR mode against the select color makes the fill invert the area
                            // beneath it instead of covering the curves.
                            g2.fillRect(left, 0, right - left + 1, getHeight());
                        }
                    }
                }
                catch (Exception e)
                {
                    System.out.println("PlGraph::paintComponent. Exception - " + e);
                    e.printStackTrace();
                }
            }

            // ------------------------------------------------------------------
            /**
             * Helper method.  Draws the axes border, vertical ticks every second,
             * and a vertical cursor line.
             */
            private final void drawAxes(Graphics2D g2)
            {
                g2.getClipBounds(clip);
                // drawAxes runs before the time translation, so the clip and all x values here are
                // component pixels.
                int height = getHeight() - 1;
                int right = clip.x + clip.width - 1;
                float startTime = myStartTime.getValue();
                int pixelRatio = myPixelRatio.getValue();
                g2.setColor((Color) myGraphAxes.getValue());

                // Draw axes outline
                
                g2.drawRect(0, 0, getWidth() - 1, height);

                // Draw vertical tick lines
                
                if(myTicksOn.getValue())
                {
                    // This finds the first whole second at or after the clip's left edge and
                    // converts it to pixels. With start 10.3, 50 pixels per second and clip x 0,
                    // the first tick is at (11 - 10.3) * 50 = 35, then every 50 pixels.
                    int initial = (int) (((int) Math.ceil(startTime + ((float) clip.x) / pixelRatio) - startTime) * pixelRatio);
                    for(int x = initial; x <= right; x += pixelRatio)
                    {
                        g2.drawLine(x, height, x, height - 4);
                    }
                }

                // Draw a vertical cursor line
                
                if(myCursorOn.getValue())
                {
                    // The cursor is drawn only when its pixel column falls inside the clip, so
                    // partial repaints from dirtyRegion redraw it only where needed.
                    int t = (int) ((myCurrentTime.getValue() - startTime) * pixelRatio);
                    if(t >= clip.x && t <= right)
                    {
                        g2.drawLine(t, 0, t, height);
                    }
                }
            }

            // ------------------------------------------------------------------
            /**
             * Called when the graph state is changed and the affine
             * tranform need updating.
             */
            public final void computeTransforms()
                throws Exception
            {
                // The configured graph height is used rather than the current component height.
                int height = myHeight.getValue();
                for(int i = 0; i < myNumGraphs; i++)
                {
                    PlGraphParameter parm = myGraphParms[i];
                    float miny = myParmInfos[mySampleIndices[i]].getMin();
                    float maxy = myParmInfos[mySampleIndices[i]].getMax();

                    // A NaN bound in the parameter definition means "use the series' own data
                    // range" from PlGraphParameter.
                    if(Float.isNaN(miny))
                    {
                        miny = parm.getMinY();
                    }
                    if(Float.isNaN(maxy))
                    {
                        maxy = parm.getMaxY();
                    }
                    float pixelRatio = myPixelRatio.getValue();
                    float vscale = height / (maxy - miny);
                    // The transform maps time t to x = t * ratio and value v to y = height - (v -
                    // miny) * vscale, so miny sits at the bottom and maxy at the top. For example,
                    // height 100 and range 0..50 give vscale 2, which places 25 at y=50.
                    parm.setTransform(new AffineTransform(pixelRatio, 0.0f, 0.0f, -vscale, 0.0f, (height + (miny * vscale))));
                }
            }

            // ------------------------------------------------------------------
            /**
             * Update the screen given the proposed new cursor
             */
            public final void updateCursor()
            {
                // This must run before the window updates myLastCursorTime, so the strip covers
                // both the old and new cursor columns.
                dirtyRegion(myLastCursorTime, myCurrentTime.getValue());
            }

            private Rectangle dirty = new Rectangle();
            
            // ------------------------------------------------------------------
            /**
             * Dirty the region between the provided start and ending times.  The
             * assumption is that start and end are interchangable.
             */
            private void dirtyRegion(float startTime, float endTime)
            {
                // The ends are sorted, so callers can pass either order.
                float min = Math.min(startTime, endTime);
                float max = Math.max(startTime, endTime);

                int right = getWidth() - 1;
                int width = myPixelRatio.getValue();
                float startSec = myStartTime.getValue();
                
                // Times are converted to component pixels relative to the start time, using the
                // same mapping as the cursor in drawAxes.
                int startx = (int) ((min - startSec) * width);
                int endx = (int) ((max - startSec) * width);

                // Don't dirty any region if outside of this panel
                if(endx >= 0 && startx <= right)
                {
                    // Make sure clipping whithin bounds
                    if(startx < 0)
                    {
                        // The strip is clamped to the panel. It is repainted inclusive of both end
                        // columns, hence the +1 width below; for example, columns 35 to 85 give a
                        // width of 51.
                        startx = 0;
                    }
                    if(endx > right)
                    {
                        endx = right;
                    }

                    dirty.setLocation(startx, 0);
                    dirty.setSize(endx - startx + 1, getHeight());
                    repaint(dirty);
                }
            }
            
            // ------------------------------------------------------------------
            /**
             * Update the screen given the proposed new selection
             */
            public final void updateSelection()
            {
                // The old extent is repainted to erase it and the new one to draw it. When there
                // was no previous selection, only the new extent needs repainting, and clearing a
                // selection repaints only the old one.
                if(myLastSelection != null)
                {
                    dirtyRegion(myLastSelection[0], myLastSelection[1]);
                    if(mySelection.getValue() != null)
                    {
                        float selection[] = (float[]) mySelection.getValue();
                        dirtyRegion(selection[0], selection[1]);
                    }
                }
                else
                {
                    float selection[] = (float[]) mySelection.getValue();
                    if(selection != null)
                    {
                        dirtyRegion(selection[0], selection[1]);
                    }
                }
            }

            // ------------------------------------------------------------------
            /**
             * Releases the popup menu
             */
            public final void destroy()
            {
                // Dropping the menu lets the next popup trigger rebuild it.
                myPopup = null;
            }
        }  // End of inner class PlGraph
        
        // ------------------------------------------------------------------
        /**
         * Legend panel
         */
        class PlLegend extends JPanel
        {
            /**
             * One value label per plotted series, in the same order as mySampleIndices.
             */
            private JLabel      mySamples[] = null;

            public PlLegend()
            {
                super(new GridBagLayout());
                
                setOpaque(false);
                // Each row has a color swatch, the parameter's display name and its current value.
                // Labels are sized from myNumGraphs, so unmatched names get no row.
                mySamples = new JLabel[myNumGraphs];
    
                // Create the legend
                
                GridBagConstraints gbc = new GridBagConstraints();
                gbc.anchor = GridBagConstraints.WEST;
                gbc.insets = new Insets(2, 10, 2, 10);
                
                for(int i = 0; i < myNumGraphs; i++)
                {
                    gbc.gridy = i;
                    gbc.gridx = 0;
                    // The blank text only gives the swatch a width; the opaque background shows
                    // the series color.
                    JLabel c = new JLabel("       ");
                    c.setBackground(myParmInfos[mySampleIndices[i]].getColor());
                    c.setOpaque(true);
                    add(c, gbc);
    
                    gbc.gridx = 1;
                    // The row uses the parameter's display name, not the raw log label.
                    c = new JLabel((String) myParmNames.get(mySampleIndices[i]));
                    c.setOpaque(false);
                    c.setForeground((Color) myLegendText.getValue());
                    add(c, gbc);
    
                    gbc.gridx = 2;
                    mySamples[i] = new JLabel("-----");
                    mySamples[i].setForeground((Color) myLegendText.getValue());
                    mySamples[i].setForeground(Color.black);
                    add(mySamples[i], gbc);
                }
                // Values are filled immediately so the placeholder dashes are replaced as soon as
                // the legend is built.
                updateValues();
            }
            
            // ------------------------------------------------------------------
            /**
             * Updates all the values in the legend
             */
            public final void updateValues()
            {
                float value = 0.0f;
                
                for(int i = 0; i < myNumGraphs; i++)
                {
                    // Values come from the window's shared sample array, so the window must
                    // refresh it before calling this.
                    value = mySampleValues[mySampleIndices[i]];
                    int intVal = Math.round(value);
                    // Whole values are shown without a fraction: 3.0 shows as "3", while 2.5 shows
                    // as "2.5".
                    if(value == (float) intVal)
                    {
                        mySamples[i].setText(Integer.toString(intVal));
                    }
                    else
                    {
                        mySamples[i].setText(Float.toString(value));
                    }
                }
            }
            
            // ------------------------------------------------------------------
            /**
             * Destroys this legend
             */
            public final void destroy()
            {
                // Only the label references are released; the labels stay in the panel until the
                // view is removed.
                mySamples = null;
            }
        }
    }  // End of inner class PlGraphView
}  // End of class PlGraphWindow
