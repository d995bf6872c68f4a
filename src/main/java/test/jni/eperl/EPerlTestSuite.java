package test.jni.eperl;

import jni.eperl.InterpreterException;

import junit.framework.Test;
import junit.framework.TestSuite;

public class EPerlTestSuite
{
  private static final String EPERL = "EPerlLib";
  private static final String DLL = "Dll";
  private static final String ABSOLUTE_PATH = "C:\\Perl\\bin\\";

  /**
   * The native library is loaded before any test class is resolved, so a missing EPerlLib fails
   * the whole suite with InterpreterException instead of failing every test one by one.
   */
  public static Test suite() throws Exception
  {
    /*
     * For Windows, the EPerlLib.Dll file must be either in the system,
     * or in the same directory as where the tests are run from,
     * or anywhere in the path directory. The following code
     * loads the EPerlLib.Dll anywhere in the path.
     */
    loadLibraryInPath(); // anywhere in the path

    // build the suite of unit tests
    TestSuite suite = new TestSuite();
    // The order of addTest here is the order in which the test classes run.
    suite.addTest(new TestSuite(TestCollectionTransformation.class));
    suite.addTest(new TestSuite(TestScalarAccessors.class));
    suite.addTest(new TestSuite(TestPerlInterpreter.class));
    suite.addTest(new TestSuite(TestReentrantInterpreter.class));
    suite.addTest(new TestSuite(TestStringArray.class));
    suite.addTest(new TestSuite(TestStringHash.class));
    suite.addTest(new TestSuite(TestPerlApplications.class));
    return suite;
  }

  /**
   * Attempts to load the EPerlLib shared library from the
   * <code>java.library.path</code>.  If the load fails, the
   * <code>UnsatisfiedLinkError</code> is caught and re-thrown as an
   * <code>InterpreterException</code>.
   * @exception InterpreterException if the EPerl library is not found.
   */
  public static void loadLibraryInPath() throws InterpreterException
  {
    try
    {
      /*
       * For Windows, the EPerlLib.Dll file must either be in the system,
       * as where the tests are run from, or anywhere in the path.  The
       * library is looked up in the java.library.path.
       */
      System.loadLibrary(EPERL);
      return;
    }
    catch (UnsatisfiedLinkError ule)
    {
      // The search path is printed and also put into the exception message, because a bad
      // java.library.path is the usual cause of this error.
      System.err.println(ule.getMessage() + " " +
        System.getProperty("java.library.path"));
      throw new InterpreterException(ule.getMessage() + ", " +
        System.getProperty("java.library.path"));
    }
  }

  /**
   * Attempts to load the EPerlLib shared library from a fixed absolute
   * pathname.  If the load fails, the <code>UnsatisfiedLinkError</code>
   * is caught and re-thrown as an <code>InterpreterException</code>.
   * @exception InterpreterException if the EPerl library is not found.
   */
  public static void loadLibraryAbsolutePath() throws InterpreterException
  {
    try
    {
      // This builds C:\Perl\bin\EPerlLib.Dll. The left operand is a String, so the '.' char is
      // appended as text, not added as a number. System.load needs a full absolute path.
      System.load(ABSOLUTE_PATH + EPERL + '.' + DLL);
      return;
    }
    catch (UnsatisfiedLinkError ule)
    {
      // Only the path goes to stderr here; the link error's message travels in the thrown
      // exception.
      System.err.println("Java Library Path is: "
        + System.getProperty("java.library.path"));
      throw new InterpreterException(ule.getMessage());
    }
  }
}
