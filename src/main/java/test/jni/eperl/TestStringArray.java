/*
 * Tests how the Perl bridge handles string arrays, using JUnit 3. Each test gets a new
 * PerlInterpreter from setUp. Arrays travel both ways: some are built in Java and pushed into the
 * interpreter with setStringArray, others are built by Perl code run through eval. Either way they
 * are read back by name with getStringArray and checked element by element by position. The random
 * token helper supplies data for the large tests, drawing from the unseeded Random field, so the
 * tokens differ on every run.
 */
package test.jni.eperl;

import java.util.Random;

import jni.eperl.Interpreter;
import jni.eperl.PerlInterpreter;
import jni.eperl.StringArray;

import junit.framework.TestCase;

public class TestStringArray extends TestCase {
    
    // =========================================================================
    // Members
    // =========================================================================

    /** The interpreter under test */
    private Interpreter interpreter;

    /** Random element generator for tests */
    private Random random = new Random();

    // =========================================================================
    // Setup and teardown
    // =========================================================================

    public void setUp() throws Exception {
        // The native library is loaded before a PerlInterpreter is constructed, and JUnit 3 runs
        // this before every test method, so each test starts with its own interpreter.
        EPerlTestSuite.loadLibraryInPath();
        interpreter = new PerlInterpreter();
        assertNotNull(interpreter);
    }

    public void tearDown() throws Exception {
        // Only the reference is dropped here; no interpreter shutdown call is made.
        interpreter = null;
    }

    // =========================================================================
    // Unit tests
    // =========================================================================

    public void testSimpleStringArray() throws Exception {
        assertTrue(interpreter.isInitialized());
        // The Java-side name becomes the Perl array name: setStringArray creates @simpleArray, and
        // the same name reads it back.
        StringArray simpleArray = new StringArray("simpleArray");
        assertNotNull(simpleArray);
        simpleArray.add("foo");
        simpleArray.add("foobar");
        simpleArray.add("bar");
        interpreter.setStringArray(simpleArray);
        // Each assertion asks the interpreter for the array again, so insertion order must survive
        // the round trip: index 0 is "foo" and index 1 is "foobar".
        assertTrue(interpreter.getStringArray(simpleArray.getName()).get(1)
                .equals("foobar"));
        assertTrue(interpreter.getStringArray(simpleArray.getName()).get(0)
                .equals("foo"));
        assertTrue(!interpreter.getStringArray(simpleArray.getName()).get(0)
                .equals("foobar"));
    }

    public void testSmallStringArray() throws Exception {
        assertTrue(interpreter.isInitialized());
        StringArray testArray = new StringArray("testArray");
        assertNotNull(testArray);
        // Fills 100 elements, item-0 to item-99. The checked indices cover one-digit and two-digit
        // suffixes and the last slot, 99.
        for (int i = 0; i < 100; i++) {
            testArray.add("item-" + i);
        }
        interpreter.setStringArray(testArray);
        assertTrue(interpreter.getStringArray(testArray.getName()).get(0)
                .equals("item-0"));
        assertTrue(interpreter.getStringArray(testArray.getName()).get(4)
                .equals("item-4"));
        assertTrue(interpreter.getStringArray(testArray.getName()).get(9)
                .equals("item-9"));
        assertTrue(interpreter.getStringArray(testArray.getName()).get(11)
                .equals("item-11"));
        assertTrue(interpreter.getStringArray(testArray.getName()).get(21)
                .equals("item-21"));
        assertTrue(interpreter.getStringArray(testArray.getName()).get(41)
                .equals("item-41"));
        assertTrue(interpreter.getStringArray(testArray.getName()).get(99)
                .equals("item-99"));
    }

    public void testSmallStringArrayReverse() throws Exception {
        assertTrue(interpreter.isInitialized());
        StringArray testArrayWrite = new StringArray("testArray");
        assertNotNull(testArrayWrite);
        for (int i = 0; i < 100; i++) {
            testArrayWrite.add("item" + i);
        }
        interpreter.setStringArray(testArrayWrite);
        // Perl reverses the array under the same name, so element i now holds "item" + (99 - i);
        // for example, index 12 holds item87.
        interpreter.eval("@testArray = reverse @testArray;");
        // This StringArray supplies only its name; its own contents are never read.
        StringArray testArrayRead = new StringArray("testArray");
        // Counts down from 12 to 2, so indices 0 and 1 are not checked.
        for (int i = 12; i > 1; i--)
            assertTrue(interpreter.getStringArray(testArrayRead.getName())
                    .get(i).equals("item" + (99 - i)));
    }

    /**
     * Setting an array replaces all it held, so a shorter array leaves no old elements behind.
     */
    public void testSetStringArrayReplaces() throws Exception {
        // Perl first holds three elements. Pushing a one-element array with the same name must
        // leave size 1, not z, b, c.
        interpreter.eval("@shrink = (\"a\", \"b\", \"c\");");
        StringArray shrink = new StringArray("shrink");
        shrink.add("z");
        interpreter.setStringArray(shrink);
        StringArray read = interpreter.getStringArray("shrink");
        assertEquals(1, read.size());
        assertEquals("z", read.get(0));
    }

