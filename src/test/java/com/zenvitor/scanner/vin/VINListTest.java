/*
 * Checks that VINList drops a duplicate VIN and ignores a removal past the end, each test starting
 * with one VIN.
 */
package com.zenvitor.scanner.vin;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VINListTest {
    private VINList list;

    @Before
    public void setUp() {
        // Clearing the cached singleton makes instance build a new list for this test.
        ReflectionHelpers.setStaticField(VINList.class, "sharedVINList", null);
        list = VINList.instance(RuntimeEnvironment.getApplication());
        list.addVIN(VINLookup.instance().lookup("1HGCM82633A004352"));
    }

    @Test
    public void duplicateVINIsDropped() {
        list.addVIN(VINLookup.instance().lookup("1HGCM82633A004352"));
        assertEquals(1, list.count());
    }

    @Test
    public void indexPastTheEndIsIgnored() {
        // Index 1 equals the count, one past the end, so nothing is removed.
        list.removeVIN(1);
        assertEquals(1, list.count());
        list.removeVIN(0);
        assertEquals(0, list.count());
    }
}
