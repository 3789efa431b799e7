/*
 * Holds a named string value; setValue marks only this property changed, so, unlike the other
 * value types, its parent sets are not marked.
 */
package taldatix.viewer;

public class PlPropertyString extends PlProperty {
  PlPropertyString(String myName, String myValue){
    super(myName);
    this.myValue=myValue;
  }

  public String getValue(){
    return myValue;
  }

  public void setValue(String What){
    myValue = What;
    setChanged();
  }

  public String toString(){
    StringBuffer result = new StringBuffer(getName());
    result.append('(');
    result.append(myValue);
    result.append(')');
    return result.toString();
  }

  private String myValue;
}
