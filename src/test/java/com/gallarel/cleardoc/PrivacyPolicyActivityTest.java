/*
 * Checks PrivacyPolicyActivity as reached from the drawer of the session screen after a login
 * through ServerCase.login. It shows the policy link and data list, sends a copy of the user's
 * data to a checked email address, and purges local data once the server accepts a delete request.
 * The opened activity's controller is kept in a field so a test can pause, stop and destroy the
 * screen while a request is still under way. Purge tests seed VIDEOS rows and a file in the app's
 * external Videos folder. After a successful purge, preferences, SESSIONS, VIDEOS and the folder
 * are all gone; after a network failure they all remain.
 */
package com.gallarel.cleardoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.text.Html;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.gallarel.cleardoc.DB.DataHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.RemoteServer;

public class PrivacyPolicyActivityTest extends ServerCase {

    /**
     * Set by openFromDrawer, which each test calls once.
     */
    private ActivityController<PrivacyPolicyActivity> privacy;

    /** Logs in, opens the drawer's privacy entry of the session screen and starts what it starts. */
    private PrivacyPolicyActivity openFromDrawer(int sessionId) throws Exception {
        // Each test passes its own session id, since the server object is shared by all tests in
        // the run.
        SessionActivity session = Robolectric.buildActivity(SessionActivity.class, login(sessionId, false)).setup().get();
        ((NavigationView) session.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.txt_nav_privacy).performClick();
        Intent started;
        // Drops intents the session screen started earlier, in order, until the privacy screen's
        // own intent comes up.
        do {
            started = shadowOf(session).getNextStartedActivity();
        } while (!PrivacyPolicyActivity.class.getName().equals(started.getComponent().getClassName()));
        // Built from the very intent the drawer started, so the screen gets whatever extras the
        // app put in it.
        privacy = Robolectric.buildActivity(PrivacyPolicyActivity.class, started).setup();
        return privacy.get();
    }

    private static List<RemoteServer.Request> sent(String path) {
        // Matched by path ending, and every matching request so far is kept in order.
        return server.requests().stream().filter(r -> r.path.endsWith(path)).collect(Collectors.toList());
    }

    private static DataHelper db() {
        return DataHelper.getDataHelper(RuntimeEnvironment.getApplication());
    }

    private static boolean prefsEmpty() {
        // An empty map means every value in the app's preference file was removed.
        return RuntimeEnvironment.getApplication().getSharedPreferences("cleardoc_preferences", Context.MODE_PRIVATE).getAll().isEmpty();
    }

