/*
 * Checks the order ParkingSpace defines through compareTo. Lists of spaces built from bare numbers
 * are sorted and read back through getNumberVar, and single pairs are compared where only the sign
 * of the result matters.
 */
package com.garrovik.mppsenforcementplus.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ParkingSpaceTest {

    /**
     * Only the number is set and every other field keeps its default, so the order tested here
     * rests on the number alone, apart from the plate case below.
     */
    private static ParkingSpace space(String number) {
        ParkingSpace space = new ParkingSpace();
        space.number = number;
        return space;
    }

    private static List<String> sorted(String... numbers) {
        List<ParkingSpace> spaces = new ArrayList<>();
        for (String number : numbers) {
            spaces.add(space(number));
        }
        Collections.sort(spaces);
        List<String> sorted = new ArrayList<>();
        for (ParkingSpace space : spaces) {
            sorted.add(space.getNumberVar());
        }
        return sorted;
    }

    @Test
    public void spacesSortByLetterPrefixThenNumberValueThenSuffix() {
        // The input "a9b" is expected back as "A9B", so getNumberVar gives the upper-case form. A
        // bare "9" precedes "10" because numbers compare by value: 9 < 10.
        assertEquals(Arrays.asList("9", "10", "A9", "A9A", "A9B", "A10", "B1"), sorted("B1", "A10", "a9b", "A9", "A9A", "10", "9"));
    }

    @Test
    public void numbersOfBothFormsSortInOneOrder() {
        // Letter-plus-digits numbers come first in prefix-then-value order, then the dashed ones
        // by their digits (1, 2, 4), and "B", with no digits, last.
        assertEquals(Arrays.asList("A5", "B3", "C-1", "A-2", "A-4", "B"), sorted("B", "A-2", "C-1", "A5", "B3", "A-4"));
    }

    @Test
    public void numbersOutsideThatPatternCompareByTheirDigitsElseByText() {
        assertTrue(space("A-12").compareTo(space("B7")) > 0);
        assertTrue(space("X-3").compareTo(space("A-20")) < 0);
        assertTrue(space("ABC").compareTo(space("ABD")) < 0);

        ParkingSpace plate = new ParkingSpace();
        plate.licSate = "ca";
        plate.licNumber = "5";
        // A space with no number but a plate state and plate number still takes part in the order,
        // and here it ranks after CA4.
        assertTrue(plate.compareTo(space("CA4")) > 0);
    }
}
