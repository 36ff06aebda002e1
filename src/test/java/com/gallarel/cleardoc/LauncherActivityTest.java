/*
 * Drives LauncherActivity against the test server from ServerCase and checks how the launcher's
 * version check picks the next screen. A failed connection or an unexpected answer shows an error
 * dialog, and its Ok sends one more check. A newer version raises an upgrade dialog, which has Ok
 * alone when the update is mandatory and Ok plus Skip when it is optional. Otherwise routing
 * depends on the stored previous version, saved videos and the login flag. Helpers launch the
 * activity and poll the main looper for the intent it starts.
 */
package com.gallarel.cleardoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import com.gallarel.cleardoc.DB.DataHelper;
import com.gallarel.cleardoc.utils.Preferences;
import com.gallarel.cleardoc.videolist.VideoListActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

public class LauncherActivityTest extends ServerCase {

    /**
     * Preferences here reads and writes the values the launcher keeps, so tests can seed
     * PREVIOUS_VERSION or IS_LOGGED and read them back.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final Preferences pref = new Preferences(app);

    private long versionChecks() {
        // Counts every recorded request whose path ends in version-control, including earlier
        // ones; tests compare counts before and after Ok to prove exactly one new check went out.
        return server.requests().stream().filter(r -> r.path.endsWith("version-control")).count();
    }

    @After
    public void resetVersion() {
        // The server object is static and shared, so a version set by one test would otherwise
        // answer the next; the default answer routes as "no newer version" for an app at 1.0.25.
        server.resetVersion();
    }

    /** Launches the app's first screen and returns the intent of the next screen it starts. */
    private Intent launch() throws InterruptedException {
        // setup takes the activity through create, start and resume, which fires the version
        // check; its answer arrives later, so the result has to be awaited.
        Robolectric.buildActivity(LauncherActivity.class).setup();
        return nextStarted();
    }

    private Intent nextStarted() throws InterruptedException {
        // A one-slot array lets the lambda keep what it polled, because getNextStartedActivity
        // removes the intent it returns and a second call would lose it.
        Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }

    private static boolean buttonShown(String text) {
        // isShown is true only when the view and all its ancestors are visible, so a Skip button
        // that exists but is hidden counts as not shown; a missing button gives null and false.
        TextView button = findText(latestDialog().getWindow().getDecorView(), text);
        return button != null && button.isShown();
    }

