package taldatix.viewer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * The TaldaTix class provides a framework for the Java PocketLOGGER
 * log viewer. The TaldaTix can only be run from the main entry
 * point. The viewer framework supports modules that provide viewing
 * components.
 */
public class TaldaTix extends JFrame implements PlRegistryInterface
{
    public static void main(String [] args)
    {
	try
	{
	    new TaldaTix(args);
	}
	catch (Throwable e)
	{
	    System.out.println("Fatal Error : " + e.getMessage());
	    e.printStackTrace();
	}
    }
    private final String myTitle = "PocketLOGGER Log Viewer";

    private boolean myExitDialog = false;
    private boolean myLogDialog  = false;

    private PlPropertyInt    myX            = null;
    private PlPropertyInt    myY            = null;
    private PlPropertyString myLogMessage   = null;

    private final String myCfgFile = "taldatix.cfg";


    /**
     * Field initializers run before this body, so myProperties already holds an empty "root" set;
     * if the config fails to load, the checkProperty calls below still work and add the defaults
     * to that empty set.
     */
    private TaldaTix(String [] args) throws Exception
    {
	// myLogMessage is still null here, so this and the other early messages go only to standard
	// output.
	logMessage("TaldaTix starting");

	// Load the saved properties
	try
	{
	    InputStream        s;
	    ObjectInputStream  o; 
	    File f = null;

	    f = new File(myCfgFile); 

	    // Read the config file if it exists,
	    // otherwise read the default config file
	    // within the JAR file.
	    if ( f.exists() && f.isFile() )
	    {
		s = new FileInputStream(f);
		logMessage("Using saved configuration");
	    }
	    else
	    {
		// When the resource is missing too, s is null and the ObjectInputStream constructor
		// throws; the catch below reports "No saved configuration".
		s = this.getClass().getClassLoader().getResourceAsStream(myCfgFile);
		logMessage("Using default configuration");
	    }
	    
	    // The file is closed whether or not its contents can be read.
	    try
	    {
		o = new  ObjectInputStream(s);
		myProperties = (PlPropertySet) o.readObject();
	    }
	    finally
	    {
		s.close();
	    }
	}
	catch(Exception e)
	{
	    logMessage("No saved configuration");	
	}

	// The command-line options are parsed whether or not the config could be read.
	if (PlModule.getOption(args, "-exitdialog"))
	{
	    myExitDialog = true;
	}

	if (PlModule.getOption(args, "-log"))
	{
	    myLogDialog = true;
	}


	// The log message property provides an output to
	// write status messages out to.
	myLogMessage = myProperties.checkProperty("event.logMessage", "");


	this.setTitle(myTitle);
	this.setSize(600,400);
	this.setLocation(500,500);

	createMenuBar();

	// checkProperty returns the stored property or creates it with the default, so the first run
	// places the window at (280,200).
	myX = myProperties.checkProperty("window.main.x", 280);
	myY = myProperties.checkProperty("window.main.y", 200);
	this.setLocation(myX.getValue(),myY.getValue());


	// Try and load an icon for the viewer background.
	URL iconURL = ClassLoader.getSystemClassLoader().getResource("taldatix/viewer/docs/background.gif");
	if (iconURL != null)
	{	    
	    ImageIcon Icon = new ImageIcon(iconURL);
	    
	    JLabel label = new JLabel(Icon);
	    getContentPane().add("Center", label);

	    
	    this.setIconImage(Icon.getImage());
	}


	addWindowListener(new WindowAdapter() 
	    {
		public void windowClosing(WindowEvent e) 
		{                    
		    exit();
		}
	    });

	// Closing the window only calls exit(), which may ask for confirmation and keeps the window
	// open if the user picks No.
	setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);


	this.show();

	// The listener is added after show() so the first placement is not written back; later moves
	// update the saved position.
	addComponentListener(new ComponentAdapter() {
		public void componentMoved(ComponentEvent e)
		{
		    if ( e.getID() == ComponentEvent.COMPONENT_MOVED )
		    {
			myX.setValue(e.getComponent().getX());
			myY.setValue(e.getComponent().getY());		    
			myProperties.notifyListeners();		    
		    }
		}
	    });
	
