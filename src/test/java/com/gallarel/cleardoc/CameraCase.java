package com.gallarel.cleardoc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/**
 * Tests of the camera screen: the phone has a front camera "0" and the back camera "1", and the
 * screen is entered as the app enters it.
 */
public abstract class CameraCase extends ServerCase {

    protected ActivityController<SessionActivity> sessionCtl;
    protected ActivityController<VideoActivity> videoCtl;
    protected VideoActivity video;
    protected int sessionId;

    @Before
    public void cameras() {
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        int[] facing = {CameraCharacteristics.LENS_FACING_FRONT, CameraCharacteristics.LENS_FACING_BACK};
        for (int i = 0; i < facing.length; i++) {
            CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
            ShadowCameraCharacteristics shadow = Shadow.extract(c);
            shadow.set(CameraCharacteristics.LENS_FACING, facing[i]);
            if (i == 1) {
                backCamera(shadow);
            }
            shadowOf(manager).addCamera(String.valueOf(i), c);
        }
    }

    /** What a test tells of the back camera beyond its facing. */
    protected void backCamera(ShadowCameraCharacteristics back) {
    }

    /** Logs in, joins from the session screen and brings up the camera screen with its texture. */
    protected void enter(int id) throws Exception {
        sessionId = id;
        Intent loggedIn = login(id, false);
        server.clearEmitted();
        sessionCtl = Robolectric.buildActivity(SessionActivity.class, loggedIn).setup();
        // Once the session screen's join has come, a join can only come from the camera screen's
        // connection, which then is in the room.
        waitUntil(() -> count("join_to_room") > 0);
        sessionCtl.get().btnJoin.performClick();
        Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(sessionCtl.get()).getNextStartedActivity()) != null);
        assertEquals(VideoActivity.class.getName(), started[0].getComponent().getClassName());
        sessionCtl.pause();
        server.clearEmitted();
        videoCtl = Robolectric.buildActivity(VideoActivity.class, started[0]).setup();
        sessionCtl.stop();
        video = videoCtl.get();
        // The host hands the view its surface once the view is laid out.
        SurfaceTexture texture = new SurfaceTexture(0);
        video.textureView.setSurfaceTexture(texture);
        video.textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 1920, 1080);
        waitUntil(() -> video.captureSession != null && count("join_to_room") > 0);
        assertEquals(String.valueOf(id), server.waitFor("join_to_room", 0).payload.getString("SessionID"));
    }

    protected long count(String event) {
        return server.emitted().stream().filter(e -> e.event.equals(event)).count();
    }
}
