/*
 * Checks two DataHelper helpers against the VIDEOS table of the app's database: a raw statement
 * whose placeholders are bound from an argument array, and a query sorted by a given order clause.
 */
package com.gallarel.cleardoc.DB;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataHelperTest {

    /**
     * Each call asks DataHelper.getDataHelper for its helper on the Robolectric application.
     */
    private static DataHelper db() {
        return DataHelper.getDataHelper(RuntimeEnvironment.getApplication());
    }

    @After
    public void close() {
        // Runs after each test and closes the helper the test used.
        db().close();
    }

    @Test
    public void statementTakesTheGivenValues() {
        db().myRawQuery("insert into VIDEOS (videoid, videoname) values (?, ?)", new String[]{"v1", "first"});
        // A count of 1 confirms that both placeholders were bound in the array's order.
        assertEquals(1, db().countData("VIDEOS", "videoid=? and videoname=?", new String[]{"v1", "first"}));
    }

    @Test
    public void queryComesInTheGivenOrder() {
        // The rows are inserted out of order, so only the "videoid ASC" clause can produce "abc".
        for (String id : new String[]{"b", "c", "a"}) {
            ContentValues v = new ContentValues();
            v.put("videoid", id);
            db().insert("VIDEOS", v);
        }
        StringBuilder ids = new StringBuilder();
        // The null argument is passed as the selection, so every row is read. try-with-resources
        // closes the cursor even if the loop throws.
        try (Cursor c = db().query("VIDEOS", null, "videoid ASC")) {
            while (c.moveToNext()) {
                ids.append(c.getString(c.getColumnIndex("videoid")));
            }
        }
        assertEquals("abc", ids.toString());
    }
}
