/*
 * Runs a script file by reading it whole and evaluating it through PerlStatement, then reads $@ to
 * decide whether it failed. A read failure, an interpreter exception or a non-empty $@ all end up
 * as the message kept for getException.
 */
package jni.eperl;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * A Perl script file to run in an interpreter, keeping what went wrong in its last run.
 */
public class PerlScript
{
  private static final String NO_EXCEPTION = "No exception occurred";

  private final File file;
  /**
   * Holds the sentinel until a run fails, and again after a run that succeeds.
   */
  private String exception = NO_EXCEPTION;

  public PerlScript(File file)
  {
    this.file = file;
  }

  /**
   * Reads the script and evaluates it: true when it ran, false when it could not be read or left
   * an error in $@.
   */
  public boolean execute(Interpreter interpreter)
  {
    String error;
    try
    {
      // The file is decoded with the platform's default charset.
      new PerlStatement(new String(Files.readAllBytes(file.toPath()))).execute(interpreter);
      // eval does not throw for errors in the script, so $@ is the only sign that it failed.
      error = interpreter.getString("@");
    }
    catch (IOException e)
    {
      error = e.toString();
    }
    catch (InterpreterException e)
    {
      error = e.getMessage();
    }
    // An empty error means success and restores the sentinel message.
    exception = error.length() > 0 ? error : NO_EXCEPTION;
    return error.length() == 0;
  }

  /** Returns what went wrong in the last run, or "No exception occurred". */
  public String getException()
  {
    return exception;
  }
}
