/*
 * Robolectric tests of DataHelper's row cache. One test inserts rows under different view keys and
 * county-month hashes, then checks checkData, the fetchFirst/fetchNext walk and how null fields
 * read back. The other blocks the database file and expects an empty cache rather than an
 * exception.
 */
package com.welbenix.FieldGuide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataHelperTest {
    @Test
    public void theCacheRules() {
        DataHelper dh = new DataHelper(RuntimeEnvironment.getApplication());
        assertTrue(dh.checkData("October", "Essex"));

        // Row a has every text field null, so it shows what is stored in their place. Row b has
        // another key and the hash EssexMay, so it must not appear in the LOCAL_VIEW walk or count
        // for October.
        dh.insert(FieldGuide.LOCAL_VIEW, "a", null, null, null, null, null, null, "EssexOctober", null, null, null);
        dh.insert(FieldGuide.CALENDAR_VIEW, "b", "Other", "", "", "", "", "", "EssexMay", "", "x.png", null);
        dh.insert(FieldGuide.LOCAL_VIEW, "c", "Third", "", "", "", "", "", "EssexOctober", "", "", null);

        // checkData is true only while no row has that county and month.
        assertFalse(dh.checkData("October", "Essex"));
        assertTrue(dh.checkData("October", "Kent"));
        // fetchFirst and fetchNext walk the rows of one key, and only those.
        dh.fetchFirst(FieldGuide.LOCAL_VIEW);
        assertEquals("a", dh.fetchValue(2));
        // Null fields are stored as a space, a null thumbnail as "None".
        for (int col = 3; col <= 10; col++) {
            if (col != 9) assertEquals(" ", dh.fetchValue(col));
        }
        assertEquals("None", dh.fetchValue(11));
        assertTrue(dh.fetchNext());
        assertEquals("c", dh.fetchValue(2));
        assertFalse(dh.fetchNext());
        dh.fetchFirst(FieldGuide.GALLERY_VIEW);
        // GALLERY_VIEW has no rows, so fetchFirst leaves no current row and fetchValue must answer
        // null instead of throwing.
        assertNull(dh.fetchValue(0));
    }

    @Test
    public void aDatabaseThatCannotBeOpenedLeavesTheCacheEmpty() {
        // A directory made at the database path keeps SQLite from opening a file there, yet the
        // constructor must still return a usable helper.
        assertTrue(RuntimeEnvironment.getApplication().getDatabasePath("FieldGuide.db").mkdirs());
        DataHelper dh = new DataHelper(RuntimeEnvironment.getApplication());
        assertTrue(dh.checkData("October", "Essex"));
        assertNull(dh.fetchValue(0));
    }
}
