/*
 * Checks the deep-link entry. A known token logs in through the server's session-otp-login call,
 * stores the session's row and preferences, and opens the session screen with AUTO_JOIN when auto
 * join is on. Logging in to the same session again rewrites that one row. An unknown token shows
 * an "Invalid Link" dialog whose Ok closes the screen without logging in.
 */
package com.gallarel.cleardoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.gallarel.cleardoc.DB.DataHelper;
import com.gallarel.cleardoc.utils.Preferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class DeepLinkingActivityTest extends ServerCase {

    /**
     * Renders each SESSIONS row for session 51 as "isCurrent|login_id|app_auto_join|session_name".
     * The array is sized from the cursor's count, so no rows give an empty array.
     */
    private static String[] sessionRows(Application app) {
        Cursor c = DataHelper.getDataHelper(app).rawQuery(
                "SELECT isCurrent, login_id, app_auto_join, session_name FROM SESSIONS WHERE session_id=?", new String[]{"51"});
        String[] rows = new String[c.getCount()];
        for (int i = 0; c.moveToNext(); i++) {
            rows[i] = c.getInt(0) + "|" + c.getString(1) + "|" + c.getInt(2) + "|" + c.getString(3);
        }
        c.close();
        return rows;
    }

    @Test
    public void tokenLogsInStoresSessionAndOpensSessionScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Preferences pref = new Preferences(app);
        // login returns the Intent that opened the session screen. With auto join on, that Intent
        // carries AUTO_JOIN true.
        Intent session = login(51, true);
        assertTrue(session.getBooleanExtra("AUTO_JOIN", false));
        // The server must have received the session-otp-login request with this session's token,
        // "token51".
        assertTrue(server.requests().stream().anyMatch(r -> r.path.equals("session-otp-login") && "token51".equals(r.fields.get("token"))));
        String loginId = pref.getStringPreference(app, "LOGIN_ID");
        // The row is marked current, holds the login id just stored in preferences and records
        // auto join as 1.
        assertEquals("1|" + loginId + "|1|Session 51", sessionRows(app)[0]);
        assertEquals("51", pref.getStringPreference(app, "SESSION_ID"));
        assertEquals("Session 51", pref.getStringPreference(app, "SESSION_NAME"));
        assertTrue(pref.getBooleanPreference(app, "IS_LOGGED"));

        // The same session again, now without auto join: its one row is updated.
        session = login(51, false);
        assertFalse(session.hasExtra("AUTO_JOIN"));
        String newLoginId = pref.getStringPreference(app, "LOGIN_ID");
        // A fresh login id is issued on each login. The single row then holds the new id and auto
        // join 0, so the second login updated the row instead of adding one.
        assertFalse(loginId.equals(newLoginId));
        String[] rows = sessionRows(app);
        assertEquals(1, rows.length);
        assertEquals("1|" + newLoginId + "|0|Session 51", rows[0]);
    }

    @Test
    public void unknownTokenShowsInvalidLinkWhoseOkFinishes() throws Exception {
        // The link's token is unknown to the server, so the login fails.
        DeepLinkingActivity link = Robolectric.buildActivity(DeepLinkingActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://remoteapi.example/join?token=nosuch"))).setup().get();
        waitUntil(() -> dialogShows("Invalid Link"));
        // The screen stays open while the dialog shows. Only the Ok click finishes it, and no
        // other screen is started.
        assertFalse(link.isFinishing());
        clickInDialog("Ok");
        assertTrue(link.isFinishing());
        assertNull(shadowOf(link).getNextStartedActivity());
        // A failed link must leave the app logged out.
        assertFalse(new Preferences(link).getBooleanPreference(link, "IS_LOGGED"));
    }
}
