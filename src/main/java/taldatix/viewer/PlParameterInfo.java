package taldatix.viewer;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;

/** This class stores information about a parameter. */
public class PlParameterInfo implements Serializable {
/** Create an empty parameter definition. */
  public PlParameterInfo() {}

/** Create a parameter definition.
 * @param myMin   Minimum value
 * @param myMax   Maximum value
 * @param myColor Default color of parameter
 */
  public PlParameterInfo(float myMin, float myMax, Color myColor) {
    this.myMin   = myMin;
    this.myMax   = myMax;
    this.myColor = myColor;
  }

/** Create a parameter definition.
 * @param myMin     Minimum value
 * @param myMax     Maximum value
 * @param myColor   Default color of parameter
 * @param myAliases The aliases for this parameter */
  public PlParameterInfo(float myMin, float myMax, Color myColor, String[] myAliases) {
    this.myMin   = myMin;
    this.myMax   = myMax;
    this.myColor = myColor;
    setAliases(myAliases);
  }

  public PlParameterInfo(float myMin, float myMax, Color myColor, ArrayList myAliases) {
    this.myMin     = myMin;
    this.myMax     = myMax;
    this.myColor   = myColor;

    // The list is stored as given, not copied, so later changes by the caller show up here.
    this.myAliases = myAliases;
  }

  public float getMin() { return myMin; }

  public float getMax() { return myMax; }

  public Color getColor() { return myColor; }

  public ArrayList getAliases() { return myAliases; }

  public String getDescription() { return myDescription; }
  
  /** Case-insensitive check whether the given name is one of the aliases. */
  public boolean isAlias(String alias){
	  
	  // A null alias throws only when the list is non-empty; an empty list always returns false.
	  for(int i = 0; i < myAliases.size(); i++){
		  if(alias.equalsIgnoreCase((String)myAliases.get(i)))
			  return true;
	  }
	  
	  return false;
  }

  public void setMin(float myMin) { this.myMin = myMin; }

  public void setMax(float myMax) { this.myMax = myMax; }

  public void setColor(Color myColor) { this.myColor = myColor; }

  public void setAliases(ArrayList myAliases){ this.myAliases = myAliases; }

  /**
   * Replaces the contents of the current list in place; any list shared through the other setter
   * or constructor is emptied too.
   */
  public void setAliases(String[] aliasArray){
    myAliases.clear();
    for( int i=0 ; i<aliasArray.length ; i++ )
      myAliases.add(aliasArray[i]);
  }

  public void setDescription(String myDescription){ this.myDescription=myDescription; }

  public String toString(){
    StringBuffer result = new StringBuffer();
    result.append("((");
    result.append(myColor);
    result.append(") min(");
    result.append(myMin);
    result.append(") max(");
    result.append(myMax);
    result.append(") aliases");
    result.append(myAliases.toString());

    return result.toString();
  }

  /**
   * NaN marks an unset bound, so comparisons against min or max are false until set.
   */
  private float     myMin         = Float.NaN;
  private float     myMax         = Float.NaN;
  private Color     myColor       = Color.black;
  private ArrayList myAliases     = new ArrayList();
  /**
   * Empty, not null, so getDescription never returns null unless set to null.
   */
  private String    myDescription = new String();
}
