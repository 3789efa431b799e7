/*
 * Holds a named int in a property tree; setValue stores it and marks this property and every
 * ancestor set changed, pending a notifyListeners call.
 */
package taldatix.viewer;

public class PlPropertyInt extends PlProperty {
  PlPropertyInt(String myName, int myValue){
    super(myName);
    this.myValue = myValue;
  }

  public void setValue(int What){
    myValue = What;
    changed();
  }

  public int getValue(){ return myValue; }

  public String toString(){
    StringBuffer result = new StringBuffer(getName());
    result.append('(');
    result.append(myValue);
    result.append(')');
    return result.toString();
  }

  private int myValue;
}