	// Load modules
	if (!loadModules("modules.conf"))
	{
	    throw new Exception( "Module initialization failure" );
	}

    }


    /**
     * Create the menu bar for the application.
     */
    private void createMenuBar()
    {
	JMenuBar   menuBar;
	
	menuBar = new JMenuBar();


	// File menu
	JMenu mFile = new JMenu("File");
	mFile.setMnemonic('f');
	menuBar.add(mFile);


	JMenuItem mfOpen = new JMenuItem("Open...", 'o');
	mfOpen.setName("Open");
	mfOpen.setToolTipText("Open a new log");
        mFile.add(mfOpen);
	mFile.addSeparator();
	
	mfOpen.addActionListener(new ActionListener() 
            {
                public void actionPerformed(ActionEvent e) 
		{
		    inputLog();
		}
	    } );


	JMenuItem mfSave = new JMenuItem("Save As...", 's');
	mfSave.setName("Save");
	mfSave.setToolTipText("Save current log");
        mFile.add(mfSave);
	mFile.addSeparator();
	
	mfSave.addActionListener(new ActionListener() 
            {
                public void actionPerformed(ActionEvent e) 
		{
		    outputLog();
		}
	    } );

	
	JMenuItem mfExit = new JMenuItem("Exit", 'x');
	mfExit.setName("Exit");
	mfExit.setToolTipText("Exit TaldaTix");
        mFile.add(mfExit);
	
	mfExit.addActionListener(new ActionListener() 
            {
                public void actionPerformed(ActionEvent e) 
		{
		    exit();
		}
	    } );


	// Edit menu
	JMenu mEdit = new JMenu("Edit");
	mEdit.setMnemonic('e');
	// The disabled menus are turned on by addCommand when a module inserts an item into them.
	mEdit.setEnabled(false);
	menuBar.add(mEdit);


	// Preferences menu
	JMenu mPreferences = new JMenu("Preferences");
	mPreferences.setMnemonic('p');
	mPreferences.setEnabled(false);
	menuBar.add(mPreferences);


	// Windows menu
	JMenu mWindows = new JMenu("Windows");
	mWindows.setMnemonic('s');
	mWindows.setEnabled(false);
	menuBar.add(mWindows);

	// Tools menu
	JMenu mTools = new JMenu("Tools");
	mTools.setMnemonic('t');
	mTools.setEnabled(false);
	menuBar.add(mTools);

	// Add all menus to frame
	this.setJMenuBar(menuBar);



	// Help menu
	JMenu mHelp = new JMenu("Help");
	mHelp.setMnemonic('h');
	mHelp.setEnabled(true);
	menuBar.add(mHelp);


	JMenuItem mhAbout = new JMenuItem("About TaldaTix", 'v');
	mhAbout.setName("About TaldaTix");
	mhAbout.setToolTipText("About TaldaTix");
        mHelp.add(mhAbout);
	
	mhAbout.addActionListener(new ActionListener() 
            {
                public void actionPerformed(ActionEvent e) 
		{
		    new PlAbout(TaldaTix.this,"About TaldaTix", "taldatix/viewer/docs/taldatix.html");
		}
	    } );


	JMenuItem mhAboutL = new JMenuItem("About PocketLOGGER", 'p');
	mhAboutL.setName("About PocketLOGGER");
	mhAboutL.setToolTipText("About PocketLOGGER");
        mHelp.add(mhAboutL);
	
	mhAboutL.addActionListener(new ActionListener() 
            {
                public void actionPerformed(ActionEvent e) 
		{
		    new PlAbout(TaldaTix.this,"About PocketLOGGER", "taldatix/viewer/docs/digitaltuning.html");
		}
	    } );


	this.setJMenuBar(menuBar);

    }


    /**
     * Given a module initialization resource, load it and
     * attempt to register all listed modules with the
     * log viewer framework.
     * @param resource the name of the resource containing module initialization.
     */
    private boolean loadModules(String resource)
    {
	String line = "";
	StringTokenizer  st = null;
	LineNumberReader r  = null;

	try
	{
	    InputStream        s;
	    File f = null;

	    f = new File(resource); 

	    // Read the initialization file if it exists,
	    // otherwise read the default from the jar file
	    if ( f.exists() && f.isFile() )
	    {
		s = new FileInputStream(f);
		logMessage("Using module initialization file");
	    }
	    else
	    {
		s = this.getClass().getClassLoader().getResourceAsStream(resource);
		logMessage("Using default module initialization");
	    }

	    r = new LineNumberReader(new InputStreamReader(s));
	
	    // The reader is closed when the list ends or a module fails to load.
	    while ( (line = r.readLine()) != null )
	    {
		// Blank lines and lines starting with '#' are skipped; on other lines the first token
		// names the module and the remaining tokens are its arguments.
		line = line.trim();

		// Parse command
		if ( line.length() > 0 && line.charAt(0) != '#')
		{
		    // Extract any arguments to the module.
		    String [] args;
		    st = new StringTokenizer(line);
		    String command = st.nextToken();
		    args = new String[st.countTokens()];
		    for ( int i = 0; i < args.length; i++ )
		    {
			args[i] = st.nextToken();
		    }

		    try 
		    {
			loadModule(command,args);
		    }
		    catch(Exception e)
		    {
			logMessage("Initialization failure for module: " + line);
			logMessage(e.getMessage());
			
			// Print the stack trace into a buffer
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			e.printStackTrace(new PrintStream(b));
			logMessage(b.toString());
			r.close();
			return false;
		    }
		}
	    }
	    r.close();
	}
	catch(IOException e)
	{
	    logMessage("TaldaTix failed to initialize");
	    logMessage(e.getMessage());
	    
	    // Print the stack trace into a buffer
	    ByteArrayOutputStream b = new ByteArrayOutputStream();
	    e.printStackTrace(new PrintStream(b));
	    logMessage(b.toString());
	    return false;
	}

	return true;
    }
	

    /**
     * Load a module given the name and optional arguments
     * @param command the name of the module
     * @param args    optional arguments to the module
     */
    private void loadModule(String command, String [] args) throws Exception
    {
	Class  c       = null;
	Method method  = null;
	String module  = "";

	// A command "X" maps to the class taldatix.modules.X.X, for example "graph" maps to
	// taldatix.modules.graph.graph.
	module = "taldatix.modules." + command + "." + command;

	ClassLoader    loader;


	String jar;
	// A jar at <working dir>/modules/<command>.jar takes priority over the classpath.
	jar =  System.getProperty("user.dir") + "/modules/" + command + ".jar";
	File f = new File(jar);

	// Load the module from its external jar file if present,
	// otherwise from the CLASSPATH.
	if ( f.exists() && f.isFile() )
	{
	    loader = new PlModuleLoader(jar);
	}
	else
	{
	    loader = ClassLoader.getSystemClassLoader();
	}

	try 
	{
	    // Try to load the class.
	    c = loader.loadClass(module);
	} 
	catch ( ClassNotFoundException e) 
	{
	}

	if ( c == null)
	{
	    throw new Exception("Unable to load module class " + command);
	}

	// The interface is taken from the system loader, so a module's Register method has to declare
	// that same class or getMethod will not find it.
	Class p = ClassLoader.getSystemClassLoader().loadClass("taldatix.viewer.PlRegistryInterface");
	Class a = args.getClass();
	method = c.getMethod("Register", p, a);

	// Invoke its registration method
        logMessage("Registering module: " + command);
	// Register is invoked with a null target, so it must be a public static method taking
	// (PlRegistryInterface, String[]).
	method.invoke(null, this, args);
    }



    /**
     * Clean up facilities and exit application
     */
    private void exit()
    {
	// Exits without asking unless -exitdialog was given; otherwise any answer except No, including
	// closing the dialog, exits.
	if ( !myExitDialog ||  JOptionPane.showConfirmDialog(this, "      Exit TaldaTix", "TaldaTix", JOptionPane.YES_NO_OPTION) != JOptionPane.NO_OPTION )
	{	
	    try
	    {	    
		ObjectOutputStream o; 
		// The properties are written to taldatix.cfg in the working directory, and on the next
		// start that file is read in place of the default.
		o = new ObjectOutputStream(new FileOutputStream(myCfgFile));
		o.writeObject(myProperties);
		o.flush();
		o.close();
	    }
	    catch(Exception e)
	    {
	    }

	    System.exit(0);		
	}
    }


    /**
     * Open a log to view.
     */
    private synchronized void inputLog()
    {
	try
	{
	    // Opening a file needs at least one input filter registered by a module.
	    if ( myInputFilters.size() == 0 )
	    {
		throw new Exception("No Input Filters registered");
	    }

	    PlPropertyString pPath;
	    pPath = myProperties.getPropertyString("directory.fileLoad");

	    JFileChooser fileChooser = new JFileChooser(new File("."));
	    // Throws a NullPointerException if no "directory.fileLoad" property exists; the outer
	    // catch reports it as an open error.
	    fileChooser.setCurrentDirectory(new File(pPath.getValue()));

	    int i; 

	    // Set the file filters we got 
	    for ( i = 0; i < myInputFilters.size(); i++ )
	    {
		fileChooser.addChoosableFileFilter((PlLogFilter)myInputFilters.get(i));
	    }

	    if (fileChooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
	    {
		return;
	    }

	    final String fileName  = fileChooser.getSelectedFile().getPath();
	    final String directory = fileChooser.getCurrentDirectory().getAbsolutePath();

	    // Clear the filters
	    fileChooser.resetChoosableFileFilters();

	    // Load the log in a separate thread
	    new Thread() {
		public void run() 
		{
		    try
		    {
			FileInputStream fis;
			PlLogInterface  log;
			
			fis = new FileInputStream(fileName);
			
			// The filter is chosen by file name through inputLog(String, InputStream), not by the
			// filter selected in the dialog. The file is closed even when no filter reads it.
			try
			{
			    log = inputLog(fileName,fis);
			}
			finally
			{
			    fis.close();
			}

			// Save the current directory
			pPath.setValue(directory);
			
			// The log is made current on the event thread, where the windows that follow it
			// run.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run()
				{
				    setCurrentLog(log);
				}
			    });
		    }
		    catch(Exception e)
		    {
			logMessage( e.toString() );
			JOptionPane.showMessageDialog(TaldaTix.this,
						      "Error: " + e.getMessage(), 
						      "Command Error",
						      JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
		    }
		}
		}.start();
	}
	catch(Exception e)
	{
	    logMessage( e.toString() );
	    JOptionPane.showMessageDialog(this,
					  "Error: " + e.getMessage(), 
					  "Open Error",
					  JOptionPane.ERROR_MESSAGE);
	    e.printStackTrace();
	}
    }
    


    /**
     * Save the current log to a named file
     */
    private synchronized void outputLog()
    {
	try
	{
	    if ( myLog == null )
	    {
		throw new Exception("No log file loaded");
	    }

	    if ( myOutputFilters.size() == 0 )
	    {
		throw new Exception("No Output Filters provided");
	    }

	    PlPropertyString pPath;
	    pPath = myProperties.getPropertyString("directory.fileSave");

	    JFileChooser fileChooser = new JFileChooser(new File("."));
	    fileChooser.setCurrentDirectory(new File(pPath.getValue()));

	    int i; 

	    // Set the file filters we got 
	    for ( i = 0; i < myOutputFilters.size(); i++ )
	    {
		fileChooser.addChoosableFileFilter((PlLogFilter)myOutputFilters.get(i));
	    }

	    if (fileChooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
	    {
		return;
	    }

	    // The dialog's "All Files" filter is not a PlLogFilter, so the user has to pick one of the
	    // registered output filters.
	    if (! (fileChooser.getFileFilter() instanceof PlLogFilter)) 
	    {
		throw new Exception("You must select an output filter");
	    }

	    PlLogFilter filter = (PlLogFilter) fileChooser.getFileFilter();
	    PlOutputFilter f   = (PlOutputFilter) filter.getFilter();

	    String s = fileChooser.getSelectedFile().getPath();
	    
	    // Clear the filters
	    fileChooser.resetChoosableFileFilters();

	    FileOutputStream fos;
	    fos = new FileOutputStream(s);
	    try
	    {
		f.outputLog(fos, myLog);
	    }
	    finally
	    {
		fos.close();
	    }

	    pPath.setValue(fileChooser.getCurrentDirectory().getAbsolutePath());
	    myProperties.notifyListeners();
	}
	catch(Exception e)
	{
	    logMessage( e.toString() );
	    JOptionPane.showMessageDialog(this,
					  "Error: " + e.getMessage(), 
					  "Save Error",
					  JOptionPane.ERROR_MESSAGE);
	}
    }
    

    // Members
    private Vector  myInputFilters  = new Vector();
    private Vector  myOutputFilters = new Vector();
    private PlLogInterface   myLog  = null;
    private PlPropertySet myProperties = new PlPropertySet("root");

    // 
    // PlRegistryInterface 
    // 

    // InputFilters
    public void addInputFilter(PlInputFilter f, String [] args, String description) throws Exception
    {
	if ( f == null )
	{
	    throw new Exception("Invalid Input Filter");
	}

	myInputFilters.add(new PlLogFilter(f,args,description));
	logMessage("Added input filter " + description);
    }


    // OutputFilters
    public void addOutputFilter(PlOutputFilter f, String [] args, String description) throws Exception
    {	
	if ( f == null )
	{
	    throw new Exception("Invalid Output Filter");
	}
	myOutputFilters.add(new PlLogFilter(f,args,description));
	logMessage("Added output filter " + description);
    }


    // GetFrame
    public JFrame getFrame()
    {
	return this;
    }


    // GetCurrentLog
    public PlLogInterface getCurrentLog()
    {
	return myLog;
    }

    // SetCurrentLog
    public void setCurrentLog(PlLogInterface log)
    {
	// The garbage collector is asked to run first, presumably to reclaim the previous log before
	// it is replaced.
	Runtime r = Runtime.getRuntime();
	r.gc();
	r.runFinalization();

	this.setTitle(myTitle + ":   " + log.getLogName());
	myLog = log;
	logMessage("Set log to " + log.getLogName());
	myProperties.getProperty("event.logLoaded").changed();
	myProperties.notifyListeners();
    }

    // InputLog
    public PlLogInterface inputLog(String name, InputStream is) throws Exception
    {
	PlInputFilter filter = null;
	int i;

	// The first registered filter that accepts the name wins, so registration order decides any
	// overlap.
	for ( i = 0; i < this.myInputFilters.size(); i++ )
	{
	    PlLogFilter f = (PlLogFilter) myInputFilters.get(i);
	    // The log is read with the filter's own inputLog on the stream the caller passes in.
	    if ( f.accept(name))
	    {
		filter = (PlInputFilter) f.getFilter();
		return filter.inputLog(is);
	    }
	}
	throw new Exception("No suitable filter for " + name);
    }


    // AddCommand
    public void addCommand(PlMenuCommand m, String menuName, String itemName, boolean addSeparator) throws Exception
    {
	JMenuBar menuBar = this.getJMenuBar();
	JMenu menu = null;
	int i;
	int index;

	// Get the menu by name
	for ( i = 0; i < menuBar.getMenuCount(); i++ )
	{
	    menu = menuBar.getMenu(i);
	    // Menus are matched by text prefix, so "File" matches the File menu and the first menu
	    // whose text starts with menuName is used.
	    if ( menu != null && 
		 menu instanceof JMenu &&
		 menu.getText().startsWith(menuName) )
	    {
		break;
	    }
	    menu = null;
	}
	if ( menu == null )
	{
	    throw new Exception("Menu " + menuName + " does not exist");
	}

	
	// Without a matching itemName the new item goes at the end of the menu.
	index = menu.getMenuComponentCount();

	if ( itemName != null && itemName.length() > 0)
	{
	    // Get the index of that item on the menu
	    for ( i = 0; i < menu.getMenuComponentCount(); i++ )
	    {
		if ( menu.getMenuComponent(i) instanceof JMenuItem &&
		     ((JMenuItem)menu.getMenuComponent(i)).getText().startsWith(itemName) )
		{
		    // The new item goes right after the first item whose text starts with itemName, and
		    // after any separator that follows it.
		    index = i + 1;
		    
		    // See if there's a separator next, if so, move past it
		    if ( index < menu.getMenuComponentCount() &&
			 menu.getMenuComponent(index) instanceof JSeparator )
		    {
			index++;
		    }

		    break;
		}
	    }
	}

	JMenuItem menuItem = m.getItem();
	menuItem.setToolTipText(m.getDescription());
	menu.insert(menuItem, index);
	menu.setEnabled(true);

	if (addSeparator)
	{
	    // The separator goes right after the inserted item.
	    menu.insertSeparator(index +1);
	}

	logMessage("Added command " + m.getItem().getText());
    }


    // GetProperties()
    public PlPropertySet getProperties() 
    {
	return myProperties;
    }

    // LogMessage
    public void logMessage(String msg) 
    {
	System.out.println(msg);
	// Messages logged before myLogMessage is set only reach standard output.
	if ( myLogMessage != null )
	{
	    myLogMessage.setValue(msg);
	    myLogMessage.notifyListeners();
	}
    }
}
