/*
 * Declares what Java needs from an embedded interpreter: statements run through eval, subroutines
 * are called by name with string, numeric or list arguments, and scalars, arrays and hashes are
 * copied in and out of package variables by name. Output capture is a mode: redirectOutput starts
 * it, eval's return value and both buffer readers depend on it, and restoreOutput ends it. Every
 * operation reports failure as an InterpreterException.
 */
package jni.eperl;

import java.util.Map;

/**
 * An embedded interpreter: runs statements, calls subroutines and moves scalars, arrays and
 * hashes between Java and its package variables, which are named without their sigils.
 */
public interface Interpreter
{
  /** Tells whether the interpreter started. */
  boolean isInitialized();

  /** Applies runtime properties, such as PerlInterpreter.MODULE_LIST. */
  void setRuntimeProperties(Map properties) throws InterpreterException;

  /**
   * Runs the statement; an error in it stays in $@. While output is redirected, returns what the
   * statement printed to STDOUT, else null.
   */
  String eval(String statement) throws InterpreterException;

  /** Calls a subroutine for its effect. */
  void callVoid(String name) throws InterpreterException;

  /** Calls a subroutine and returns its scalar result; so do the other calls. */
  String call(String name) throws InterpreterException;

  /**
   * Passes the string as the subroutine's only argument.
   */
  String call(String name, String argument) throws InterpreterException;

  String call(String name, String argument1, String argument2) throws InterpreterException;

  /**
   * Passes two integers and returns the numeric result as an int.
   */
  int call(String name, int argument1, int argument2) throws InterpreterException;

  /**
   * Passes two doubles and returns the numeric result.
   */
  double call(String name, double argument1, double argument2) throws InterpreterException;

  /** Calls a subroutine with the elements as its arguments and returns the list it returns. */
  StringArray call(String name, StringArray arguments) throws InterpreterException;

  /**
   * Sets the scalar of that name to the string.
   */
  void setString(String name, String value) throws InterpreterException;

  /** Returns the scalar; throws when it was never set. So do the other getters. */
  String getString(String name) throws InterpreterException;

  /**
   * Stores the int in the scalar of that name.
   */
  void setInteger(String name, int value) throws InterpreterException;

  int getInteger(String name) throws InterpreterException;

  /**
   * Takes a double despite the name, and stores it in the scalar of that name.
   */
  void setFloat(String name, double value) throws InterpreterException;

  double getDouble(String name) throws InterpreterException;

  /** Sets the array of the same name to exactly these elements. */
  void setStringArray(StringArray array) throws InterpreterException;

  /**
   * Returns the named array's elements in order, in a StringArray of the same name.
   */
  StringArray getStringArray(String name) throws InterpreterException;

  /** Sets the hash of the same name to exactly these entries. */
  void setStringHash(StringHash hash) throws InterpreterException;

  /**
   * Returns the named hash's entries in a StringHash of the same name.
   */
  StringHash getStringHash(String name) throws InterpreterException;

  /** From now on keeps what is printed to STDOUT and STDERR in buffers. */
  void redirectOutput() throws InterpreterException;

  /** Prints to the real STDOUT and STDERR again. */
  void restoreOutput() throws InterpreterException;

  /** Returns what was printed to STDOUT since output was redirected, or null if it is not. */
  String readStdoutBuffer() throws InterpreterException;

  /** Returns what was printed to STDERR since output was redirected, or null if it is not. */
  String readStderrBuffer() throws InterpreterException;
}
