/*
 * Checks DictionaryTable against a Robolectric SQLite database, where one table object holds the
 * violation, vehicle and registration dictionaries by name. The tests show that each dictionary
 * keeps its own rows and that reads come back by id. Refreshing one dictionary with null empties
 * only that dictionary, while clearDictionary empties them all. Each test starts and ends with
 * freshDatabase, so rows from another test never show up.
 */
package com.garrovik.mppsenforcementplus.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garrovik.mppsenforcementplus.AppTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DictionaryTableTest {

    private DictionaryTable table;

    @Before
    public void setUp() {
        // Closes and drops the shared database helper, so this test opens a new database in
        // Robolectric's fresh data directory.
        AppTestSupport.freshDatabase();
        table = new DictionaryTable(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Closing again leaves no open helper behind for whichever test runs next.
        AppTestSupport.freshDatabase();
    }

    /**
     * Only id and description are set, the two fields these tests compare.
     */
    private static DictionaryType type(int id, String description) {
        DictionaryType type = new DictionaryType();
        type.id = id;
        type.description = description;
        return type;
    }

    @Test
    public void eachDictionaryKeepsItsOwnTypesInIdOrder() {
        // Id 3 is inserted before id 1, so reading them back as 1 then 3 shows the order comes
        // from the id, not from the order of insertion.
        table.refreshItems(Arrays.asList(type(3, "Expired meter"), type(1, "No permit")),
                DictionaryTable.VIOLATION_TABLE_NAME);
        table.refreshItems(Collections.singletonList(type(1, "Sedan")), DictionaryTable.VEHICLE_TABLE_NAME);

        List<DictionaryType> violations = table.getAllItems(DictionaryTable.VIOLATION_TABLE_NAME);

        assertEquals(2, violations.size());
        assertEquals(1, violations.get(0).id);
        assertEquals("No permit", violations.get(0).description);
        assertEquals("Expired meter", violations.get(1).description);
        assertEquals("Sedan", table.getAllItems(DictionaryTable.VEHICLE_TABLE_NAME).get(0).description);
        // Registration was never refreshed, so it stays empty even though the other two
        // dictionaries have rows.
        assertTrue(table.getAllItems(DictionaryTable.REGISTRATION_TABLE_NAME).isEmpty());
    }

    @Test
    public void refreshWithNoTypesEmptiesOneDictionaryAndClearEmptiesAll() {
        table.refreshItems(Collections.singletonList(type(1, "Sedan")), DictionaryTable.VEHICLE_TABLE_NAME);
        table.refreshItems(Collections.singletonList(type(1, "Passenger")), DictionaryTable.REGISTRATION_TABLE_NAME);

        // A null list counts as no types at all and empties the vehicle dictionary only.
        table.refreshItems(null, DictionaryTable.VEHICLE_TABLE_NAME);
        assertTrue(table.getAllItems(DictionaryTable.VEHICLE_TABLE_NAME).isEmpty());
        assertEquals(1, table.getAllItems(DictionaryTable.REGISTRATION_TABLE_NAME).size());

        table.clearDictionary();
        assertTrue(table.getAllItems(DictionaryTable.REGISTRATION_TABLE_NAME).isEmpty());
    }
}
