/*
 * Wraps statement text and runs it through Interpreter.eval, ignoring any captured output.
 */
package jni.eperl;

/**
 * A Perl statement to run in an interpreter.
 */
public class PerlStatement
{
  private final String text;

  public PerlStatement(String text)
  {
    this.text = text;
  }

  /** Evaluates the text: false when there is none, true when it ran. */
  public boolean execute(Interpreter interpreter) throws InterpreterException
  {
    if (text == null)
      return false;
    // Returns true even when the statement left an error in $@.
    interpreter.eval(text);
    return true;
  }
}
