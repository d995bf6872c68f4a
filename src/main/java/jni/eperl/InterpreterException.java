/*
 * Reports interpreter failures as checked exceptions that carry only a message.
 */
package jni.eperl;

/**
 * Thrown when an interpreter can't do what it was asked; the message says what went wrong.
 */
public class InterpreterException extends Exception
{
  public InterpreterException(String message)
  {
    super(message);
  }
}
