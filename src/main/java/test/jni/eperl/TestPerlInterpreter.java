/*
 * Exercises a PerlInterpreter through its Java interface: eval of statements, call and callVoid of
 * subroutines with string, int, double and StringArray arguments, scalar getters and setters,
 * output redirection into stdout and stderr buffers, runtime module properties, PerlStatement and
 * PerlScript execution, and errors reported through InterpreterException and $@. Each test gets a
 * new interpreter from setUp after the native library is loaded, and many first load the Foo
 * module by eval so its subroutines exist. Redirection keeps a fixed order: redirectOutput, then
 * eval or call, then reading a buffer before restoreOutput, because after restoring, the stdout
 * buffer reads as null.
 */
package test.jni.eperl;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jni.eperl.Interpreter;
import jni.eperl.InterpreterException;
import jni.eperl.PerlInterpreter;
import jni.eperl.PerlScript;
import jni.eperl.PerlStatement;
import jni.eperl.StringArray;

import junit.framework.TestCase;

import util.JarResources;

public class TestPerlInterpreter extends TestCase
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

  public void testEvalSubroutineInvocation() throws Exception
  {
    assertTrue(interpreter.isInitialized());

    interpreter.redirectOutput();
    // With output redirected, eval returns what the code printed, so the compared string is
    // Foobar's printed line, not a Perl return value.
    String returnArgument = interpreter.eval("use Foo; Foobar();");
    interpreter.restoreOutput();
    assertEquals("Invoked subroutine Foobar in package Foo\n",
      returnArgument);
  }

  public void testCallSubroutineArray() throws Exception
  {
    assertTrue(interpreter.isInitialized());

    interpreter.eval("use Foo;");
    StringArray arrayOfString = new StringArray("fooArray");
    arrayOfString.add("abc");
    arrayOfString.add("efg");
    // The StringArray carries the name fooArray and two elements into ArrayFoo; the returned array
    // is expected in the same order, abc at 0 and efg at 1.
    StringArray returnArrayOfString =
      interpreter.call("ArrayFoo", arrayOfString);

    assertEquals("abc", returnArrayOfString.get(0).toString());
    assertEquals("efg", returnArrayOfString.get(1).toString());
  }

  public void testVoidCallSubroutine() throws Exception
  {
    assertTrue(interpreter.isInitialized());

    interpreter.eval("use Foo;");
    interpreter.redirectOutput();
    // callVoid gives back no value, so the printed text is taken from the stdout buffer, which has
    // to be read before restoreOutput.
    interpreter.callVoid("Bar");
    String capturedOutput = interpreter.readStdoutBuffer();
    interpreter.restoreOutput();
    assertEquals("Invoked subroutine Bar\n", capturedOutput);
  }

  public void testVoidCallSubroutineAgain() throws Exception
  {
    assertTrue(interpreter.isInitialized());

    interpreter.eval("use Foo;");
    interpreter.redirectOutput();
    // The package-qualified name Foo::Foobar is accepted by call, and only a substring of the
    // captured output is matched.
    interpreter.call("Foo::Foobar");
    String capturedOutput = interpreter.readStdoutBuffer();
    interpreter.restoreOutput();
    assertTrue(capturedOutput.indexOf("subroutine Foobar") != -1);
  }

  public void testCallSubroutineReturnArgument() throws Exception
  {
    assertTrue(interpreter.isInitialized());

    interpreter.eval("use Foo;");
    // Without redirection, call returns the subroutine's result, which is expected to contain
    // Hello Java.
    assertTrue(interpreter.call("Bar").indexOf("Hello Java")
      != -1);
  }

  public void testCallSubroutineSingleArgument() throws Exception
  {
    assertTrue(interpreter.isInitialized());

    interpreter.eval("use Foo;");
    String expectedString = "Testing 1 2 3..." ;
    String returnArgument =
      interpreter.call("Foo", expectedString);

    assertEquals(expectedString, returnArgument);
  }

  public void testAddTwoIntArguments() throws Exception
  {
    assertTrue(interpreter.isInitialized());

    interpreter.eval("use Foo;");
    int argument1 = 220;
    int argument2 = 2;
    int returnArgument =
      interpreter.call("AddInts", argument1, argument2);

    assertEquals(222, returnArgument);
  }

  public void testAddTwoIntArgumentsAgain() throws Exception
  {
    assertTrue(interpreter.isInitialized());

    interpreter.eval("use Foo;");
    int argument1 = 999999999;
    int argument2 = 999999999;
    // 999999999 + 999999999 = 1999999998, below Integer.MAX_VALUE of 2147483647, so the sum fits
    // in an int.
    int returnArgument =
      interpreter.call("AddInts", argument1, argument2);

    assertEquals(1999999998, returnArgument);
  }

  public void testAddTwoFloatArguments() throws Exception
  {
    assertTrue(interpreter.isInitialized());

    interpreter.eval("use Foo;");
    double argument1 = 1.2;
    double argument2 = 2.0;
    double returnArgument =
      interpreter.call("AddFloats", argument1, argument2);

    // 1.2 + 2.0 is 3.2 in exact arithmetic; the delta of .1999 accepts any result from about
    // 3.0001 to 3.3999.
    assertEquals("Float values not within tolerance.", 3.2, returnArgument, .1999);
  }

  public void testCallSubroutineDoubleArgument() throws Exception
  {
    assertTrue(interpreter.isInitialized());

    interpreter.eval("use Foo;");
    String argument1 = "Testing";
    String argument2 = " 1 2 3...";
    String expectedString = argument1 + argument2;
    // DoubleFoo is expected to join its two strings, giving Testing 1 2 3... from Testing and the
    // text with the leading space.
    String returnArgument =
      interpreter.call("DoubleFoo", argument1, argument2);

    assertEquals(expectedString, returnArgument);
  }

  public void testNullSubroutineArguments() throws Exception
  {
    assertTrue(interpreter.isInitialized());

    // A null statement or subroutine name must raise InterpreterException from each of eval,
    // callVoid, one-argument call and two-argument call; the flag is reset before each try so
    // every case is checked on its own.
    String nullArgument = null;
    boolean exceptionThrown = false;

    try
    {
      interpreter.eval(nullArgument);
    }
    catch (InterpreterException ie)
    {
      exceptionThrown = true;
    }
    assertTrue(exceptionThrown);

    exceptionThrown = false;
    try
    {
      interpreter.callVoid(nullArgument);
    }
    catch (InterpreterException ie)
    {
      exceptionThrown = true;
    }
    assertTrue(exceptionThrown);

    exceptionThrown = false;
    try
    {
      interpreter.call(nullArgument);
    }
    catch (InterpreterException ie)
    {
      exceptionThrown = true;
    }
    assertTrue(exceptionThrown);

    exceptionThrown = false;
    try
    {
      interpreter.call(nullArgument, nullArgument);
    }
    catch (InterpreterException ie)
    {
      exceptionThrown = true;
    }
    assertTrue(exceptionThrown);
  }

  public void testNullEval() throws Exception
  {
    assertTrue(interpreter.isInitialized());

    String nullStatement = null;
    boolean ieExceptionThrown = false;
    try
    {
      interpreter.eval(nullStatement);
    }
    catch (InterpreterException ie)
    {
      ieExceptionThrown = true;
    }
    assertTrue(ieExceptionThrown);
  }

  public void testNullPerlStatementText() throws Exception
  {
    assertTrue(interpreter.isInitialized());

    // A PerlStatement holding null text reports failure by returning false from execute.
    PerlStatement statement = new PerlStatement(null);
    assertFalse(statement.execute(interpreter));
  }

  public void testSimpleEval() throws Exception
  {
    assertTrue(interpreter.isInitialized());

    String varId = "x";
    // 16 squared by **= leaves $x at 256, read back by name without the sigil.
    interpreter.eval("$x = 16; $x **= 2;");
    double result = interpreter.getDouble(varId);
    assertTrue(256.0==result);
  }

  public void testPerlStatementEval() throws Exception
  {
    assertTrue(interpreter.isInitialized());

    String varId = "y";
    // $y ends as 3.14 squared, 9.8596, read back by getDouble after execute.
    PerlStatement statement = new PerlStatement("$y= 3.14; $y **= 2;");
    statement.execute(interpreter);
    double result = interpreter.getDouble(varId);
    assertTrue(9.8596==result);
  }

  public void testEvalDivideByZero() throws Exception
  {
    assertTrue(interpreter.isInitialized());

    interpreter.redirectOutput();

    // The test expects Perl's uninitialized-value warning in the stderr buffer, read before
    // restoreOutput; the eval block holds the division so the outer eval still finishes.
    interpreter.eval("eval { $answer = $a / $b; };");

    assertTrue(interpreter.readStderrBuffer().indexOf("Use of uninitialized value $a in division")
      != -1);
    interpreter.restoreOutput();
  }

  public void testCompileTimeError() throws Exception
  {
    assertTrue(interpreter.isInitialized());
    interpreter.eval("eval { $answer = };");
    // getString with @ reads Perl's $@ after the eval and prints it to standard output.
    System.out.println("Compile time error, $@ value: " + interpreter.getString("@"));
  }

  public void testRuntimeError() throws Exception
  {
    assertTrue(interpreter.isInitialized());
    // The string form of eval compiles its text at run time, so the syntax error is caught there
    // and left in $@.
    interpreter.eval("eval '$answer = ';");
    System.out.println("Runtime error, $@ value: " + interpreter.getString("@"));
  }

  public void testModuleProperties() throws Exception
  {
    assertTrue(interpreter.isInitialized());

    Map properties = new HashMap();
    ArrayList moduleList = new ArrayList();
    moduleList.add("Foo");
    properties.put(PerlInterpreter.MODULE_LIST, moduleList);
    // Loading Foo through MODULE_LIST instead of a use statement makes Bar and DoubleFoo callable
    // right after setRuntimeProperties.
    interpreter.setRuntimeProperties(properties);
    
    assertTrue(interpreter.call("Bar").indexOf("Hello Java")
      != -1);
    interpreter.call("DoubleFoo", "arg1", "arg2");

    String argument1 = "Testing";
    String argument2 = " 1 2 3...";
    String expectedString = argument1 + argument2;
    String returnArgument =
      interpreter.call("DoubleFoo", argument1, argument2);

    assertEquals(expectedString, returnArgument);
  }

  public void testScriptRun() throws Exception
  {
    // comma.pl is resolved against the working directory; on success getException holds the text
    // No exception occurred rather than null.
    PerlScript script = new PerlScript(new File("comma.pl"));
    assertNotNull(script);
    assertTrue(script.execute(interpreter));
    assertEquals(script.getException(),
      "No exception occurred");
  }

  /**
   * An error stays in $@ after eval, and a subroutine that dies or a module that can't be found
   * throws InterpreterException with Perl's message.
   */
  public void testPerlErrors() throws Exception
  {
    // A die directly in the evaluated text lands in $@ with its trailing newline, and eval itself
    // is expected not to throw.
    interpreter.eval("die \"oops\\n\";");
    assertEquals("oops\n", interpreter.getString("@"));
    interpreter.eval("eval 'die \"inner\\n\"'; $after = 1;");
    assertEquals("inner\n", interpreter.getString("@"));

    interpreter.eval("sub Fails { die \"failed\\n\" }");
    try
    {
      // Through call, a die becomes an InterpreterException whose message is exactly Perl's text;
      // fail marks the case where nothing was thrown.
      interpreter.call("Fails");
      fail();
    }
    catch (InterpreterException ie)
    {
      assertEquals("failed\n", ie.getMessage());
    }

    Map properties = new HashMap();
    ArrayList moduleList = new ArrayList();
    moduleList.add("No::Such::Module");
    properties.put(PerlInterpreter.MODULE_LIST, moduleList);
    try
    {
      // A module that can't be found makes setRuntimeProperties throw, with a message naming the
      // file path Perl derives from the package name, :: turned into / and .pm appended.
      interpreter.setRuntimeProperties(properties);
      fail();
    }
    catch (InterpreterException ie)
    {
      assertTrue(ie.getMessage().indexOf("No/Such/Module.pm") != -1);
    }
  }

  /**
   * While redirected, each eval returns only what it printed itself; the buffer keeps it all.
   */
  public void testRedirectedEvalsApart() throws Exception
  {
    interpreter.redirectOutput();
    assertEquals("one", interpreter.eval("print 'one';"));
    assertEquals("two", interpreter.eval("print 'two';"));
    assertEquals("onetwo", interpreter.readStdoutBuffer());
    interpreter.restoreOutput();
    // After restoreOutput the stdout buffer reads as null, so buffers must be read while output is
    // still redirected.
    assertNull(interpreter.readStdoutBuffer());
  }

  /**
   * A script that can't be read, or that dies, did not run, and getException says why.
   */
  public void testScriptFailures() throws Exception
  {
    PerlScript missing = new PerlScript(new File("no-such-script.pl"));
    assertFalse(missing.execute(interpreter));
    assertTrue(missing.getException().indexOf("no-such-script.pl") != -1);

    // A temporary script that only dies covers the second failure path; deleteOnExit removes it
    // when the JVM exits, and getException then holds exactly the die message.
    File dies = File.createTempFile("dies", ".pl");
    dies.deleteOnExit();
    Files.write(dies.toPath(), "die \"script failed\\n\";".getBytes());
    PerlScript script = new PerlScript(dies);
    assertFalse(script.execute(interpreter));
    assertEquals("script failed\n", script.getException());
  }

  public void testRedirectedOutput() throws Exception
  {
    interpreter.redirectOutput();
    String output = interpreter.eval("print \"This is the second test\";");
    assertEquals("This is the second test", output);
    interpreter.restoreOutput();

    // Once output is restored, eval no longer returns the printed text, so the result only has to
    // differ from it.
    output = interpreter.eval("print \"This is the third test\";");
    assertTrue(!"This is the third test".equals(output));
  }

  public void testRedirectedStdout() throws Exception
  {
    assertTrue(interpreter.isInitialized());

    interpreter.redirectOutput();
    // Printing to the STDOUT handle by name is captured the same way as a bare print.
    String stdout = interpreter.eval("print STDOUT \"This is a test of standard output redirection\";");
    interpreter.restoreOutput();
    assertEquals("This is a test of standard output redirection", stdout);
  }

  public void testRedirectedStderr() throws Exception
  {
    assertTrue(interpreter.isInitialized());

    interpreter.redirectOutput();
    // Text printed to STDERR is not returned by eval; it is taken from the stderr buffer before
    // restoreOutput.
    interpreter.eval("print STDERR \"This is a test of standard error redirection\";");
    String stderr = interpreter.readStderrBuffer();
    interpreter.restoreOutput();
    assertEquals("This is a test of standard error redirection", stderr);
  }

  public void testLoadPerlFromJar() throws Exception
  {
    // eperl.jar is resolved against the working directory. new String(byte[]) decodes with the
    // platform default charset.
    JarResources jar = new JarResources("eperl.jar");
    assertNotNull(jar);
    // getResource yields the entry's bytes, and the check looks for a marker string inside the
    // decoded module text.
    String perlModule = new String(jar.getResource("eperl.pm"));
    assertNotNull(perlModule);
    assertTrue(perlModule.indexOf("EPerl Interpreter Support Script File")
      != -1);
  }

  public void testSeperateInterpreter() throws Exception
  {
    assertTrue(interpreter.isInitialized());

    // Two more interpreters live in the same JVM, each with its own variables, so setting c to 3,
    // 9 and 18 in turn must not change what the first two read back.
    Interpreter interpreterB = new PerlInterpreter();
    assertTrue(interpreterB.isInitialized());
    Interpreter interpreterC = new PerlInterpreter();
    assertTrue(interpreterC.isInitialized());

    boolean ieExceptionThrown = false;
    try
    {
      interpreter.setInteger("c", 3);
      interpreterB.setInteger("c", 9);
      interpreterC.setInteger("c", 18);
    }
    catch (InterpreterException ie)
    {
      ieExceptionThrown = true;
    }
    assertTrue(!ieExceptionThrown);
    assertTrue(3==interpreter.getInteger("c"));
    assertTrue(9==interpreterB.getInteger("c"));
  }
}
