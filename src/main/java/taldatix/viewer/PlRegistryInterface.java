package taldatix.viewer;

import java.io.InputStream;

import javax.swing.JFrame;

/** This interface is used to provide callbacks for plugin filters and
 * commands. */
public interface PlRegistryInterface {
  /** Returns the top level frame. */
  public JFrame getFrame();

  /** Get current log. */
  public PlLogInterface getCurrentLog();

  /** Set current log. */
  public void setCurrentLog(PlLogInterface log);

  /** Reads a log from the given stream */
  public PlLogInterface inputLog(String LogName, InputStream is) throws Exception;

  /** Add a new input filter */
  public void addInputFilter(PlInputFilter i, String[] Extensions, String Description) throws Exception;

  /** Add a new output filter */
  public void addOutputFilter(PlOutputFilter o, String[] Aliases, String Description) throws Exception;

  /** Add a new command */
  public void addCommand(PlMenuCommand b, String Path, String Description, boolean bEnabled) throws Exception;

  /** Return the properties */
  public PlPropertySet getProperties();

  /** Log a message */
  public void logMessage(String msg);
}
