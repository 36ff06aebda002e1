package com.gallarel.cleardoc.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.gallarel.cleardoc.base.GlobalVariable;

/**
 * Tracks whether any of the app's activities is visible and keeps GlobalVariable.is_background in
 * step: true once the last started activity has stopped, false again when one starts.
 */
public class Foreground implements Application.ActivityLifecycleCallbacks {

    private int startedActivities = 0;

    /**
     * Called once from Application.onCreate.
     */
    public static void init(Application application) {
        application.registerActivityLifecycleCallbacks(new Foreground());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
        GlobalVariable.is_background = false;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
        if (startedActivities == 0) {
            GlobalVariable.is_background = true;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
