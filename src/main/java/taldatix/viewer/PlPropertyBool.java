/*
 * Holds a named boolean in a property tree; setValue stores it and marks this property and each
 * ancestor set changed, pending a later notifyListeners call.
 */
package taldatix.viewer;

public class PlPropertyBool extends PlProperty {
  PlPropertyBool(String myName, boolean myValue){
    super(myName);
    this.myValue = myValue;
  }

  public void setValue(boolean What){
    myValue = What;
    changed();
  }

  public boolean getValue(){ return myValue; }

  public String toString(){
    StringBuffer result = new StringBuffer(getName());
    result.append('(');
    result.append(myValue);
    result.append(')');
    return result.toString();
  }

  private boolean myValue;
}
