/*
 * Logs Firebase Analytics events named by joining an AnalyticsType string and an
 * AnalyticsEventName string with an underscore. Each event carries the caller's view and
 * parameters, plus the login and session ids read from Preferences at send time. The constructor
 * fetches the Firebase instance and a Preferences object once, and sendEvent may then be called
 * any number of times.
 */
package com.gallarel.cleardoc.base;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.gallarel.cleardoc.utils.Preferences;

public class FirebaseAnalyticsManager {


    public enum AnalyticsType {
        viewAppear("viewAppear"),
        socketEmit("socketEmit"),
        socketListen("socketListen"),
        buttonAction("buttonAction"),
        action("action") ,
        api("api");

        private String event;

        AnalyticsType(String event) {
            this.event = event;
        }

        public String getType() {
            return event;
        }
    }

    /**
     * The logged value is the string argument, not the constant name, and several constants share
     * one. cameraAction and cameraFilterAction both log cameraAction, checkForRecordedFile and
     * checkForInterruptedRecordedFile both log checkForRecordedFile, and downloadData and
     * roomAction both log downloadData, so these pairs cannot be told apart in the reports.
     */
    public enum AnalyticsEventName {
        initialView("initialView"),
        openStore("openStore"),
        validateOtp("validateOtp"),
        askToJoin("asktoJoin"),
        cameraAction("cameraAction"),
        cameraActionZoom("cameraActionZoom"),
        cameraActionFlash("cameraActionFlash"),
        cameraActionExposer("cameraActionExposer"),
        cameraActionFocus("cameraActionFocus"),
        cameraActionFrameRate("cameraActionFrameRate"),
        cameraFilterAction("cameraAction"),
        checkForDeletedFile("checkForDeletedFile"),
        checkForRecordedFile("checkForRecordedFile"),
        checkForInterruptedRecordedFile("checkForRecordedFile"),
        sendVideoUploadStatus("sendVideoUploadStatus"),
        deleteVideo("deleteVideo"),
        playVideo("playVideo"),
        uploadVideo("uploadVideo"),
        uploadCancelVideo("uploadCancelVideo"),
        uploadAllVideo("uploadAllVideo"),
        videoDetails("videoDetails"),
        updatedVideoDetails("updatedVideoDetails"),
        updatedBatteryLevel("updatedBatteryLevel"),
        logout("logout"),
        downloadData("downloadData"),
        roomAction("downloadData"),
        audioAction("audioAction"),
        startVideoRecoding("startVideoRecoding"),
        stopVideoRecoding("stopVideoRecoding"),
        teleprompter("teleprompter"),
        teleprompterPlay("teleprompterPlay"),
        teleprompterPause("teleprompterPause"),
        teleprompterLoad("teleprompterLoad"),
        teleprompterRestart("teleprompterRestart"),
        twilioRestart("twilioRestart"),
        videoWithMic("videoWithMic"),
        videoWithoutMic("videoWithoutMic"),
        networkError("networkError"),
        openCamera("openCamera"),
        closeCamera("closeCamera"),
        screenCaptureAction("screenCapture"),
        sessionList("sessionList"),
        purge("purge"),
        downLoaFullData("downLoaFullData"),
        openPrivacyPolicyLink("openPrivacyPolicyLink"),
        sessionListSort("sessionListSort"),
        sessionListRestore("sessionListRestore");

        private String eventName;

        AnalyticsEventName(String eventName) {
            this.eventName = eventName;
        }

        public String geteventName() {
            return eventName;
        }
    }


    private FirebaseAnalytics mFirebaseAnalytics;
    private Context context;
    private Preferences pref;

    public FirebaseAnalyticsManager(Context context) {
        this.context =context;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this.context);
        pref = new Preferences(context);
    }

    public void sendEvent(AnalyticsType analyticsType, AnalyticsEventName analyticsEventName,String parameters,String view){
        Bundle params = new Bundle();
        params.putString("view", view);
        params.putString("parameters", parameters);
        // A missing LOGIN_ID or SESSION_ID becomes an empty string, so every event carries both
        // keys; each preference is read twice, once for the null check and once for the value.
        params.putString("deviceid", pref.getStringPreference(context, "LOGIN_ID")==null?"":pref.getStringPreference(context, "LOGIN_ID"));
        params.putString("sessionid", pref.getStringPreference(context, "SESSION_ID")==null?"":pref.getStringPreference(context, "SESSION_ID"));
        // For example, buttonAction with deleteVideo logs buttonAction_deleteVideo. The longest
        // pairing, a twelve-letter type with openPrivacyPolicyLink or sendVideoUploadStatus, comes
        // to 34 characters, inside Firebase's 40-character event-name limit.
        mFirebaseAnalytics.logEvent(analyticsType.getType()+"_"+analyticsEventName.geteventName(), params);
    }
}
