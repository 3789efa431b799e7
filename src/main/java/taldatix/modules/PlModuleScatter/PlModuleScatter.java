package taldatix.modules.PlModuleScatter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;

import taldatix.viewer.PlLogInterface;
import taldatix.viewer.PlMenuCommand;
import taldatix.viewer.PlModule;
import taldatix.viewer.PlPropertyInt;
import taldatix.viewer.PlPropertyObj;
import taldatix.viewer.PlPropertySet;
import taldatix.viewer.PlPropertyString;
import taldatix.viewer.PlRegistryInterface;

/**
 * The launch class for the Scatter graph
 */
public class PlModuleScatter extends PlMenuCommand {

  /** The <code>PlRegistry<code> interface for this viewer */
  private static PlRegistryInterface myReg = null;

  /** Used for scatter point drawing */
  private static Stroke myStroke = null;

  /** The font used for labeling the x axis */
  private static Font myXFont = null;

  /** The font used for labeling the y axis */
  private static Font myYFont = null;

  /** References to open scatter graphs */
  private ArrayList myScatters = new ArrayList(); // []PlModuleScatter.ScatterDialog

  /** Preferred width of the plot */
  private PlPropertyInt myWidth = null;
  /** Preferred height of the plot */
  private PlPropertyInt myHeight = null;

  /** The x parameter */
  private PlPropertyString myXParam = null;

  /** The y parameter */
  private PlPropertyString myYParam = null;

  /**
   * registers the scatter module
   * @param reg The <code>PlRegistry<code> interface for this viewer
   * @param args
   */
  public static void Register( PlRegistryInterface reg, String args[] ) {

    // The registry must be set before the constructor runs, because the constructor reads
    // properties through myReg.
    myReg = reg;

    try {
      // Any exception from the constructor, such as a bad number option, is printed and the
      // command is not added.
      reg.addCommand( new PlModuleScatter( args ), "Tools", null, false );
    } catch ( Exception ex ) {
      System.out.println( "Failed to initialize Scatter Module: " + ex );
    }
  }

  /**
   * Unregisters the scatter module
   * @param reg
   */
  public static void Unregister( PlRegistryInterface reg ) {

  }

  /**
   * Class constructor
   * @param args
   * @throws Exception
   */
  PlModuleScatter( String args[] ) throws Exception {
    super( "Scatter", 's' );

    StringBuffer s = new StringBuffer();
    String f = null;

    if ( PlModule.getOption( args, "-font", s ) )
      f = s.toString();

    // Font.decode(null) returns the default Dialog font, so a missing -font option still gives a
    // usable font.
    myXFont = Font.decode( f ); 
    if ( PlModule.getOption( args, "-fontsize", s ) ) {
      // A non-numeric -fontsize throws NumberFormatException out of the constructor.
      int fs = Integer.parseInt( s.toString() );
      myXFont = myXFont.deriveFont( Font.PLAIN, fs );
    }

    // The y axis font is rotated -90 degrees so the y label reads bottom to top.
    AffineTransform af = AffineTransform.getRotateInstance( Math.toRadians( -90.0d ) );
    myYFont = myXFont.deriveFont( af );

    // Without -pointsize, myStroke stays null and points use the default stroke.
    if ( PlModule.getOption( args, "-pointsize", s ) ) {
      int ps = Integer.parseInt( s.toString() );
      myStroke = new BasicStroke( ps );
    }

    PlPropertySet props = myReg.getProperties();

    // checkProperty supplies these defaults when the entries are absent, and the values persist
    // through the property set.
    myWidth = props.checkProperty( "window.scatter.width", 400 );
    myHeight = props.checkProperty( "window.scatter.height", 400 );
    myXParam = props.checkProperty( "window.scatter.xlabel", "rpm" );
    myYParam = props.checkProperty( "window.scatter.ylabel", "airflow" );

    // The command stays disabled until a log is loaded, because dialogs read the current log.
    disable();

    // On each log load, dialogs built from the previous log's samples are closed.
    props.getProperty( "event.logLoaded" ).addObserver( new Observer() {
      public void update( Observable obs, Object arg ) {
        enable();
        // destroy() removes the dialog from the list, so walk it backwards
        for ( int i = myScatters.size() - 1; i >= 0; i-- )
          ( (ScatterDialog) myScatters.get( i ) ).destroy();
        myScatters.clear();
      }
    });

  }

  /**
   * Returns scatter module description
   * @return scatter module description
   */
  public String getDescription() {
     return "Scatter graph";
  }

