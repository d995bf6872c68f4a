/*
 * Reads one entry's bytes from a jar given by file name, opening and closing the jar on every
 * call.
 */
package util;

import java.io.IOException;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Reads the entries of a jar file.
 */
public class JarResources
{
  private final String jarFileName;

  public JarResources(String jarFileName)
  {
    this.jarFileName = jarFileName;
  }

  /** Returns the bytes of the named entry, or null when the jar has none. */
  public byte[] getResource(String name) throws IOException
  {
    // The jar is opened again on each call, and the finally block closes it even when reading
    // fails.
    JarFile jar = new JarFile(jarFileName);
    try
    {
      JarEntry entry = jar.getJarEntry(name);
      // The entry's bytes are fully read before the finally block closes the jar.
      return entry == null ? null : jar.getInputStream(entry).readAllBytes();
    }
    finally
    {
      jar.close();
    }
  }
}
