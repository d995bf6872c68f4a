/*
 * Holds an array's name and its elements in insertion order. The interpreter fills it through
 * fromArray and reads it back through toArray, and the name picks the Perl array that receives it.
 */
package jni.eperl;

import java.util.ArrayList;
import java.util.List;

/**
 * A named, ordered list of strings, moved to and from the Perl array of the same name.
 */
public class StringArray
{
  private final String name;
  /**
   * Only add puts anything in the list, so the String casts in get and toArray always hold.
   */
  private final List elements = new ArrayList();

  public StringArray(String name)
  {
    this.name = name;
  }

  /** Makes the array from the values. */
  static StringArray fromArray(String name, String[] values)
  {
    StringArray array = new StringArray(name);
    // A null values array throws NullPointerException.
    for (int i = 0; i < values.length; i++)
      array.add(values[i]);
    return array;
  }

  public String getName()
  {
    return name;
  }

  public void add(String element)
  {
    elements.add(element);
  }

  public String get(int index)
  {
    return (String) elements.get(index);
  }

  public int size()
  {
    return elements.size();
  }

  String[] toArray()
  {
    // Returns a new array, so later changes to it do not reach this list.
    return (String[]) elements.toArray(new String[elements.size()]);
  }
}
