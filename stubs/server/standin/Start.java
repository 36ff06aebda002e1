/*
 * The start: runs the app as its Android host would, with Robolectric standing in for the host and
 * RemoteServer for the backend. Not part of the app, and not one of the tests (surefire's default
 * includes leave it out); the README's start command runs it.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.gallarel.cleardoc.base.Constants;
import com.gallarel.cleardoc.service.UploadService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/**
 * Starts the stand-in server where cleardoc.base_url points, launches the manifest's MAIN/LAUNCHER
 * activity, pumps the main looper with the clock running, and launches each activity the app starts
 * in turn. Each screen's name is printed and its picture saved under target/screens/. It does
 * nothing a user would do, and stops when no activity has been started for a while.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    /** How long a screen may stay without the app starting another one before the start stops. */
    private static final long QUIET_MILLIS = 10_000;
    private static final int MAX_SCREENS = 20;

    @Test
    public void start() throws Exception {
        RemoteServer server = new RemoteServer();
        server.start(Uri.parse(Constants.BASE_URL).getPort());
        System.out.println("Stand-in server at " + server.baseUrl());
        try {
            Application app = RuntimeEnvironment.getApplication();
            // The host binds UploadService for the screens that ask for it.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UploadService.class),
                    Robolectric.setupService(UploadService.class).onBind(null));
            // The phone's back camera.
            CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
            ((ShadowCameraCharacteristics) Shadow.extract(back)).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
            shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", back);
            File dir = new File(System.getProperty("basedir", "."), "target/screens");
            dir.mkdirs();
            for (File old : dir.listFiles()) {
                old.delete();
            }

            Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            for (int n = 1; next != null && n <= MAX_SCREENS; n++) {
                Class<? extends Activity> screen = resolve(app, next);
                if (screen == null) {
                    System.out.println("The app started " + next + ", which no screen of the app handles.");
                    break;
                }
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, next).setup();
                Activity activity = controller.get();
                System.out.println("Screen " + n + ": " + screen.getSimpleName());
                next = null;
                long end = System.currentTimeMillis() + QUIET_MILLIS;
                while (next == null && System.currentTimeMillis() < end) {
                    Thread.sleep(20);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                    next = shadowOf(app).getNextStartedActivity();
                }
                File png = new File(dir, n + "-" + screen.getSimpleName() + ".png");
                save(activity.getWindow().getDecorView(), png);
                System.out.println("  saved " + png.getPath());
                if (activity.isFinishing()) {
                    controller.pause().stop().destroy();
                } else if (next != null) {
                    controller.pause().stop();
                }
            }
            System.out.println(next == null ? "No further screen was started." : "Stopped after " + MAX_SCREENS + " screens.");
        } finally {
            server.stop();
        }
    }

    /** The app's activity that the intent names or that its filters resolve, or null. */
    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> resolve(Application app, Intent intent) throws ClassNotFoundException {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info == null || !info.activityInfo.packageName.equals(app.getPackageName())) {
                return null;
            }
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        return (Class<? extends Activity>) Class.forName(component.getClassName());
    }

    private static void save(View view, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
