/*
 * Runs three threads at once: the first uses the test's interpreter and the others build their
 * own, each repeatedly setting, transforming and reading a scalar. Each thread must end up with
 * only its own last value.
 */
package test.jni.eperl;

import jni.eperl.Interpreter;
import jni.eperl.PerlInterpreter;

import junit.framework.TestCase;

public class TestReentrantInterpreter extends TestCase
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
   * Each thread sets its own variable, has Perl read it through a file handle, and reads it back:
   * the first thread in the interpreter made by this one, the others in their own, all at once.
   */
  public void testThreads() throws Exception
  {
    assertTrue(interpreter.isInitialized());
    // Each thread writes only its own slot, and join happens before the slot is read.
    final String[] results = new String[3];
    Thread[] threads = new Thread[results.length];
    for (int i = 0; i < threads.length; i++)
    {
      final int n = i;
      threads[i] = new Thread()
      {
        public void run()
        {
          try
          {
            // Thread 0 shares the interpreter made in setUp; the others each create one, which
            // also exercises concurrent construction.
            Interpreter own = n == 0 ? interpreter : new PerlInterpreter();
            for (int k = 0; k < 200; k++)
            {
              own.setString("text", "thread" + n + "-" + k);
              // Reads $text through an in-memory file handle and stores it back in upper case.
              own.eval("open my $in, '<', \\$text; $text = uc <$in>;");
              results[n] = own.getString("text");
            }
          }
          catch (Throwable e)
          {
            // A failure is kept as text so that the assertion shows it.
            results[n] = e.toString();
          }
        }
      };
      threads[i].start();
    }
    for (int i = 0; i < threads.length; i++)
    {
      threads[i].join();
      // The last loop pass has k equal to 199, so thread 1 must end with "THREAD1-199".
      assertEquals("THREAD" + i + "-199", results[i]);
    }
  }
}
