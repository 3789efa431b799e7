/*
 * Holds a named value of any object type, null included, in a property tree; setValue stores the
 * reference and marks this property and every ancestor changed.
 */
package taldatix.viewer;

public class PlPropertyObj extends PlProperty {
  public PlPropertyObj(String myName, Object myValue){
    super(myName);
    this.myValue = myValue;
  }

  public void setValue(Object What){
    myValue = What;
    changed();
  }

  public Object getValue(){ return myValue; }

  public String toString(){
    StringBuffer result = new StringBuffer(getName());
    result.append('(');
    result.append(myValue);
    result.append(')');
    return result.toString();
  }

  private Object myValue;
}