    /**
     * Stays entirely in Java: 10000 random tokens are added to a StringArray and read back by
     * index. This checks that the container keeps order, with no interpreter round trip.
     */
    public void testLargeStringArray() {
        assertTrue(interpreter.isInitialized());
        StringArray testArray = new StringArray("testArray");
        assertNotNull(testArray);
        int randomCount = 10000;
        String[] randomStrings = new String[randomCount];
        for (int i = 0; i < randomCount; i++) {
            randomStrings[i] = generateRandomStringToken();
            testArray.add(randomStrings[i]);
        }
        for (int i = 0; i < randomCount; i++) {
            assertEquals(randomStrings[i], testArray.get(i));
        }
    }

    public void testLargeInlineStringArray() throws Exception {
        assertTrue(interpreter.isInitialized());
        // create a really big array literal and evaluate it in the interpreter
        int randomCount = 10000;
        String[] randomStrings = new String[randomCount];
        // Each token is wrapped in double quotes and followed by a comma. The tokens hold only
        // lowercase letters, so Perl interpolates nothing inside the quotes.
        StringBuffer testArray = new StringBuffer("@parts = (");
        for (int i = 0; i < randomCount; i++) {
            randomStrings[i] = generateRandomStringToken();
            testArray.append("\"" + randomStrings[i] + "\"");
            if (i != randomCount)
                testArray.append(",");
        }
        testArray.append(")");
        interpreter.eval(testArray.toString());
        StringArray partsArray = interpreter.getStringArray("parts");
        for (int i = 0; i < randomCount - 1; i++) {
            assertEquals(randomStrings[i], partsArray.get(i));
        }
    }

    public void testInlineStringArray() throws Exception {
        assertTrue(interpreter.isInitialized());
        interpreter.eval("@parts = (\"abc\", \"zyx\");");
        StringArray partsArray = interpreter.getStringArray("parts");
        assertNotNull(partsArray);
        assertTrue(partsArray.get(0).equals("abc"));
    }

    public void testSplitString() throws Exception {
        assertTrue(interpreter.isInitialized());
        // Splitting on the colon yields abc, jkl, opq, zyx, so index 2 is "opq".
        interpreter
                .eval("$allparts = \"abc:jkl:opq:zyx\";@partsArray = split /:/,$allparts;");
        StringArray partsArray = interpreter.getStringArray("partsArray");
        assertNotNull(partsArray);
        assertTrue(partsArray.get(2).equals("opq"));
    }

    public void testPushPop() throws Exception {
        assertTrue(interpreter.isInitialized());
        interpreter.eval("@characters = (\"Buffy\");");
        // After the push the array holds Buffy, Willow, Xander, Glen, Sentinal. The later pop
        // removes only Sentinal, so the first two entries must remain.
        interpreter.eval("push(@characters, \"Willow\", \"Xander\", "
                + "\"Glen\", \"Sentinal\");");
        StringArray characters = interpreter.getStringArray("characters");
        assertNotNull(characters);
        assertTrue(characters.get(1).equals("Willow"));
        assertTrue(characters.get(2).equals("Xander"));
        assertTrue(characters.get(3).equals("Glen"));
        interpreter.eval("pop @characters;");
        characters = interpreter.getStringArray("characters");
        assertNotNull(characters);
        assertTrue(characters.get(0).equals("Buffy"));
        assertTrue(characters.get(1).equals("Willow"));
    }

    public void testShiftUnshift() throws Exception {
        assertTrue(interpreter.isInitialized());
        interpreter.eval("@characters = (\"Buffy\", \"Sentinal\");");
        // unshift prepends, so Willow takes index 0 and Buffy moves to index 1.
        interpreter.eval("unshift(@characters, \"Willow\")");
        StringArray characters = interpreter.getStringArray("characters");
        assertNotNull(characters);
        assertTrue(characters.get(0).equals("Willow"));
        assertTrue(characters.get(1).equals("Buffy"));
        // shift removes Willow from the front and stores it in the scalar $character, which
        // getString reads by the name without the sigil.
        interpreter.eval("$character = shift @characters");
        String character = interpreter.getString("character");
        assertTrue(character.equals("Willow"));
    }

    /**
     * Builds a 12-character token of lowercase letters, each drawn uniformly from a 26-entry table
     * that is rebuilt on every call. With 26^12 possible tokens, repeats among 10000 draws are
     * unlikely but not excluded; the tests compare by position, so duplicates do no harm.
     */
    public String generateRandomStringToken() {
        String word = "";
        char alphabet[] = new char[26]; // 26 alphabet characters
        int k = 0;
        // Character codes 97 through 122 fill the table with 'a' to 'z' in order.
        for (int i = 97; i < (97 + 26); i++) {
            alphabet[k] = (char) i;
            k++;
        }
        for (int j = 0; j < 12; j++) { // word length
            int index = random.nextInt(alphabet.length);
            char character = alphabet[index];
            word += character;
        }
        return word;
    }
}
