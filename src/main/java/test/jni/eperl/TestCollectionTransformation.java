/*
 * Checks the round trip of collections: an array goes into Perl, Perl turns it into a hash and a
 * sorted key array, and both come back into Java with the expected contents.
 */
package test.jni.eperl;

import jni.eperl.Interpreter;
import jni.eperl.PerlInterpreter;
import jni.eperl.StringArray;
import jni.eperl.StringHash;

import junit.framework.TestCase;

public class TestCollectionTransformation extends TestCase
{
  private Interpreter interpreter;

  public void setUp() throws Exception
  {
    EPerlTestSuite.loadLibraryInPath();
    interpreter = new PerlInterpreter();
    assertNotNull(interpreter);
  }

  public void tearDown() throws Exception
  {
    interpreter = null;
  }

  /**
   * Key/value pairs go to Perl as an array, come back as the hash Perl made of them, and that
   * hash's sorted keys come back as an array.
   */
  public void testArrayToHashAndBack() throws Exception
  {
    assertTrue(interpreter.isInitialized());
    StringArray pairs = new StringArray("pairs");
    pairs.add("red");
    pairs.add("rose");
    pairs.add("blue");
    pairs.add("note");
    interpreter.setStringArray(pairs);
    // The four elements form two pairs, and sorting the keys gives blue before red.
    interpreter.eval("%colors = @pairs; @colors = sort keys %colors;");

    // Reading the hash checks the pairing; the next block checks the sorted array.
    StringHash colors = interpreter.getStringHash("colors");
    assertEquals(2, colors.size());
    assertEquals("rose", colors.get("red"));
    assertEquals("note", colors.get("blue"));

    StringArray keys = interpreter.getStringArray("colors");
    assertEquals(2, keys.size());
    assertEquals("blue", keys.get(0));
    assertEquals("red", keys.get(1));
  }
}
