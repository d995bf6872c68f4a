/*
 * Holds a hash's name and its string entries. The interpreter moves hashes as flat arrays of
 * alternating keys and values, which fromPairs and toPairs convert. getHashSlice fetches one hash
 * that an element of a Perl array refers to.
 */
package jni.eperl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A named map of strings to strings, moved to and from the Perl hash of the same name.
 */
public class StringHash
{
  private final String name;
  /**
   * A repeated key replaces the value it had.
   */
  private final Map entries = new HashMap();

  public StringHash(String name)
  {
    this.name = name;
  }

  /** Makes the hash from keys and values given one after the other. */
  static StringHash fromPairs(String name, String[] pairs)
  {
    StringHash hash = new StringHash(name);
    // Stops before a trailing key that has no value; with five strings only the pairs at 0-1 and
    // 2-3 are kept. If a key repeats, its later value wins.
    for (int i = 0; i + 1 < pairs.length; i += 2)
      hash.put(pairs[i], pairs[i + 1]);
    return hash;
  }

  /**
   * Returns the hash that element index of the Perl array @arrayName refers to.
   */
  public static StringHash getHashSlice(Interpreter interpreter, String arrayName, int index)
    throws InterpreterException
  {
    // The StringArray's own name is not sent; only its elements go to the call.
    StringArray arguments = new StringArray(arrayName);
    arguments.add(arrayName);
    arguments.add(String.valueOf(index));
    // Calls EPerl::slice in list context with the array name and the index as text, for example
    // "rows" and "2", and reads the result as key/value pairs.
    return fromPairs(arrayName, interpreter.call("EPerl::slice", arguments).toArray());
  }

  public String getName()
  {
    return name;
  }

  public void put(String key, String value)
  {
    entries.put(key, value);
  }

  public String get(String key)
  {
    return (String) entries.get(key);
  }

  public int size()
  {
    return entries.size();
  }

  /** Returns the keys and values one after the other. */
  String[] toPairs()
  {
    // Two slots per entry, one for the key and one for the value.
    String[] pairs = new String[2 * entries.size()];
    int i = 0;
    for (Iterator it = entries.entrySet().iterator(); it.hasNext();)
    {
      Map.Entry entry = (Map.Entry) it.next();
      pairs[i++] = (String) entry.getKey();
      pairs[i++] = (String) entry.getValue();
    }
    return pairs;
  }
}
