/*
 * Builds a tree of named properties in which each set keeps its children in insertion order and
 * dotted paths such as "view.colors.bg" address nested entries. Adding a child links it to its
 * parent, so a change on it climbs through changed() and marks every ancestor; notifyListeners
 * later fires observers depth-first, children before their set. Typed getters resolve a path with
 * getProperty and give null on a miss, while each checkProperty overload finds or creates a
 * property, building missing intermediate sets through the path form of addProperty. Every method
 * that touches the child list, except notifyListeners, is synchronized on the owning set.
 */
package taldatix.viewer;

import java.util.ArrayList;

/** This is a property which can contain other properties.
 */
public class PlPropertySet extends PlProperty {
  public PlPropertySet(String myName){
    super(myName);
  }

/* This is the function that actually adds the property to the list
 * of child properties
 */
  public synchronized PlProperty addProperty(PlProperty child) throws Exception {
    // Names must be unique within one set; the comparison is exact and case-sensitive, so "Color"
    // and "color" can sit side by side.
    if( indexOf(child.getName()) != -1 )
      throw new Exception("Property already exists:  " + child.getName());
    myProps.add(child);
    // The back link is what lets the child's later changes and its own remove() reach this set.
    child.setParent(this);
    // Marks this set and its ancestors only; observers hear nothing until notifyListeners runs.
    changed();
    return child;
  }

/* Add property to child set specified by partial path
 */
  public synchronized PlProperty addProperty(String path, PlProperty prop) throws Exception {
    String firstChildName = null;
    String rest           = null;

    // A null or empty path means the property belongs directly in this set, which is also where
    // the recursion stops.
    if( (path == null) || ((path.length() == 0)) )
      return addProperty(prop);

    // Split at the first dot: "view.colors" gives child "view" and rest "colors". A leading dot
    // (dot 0) is not split, so ".x" names a child literally called ".x".
    int dot = path.indexOf('.');
    if( dot > 0 ){
      firstChildName = path.substring(0, dot);
      rest           = path.substring(dot+1);
    } else {
      firstChildName = path;
      rest           = "";
    }

    int i = indexOf(firstChildName);
    // Missing intermediate sets are created on the way down without calling changed(); the final
    // addProperty marks the change and it climbs through these new links. A set created here stays
    // even if the deeper add throws.
    if( i == -1 ){
      PlPropertySet ps = new PlPropertySet(firstChildName);
      ps.setParent(this);
      myProps.add(ps);
      i=myProps.size()-1;
    }
    PlProperty ch = (PlProperty)myProps.get(i);
    // A segment naming a value property cannot be descended into, whether or not more segments
    // follow.
    if( ! (ch instanceof PlPropertySet) )
      throw new Exception("Invalid property path: " + path);
    ((PlPropertySet)ch).addProperty(rest, prop);
    return prop;
  }

/* Retrieve property given possible full property path
 */
  public synchronized PlProperty getProperty(String path) {
    // Same first-dot split as addProperty, but nothing is created: a missing segment, a segment
    // naming a non-set, or a leading dot all give null. path must not be null.
    int dot = path.indexOf('.');
    if( dot > 0 ){
      int i = indexOf(path.substring(0,dot));
      if( i != -1 ){
        PlProperty p = (PlProperty)(myProps.get(i));
        if( p instanceof PlPropertySet ){
          String rest = path.substring(dot+1);
          return ((PlPropertySet)p).getProperty(rest);
        }
      }
    } else
    if( dot == -1 ){
      int i = indexOf(path);
      if( i != -1 )
        return (PlProperty)(myProps.get(i));
    }
    return null;
  }

/* Retrieve string property given possible full property path
 */
  public synchronized PlPropertyString getPropertyString(String path) {
    // A missing path and a property of another type both give null, so callers cannot tell the two
    // apart.
    PlProperty result = getProperty(path);
    if( (result != null) && (result instanceof PlPropertyString) )
      return (PlPropertyString)result;
    return null;
  }

/* Retrieve int property given possible full property path
 */
  public synchronized PlPropertyInt getPropertyInt(String path) {
    PlProperty result = getProperty(path);
    if( (result != null) && (result instanceof PlPropertyInt) )
      return (PlPropertyInt)result;
    return null;
  }

/* Retrieve float property given possible full property path
 */
  public synchronized PlPropertyFloat getPropertyFloat(String path) {
    PlProperty result = getProperty(path);
    if( (result != null) && (result instanceof PlPropertyFloat) )
      return (PlPropertyFloat)result;
    return null;
  }

/* Retrieve boolean property given possible full property path
 */
  public synchronized PlPropertyBool getPropertyBool(String path) {
    PlProperty result = getProperty(path);
    if( (result != null) && (result instanceof PlPropertyBool) )
      return (PlPropertyBool)result;
    return null;
  }

/* Retrieve object property given possible full property path
 */
  public synchronized PlPropertyObj getPropertyObj(String path) {
    PlProperty result = getProperty(path);
    if( (result != null) && (result instanceof PlPropertyObj) )
      return (PlPropertyObj)result;
    return null;
  }

/* Return child property array
 */
  public synchronized PlProperty[] getProperties(){
    // Copies the children into a new array, so callers can iterate it without holding this set's
    // lock; the property objects themselves are shared, not copied.
    PlProperty[] result = new PlProperty[myProps.size()];
    myProps.toArray(result);
    return result;
  }

/* Retrieve or create a named property */
  public synchronized PlPropertyString checkProperty(String path, String Value) throws Exception {
    // An existing property of the right type is returned as is: Value is ignored, not written into
    // it.
    PlProperty    p = getProperty(path);
    PlPropertyString result = null;
    if( p != null ){
      if( p instanceof PlPropertyString )
        return (PlPropertyString)p;
      throw new Exception("Named property of a different type already exists");
    }

    // Split at the last dot: "view.colors.bg" gives name "bg" added under "view.colors". If
    // getProperty missed because a segment is a value property, addProperty throws "Invalid
    // property path" here.
    int lastDot = path.lastIndexOf('.');
    if( lastDot == -1 ){
      result = new PlPropertyString(path, Value);
      addProperty(result);
    } else {
      result = new PlPropertyString(path.substring(lastDot+1), Value);
      addProperty(path.substring(0,lastDot), result);
    }
    return result;
  }
  
/* Retrieve or create a named property */
  public synchronized PlPropertyInt checkProperty(String path, int Value) throws Exception {
    // Java picks the overload by the static type of Value, so a literal 5 lands here while 5f goes
    // to the float version.
    PlProperty    p = getProperty(path);
    PlPropertyInt result = null;
    if( p != null ){
      if( p instanceof PlPropertyInt )
        return (PlPropertyInt)p;
      throw new Exception("Named property of a different type already exists");
    }

    int lastDot = path.lastIndexOf('.');
    if( lastDot == -1 ){
      result = new PlPropertyInt(path, Value);
      addProperty(result);
    } else {
      result = new PlPropertyInt(path.substring(lastDot+1), Value);
      addProperty(path.substring(0,lastDot), result);
    }
    return result;
  }

/* Retrieve or create a named property */
  public synchronized PlPropertyFloat checkProperty(String path, float Value) throws Exception {
    PlProperty    p = getProperty(path);
    PlPropertyFloat result = null;
    if( p != null ){
      if( p instanceof PlPropertyFloat )
        return (PlPropertyFloat)p;
      throw new Exception("Named property of a different type already exists");
    }

    int lastDot = path.lastIndexOf('.');
    if( lastDot == -1 ){
      result = new PlPropertyFloat(path, Value);
      addProperty(result);
    } else {
      result = new PlPropertyFloat(path.substring(lastDot+1), Value);
      addProperty(path.substring(0,lastDot), result);
    }
    return result;
  }

/* Retrieve or create a named property */
  public synchronized PlPropertyBool checkProperty(String path, boolean Value) throws Exception {
    // Only the value type differs from the other overloads; an existing boolean keeps its current
    // value.
    PlProperty    p = getProperty(path);
    PlPropertyBool result = null;
    if( p != null ){
      if( p instanceof PlPropertyBool )
        return (PlPropertyBool)p;
      throw new Exception("Named property of a different type already exists");
    }

    int lastDot = path.lastIndexOf('.');
    if( lastDot == -1 ){
      result = new PlPropertyBool(path, Value);
      addProperty(result);
    } else {
      result = new PlPropertyBool(path.substring(lastDot+1), Value);
      addProperty(path.substring(0,lastDot), result);
    }
    return result;
  }

/* Retrieve or create a named property */
  public synchronized PlPropertyObj checkProperty(String path, Object Value) throws Exception {
    // An Integer or Boolean argument picks this overload, not the int or boolean one, because Java
    // prefers widening to Object over unboxing.
    PlProperty    p = getProperty(path);
    PlPropertyObj result = null;
    if( p != null ){
      if( p instanceof PlPropertyObj )
        return (PlPropertyObj)p;
      throw new Exception("Named property of a different type already exists");
    }

    int lastDot = path.lastIndexOf('.');
    if( lastDot == -1 ){
      result = new PlPropertyObj(path, Value);
      addProperty(result);
    } else {
      result = new PlPropertyObj(path.substring(lastDot+1), Value);
      addProperty(path.substring(0,lastDot), result);
    }
    return result;
  }

/* Delete named property */
  public synchronized void remove(String What){
    // Unknown names are ignored without marking a change. The removed child loses its parent
    // link, so its own remove() cannot take a later one of the same name.
    int i = indexOf(What);
    if( i != -1 ){
      ((PlProperty)myProps.remove(i)).setParent(null);
      changed();
    }
  }

  /**
   * Children are notified before this set. Observable notifies only when its changed flag is set
   * and clears it afterwards, so the marks left by changed() are consumed here.
   */
  public void notifyListeners(){
    for( int i=0 ; i<myProps.size() ; i++ )
      ((PlProperty)myProps.get(i)).notifyListeners();
    super.notifyListeners();
  }

/* Search child list for named child
 */
  public synchronized int indexOf(String Name){
    // Linear scan over the children; Name must be non-null because equals is called on it.
    for( int i=0 ; i<myProps.size() ; i++ ){
      String Name2 = ((PlProperty)myProps.get(i)).getName();
      if( Name.equals(Name2) )
        return i;
    }
    return -1;
  }

  synchronized public String toString(){
    // Children are appended with no separator, e.g. a set "view" holding int a=1 and boolean
    // b=true prints "view[a(1)b(true)]".
    StringBuffer result = new StringBuffer(getName());
    result.append('[');
    for( int i=0 ; i<myProps.size() ; i++ )
      result.append(((PlProperty)myProps.get(i)).toString());
    result.append(']');
    return result.toString();
  }

  /**
   * PlProperty children in insertion order; the list is raw, so every read casts.
   */
  private ArrayList myProps = new ArrayList();
}
