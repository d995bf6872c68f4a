/*
 * Drives one native Perl interpreter through a handle returned by create, which every native call
 * receives. The constructor starts it and runs the support script, so a successfully built object
 * is always ready to use. Names and statements are checked for null before they reach native code.
 * Failures inside eval are read back from $@, and output capture is done by Perl subroutines in
 * package EPerl, so Java keeps no capture state of its own.
 */
package jni.eperl;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * An Interpreter that owns a real Perl interpreter inside the native library EPerlLib, which must
 * be loaded first. Warnings are on, and each interpreter runs the support script eperl.pm from
 * the classpath when it starts. It can be called from any thread.
 */
public class PerlInterpreter implements Interpreter
{
  /** The runtime property that holds a List of the names of the modules to load. */
  public static final String MODULE_LIST = "MODULE_LIST";

  /** perl.h's call contexts G_VOID, G_SCALAR and G_LIST. */
  private static final int VOID = 1, SCALAR = 2, LIST = 3;

  /**
   * Never written to, so this one empty array serves every call that takes no arguments.
   */
  private static final String[] NO_ARGUMENTS = new String[0];

  /** The native interpreter. */
  private final long perl;

  public PerlInterpreter() throws InterpreterException
  {
    // A zero handle means the start failed; the throw below keeps a zero handle from ever being
    // used.
    perl = create();
    if (perl == 0)
      throw new InterpreterException("The Perl interpreter could not start");
    // The leading slash looks the script up from the classpath root, not from this package.
    InputStream support = PerlInterpreter.class.getResourceAsStream("/eperl.pm");
    if (support == null)
      throw new InterpreterException("eperl.pm is not on the classpath");
    String script;
    try
    {
      // The bytes are decoded with the platform's default charset.
      script = new String(support.readAllBytes());
      support.close();
    }
    catch (IOException e)
    {
      throw new InterpreterException(e.toString());
    }
    // Throws whatever the script left in $@, so a failing support script makes the constructor
    // fail.
    load(script);
  }

  /** Evaluates code that must not fail, throwing what it left in $@. */
  private void load(String code) throws InterpreterException
  {
    // perlEval reports no error itself; $@ is checked right after.
    perlEval(perl, code);
    // Any non-empty $@ counts as failure and becomes the exception's message.
    String error = getString("@");
    if (error.length() > 0)
      throw new InterpreterException(error);
  }

  /**
   * Returns its argument so that callers can check it inline while passing it on.
   */
  private static String checked(String text) throws InterpreterException
  {
    if (text == null)
      throw new InterpreterException("A name or statement is null");
    return text;
  }

  public boolean isInitialized()
  {
    // Always true for a constructed object, since the constructor throws on a zero handle.
    return perl != 0;
  }

  /** Loads each module of MODULE_LIST as use does, so its exports answer to bare names. */
  public void setRuntimeProperties(Map properties) throws InterpreterException
  {
    // With no MODULE_LIST the loop does nothing. Each element's text is put into a use statement,
    // for example "POSIX" becomes "use POSIX;". Modules load in list order, and the first failure
    // throws, leaving the earlier modules loaded.
    List modules = (List) properties.get(MODULE_LIST);
    for (int i = 0; modules != null && i < modules.size(); i++)
      load("use " + modules.get(i) + ";");
  }

  public String eval(String statement) throws InterpreterException
  {
    checked(statement);
    // The buffer holds everything printed since redirection; null when output is not redirected.
    String before = readStdoutBuffer();
    perlEval(perl, statement);
    String after = readStdoutBuffer();
    // The statement's output is whatever the buffer gained, for example "ab" before and "abcd"
    // after gives "cd". If either read is null, the result is null.
    return before == null || after == null ? null : after.substring(before.length());
  }

  public void callVoid(String name) throws InterpreterException
  {
    // Void context throws away whatever the subroutine returns.
    perlCall(perl, checked(name), NO_ARGUMENTS, VOID);
  }

  private String callScalar(String name, String[] arguments) throws InterpreterException
  {
    // In scalar context the native call returns a single element, and that element is the result.
    return perlCall(perl, checked(name), arguments, SCALAR)[0];
  }

  public String call(String name) throws InterpreterException
  {
    return callScalar(name, NO_ARGUMENTS);
  }

