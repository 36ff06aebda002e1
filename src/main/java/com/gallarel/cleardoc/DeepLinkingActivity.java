/*
 * Reads a login token from the launching link, makes sure camera, microphone and storage
 * permissions are granted, then posts the token with device details to the login endpoint. The
 * request is sent either straight from onCreate or, after a permission prompt, from
 * onRequestPermissionsResult. A successful reply is written to the SESSIONS table and to
 * preferences (session name, ids, IS_LOGGED), and the user is sent on to SessionActivity. The
 * device-name lookup runs asynchronously and shares the DEVICE_NAME preference with the request
 * parameters, so the request may run before the name is stored. Failures show error dialogs.
 */
package com.gallarel.cleardoc;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import cn.refactor.lib.colordialog.PromptDialog;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.jaredrummler.android.device.DeviceName;
import com.gallarel.cleardoc.DB.DataHelper;
import com.gallarel.cleardoc.Model.LoginDetails;
import com.gallarel.cleardoc.Model.LoginResponce;
import com.gallarel.cleardoc.base.BaseApplication;
import com.gallarel.cleardoc.base.Constants;
import com.gallarel.cleardoc.utils.DialogView;
import com.gallarel.cleardoc.utils.Preferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DeepLinkingActivity extends Activity {

    /**
     * Identifies the permission request so that onRequestPermissionsResult reacts only to its own
     * prompt.
     */
    private static final int CAMERA_MIC_PERMISSION_REQUEST_CODE = 0x1;
    private static final String TAG = "DeepLinkingActivity";

    private RequestQueue mQueue;
    private Preferences pref;
    private DataHelper dataHelper;

    /**
     * Login token cut from the link in onCreate and kept so the request can be sent later, once
     * permissions are granted.
     */
    String token;

    DialogView dialogView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // The launching intent must carry a data URI. Everything after the last '=' becomes the
        // token, so "...?token=abc" yields "abc". With no '=' at all, lastIndexOf gives -1, the
        // substring starts at 0, and the whole URI is kept.
        this.token = getIntent().getData().toString();
        token = token.substring(token.lastIndexOf("=") + 1);
        dialogView = new DialogView(this);
        mQueue = Volley.newRequestQueue(this);
        pref = new Preferences(this);
        dataHelper = DataHelper.getDataHelper(this);

        // Runs asynchronously and stores the marketing name under DEVICE_NAME, which getParams
        // reads when building device_model.
        DeviceName.with(this).request(new DeviceName.Callback() {
            @Override
            public void onFinished(DeviceName.DeviceInfo info, Exception error) {
                String name = info.marketName;
                pref.storeStringPreference(DeepLinkingActivity.this, "DEVICE_NAME", name);
            }
        });

        // The login request starts here only if all three checked permissions are already granted;
        // otherwise it waits for the permission result callback.
        if (!checkPermissionForCameraAndMicrophone()) {
            requestPermissionForCameraAndMicrophone();
        } else {
            dialogView.showCustomSpinProgress(this);
            volleyGetSessionTask(token);

        }
    }

    /**
     * Checks camera, audio recording and external-storage write; all three must be granted for
     * this to return true.
     */
    private boolean checkPermissionForCameraAndMicrophone() {
        int resultCamera = ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA);
        int resultMic = ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO);
        int exStorage = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return resultCamera == PackageManager.PERMISSION_GRANTED &&
                resultMic == PackageManager.PERMISSION_GRANTED &&
                exStorage == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for the three checked permissions plus external-storage read, so the result callback
     * receives four grant results.
     */
    private void requestPermissionForCameraAndMicrophone() {
        ActivityCompat.requestPermissions(this,
                new String[]{
                        android.Manifest.permission.CAMERA,
                        android.Manifest.permission.RECORD_AUDIO,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        android.Manifest.permission.READ_EXTERNAL_STORAGE
                },
                CAMERA_MIC_PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Every grant result must be PERMISSION_GRANTED for the login request to be sent. An empty
        // result array leaves the flag true, so the request is sent in that case too.
        if (requestCode == CAMERA_MIC_PERMISSION_REQUEST_CODE) {
            boolean allPermissionsGranted = true;

            for (int grantResult : grantResults) {
                allPermissionsGranted &= (grantResult == PackageManager.PERMISSION_GRANTED);
            }

            if (allPermissionsGranted) {
                dialogView.showCustomSpinProgress(this);
                volleyGetSessionTask(token);

            } else {
                // On refusal only a toast is shown; no request is sent and the activity stays
                // open.
                Toast.makeText(DeepLinkingActivity.this, R.string.permissions_needed, Toast.LENGTH_LONG).show();

            }
        }
    }


    /**
     * Posts the token and device fields to the login URL. The response listener parses the JSON
     * twice, once as a JSONObject for the status and once with Gson for the session details.
     */
    private void volleyGetSessionTask(String token) {

        StringRequest request = new StringRequest(Request.Method.POST, Constants.URL_LOGIN, response -> {

            dialogView.dismissCustomSpinProgress();
            try {
                System.out.println("DeepLinkingActivity result = " + response);

                JSONObject jsonObject = new JSONObject(response);
                Gson gson = new Gson();
                LoginResponce loginResponce = gson.fromJson(response, LoginResponce.class);
                // Status is compared as text: only "1" counts as success. A missing status gives
                // an empty string and leads to the "Invalid Link" dialog.
                if (jsonObject.optString("status").equals("1")) {
                    // The session is saved with isCurrent set to 1 before the preferences are
                    // written.
                    saveSessionsToDB(loginResponce.getResult(), 1);
                    pref.storeStringPreference(DeepLinkingActivity.this, "SESSION_NAME", loginResponce.getResult().getSessionName());
                    pref.storeStringPreference(DeepLinkingActivity.this, "SESSION_ID", loginResponce.getResult().getSessionId().toString());
                    pref.storeStringPreference(DeepLinkingActivity.this, "LOGIN_ID", loginResponce.getResult().getLoginId().toString());
                    pref.storeBooleanPreference(this, "IS_LOGGED", true);

                    // An app_auto_join value of 1 adds AUTO_JOIN=true to the SessionActivity
                    // intent; any other value starts it without the extra.
                    if (loginResponce.getResult().getAppAutoJoin().intValue() == 1) {
                        Intent intent = new Intent(DeepLinkingActivity.this, SessionActivity.class);
                        intent.putExtra("AUTO_JOIN", true);
                        startActivity(intent);
                    } else {
                        startActivity(new Intent(DeepLinkingActivity.this, SessionActivity.class));
                    }
                    // Finishing removes this activity from the back stack once the session screen
                    // is started.
                    finish();

                } else {
                    // Uses this class's dialog, whose OK button also finishes the activity, so a
                    // rejected link ends the screen.
                    showErrorPrompDialog(this, "Error", "Invalid Link");
                }

            } catch (JSONException e) {
                Log.e("Error", "Error");
                dialogView.showErrorPrompDialog(this, "Error", "Something went wrong. Please try again later.");
            }
        }, error -> {
            error.printStackTrace();
            dialogView.dismissCustomSpinProgress();

            // A missing connection gets its own message; every other Volley error gets the generic
            // one.
            if (error instanceof NoConnectionError) {
                dialogView.showErrorPrompDialog(DeepLinkingActivity.this, "Error", "Network error. Please check your internet connection.");

            } else {
                dialogView.showErrorPrompDialog(DeepLinkingActivity.this, "Error", "Something went wrong. Please try again later.");
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", token);
                // When a device name has been stored, device_model is the manufacturer, a space,
                // then that name, so manufacturer "M" and name "N" give "M N". Otherwise it falls
                // back to manufacturer plus Build.MODEL.
                if (!pref.getStringPreference(DeepLinkingActivity.this, "DEVICE_NAME").equalsIgnoreCase(""))
                    params.put("device_model", Build.MANUFACTURER + " " + pref.getStringPreference(DeepLinkingActivity.this, "DEVICE_NAME"));
                else
                    params.put("device_model", Build.MANUFACTURER + " " + Build.MODEL);
                params.put("device_os", Build.VERSION.RELEASE);
                params.put("device_type", "ANDROID");
                params.put("tos_approval", "1");
                params.put("app_version","1.0.25");
                // The device serial feeds two fields: device_unique_id as is, and identity with
                // the "ios_" prefix.
                params.put("device_unique_id", BaseApplication.getDeviceSerial());
                params.put("device_type_data", "AP");
                params.put("identity", "ios_" + BaseApplication.getDeviceSerial());
                return params;
            }
        };

        request.setShouldCache(false);
        request.setTag(TAG);
        // 2500 ms timeout with zero retries, so a slow reply goes straight to the error listener.
        request.setRetryPolicy(new DefaultRetryPolicy(2500, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mQueue.add(request);
    }

    /**
     * Upserts a session row keyed by session_id. A count of exactly 1 updates that row and 0
     * inserts a new one; a count above 1 writes nothing. The i argument is stored as isCurrent.
     */
    private void saveSessionsToDB(LoginDetails loginDetails, int i) {
        int count = dataHelper.countData("SESSIONS", "session_id=?", new String[]{loginDetails.getSessionId().toString()});
        ContentValues values = new ContentValues();
        values.put("account_id", loginDetails.getAccountId());
        values.put("session_id", loginDetails.getSessionId());
        values.put("status", loginDetails.getStatus());
        values.put("session_name", loginDetails.getSessionName());
        values.put("created_at", loginDetails.getCreatedAt());
        values.put("login_id", loginDetails.getLoginId());
        values.put("videorecordcount", loginDetails.getVideorecordcount());
        values.put("videouploadcount", loginDetails.getVideouploadcount());
        values.put("invited_by", loginDetails.getInvitedBy());
        values.put("total_web_users", loginDetails.getTotalWebUsers());
        values.put("app_user_name", loginDetails.getAppUserName());
        values.put("app_user_phone", loginDetails.getAppUserPhone());
        values.put("app_auto_join", loginDetails.getAppAutoJoin());
        values.put("identity", loginDetails.getIdentity());
        values.put("isCurrent", i);

        if (count == 1)
            dataHelper.updateAll("SESSIONS", values, "session_id=?", new String[]{loginDetails.getSessionId().toString()});
        else if (count <= 0)
            dataHelper.insert("SESSIONS", values);


    }

    /**
     * Shows an alert whose OK button dismisses it and finishes the activity.
     */
    public void showErrorPrompDialog(Context context, String title, String message) {
        PromptDialog dialog = new PromptDialog(context);
        dialog.setDialogType(2)
                .setAnimationEnable(true)
                .setTitleText(title)
                .setContentText(message)
                .setPositiveListener("Ok", new PromptDialog.OnPositiveListener() {
                    @Override
                    public void onClick(PromptDialog dialog) {
                        dialog.dismiss();
                        finish();
                    }
                }).show();
    }

}
