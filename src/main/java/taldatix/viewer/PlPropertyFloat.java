/*
 * Holds a named float in a property tree; setValue stores it and marks this property and every
 * ancestor set changed, pending a notifyListeners call.
 */
package taldatix.viewer;

public class PlPropertyFloat extends PlProperty {
  PlPropertyFloat(String myName, float myValue){
    super(myName);
    this.myValue = myValue;
  }

  public float getValue(){ return myValue; }

  public void setValue(float What){
    myValue = What;
    changed();
  }

  public String toString(){
    StringBuffer result = new StringBuffer(getName());
    result.append('(');
    result.append(myValue);
    result.append(')');
    return result.toString();
  }

  private float myValue;
}