  public String call(String name, String argument) throws InterpreterException
  {
    return callScalar(name, new String[] {argument});
  }

  public String call(String name, String argument1, String argument2)
    throws InterpreterException
  {
    return callScalar(name, new String[] {argument1, argument2});
  }

  public int call(String name, int argument1, int argument2) throws InterpreterException
  {
    // Both ints travel as decimal strings. The numeric result is cast, so 7.9 becomes 7, and
    // values beyond the int range saturate.
    return (int) perlCallNumber(perl, checked(name),
      new String[] {String.valueOf(argument1), String.valueOf(argument2)});
  }

  public double call(String name, double argument1, double argument2)
    throws InterpreterException
  {
    // Each double is passed as its String.valueOf text, for example 2.5 becomes "2.5".
    return perlCallNumber(perl, checked(name),
      new String[] {String.valueOf(argument1), String.valueOf(argument2)});
  }

  /** The list comes back under the subroutine's name. */
  public StringArray call(String name, StringArray arguments) throws InterpreterException
  {
    // In list context each returned value becomes one element, in order.
    return StringArray.fromArray(name, perlCall(perl, checked(name), arguments.toArray(), LIST));
  }

  public void setString(String name, String value) throws InterpreterException
  {
    setScalar(perl, checked(name), value);
  }

  public String getString(String name) throws InterpreterException
  {
    return getScalar(perl, checked(name));
  }

  public void setInteger(String name, int value) throws InterpreterException
  {
    setInt(perl, checked(name), value);
  }

  public int getInteger(String name) throws InterpreterException
  {
    return getInt(perl, checked(name));
  }

  public void setFloat(String name, double value) throws InterpreterException
  {
    setNumber(perl, checked(name), value);
  }

  public double getDouble(String name) throws InterpreterException
  {
    return getNumber(perl, checked(name));
  }

  public void setStringArray(StringArray array) throws InterpreterException
  {
    // The target array's name comes from the StringArray itself, and its elements are passed in
    // order.
    setArray(perl, checked(array.getName()), array.toArray());
  }

  public StringArray getStringArray(String name) throws InterpreterException
  {
    return StringArray.fromArray(name, getArray(perl, checked(name)));
  }

  public void setStringHash(StringHash hash) throws InterpreterException
  {
    // The hash is flattened into alternating keys and values, in the HashMap's own order.
    setHash(perl, checked(hash.getName()), hash.toPairs());
  }

  public StringHash getStringHash(String name) throws InterpreterException
  {
    // The native call returns alternating keys and values, which fromPairs pairs up again.
    return StringHash.fromPairs(name, getHash(perl, checked(name)));
  }

  public void redirectOutput() throws InterpreterException
  {
    // Capture is switched on by the Perl subroutine EPerl::redirect.
    callVoid("EPerl::redirect");
  }

  public void restoreOutput() throws InterpreterException
  {
    callVoid("EPerl::restore");
  }

  public String readStdoutBuffer() throws InterpreterException
  {
    // The handle's name is the only argument; the result is null while output is not redirected.
    return call("EPerl::buffer", "STDOUT");
  }

  public String readStderrBuffer() throws InterpreterException
  {
    return call("EPerl::buffer", "STDERR");
  }

  /**
   * Synchronized on the class, so interpreters are created one at a time even when several threads
   * build them; the other native methods are not synchronized.
   */
  private static synchronized native long create();

  private static native void perlEval(long perl, String code);

  /**
   * context must be VOID, SCALAR or LIST.
   */
  private static native String[] perlCall(long perl, String name, String[] arguments,
    int context) throws InterpreterException;

  private static native double perlCallNumber(long perl, String name, String[] arguments)
    throws InterpreterException;

  private static native String getScalar(long perl, String name) throws InterpreterException;

  private static native void setScalar(long perl, String name, String value);

  private static native int getInt(long perl, String name) throws InterpreterException;

  private static native void setInt(long perl, String name, int value);

  private static native double getNumber(long perl, String name) throws InterpreterException;

  private static native void setNumber(long perl, String name, double value);

  private static native String[] getArray(long perl, String name) throws InterpreterException;

  private static native void setArray(long perl, String name, String[] values);

  private static native String[] getHash(long perl, String name) throws InterpreterException;

  private static native void setHash(long perl, String name, String[] pairs);
}