  /**
   * Launches the scatter graph
   */
  public void Execute() {
    // The dialog shows itself from reset inside its constructor.
    myScatters.add( new ScatterDialog() );
  }

  /** The scatter graph */
  @SuppressWarnings("serial")
  public class ScatterDialog extends JDialog implements ActionListener {
    /** Graph start time */
    private float myStartTime = -1;

    /** Graph stop time */
    private float myStopTime = -1;

    /** The scatter graph */
    private ScatterGraph myScatter = null;

    /** The dialog toolbar */
    private JToolBar myTool = null;

    /** The x value displayed */
    private JLabel myXvalue = new JLabel( "        " );

    /** The y value displayed */
    private JLabel myYvalue = new JLabel( "        " );

    /** The x label */
    private String myXLabel = "";

    /** The y label */
    private String myYLabel = "";

    /**
     * Class Constructor
     */
    public ScatterDialog() {

      setTitle( "Scatter Graph" );

      PlPropertyObj p = myReg.getProperties().getPropertyObj( "graph.selection" );
      // graph.selection holds a start and stop time. A negative value in either means no
      // selection, and the whole log range is used instead.
      if ( p.getValue() != null ) {
        float [] s = (float []) p.getValue();
        myStartTime = s[ 0 ];
        myStopTime = s[ 1 ];
      }
      if ( myStartTime < 0 || myStopTime < 0 ) {
        myStartTime = myReg.getCurrentLog().getMinTime();
        myStopTime = myReg.getCurrentLog().getMaxTime();
      }

      myXLabel = myXParam.getValue();
      myYLabel = myYParam.getValue();

      addWindowListener( new WindowAdapter() {
        public void windowClosing( WindowEvent e ) {
          destroy();
        }
      } );

      // The toolbar is built once and re-added on each reset, so combo selections survive a
      // rebuild.
      myTool = createToolbar();

      reset();
    }

    /**
     * Resets the scatter graph
     */
    public void reset() {

      // reset rebuilds the content pane from scratch, so the toolbar must be added again.
      getContentPane().removeAll();

      getContentPane().add( "North", myTool );

      myXvalue.setText( "        " );
      myYvalue.setText( "        " );

      try {
        // The previous graph releases its sample arrays before it is replaced.
        if ( myScatter != null )
          myScatter.destroy();
        myScatter = new ScatterGraph();
        getContentPane().add( "Center", myScatter );
      } catch ( Exception ex ) {
        System.out.println( "Failed to create scatter graph: " + ex.getMessage() );
        // On failure, a blank panel keeps the dialog at the preferred plot size.
        JPanel p = new JPanel();
        p.setPreferredSize( new Dimension( myWidth.getValue(), myHeight.getValue() ) );
        p.setBackground( Color.white );
        getContentPane().add( "Center", p );
      }

      pack();
      show();
    }

    /**
     * creates the toolbar for the scatter dialog
     * @return toolbar for the scatter dialog
     */
    private JToolBar createToolbar() {

      JToolBar tool = new JToolBar();

      JButton b = new JButton( "Close" );
      b.setName( "Close" );
      b.setAlignmentY( 0.5f );
      b.setMargin( new Insets( 2, 10, 2, 10 ) );
      b.addActionListener( this );
      tool.add( b );
      tool.addSeparator();

      tool.add( new JLabel( "X: " ) );
      String label[] = myReg.getCurrentLog().getLabels();
      JComboBox xl = new JComboBox( label );
      xl.setName( "X" );
      // Capping maximum size at the preferred size stops the combo from stretching across the
      // toolbar.
      xl.setMaximumSize( xl.getPreferredSize() );
      xl.setSelectedItem( myXLabel );
      xl.addActionListener( this );
      tool.add( xl );
      tool.add( myXvalue );
      tool.addSeparator();

      tool.add( new JLabel( "Y: " ) );
      JComboBox yl = new JComboBox( label );
      yl.setName( "Y" );
      yl.setMaximumSize( yl.getPreferredSize() );
      yl.setSelectedItem( myYLabel );
      yl.addActionListener( this );
      tool.add( yl );
      tool.add( myYvalue );

      tool.setFloatable( false );

      return tool;
    }

