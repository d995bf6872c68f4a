/*
 * Checks the scalar setters and getters of a PerlInterpreter: each value is written under a
 * variable name and read back from a new interpreter built in setUp after the native library is
 * loaded. Doubles are compared with two strict inequalities, so they pass only when the value read
 * back is neither below nor above the one written, and reading a variable never set must raise
 * InterpreterException.
 */
package test.jni.eperl;

import jni.eperl.Interpreter;
import jni.eperl.InterpreterException;
import jni.eperl.PerlInterpreter;

import junit.framework.TestCase;

public class TestScalarAccessors extends TestCase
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

  public void testFloatAccessor() throws Exception
  {
    assertTrue(interpreter.isInitialized());

    final String ID = "f";
    final double VALUE = 123.456;
    interpreter.setFloat(ID, VALUE);
    // getDouble is called once per comparison, so both reads have to agree with 123.456 for the
    // check to pass.
    assertTrue(!(VALUE < interpreter.getDouble(ID)) &&
      !(VALUE > interpreter.getDouble(ID)));
  }

  public void testFloatAccessorAgain() throws Exception
  {
    assertTrue(interpreter.isInitialized());

    final String ID = "g";
    final double VALUE = 456.789;
    interpreter.setFloat(ID, VALUE);
    assertTrue(!(VALUE < interpreter.getDouble(ID)) &&
      !(VALUE > interpreter.getDouble(ID)));
  }

  public void testIntAccessor() throws Exception
  {
    assertTrue(interpreter.isInitialized());

    final String ID = "i";
    final int VALUE = 5001;
    interpreter.setInteger(ID, VALUE);
    // 5001 goes in through setInteger and must come back unchanged as an int.
    assertEquals(VALUE, interpreter.getInteger(ID));
  }

  public void testStringAccessors() throws Exception
  {
    assertTrue(interpreter.isInitialized());

    final String ID = "strvar";
    final String VALUE = "TestReentrantInterpreter character string";
    interpreter.setString(ID, VALUE);
    assertEquals(VALUE, interpreter.getString(ID));
  }

  public void testVariableNotFound() throws Exception
  {
    assertTrue(interpreter.isInitialized());

    final String ID = "strvarz";
    boolean ieExceptionThrown = false;
    try
    {
      // strvarz is never set in this interpreter, so getString is expected to throw
      // InterpreterException.
      interpreter.getString(ID);
    }
    catch (InterpreterException ie)
    {
      ieExceptionThrown = true;
    }
    assertTrue(ieExceptionThrown);
  }
}