    private File videosFolder(PrivacyPolicyActivity activity) throws Exception {
        // The folder the purge is expected to remove; the three-byte file makes sure it is not
        // empty.
        File folder = new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.app_name) + "/Videos");
        folder.mkdirs();
        Files.write(new File(folder, "v1.mp4").toPath(), new byte[]{1, 2, 3});
        return folder;
    }

    @Test
    public void showsPolicyLinkAndDataListAndBackCloses() throws Exception {
        PrivacyPolicyActivity activity = openFromDrawer(901);
        TextView link = activity.findViewById(R.id.txt_link);
        // The link text carries a URLSpan, so tapping it opens the policy page.
        URLSpan[] spans = ((Spanned) link.getText()).getSpans(0, link.length(), URLSpan.class);
        assertEquals("https://www.vendor.example/general-data-policy", spans[0].getURL());
        String list = ((TextView) activity.findViewById(R.id.txt_data_list)).getText().toString();
        // Compared with the resource rendered in legacy HTML mode, so only the visible text has to
        // match.
        assertEquals(Html.fromHtml(activity.getString(R.string.policy_data_list), Html.FROM_HTML_MODE_LEGACY).toString(), list);
        assertTrue(list.startsWith("Data kept about you"));

        activity.findViewById(R.id.ibBack).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void downloadDataChecksTheAddressThenSendsItAndShowsTheServersMessage() throws Exception {
        PrivacyPolicyActivity activity = openFromDrawer(902);
        activity.findViewById(R.id.txt_download_data).performClick();
        Dialog sheet = latestDialog();
        assertTrue(sheet.isShowing());
        EditText email = sheet.findViewById(R.id.et_send_email);
        // An empty address, one with no domain and one with a space all get the same toast; reset
        // clears earlier toasts so each round proves its own.
        for (String bad : new String[]{"", "someone@", "some one@example.org"}) {
            ShadowToast.reset();
            email.setText(bad);
            sheet.findViewById(R.id.iv_send_email).performClick();
            assertEquals("Provide a valid email address.", ShadowToast.getTextOfLatestToast());
        }
        // No invalid address reached the server.
        assertEquals(0, sent("send-gdpr-email").size());

        email.setText("someone@example.org");
        sheet.findViewById(R.id.iv_send_email).performClick();
        // The server's message repeats the address, and the dialog is titled Success.
        waitUntil(() -> dialogShows("A copy of your data will be sent to someone@example.org."));
        assertTrue(dialogShows("Success"));
        // On success the field is cleared and the sheet is dismissed.
        assertEquals("", email.getText().toString());
        assertFalse(sheet.isShowing());
        assertEquals(1, sent("send-gdpr-email").size());
        assertEquals("someone@example.org", sent("send-gdpr-email").get(0).fields.get("email"));
        assertEquals(ME, sent("send-gdpr-email").get(0).fields.get("identity"));

        // The same sheet shows again, and its close button hides it without sending.
        activity.findViewById(R.id.txt_download_data).performClick();
        assertTrue(sheet.isShowing());
        sheet.findViewById(R.id.iv_close_email).performClick();
        assertFalse(sheet.isShowing());
    }

    @Test
    public void purgeAsksWithTheVideoCountThenClearsEverythingAndOpensOtp() throws Exception {
        PrivacyPolicyActivity activity = openFromDrawer(903);
        File folder = videosFolder(activity);
        // Two rows for session 903, the number the confirmation has to quote.
        for (String id : new String[]{"v1", "v2"}) {
            ContentValues v = new ContentValues();
            v.put("videoid", id);
            v.put("sessionid", "903");
            db().insert("VIDEOS", v);
        }
        // There is data to purge before the tap.
        assertFalse(prefsEmpty());
        assertTrue(db().getDataCount("SESSIONS") > 0);

        activity.findViewById(R.id.txt_purge_data).performClick();
        // The 2 comes from the VIDEOS rows seeded above.
        assertTrue(dialogShows("Are you sure? This action cannot be undone. Also you have 2 pending video locally which will be deleted"));
        clickInDialog("Yes");
        Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(OtpActivity.class.getName(), started[0].getComponent().getClassName());
        // The delete request carries the device identity from ServerCase.
        assertEquals(ME, sent("device-log-delete-request").get(0).fields.get("identity"));
        assertTrue(activity.isFinishing());
        // After the server agreed, preferences, both tables and the Videos folder are all cleared.
        assertTrue(prefsEmpty());
        assertEquals(0, db().getDataCount("SESSIONS"));
        assertEquals(0, db().getDataCount("VIDEOS"));
        assertFalse(folder.exists());
    }

    @Test
    public void purgeWithoutNetworkShowsTheErrorAndKeepsEverything() throws Exception {
        PrivacyPolicyActivity activity = openFromDrawer(904);
        File folder = videosFolder(activity);
        activity.findViewById(R.id.txt_purge_data).performClick();
        // No VIDEOS rows here, so no count appears even though a file sits in the folder: the
        // count comes from the table, not from files.
        assertTrue(dialogShows("Are you sure? This action cannot be undone."));
        // Stopped only after the dialog, so the confirmation and the purge request reach a closed
        // port.
        server.stop();
        try {
            clickInDialog("Yes");
            waitUntil(() -> dialogShows("Network error. Please check your internet connection."));
            clickInDialog("Ok");
            // Left while the next attempt is on its way, the screen shows nothing when it fails.
            activity.findViewById(R.id.txt_purge_data).performClick();
            // A second purge is started, and its request fails later.
            clickInDialog("Yes");
            // The screen is destroyed before that failure arrives.
            privacy.pause().stop().destroy();
            // About two seconds of idling in 20 ms steps lets the failed answer come back; no
            // error dialog may appear at any step.
            for (int i = 0; i < 100; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
                assertFalse(dialogShows("Network error. Please check your internet connection."));
            }
        } finally {
            // Restarted even when an assertion fails, because later tests share the same server.
            server.start(port());
        }
        // Nothing was started and nothing was deleted: the preferences, the one session row from
        // the login and the video file all remain.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(prefsEmpty());
        assertEquals(1, db().getDataCount("SESSIONS"));
        assertTrue(new File(folder, "v1.mp4").exists());
    }
}
