/*
 * Exercises OtpActivity, where a user enters a four-character code and a name and accepts the
 * terms to join a session. A hidden field mirrors its text into four boxes. Continue checks code,
 * name and terms on the device before any session-otp-login request goes out. The server's answer
 * then either stores the session and opens SessionActivity, or shows an Invalid OTP dialog and
 * empties the boxes. Other tests cover asking for missing runtime permissions before logging in,
 * restoring name and terms for a returning user, the links under the form, and where the
 * device_model field sent with the login comes from.
 */
package com.gallarel.cleardoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.gallarel.cleardoc.DB.DataHelper;
import com.gallarel.cleardoc.utils.Preferences;

import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import standin.RemoteServer;

public class OtpActivityTest extends ServerCase {

    /**
     * The order matters: answerPermissions compares it with the names in the request and gives one
     * result per position.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    /** Offline (as the manifest's network-state permission lets the device-name library see), so it names the device from its own table. */
    @Before
    public void offline() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        // setActiveNetworkInfo(null) makes getActiveNetworkInfo return null, which reads as no
        // connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private static OtpActivity screen() {
        // setup runs the whole lifecycle up to resume, so the field watchers and click listeners
        // are in place before a test types.
        return Robolectric.buildActivity(OtpActivity.class).setup().get();
    }

    /** Types the code into the hidden field and the name, ticks the box when asked, and taps Continue. */
    private static void submit(OtpActivity otp, String code, String name, boolean tickTerms) {
        ((TextView) otp.findViewById(R.id.etDummy)).setText(code);
        ((TextView) otp.findViewById(R.id.etName)).setText(name);
        // A click toggles the box, so a screen that already shows it ticked, as for a returning
        // user, must be submitted with false.
        if (tickTerms) {
            otp.findViewById(R.id.cbTerms).performClick();
        }
        otp.findViewById(R.id.btnContinue).performClick();
    }

    private static String boxes(OtpActivity otp) {
        // Joins the four boxes with bars so empty ones stay visible as slots, e.g. "K|4||" after
        // typing two characters.
        return "" + ((TextView) otp.findViewById(R.id.etOne)).getText() + "|" + ((TextView) otp.findViewById(R.id.etTwo)).getText()
                + "|" + ((TextView) otp.findViewById(R.id.etThree)).getText() + "|" + ((TextView) otp.findViewById(R.id.etFour)).getText();
    }

    private static Intent started(OtpActivity otp) throws InterruptedException {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(otp).getNextStartedActivity()) != null);
        return next[0];
    }

    private static Map<String, String> lastLoginFields() {
        // Keeps the fields of the last matching request, or null when none was sent.
        Map<String, String> fields = null;
        for (RemoteServer.Request r : server.requests()) {
            if (r.path.equals("session-otp-login")) {
                fields = r.fields;
            }
        }
        return fields;
    }

    private static long logins() {
        return server.requests().stream().filter(r -> r.path.equals("session-otp-login")).count();
    }

    @Test
    public void hiddenFieldFillsBoxesAndContinueChecksCodeNameTerms() {
        OtpActivity otp = screen();
        TextView field = otp.findViewById(R.id.etDummy);
        // Each character goes to the next box; shorter text later empties the trailing boxes
        // again, as the next steps show.
        field.setText("K4");
        assertEquals("K|4||", boxes(otp));
        field.setText("K4P9");
        assertEquals("K|4|P|9", boxes(otp));
        field.setText("K4P");
        assertEquals("K|4|P|", boxes(otp));
        long before = logins();

        // With only "K4P" typed, the code fails first, before name or terms are looked at.
        otp.findViewById(R.id.btnContinue).performClick();
        assertEquals("Invalid OTP", ShadowToast.getTextOfLatestToast());
        // A name of spaces is rejected, so the name is checked after trimming; " Ann " is sent as
        // "Ann" in the next test.
        submit(otp, "K4P9", "  ", false);
        assertEquals("Please enter your name", ShadowToast.getTextOfLatestToast());
        submit(otp, "K4P9", "Ann", false);
        assertEquals("Please accept our terms & conditions", ShadowToast.getTextOfLatestToast());
        // No rejection reached the server.
        assertEquals(before, logins());

        // Clearing the hidden field empties all four boxes.
        field.setText("");
        assertEquals("|||", boxes(otp));
    }

    @Test
    public void rightOtpStoresSessionAndOpensSessionScreen() throws Exception {
        // Registers session 41 on the server with K441 as its code.
        server.addSession(41, "Session 41", "K441", "token41", "Director", false, true);
        OtpActivity otp = screen();
        submit(otp, "K441", " Ann ", true);
        assertEquals(SessionActivity.class.getName(), started(otp).getComponent().getClassName());
        // After starting the session screen the OTP screen finishes itself, so Back cannot return
        // to it.
        assertTrue(otp.isFinishing());
        Map<String, String> sent = lastLoginFields();
        assertEquals("K441", sent.get("otp"));
        assertEquals("Ann", sent.get("name"));
        // The identity is ME from ServerCase, built from the Android ID set there.
        assertEquals(ME, sent.get("identity"));

        Cursor row = DataHelper.getDataHelper(otp).rawQuery(
                "SELECT isCurrent, login_id, session_name, app_user_name FROM SESSIONS WHERE session_id=?", new String[]{"41"});
        assertEquals(1, row.getCount());
        row.moveToFirst();
        assertEquals(1, row.getInt(0));
        assertEquals("Session 41", row.getString(2));
        assertEquals("Ann", row.getString(3));
        Preferences pref = new Preferences(otp);
        assertEquals("41", pref.getStringPreference(otp, "SESSION_ID"));
        assertEquals(row.getString(1), pref.getStringPreference(otp, "LOGIN_ID"));
        assertEquals("Session 41", pref.getStringPreference(otp, "SESSION_NAME"));
        assertEquals("Ann", pref.getStringPreference(otp, "NAME"));
        assertTrue(pref.getBooleanPreference(otp, "IS_LOGGED"));
        // IS_CHECKED keeps the accepted terms, which the returning-user test reads back.
        assertTrue(pref.getBooleanPreference(otp, "IS_CHECKED"));
        row.close();
    }

    @Test
    public void wrongOtpShowsPromptAndEmptiesBoxes() throws Exception {
        // The session's code is K442, so ZZZZ is refused by the server, not by the local checks.
        server.addSession(42, "Session 42", "K442", "token42", null, false, true);
        OtpActivity otp = screen();
        submit(otp, "ZZZZ", "Ann", true);
        waitUntil(() -> dialogShows("Invalid OTP"));
        // The boxes are emptied so the user types the code again.
        assertEquals("|||", boxes(otp));
        assertNull(shadowOf(otp).getNextStartedActivity());
        assertFalse(otp.isFinishing());
        assertFalse(new Preferences(otp).getBooleanPreference(otp, "IS_LOGGED"));
    }

    @Test
    public void returningUserFindsNameAndTermsAgain() throws Exception {
        server.addSession(43, "Session 43", "K443", "token43", null, false, true);
        OtpActivity first = screen();
        submit(first, "K443", "Ann", true);
        // Waits for the first login to finish, so name and terms are stored before the new screen
        // reads them.
        started(first);

        // A fresh instance of the screen fills the name and the box from what the first login
        // stored.
        OtpActivity again = screen();
        assertEquals("Ann", ((TextView) again.findViewById(R.id.etName)).getText().toString());
        assertTrue(((CheckBox) again.findViewById(R.id.cbTerms)).isChecked());
    }

    /** The person answers the permission dialog; the result comes back as the host returns it. */
    private static void answerPermissions(OtpActivity otp, int... results) {
        // Under Robolectric the permission request shows up as a started intent that carries the
        // requested names.
        Intent asked = shadowOf(otp).getNextStartedActivity();
        String names = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
        assertEquals(Arrays.asList(PERMISSIONS), Arrays.asList(asked.getStringArrayExtra(names)));
        // The same names go back with one result each, in the same order.
        shadowOf(otp).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra(names, asked.getStringArrayExtra(names))
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    @Test
    public void missingPermissionsAreAskedAndLoginGoesOnOnceGranted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Denied in the shadow, so the screen has to ask before logging in.
        shadowOf(app).denyPermissions(PERMISSIONS);
        server.addSession(44, "Session 44", "K444", "token44", null, false, true);
        OtpActivity otp = screen();
        long before = logins();
        submit(otp, "K444", "Ann", true);
        int denied = PackageManager.PERMISSION_DENIED, granted = PackageManager.PERMISSION_GRANTED;
        // Only the second permission, RECORD_AUDIO, is denied; one denial is enough to show the
        // toast and hold the login.
        answerPermissions(otp, granted, denied, granted, granted);
        assertEquals(otp.getString(R.string.permissions_needed), ShadowToast.getTextOfLatestToast());
        // One pass of the main looper, so a login queued by mistake would already show in the
        // count.
        waitUntil(() -> true);
        assertEquals(before, logins());
        assertNull(shadowOf(otp).getNextStartedActivity());

        // Continue asks again because the permissions are still missing; granting them in the
        // shadow as well means later permission checks pass.
        otp.findViewById(R.id.btnContinue).performClick();
        shadowOf(app).grantPermissions(PERMISSIONS);
        answerPermissions(otp, granted, granted, granted, granted);
        assertEquals(SessionActivity.class.getName(), started(otp).getComponent().getClassName());
        // Exactly one login over both tries.
        assertEquals(before + 1, logins());
    }

    @Test
    public void termsOpenTermsPageAndHowItWorksTheTour() {
        OtpActivity otp = screen();
        // The terms text opens an outside ACTION_VIEW on the terms page.
        otp.findViewById(R.id.tvTerms).performClick();
        Intent terms = shadowOf(otp).getNextStartedActivity();
        // How it works opens the tour inside the app.
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals("http://www.vendor.example/enterprisetos/", terms.getDataString());
        otp.findViewById(R.id.tvHowItWorks).performClick();
        assertEquals(TourActivity.class.getName(), shadowOf(otp).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deviceNameFromLibraryGoesIntoDeviceModelAndBuildModelWhileUnknown() throws Exception {
        // These Build values are set after startServer cached a name for the default device, so
        // this device misses that cache and, offline, the library answers from its own table.
        ShadowBuild.setDevice("herolte");
        ShadowBuild.setModel("SM-G930F");
        ShadowBuild.setManufacturer("samsung");
        Context app = RuntimeEnvironment.getApplication();
        server.addSession(45, "Session 45", "K445", "token45", null, false, true);

        // Until the main looper runs the library's answer, the name is unknown.
        OtpActivity otp = Robolectric.buildActivity(OtpActivity.class).create().start().resume().get();
        // Counted just before submitting, so the loop below waits for this login alone.
        long before = logins();
        submit(otp, "K445", "Ann", true);
        // Plain sleeps never idle the main looper, so the library's answer stays queued and the
        // login carries manufacturer plus Build.MODEL; waitUntil would idle the looper and let the
        // name in first. It gives up after ten seconds.
        for (long end = System.currentTimeMillis() + 10_000; logins() == before && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertEquals("samsung SM-G930F", lastLoginFields().get("device_model"));

        // Idling now lets the library's answer be stored as DEVICE_NAME.
        waitUntil(() -> "Galaxy S7".equals(new Preferences(app).getStringPreference(app, "DEVICE_NAME")));
        started(otp);
        // The next screen reads the stored name, so the login sends the manufacturer plus "Galaxy
        // S7"; terms are already ticked, hence false.
        OtpActivity next = screen();
        submit(next, "K445", "Ann", false);
        started(next);
        assertEquals("samsung Galaxy S7", lastLoginFields().get("device_model"));
    }
}
