/*
 * Tests how the Perl bridge exchanges hashes. A StringHash is either pushed with setStringHash or
 * built by Perl code run through eval, then read back by name with getStringHash. Nested Perl
 * structures are reached in two ways: by copying a referenced array into a plain array, or through
 * StringHash.getHashSlice. setUp loads the native library and then creates a new PerlInterpreter
 * for each test.
 */
package test.jni.eperl;

import jni.eperl.Interpreter;
import jni.eperl.PerlInterpreter;
import jni.eperl.StringArray;
import jni.eperl.StringHash;

import junit.framework.TestCase;

public class TestStringHash extends TestCase {
    
    // =========================================================================
    // Members
    // =========================================================================

    /** The interpreter under test */
    private Interpreter interpreter;

    // =========================================================================
    // Setup and teardown 
    // =========================================================================

    public void setUp() throws Exception {
        EPerlTestSuite.loadLibraryInPath();
        interpreter = new PerlInterpreter();
    }

    public void tearDown() throws Exception {
        interpreter = null;
    }

    // =========================================================================
    // Unit tests
    // =========================================================================

    public void testStringHash() throws Exception {
        assertTrue(interpreter.isInitialized());
        // Keys and values are filled on the Java side under the name "hx2" and are expected back
        // unchanged from %hx2.
        StringHash myHash = new StringHash("hx2");
        myHash.put("key1", "data1");
        myHash.put("key2", "data2");
        myHash.put("key3", "data3");
        interpreter.setStringHash(myHash);
        StringHash hash = interpreter.getStringHash("hx2");
        assertEquals(hash.get("key3"), "data3");
    }

    public void testInlineHash1() throws Exception {
        assertTrue(interpreter.isInitialized());
        // The hash is declared with our as a package variable and looked up by the name without
        // the % sigil. Only a non-empty result is checked.
        interpreter.eval("our %ha = ('red' => 'rose', 'blue' => 'note' );");
        StringHash hash = interpreter.getStringHash("ha");
        assertTrue(hash.size() > 0);
    }

    public void testInlineHash2() throws Exception {
        assertTrue(interpreter.isInitialized());
        // A flat list pairs up as key, value, so %fruit gets the keys apples and oranges.
        interpreter.eval("%fruit = ('apples', 3, 'oranges', 6);");
        StringHash hash = interpreter.getStringHash("fruit");
        assertTrue(hash.size() > 0);
    }

    public void testInlineHash3() throws Exception {
        assertTrue(interpreter.isInitialized());
        // Assigning one element brings %fred into existence without a prior declaration.
        interpreter.eval("$fred{\"aaa\"} = \"bbb\";");
        StringHash hash = interpreter.getStringHash("fred");
        assertTrue(hash.size() > 0);
        assertEquals("bbb", hash.get("aaa"));
    }

    public void testHashOfArrays() throws Exception {
        assertTrue(interpreter.isInitialized());
        interpreter
                .eval("%properties = ( master => [ \"Master\", 12, \"20020528\", \"Sentinal\"]);");
        // The hash value is an array reference. Dereferencing copies its elements into
        // @masterProperties so they can be read as a plain StringArray, and index 2 compares as
        // the string "20020528".
        interpreter.eval("@masterProperties = @{$properties{\"master\"};}");
        StringArray array = interpreter.getStringArray("masterProperties");
        assertTrue(array.size() > 0);
        assertEquals("Master", array.get(0));
        assertEquals("20020528", array.get(2));
    }

    public void testStringHashAgain() throws Exception {
        assertTrue(interpreter.isInitialized());
        interpreter.eval("%lastname = ();");
        interpreter.eval("$lastname{\"Fred\"} = \"Flintstone\";");
        interpreter.eval("$lastname{\"Barney\"} = \"Rubble\";");
        StringHash hash = interpreter.getStringHash("lastname");
        assertTrue(hash.size() > 0);
        assertEquals("Flintstone", hash.get("Fred"));
        // sort keys puts Barney before Fred, so the hash slice yields Rubble then Flintstone, and
        // index 0 is Rubble.
        interpreter.eval("@lastnames = @lastname{sort keys %lastname};");
        StringArray lastnames = interpreter.getStringArray("lastnames");
        assertTrue(lastnames.get(0).equals("Rubble"));
    }

    public void testStringHashSlice() throws Exception {
        assertTrue(interpreter.isInitialized());
        // The slice assigns 205, 195 and 30 to Fred, Barney and Dino by position. The numbers come
        // back as strings, hence "205".
        interpreter.eval("@score{\"Fred\",\"Barney\",\"Dino\"} = (205,195,30);");
        StringHash hash = interpreter.getStringHash("score");
        assertTrue(hash.size() > 0);
        assertEquals("205", hash.get("Fred"));
        assertEquals("30", hash.get("Dino"));
    }

    public void testArrayOfStringHash() throws Exception {
        assertTrue(interpreter.isInitialized());
        // @names holds two hash references. getHashSlice receives the interpreter, the array name
        // and an index, and the test expects the hash at that index: index 0 gives Name Barney and
        // index 1 gives Age 48.
        interpreter
                .eval("@names = ({ Name => \"Barney\", Age => \"32\" }, "
                        + "{ Name => \"Fred\", Age => \"48\" });");
        StringArray array = interpreter.getStringArray("names");
        assertTrue(array.size() > 0);
        assertEquals("Barney", StringHash.getHashSlice(interpreter, "names", 0)
                .get("Name"));
        assertEquals("48", StringHash.getHashSlice(interpreter, "names", 1)
                .get("Age"));
    }
}