    /**
     * Action Listener
     * @param x
     */
    public void actionPerformed( ActionEvent x ) {
      Component c = (Component) x.getSource();
      // The component names set in createToolbar identify which control fired.
      if ( c.getName() == "X" ) {
        myXLabel = (String) ( (JComboBox) c ).getSelectedItem();
        // The chosen parameter is saved to the properties before the graph is rebuilt, so the next
        // dialog opens with it.
        myXParam.setValue( myXLabel );
        myReg.getProperties().notifyListeners();
        reset();
      } else if ( c.getName() == "Y" ) {
        myYLabel = (String) ( (JComboBox) c ).getSelectedItem();
        myYParam.setValue( myYLabel );
        myReg.getProperties().notifyListeners();
        reset();
      } else if ( c.getName() == "Close" ) {
        destroy();
      }
    }

    /**
     * Destroys the scatter graph
     */
    private void destroy() {
      // Keeps myScatters limited to open dialogs. The log-load observer relies on this list.
      int i = PlModuleScatter.this.myScatters.indexOf( this );
      PlModuleScatter.this.myScatters.remove( i );
      if ( myScatter != null )
        myScatter.destroy();
      dispose();
      // Fields are released after dispose, and the dialog is not reused.
      myXvalue = null;
      myYvalue = null;
      myScatter = null;
      myTool = null;
    }

    /**
     * The scatter graph
     */
    @SuppressWarnings("serial")
    class ScatterGraph extends JPanel implements MouseListener, MouseMotionListener {
      /** The x samples */
      private float[] myXsamples = null;

      /** The y samples */
      private float[] myYsamples = null;

      /** The transformed x samples */
      private int[] myX = null;

      /** The transformed y samples */
      private int[] myY = null;

      /** The x max value */
      private float myXmax;
      
      /** The x min value */
      private float myXmin;
      
      /** The y max value */
      private float myYmax;
      
      /** The y min value */
      private float myYmin;

      /** border width */
      private static final int border = 60;

      /**
       * Class constructor
       * @throws Exception
       */
      ScatterGraph() throws Exception {
        setBackground( Color.white );
        setPreferredSize( new Dimension( myWidth.getValue(), myHeight.getValue() ) );

        PlLogInterface currentLog = myReg.getCurrentLog();
        myXsamples = currentLog.getSamples( currentLog.getParameterIndex( myXLabel ), myStartTime, myStopTime );
        myYsamples = currentLog.getSamples( currentLog.getParameterIndex( myYLabel ), myStartTime, myStopTime );

        // The range is seeded from the first sample. This assumes at least one sample, and that
        // the x and y arrays have equal length.
        myXmin = myXsamples[ 0 ];
        myXmax = myXsamples[ 0 ];
        myYmin = myYsamples[ 0 ];
        myYmax = myYsamples[ 0 ];

        for ( int i = 1; i < myXsamples.length; i++ ) {
          myXmax = Math.max( myXmax, myXsamples[ i ] );
          myXmin = Math.min( myXmin, myXsamples[ i ] );
          myYmax = Math.max( myYmax, myYsamples[ i ] );
          myYmin = Math.min( myYmin, myYsamples[ i ] );
        }

        // The resized size is also stored as the preferred size for new dialogs.
        addComponentListener( new ComponentAdapter() {
          public void componentResized( ComponentEvent e ) {
            myWidth.setValue( getWidth() );
            myHeight.setValue( getHeight() );
            myReg.getProperties().notifyListeners();
          }
        } );

        addMouseListener( this );
        addMouseMotionListener( this );
      }

      /**
       * Draws scatter graph
       * @param g graphics context
       */
      public void paintComponent( Graphics g ) {
        super.paintComponent( g );
        // Points are placed for the current size on every paint: a new graph in a showing dialog
        // paints before its first resize event.
        transform();

        Graphics2D g2 = (Graphics2D) g;

        g2.setColor( Color.black );
        // The frame sits one pixel outside the plot area. For example, on a 400x400 panel it spans
        // 59 to 341.
        g2.drawRect( border - 1, border - 1, getWidth() - 2 * border + 2, getHeight() - 2 * border + 2 );

        Rectangle r = new Rectangle();
        g2.getClipBounds( r );
        // The x label is drawn only when the clip reaches the bottom margin, which skips it on
        // repaints of the interior.
        if ( r.getMaxY() > ( getHeight() - border ) ) {
          FontRenderContext rc = g2.getFontRenderContext();
          TextLayout tl = new TextLayout( myXLabel, myXFont, rc );
          Rectangle2D rr = myXFont.getStringBounds( myXLabel, rc );
          // The x label is centred horizontally, below the plot area.
          tl.draw( g2, (int) ( getWidth() - rr.getWidth() ) / 2, (int) ( getHeight() - border + rr.getHeight() - rr.getY() ) );
        }

        if ( r.getMinX() < border ) {
          FontRenderContext rc = g2.getFontRenderContext();
          TextLayout tl = new TextLayout( myYLabel, myYFont, rc );
          // Bounds come from the unrotated font, so width and height swap roles when placing the
          // rotated y label, which runs upward from its start point: starting half its width
          // below the middle centres it.
          Rectangle2D rr = myXFont.getStringBounds( myYLabel, rc );
          tl.draw( g2,
              (int) ( border - rr.getHeight() ),
              (int) ( ( getHeight() + rr.getWidth() - rr.getX() ) / 2 ) );
        }

        if ( myStroke != null )
          g2.setStroke( myStroke );

        // Each point is drawn as a zero-length line, and its size comes from the stroke width.
        for ( int i = 0; i < myX.length; i++ ) {
          if ( r.contains( myX[ i ], myY[ i ] ) )
            g2.drawLine( myX[ i ], myY[ i ], myX[ i ], myY[ i ] );
        }
      }

