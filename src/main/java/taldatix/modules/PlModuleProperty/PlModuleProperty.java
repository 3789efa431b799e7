package taldatix.modules.PlModuleProperty;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.border.LineBorder;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import taldatix.viewer.PlMenuCommand;
import taldatix.viewer.PlProperty;
import taldatix.viewer.PlPropertySet;
import taldatix.viewer.PlRegistryInterface;

/**
 * The launch class for the Property viewer
 */
public class PlModuleProperty extends PlMenuCommand {

  /** The <code>PlRegistry<code> interface for this viewer */
  private static PlRegistryInterface myReg = null;

  /**
   * Registers the property viewer
   * @param reg 
   */
  public static void Register( PlRegistryInterface reg, String args[] ) {

     // The registry is kept in a static field because the window classes reach it later, when
     // Execute runs, not only during registration.
     myReg = reg;

     try {
       // Placed in the "Windows" menu. If construction or adding fails, the error is printed and
       // the command is simply not offered.
       reg.addCommand( new PlModuleProperty(), "Windows", null, false );    
     } catch ( Exception ex ) {
       System.out.println( "Failed to initialize Legend Module: " + ex );
       ex.printStackTrace();
     }

  }

  /**
   * Class constructor
   * @throws Exception
   */
  public PlModuleProperty() throws Exception {
    super( "Properties", 'd' );
  }

  /**
   * returns property viewer description
   * @return property viewer description
   */
  public String getDescription() {
     return "Display configuration properties";
  }

  /**
   * Launches the property viewer
   */
  public void Execute() {      
    try {    
      // Each Execute opens a separate dialog. Nothing tracks them, so several can be open at once.
      new TreeWindow().show();
    } catch ( Exception ex ) {
      System.out.println( "Failed to create window: " + ex.getMessage() );
      ex.printStackTrace();    
    }
  }


  /** 
   * Displays configuration properties
   */
  @SuppressWarnings("serial")
  private class TreeWindow extends JDialog implements Observer {
    private TreeModel myTreeModel = null;
    private JTree myTree = null;
    private boolean myIgnore = false;
    private PlProperty myProperty = null;

    /**
     * Class constructor
     * @throws Exception
     */
    public TreeWindow() throws Exception {
      // The registry frame is the dialog's owner, so Register must have run before the first
      // Execute.
      super( myReg.getFrame() );

      setTitle ( "TaldaTix Properties" );
      // The model wraps the root property set. Tree nodes are built on demand from it rather than
      // copied up front.
      myTreeModel = new PropertyTreeModel( myReg.getProperties( ) );
      myTree = new JTree( myTreeModel );
      // Single selection keeps myProperty tied to exactly one node.
      myTree.getSelectionModel().setSelectionMode( TreeSelectionModel.SINGLE_TREE_SELECTION );

      getContentPane().add( "Center", new JScrollPane( myTree ) );

      JPanel commandPanel = new JPanel( new GridBagLayout() );
      commandPanel.setBorder( new LineBorder( Color.black ) );
      GridBagConstraints c = new GridBagConstraints();
      c.weightx = 0.0d; c.weighty = 0.0d; c.fill = GridBagConstraints.NONE; c.anchor = GridBagConstraints.CENTER; c.insets = new Insets( 10, 10, 10, 10 ); c.gridy = 0;

      JButton deleteButton = new JButton( "Delete" );
      deleteButton.addActionListener( new ActionListener() {
        public void actionPerformed( ActionEvent e ) {
          // Delete acts on the last selected property, which may be a whole set. The field is
          // cleared afterwards, so a second press does nothing until something new is selected.
          // Observers, this tree among them, are then told.
          if ( myProperty != null ) {
            myProperty.remove();
            myProperty = null;
            myReg.getProperties().notifyListeners();
          }
        }
      } );
      c.gridx = 0; commandPanel.add( deleteButton, c );

      JButton closeButton = new JButton( "Close" );
      closeButton.addActionListener( new ActionListener() {
        public void actionPerformed( ActionEvent e ) {
          // destroy runs before dispose so the property set drops its reference to this closed
          // dialog.
          destroy();
          dispose();
        }
      } );
      c.gridx = 1; commandPanel.add( closeButton, c );

      getContentPane().add( "South", commandPanel );

      addWindowListener( new WindowAdapter() {
        public void windowClosing( WindowEvent e ) {
          // Closing from the title bar needs the same observer removal as the Close button.
          destroy();
          dispose();
        }
      } );

      myTree.addTreeSelectionListener( new TreeSelectionListener() {
        public void valueChanged( TreeSelectionEvent e ) {
          // Every path component is a TreeObject, because the model only ever returns those. A
          // path that was deselected leaves nothing to delete.
          TreeObject to = (TreeObject) e.getPath().getLastPathComponent();
          myProperty = e.isAddedPath() ? to.myProperty : null;
          if ( myProperty != null ) System.out.println( "Selected property: " + myProperty.getName() ); 
        }
      } );

      pack();

      // The observer is added last, so update never fires on a half-built dialog.
      myReg.getProperties().addObserver( this );

    }