    /** Lets an activity outside the app handle ACTION_VIEW of that scheme. */
    private void handleView(String scheme, ComponentName handler) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(handler);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // Implicit intents passed to startActivity resolve only to filters with the DEFAULT
        // category, so without it the handler would never be found.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        pm.addIntentFilterForActivity(handler, filter);
    }

    @Test
    public void closedPortShowsNetworkErrorAndOkAsksAgain() throws Exception {
        // Stopped before launch, so the first version check cannot connect.
        server.stop();
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        waitUntil(() -> dialogShows("Network error. Please check your internet connection."));

        // Restarted on the port of Constants.BASE_URL, the address the app calls, so the retry
        // reaches it.
        server.start(port());
        long before = versionChecks();
        clickInDialog("Ok");
        waitUntil(() -> shadowOf(activity).getNextStartedActivity() != null);
        assertEquals(before + 1, versionChecks());
    }

    @Test
    public void mandatoryUpdateOffersOkAloneWhichOpensTheStore() throws Exception {
        server.setVersion("1.0.26", true);
        // With checking on, starting an intent that no activity resolves fails instead of being
        // recorded, so the launcher must choose a link some handler accepts.
        shadowOf(app).checkActivities(true);
        handleView("https", new ComponentName("browser", "browser.Browser"));
        Robolectric.buildActivity(LauncherActivity.class).setup();
        waitUntil(() -> dialogShows("Please upgrade Application."));
        assertTrue(buttonShown("Ok"));
        assertFalse(buttonShown("Skip"));

        // No store app: the web page.
        clickInDialog("Ok");
        // Only https resolves here, so the launcher falls back to the web page.
        assertEquals("https://play.google.com/store/apps/details?id=com.gallarel.cleardoc", nextStarted().getDataString());
        // A store app: the market link.
        handleView("market", new ComponentName("store", "store.Store"));
        clickInDialog("Ok");
        assertEquals("market://details?id=com.gallarel.cleardoc", nextStarted().getDataString());
    }

    @Test
    public void optionalUpdateSkipGoesOnRouting() throws Exception {
        // 1.0.26 is newer than the installed 1.0.25; false makes the update optional, so Skip
        // appears.
        server.setVersion("1.0.26", false);
        Robolectric.buildActivity(LauncherActivity.class).setup();
        waitUntil(() -> dialogShows("Please upgrade Application."));
        assertTrue(buttonShown("Ok"));
        assertTrue(buttonShown("Skip"));

        clickInDialog("Skip");
        assertEquals(TourActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Skipping still stores the installed version as PREVIOUS_VERSION.
        assertEquals("1.0.25", pref.getStringPreference(app, "PREVIOUS_VERSION"));
    }

    @Test
    public void noNewerVersionStoresVersionAndRoutesByLogin() throws Exception {
        // Default answer, no stored version and not logged in: the tour.
        assertEquals(TourActivity.class.getName(), launch().getComponent().getClassName());
        assertEquals("1.0.25", pref.getStringPreference(app, "PREVIOUS_VERSION"));

        // The second launch sees the same preferences, so only the login flag differs and the
        // route becomes SessionActivity.
        pref.storeBooleanPreference(app, "IS_LOGGED", true);
        assertEquals(SessionActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void olderStoredVersionWithVideosOpensVideoList() throws Exception {
        // 1.0.3 is older than 1.0.25 part by part, but with no videos the routing goes on.
        pref.storeStringPreference(app, "PREVIOUS_VERSION", "1.0.3");
        assertEquals(TourActivity.class.getName(), launch().getComponent().getClassName());

        ContentValues row = new ContentValues();
        row.put("videoid", "1");
        // One VIDEOS row is enough to turn the older-version launch toward the video list.
        DataHelper.getDataHelper(app).insert("VIDEOS", row);
        Intent list = launch();
        assertEquals(VideoListActivity.class.getName(), list.getComponent().getClassName());
        // The list is told which screen opened it through the FromActivity extra.
        assertEquals("LauncherActivity", list.getStringExtra("FromActivity"));
    }

    @Test
    public void unexpectedAnswerShowsErrorAndOkAsksAgain() throws Exception {
        // A null version makes the server's answer one the launcher treats as unexpected.
        server.setVersion(null, false);
        Robolectric.buildActivity(LauncherActivity.class).setup();
        waitUntil(() -> dialogShows("Something went wrong. Please try again later."));

        server.resetVersion();
        long before = versionChecks();
        clickInDialog("Ok");
        // The retry gets the default answer again and routes to the tour.
        assertEquals(TourActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(before + 1, versionChecks());
    }

    @Test
    public void compareAppVersionIsTrueOnlyForAStrictlyNewerVersion() {
        // get without setup runs no lifecycle, so no version check is sent and compareAppVersion
        // is called directly.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).get();
        assertTrue(launcher.compareAppVersion("1.0.26", "1.0.25"));
        // Parts compare as numbers: 25 beats 3, although "25" sorts before "3" as text.
        assertTrue(launcher.compareAppVersion("1.0.25", "1.0.3"));
        assertFalse(launcher.compareAppVersion("1.0.3", "1.0.25"));
        // Decided at the second part, 10 against 9, before the extra third part matters.
        assertTrue(launcher.compareAppVersion("1.10", "1.9.9"));
        assertTrue(launcher.compareAppVersion("1.0.1", "1.0"));
        assertFalse(launcher.compareAppVersion("1.0", "1.0.1"));
        // 1.0 against 1.0.0 is false both ways, so a missing part counts as 0, while 1.0.1 against
        // 1.0 is true because 1 beats that 0.
        assertFalse(launcher.compareAppVersion("1.0", "1.0.0"));
        assertFalse(launcher.compareAppVersion("1.0.0", "1.0"));
        assertFalse(launcher.compareAppVersion("1.0.25", "1.0.25"));
    }
}
