/*
 * Checks VINLookup's check-digit validation and its decoding of model year and make from a VIN.
 */
package com.zenvitor.scanner.vin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VINLookupTest {
    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(VINLookup.class, "instance", null);
        // init gets the application context before instance is used.
        VINLookup.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void checkVINWeighsTheCheckDigit() {
        assertTrue(VINLookup.checkVIN("1HGCM82633A004352"));
        // Only the ninth character, the check digit, differs.
        assertFalse(VINLookup.checkVIN("1HGCM82643A004352"));
        // Here the remainder is 10, written as the check digit 'X'.
        assertTrue(VINLookup.checkVIN("1FTRX18LXYNA00013"));
        // A remainder of 10 is written only as 'X', though 'A' also has the numeric value 10.
        assertFalse(VINLookup.checkVIN("1FTRX18LAYNA00013"));
    }

    @Test
    public void checkVINRejectsBadShapes() {
        // The check digit is right for this one, but the last place holds a letter.
        assertFalse(VINLookup.checkVIN("1HGCM82613A00435A"));
        // Sixteen characters.
        assertFalse(VINLookup.checkVIN("1HGCM82633A00435"));
        // Lowercase is rejected even though the characters are otherwise valid.
        assertFalse(VINLookup.checkVIN("1hgcm82633a004352"));
        assertFalse(VINLookup.checkVIN("1HGCM82633I004352"));
    }

    @Test
    public void yearCodeMovesThirtyYearsWithALetterInPlaceSeven() {
        // The tenth character, 3, has a digit in the seventh place, so the earlier cycle is
        // chosen: 2003.
        assertEquals("2003", VINLookup.instance().lookup("1HGCM82633A004352").year);
        // Here the seventh place holds the letter G, so code D gives 2013 rather than 1983.
        assertEquals("2013", VINLookup.instance().lookup("JTHBK1GG5D2000001").year);
    }

    @Test
    public void longestWMIPrefixWins() {
        // Both VINs start with JT; the third character chooses between Lexus and Toyota.
        assertEquals("Lexus", VINLookup.instance().lookup("JTHBK1GG5D2000001").make);
        assertEquals("Toyota", VINLookup.instance().lookup("JTDKB20U873000001").make);
        // A prefix with no entry falls back to "Unknown Make".
        assertEquals("Unknown Make", VINLookup.instance().lookup("9BWZZZ372VT004251").make);
    }
}