    /**
     * Updates the tree when properties are changed
     * @param obs the property
     * @param arg changed property
     *  
     */
    public void update( Observable obs, Object arg ) {
      // The model keeps no listeners, so the tree gets a new model built from the current
      // properties; the sets that were open are opened again, and the selection is kept while
      // its property is still there.
      Enumeration open = myTree.getExpandedDescendants( new TreePath( myTreeModel.getRoot() ) );
      TreePath selected = myTree.getSelectionPath();
      myTreeModel = new PropertyTreeModel( myReg.getProperties( ) );
      myTree.setModel( myTreeModel );
      while ( open != null && open.hasMoreElements() )
        myTree.expandPath( (TreePath) open.nextElement() );
      if ( selected != null && myTree.getRowForPath( selected ) != -1 )
        myTree.setSelectionPath( selected );
    }

    /**
     * Destroys the property viewer
     */
    public void destroy() {
      myReg.getProperties().deleteObserver( this );
    }

    /**
     * A read-only view of a PlPropertySet. Each getChild call wraps the child in a new TreeObject;
     * TreeObjects that wrap the same property are equal.
     */
    private class PropertyTreeModel implements TreeModel {

      private TreeObject myRoot = null;

      public PropertyTreeModel( PlPropertySet p ) {
        myRoot = new TreeObject( p );
      }

      public Object getRoot() {
        return myRoot;
      }

      public boolean isLeaf( Object node ) {
        TreeObject to = (TreeObject) node;
        // Only non-set properties are leaves. An empty set has a zero-length child array and is
        // still a branch.
        return to.myChildren == null;
      }

      public int getChildCount( Object parent ) {
        TreeObject to = (TreeObject) parent;
        // Called by JTree only for non-leaves, where myChildren is not null.
        return to.myChildren.length;
      }

      public Object getChild( Object parent, int index ) {    
        TreeObject to = (TreeObject) parent;
        // The index refers to the child array captured when the parent wrapper was built.
        return new TreeObject( to.myChildren[ index ] );
      }

      public int getIndexOfChild( Object parent, Object child ) {
        TreeObject to = (TreeObject) parent;
        // children are wrapped in new TreeObjects, so compare the wrapped properties
        for ( int i = 0; i < to.myChildren.length; i++ )
          if ( child instanceof TreeObject && to.myChildren[ i ] == ( (TreeObject) child ).myProperty )
            return i;
        // -1 is the TreeModel result for a child that does not belong to this parent.
        return -1;
      }

      @SuppressWarnings("unused")
      public void valueForPathChanged( TreePath path, Object value ) {
        System.out.println( "valueForPathChanged called" );
      }

      @SuppressWarnings("unused")
      public void addTreeModelListener( TreeModelListener l ) {
        System.out.println( "addTreeModelListener called" );
      }

      @SuppressWarnings("unused")
      public void removeTreeModelListener( TreeModelListener l ) {
        System.out.println( "removeTreeModelListener called" );
      }
    }

    /**
     * Pairs a property with a snapshot of its children, taken at construction when the property is
     * a set.
     */
    class TreeObject {
      public PlProperty myProperty = null;
      public PlProperty[] myChildren = null;

      public TreeObject( PlProperty p ) {
        myProperty = p;
        if ( myProperty instanceof PlPropertySet )
          myChildren = ( (PlPropertySet) myProperty ).getProperties();
      }

      public boolean equals( Object o ) {
        return o instanceof TreeObject && ( (TreeObject) o ).myProperty == myProperty;
      }

      public int hashCode() {
        return System.identityHashCode( myProperty );
      }

      public String toString() {
         String s;
         // Sets are labelled by name, while other properties show their own toString.
         if ( myProperty instanceof PlPropertySet )
           s = myProperty.getName();
         else
           s = myProperty.toString();
        return s;
      }
    }
  }
  
}