      /**
       * Maps the samples to pixel coordinates inside the border
       */
      private void transform() {
        // The arrays are allocated once, since the sample count is fixed for this graph.
        if ( myX == null ) {
          myX = new int[ myYsamples.length ];
          myY = new int[ myYsamples.length ];
        }

        double dx = getWidth() - 2 * border;
        double dy = getHeight() - 2 * border;

        // For example, with a width of 400 the plot spans dx = 280. An x range of 1000 to 6000
        // gives xm = 0.056, so a sample of 3500 maps to 60 + 140 = 200. A parameter with one
        // value throughout has no range and is drawn on the plot's left or bottom edge.
        double xm = myXmax > myXmin ? dx / ( myXmax - myXmin ) : 0;
        double ym = myYmax > myYmin ? dy / ( myYmax - myYmin ) : 0;

        for ( int i = 0; i < myYsamples.length; i++ ) {
          myX[ i ] = (int) ( border + ( myXsamples[ i ] - myXmin ) * xm );
          // The y value is inverted because screen y grows downward.
          myY[ i ] = (int) ( getHeight() - ( myYsamples[ i ] - myYmin ) * ym - border );
        }
      }

      /**
       * Mouse Listener
       * @param e mouse event
       */
      public void mouseClicked( MouseEvent e ) {
        if ( ( e.getModifiers() & InputEvent.BUTTON1_MASK ) != 0 ) {
          // The inverse of transform turns the mouse position back into data values.
          float x = myXmin + ( e.getX() - border ) * ( ( myXmax - myXmin ) / ( getWidth() - 2 * border ) );
          float y = myYmin + ( getHeight() - e.getY() - border ) * ( ( myYmax - myYmin ) / ( getHeight() - 2 * border ) );

          // Clicks in the margins leave the readout unchanged.
          if ( x >= myXmin && x <= myXmax ) {
            // Negative values are shown in parentheses.
            DecimalFormat df = new DecimalFormat( "#,##0.00;( #,##0.00)" );
            myXvalue.setText( " " + df.format( x ) );
          }

          if ( y >= myYmin && y <= myYmax ) {
            DecimalFormat df = new DecimalFormat( "#,##0.00;( #,##0.00)" );
            myYvalue.setText( " " + df.format( y ) );
          }
        }
      }

      /**
       * Mouse Motion Listener
       * @param e mouse event
       */
      public void mouseDragged( MouseEvent e ) {
        // Dragging with button 1 updates the readout continuously.
        mouseClicked( e );
      }

      /**
       * Mouse Motion Listener
       * @param e mouse event
       */
      public void mouseMoved( MouseEvent e ) {
      }

      /**
       * Mouse Listener
       * @param e mouse event
       */
      public void mouseEntered( MouseEvent e ) {
      }

      /**
       * Mouse Listener
       * @param e mouse event
       */
      public void mouseExited( MouseEvent e ) {
      }

      /**
       * Mouse Listener
       * @param e mouse event
       */
      public void mousePressed( MouseEvent e ) {
      }

      /**
       * Mouse Listener
       * @param e mouse event
       */
      public void mouseReleased( MouseEvent e ) {
      }

      /**
       * Destroys the ScatterGraph
       */
      private void destroy() {
        // Drops the sample arrays so a replaced graph does not hold log data.
        myX = null;
        myY = null;
        myXsamples = null;
        myYsamples = null;
      }
    }    
  }

  
}
