package taldatix.viewer;

import java.io.Serializable;
import java.util.Observable;

/** This is the base class with support for property sets.
 */
public class PlProperty extends Observable implements Serializable {
  public PlProperty(String myName){
    this.myName = myName;
  }

  protected void setParent(PlPropertySet What){
    myParent = What;
  }

  public void setName(String What){
    myName = What;
    changed();
  }

  /** Mark this property and all its parents as changed */
  public void changed() {
    setChanged();
    if( myParent != null )
      myParent.changed();
  }

  /** Get name of property */
  public String getName() { return myName; }

  /**
   * Removes by name from the parent, so it does nothing once detached or for a root.
   */
  public void remove(){
    if( myParent != null )
      myParent.remove(myName);
  }

  public void notifyListeners(){
    notifyObservers();
  }

  public String toString(){ return myName; }

  private PlPropertySet       myParent = null;
  private String              myName   = null;
}
