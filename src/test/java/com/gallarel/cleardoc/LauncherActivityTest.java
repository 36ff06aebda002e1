package com.gallarel.cleardoc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LauncherActivityTest extends ServerCase {

    private long versionChecks() {
        return server.requests().stream().filter(r -> r.path.endsWith("version-control")).count();
    }

    @Test
    public void closedPortShowsNetworkErrorAndOkAsksAgain() throws Exception {
        server.stop();
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        waitUntil(() -> dialogShows("Network error. Please check your internet connection."));

        server.start(port());
        long before = versionChecks();
        clickInDialog("Ok");
        waitUntil(() -> shadowOf(activity).getNextStartedActivity() != null);
        assertEquals(before + 1, versionChecks());
    }
}
