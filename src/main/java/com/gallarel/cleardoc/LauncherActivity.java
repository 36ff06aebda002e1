/*
 * Acts as the start screen. It logs an analytics event, then posts the built-in version "1.0.25"
 * to the version-control endpoint. If the server's Android version is newer and an update is
 * offered, an upgrade dialog opens the store; a non-mandatory one can be skipped. Otherwise
 * checkVideoList routes to the video list, SessionActivity or TourActivity, using the
 * PREVIOUS_VERSION and IS_LOGGED preferences and the local VIDEOS count. Error dialogs re-run the
 * version check on OK, and onDestroy cancels the requests still tagged with TAG.
 */
package com.gallarel.cleardoc;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import cn.refactor.lib.colordialog.ColorDialog;
import cn.refactor.lib.colordialog.PromptDialog;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.gallarel.cleardoc.DB.DataHelper;
import com.gallarel.cleardoc.Model.versioncheck.VersionCheckResponse;
import com.gallarel.cleardoc.base.Constants;
import com.gallarel.cleardoc.base.FirebaseAnalyticsManager;
import com.gallarel.cleardoc.utils.DialogView;
import com.gallarel.cleardoc.utils.Preferences;
import com.gallarel.cleardoc.videolist.VideoListActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LauncherActivity extends Activity {

    /**
     * Serves both as the log tag and as the Volley request tag that onDestroy cancels by.
     */
    public final String TAG = LauncherActivity.class.getSimpleName();
    Preferences pref;
    private DialogView dialogView;
    private RequestQueue mQueue;
    private DataHelper dataHelper;
    private FirebaseAnalyticsManager mFirebaseManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataHelper = DataHelper.getDataHelper(this);
        dialogView = new DialogView(this);
        mQueue = Volley.newRequestQueue(this);
        pref = new Preferences(this);
        mFirebaseManager = new FirebaseAnalyticsManager(this);
        mFirebaseManager.sendEvent(FirebaseAnalyticsManager.AnalyticsType.viewAppear, FirebaseAnalyticsManager.AnalyticsEventName.initialView, "", LauncherActivity.class.getSimpleName());

        checkAppVersion();

    }


    private void checkAppVersion() {

        dialogView.showCustomSpinProgress(this);
        StringRequest request = new StringRequest(Request.Method.POST, Constants.VERSION_CONTROL,
                response -> {
                    dialogView.dismissCustomSpinProgress();
                    try {
                        VersionCheckResponse checkResponse = new Gson().fromJson(response, VersionCheckResponse.class);
                        // True only when the server version is strictly newer than 1.0.25. For
                        // example, "1.0.26" wins on the third part (26 > 25), while an equal
                        // version falls through to checkVideoList.
                        if (compareAppVersion(checkResponse.getData().getAndroid().getVersion(), "1.0.25")) {
                            if (checkResponse.getData().getAndroid().getUpdateAvilable().equals("1")) {
                                // The upgrade is mandatory when update_mandatory is "1"; the
                                // dialog is then shown without a Skip button.
                                showInfoDialog(this, "Alert", "Please upgrade Application.", this.getResources().getColor(R.color.colorAccent), checkResponse.getData().getAndroid().getUpdateMandatory().equals("1"));

                            } else {
                                checkVideoList();

                            }
                        } else {
                            checkVideoList();
                        }

                    } catch (Exception e) {
                        Log.e("Error", "Error");
                        showErrorDialog(this, "Error", "Something went wrong. Please try again later.");
                    }
                }, error -> {
            error.printStackTrace();
            dialogView.dismissCustomSpinProgress();

            if (error instanceof NoConnectionError) {
                showErrorDialog(this, "Error", "Network error. Please check your internet connection.");
            } else {
                // An analytics event is sent only for errors other than a missing connection.
                mFirebaseManager.sendEvent(FirebaseAnalyticsManager.AnalyticsType.viewAppear, FirebaseAnalyticsManager.AnalyticsEventName.initialView, "Network error", LauncherActivity.class.getSimpleName());
                showErrorDialog(this, "Error", "Something went wrong. Please try again later.");
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("device", "android");
                params.put("version", "1.0.25");
                params.put("app_name", "capture");
                Log.e(TAG, params.toString());
                return params;
            }
        };

        request.setShouldCache(false);
        request.setTag(TAG);
        request.setRetryPolicy(new DefaultRetryPolicy(2500, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mQueue.add(request);
    }

    /*This Method is use to get existing video count in local database.*/
    private int getExistVideoCount() {
        // Counts rows in the local VIDEOS table; checkVideoList uses the count to decide whether
        // to open the video list.
        int videoCount = dataHelper.getDataCount("VIDEOS");
        System.out.println("@@@@@@@@@@@@  no of video " + videoCount + " @@@@@@@@@");
        return videoCount;
    }

    private void navigateToNext() {

        mFirebaseManager.sendEvent(FirebaseAnalyticsManager.AnalyticsType.viewAppear, FirebaseAnalyticsManager.AnalyticsEventName.initialView, getString(R.string.navigate_to_next_screen), LauncherActivity.class.getSimpleName());

        // IS_LOGGED is set to true by the deep-link login flow, so a logged-in user goes straight
        // to the session screen.
        if (pref.getBooleanPreference(this, "IS_LOGGED")) {

            startActivity(new Intent(LauncherActivity.this, SessionActivity.class));
            finish();

        } else {
            // The tour flag is stored before the tour is opened.
            pref.storeBooleanPreference(this, "IS_TOUR_SHOWN", true);
            startActivity(new Intent(LauncherActivity.this, TourActivity.class));
            finish();
        }

    }

    private void checkVideoList() {


        if (pref.getStringPreference(this, "PREVIOUS_VERSION") == "") {
            // Records the current built-in version as the previous one before navigating.
            pref.storeStringPreference(this, "PREVIOUS_VERSION", "1.0.25");
            navigateToNext();
        } else {
            // The video list opens only when 1.0.25 is strictly newer than the stored version and
            // at least one video row exists. For example, a stored "1.0.24" with 2 videos
            // qualifies. This branch leaves PREVIOUS_VERSION unchanged.
            if (compareAppVersion("1.0.25", pref.getStringPreference(this, "PREVIOUS_VERSION")) && getExistVideoCount() > 0) {
                Intent videoIntent = new Intent(LauncherActivity.this, VideoListActivity.class);
                // The extra names this activity as the caller of VideoListActivity.
                videoIntent.putExtra("FromActivity", "LauncherActivity");
                startActivity(videoIntent);
                finish();
            } else {
                navigateToNext();
            }

        }
    }

    /**
     * The OK button re-runs checkAppVersion, so each error dialog doubles as a retry.
     */
    public void showErrorDialog(Context context, String title, String message) {
        PromptDialog dialog = new PromptDialog(context);
        dialog.setDialogType(2)
                .setAnimationEnable(true)
                .setTitleText(title)
                .setContentText(message)
                .setPositiveListener("Ok", dialog1 -> {
                    dialog1.dismiss();
                    checkAppVersion();
                }).show();
    }

    /**
     * Touching outside does not close the dialog. OK opens the store, and Skip, added only for
     * non-mandatory updates, continues to checkVideoList.
     */
    public void showInfoDialog(Context context, String title, String message, int dialogColor, boolean
            isMandatory) {
        ColorDialog dialog = new ColorDialog(context);
        dialog.setColor(dialogColor);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitle(title);
        dialog.setContentText(message);
        dialog.setAnimationEnable(true);
        dialog.setPositiveListener("Ok", dialog1 -> openAppStore()
        );
        if (!isMandatory) {
            dialog.setNegativeListener("Skip", dialog1 -> checkVideoList());
        }
        dialog.show();
    }

    private void openAppStore() {

        mFirebaseManager.sendEvent(FirebaseAnalyticsManager.AnalyticsType.viewAppear, FirebaseAnalyticsManager.AnalyticsEventName.initialView, getString(R.string.navigate_to_app_store), LauncherActivity.class.getSimpleName());

        Uri uri;
        String packageName = getPackageName();
        try {
            // Tries a store app through the market: scheme first. If no activity handles it,
            // ActivityNotFoundException switches to the web page URL.
            uri = Uri.parse("market://details?id=" + packageName);
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            uri = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

    /**
     * Splits both versions on dots and parses each part as an int, padding the shorter one with
     * zeros. It returns true only if version1 is strictly greater. "1.1" vs "1.0.25" gives true at
     * the second part (1 > 0); "1.0" vs "1.0.0" is equal and gives false. A non-numeric part
     * throws NumberFormatException.
     */
    public boolean compareAppVersion(String version1, String version2) {
        String[] v1Parts = version1.split("\\.");
        String[] v2Parts = version2.split("\\.");
        List<Integer> v1 = new ArrayList<Integer>();
        List<Integer> v2 = new ArrayList<Integer>();
        for (String s : v1Parts) {
            v1.add(Integer.parseInt(s));
        }
        for (String s : v2Parts) {
            v2.add(Integer.parseInt(s));
        }
        int size1 = v1.size();
        int size2 = v2.size();
        int size = Math.max(size1, size2);
        for (int i = 0; i < size; i++) {
            int val1 = i < size1 ? v1.get(i) : 0;
            int val2 = i < size2 ? v2.get(i) : 0;
            if (val1 > val2)
                return true;
            else if (val1 < val2)
                return false;
        }
        return false;
    }


    @Override
    public void onBackPressed() {
        // Back simply finishes this activity.
        finish();
    }

    @Override
    protected void onDestroy() {
        // Cancelling by TAG stops pending version-check callbacks from running after destruction;
        // stop then halts the queue's dispatchers.
        mQueue.cancelAll(TAG);
        mQueue.stop();
        super.onDestroy();
    }
}
