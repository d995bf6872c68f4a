/*
 * Runs Perl application modules through a PerlInterpreter from JUnit, with setUp loading the
 * native library through EPerlTestSuite and building a new interpreter for each test, which
 * tearDown drops. The one test with a body loads a module through runtime properties, evaluates a
 * call into it with output redirected, and checks the captured text.
 */
package test.jni.eperl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jni.eperl.Interpreter;
import jni.eperl.PerlInterpreter;

import junit.framework.TestCase;

public class TestPerlApplications extends TestCase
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

  public void testQrzScrape() throws Exception
  {
    assertTrue(interpreter.isInitialized());
    Map map = new HashMap();
    List list = new ArrayList();
    list.add("HamScrape");
    // The module list under MODULE_LIST is handed over before the eval, so the subroutine the eval
    // calls is defined by then.
    map.put(PerlInterpreter.MODULE_LIST, list);
    interpreter.setRuntimeProperties(map);
    interpreter.redirectOutput();
    interpreter.eval("print HamScrape::QRZxml(\"N0CALL\");");
    String s = interpreter.readStdoutBuffer();
    interpreter.restoreOutput();
    assertNotNull(s);
    assertTrue(s.toUpperCase().indexOf("ALICE") != -1);
  }

  public void TestAprsWorldScrape() throws Exception
  {
  }

  public void TestFinduScrape() throws Exception
  {
  }

  public void TestKepsScrape() throws Exception
  {
  }

  public void TestKenwoodThd7a() throws Exception
  {
  }

  public void TestPerlOdbc() throws Exception
  {
  }

  public void TestPerlAdo() throws Exception
  {
  }

  public void TestSqlServerOsql() throws Exception
  {
  }
}
