/*
 * Shows the data-policy screen with two actions: emailing the user a copy of their data, and
 * purging it from the server and the device. Tapping the download text opens a bottom sheet; its
 * send button checks the address with checkEmail, then sendDownloadDataRequest posts it. Tapping
 * purge asks for confirmation in onPurgeButtonClick, which mentions how many local video rows
 * exist; on Yes, sendDeleteDataRequest posts the device identity. If the server answers status
 * "1", clearAppData wipes preferences, tables and the video folder and returns to OtpActivity.
 * Both requests go through the one queue mQueue and carry TAG, so onDestroy can cancel them
 * together.
 */
package com.gallarel.cleardoc;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.refactor.lib.colordialog.ColorDialog;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.gallarel.cleardoc.DB.DataHelper;
import com.gallarel.cleardoc.base.BaseApplication;
import com.gallarel.cleardoc.base.Constants;
import com.gallarel.cleardoc.base.FirebaseAnalyticsManager;
import com.gallarel.cleardoc.utils.DialogView;
import com.gallarel.cleardoc.utils.Preferences;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PrivacyPolicyActivity extends AppCompatActivity {
    /**
     * Also used as the tag of each request queued here, which lets cancelAll(TAG) in onDestroy
     * find them.
     */
    public static final String TAG = PrivacyPolicyActivity.class.getSimpleName();
    private ImageButton ibBack;
    private TextView txtLink,txtDownloadData,txtPurgeData,txtDataList;
    private ImageView ivCloseEmail,ivSendEmail;
    private EditText etEmail;
    /**
     * Holds the email form; it is built once in onCreate and shown again on each tap of the
     * download text.
     */
    private BottomSheetDialog mBottomSheetDialog;
    private DialogView dialogView;
    private Preferences pref;
    private DataHelper dataHelper;
    /**
     * Per-activity Volley queue, created in onCreate and stopped in onDestroy.
     */
    private RequestQueue mQueue;

    private FirebaseAnalyticsManager mFirebaseManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy_acivity);

        mFirebaseManager = new FirebaseAnalyticsManager(this);

        mFirebaseManager.sendEvent(FirebaseAnalyticsManager.AnalyticsType.viewAppear,
                FirebaseAnalyticsManager.AnalyticsEventName.initialView,
                "View initialize",PrivacyPolicyActivity.class.getSimpleName());

        dataHelper=DataHelper.getDataHelper(this);
        dialogView =new DialogView(this);
        pref =new Preferences(this);
        ibBack=findViewById(R.id.ibBack);
        txtLink=findViewById(R.id.txt_link);
        txtDataList=findViewById(R.id.txt_data_list);

        txtDownloadData=findViewById(R.id.txt_download_data);
        txtPurgeData=findViewById(R.id.txt_purge_data);
        ivCloseEmail=findViewById(R.id.iv_close_email);

        // The sheet layout is inflated once here, so the views looked up below stay the same
        // across showings.
        mBottomSheetDialog = new BottomSheetDialog(PrivacyPolicyActivity.this,R.style.SheetDialog);
        View dialogViewSheet = getLayoutInflater().inflate(R.layout.send_email_for_data, null);
        mBottomSheetDialog.setContentView(dialogViewSheet);
        // This replaces the lookup made in the activity layout, so the close listener below is
        // attached to the sheet's own button.
        ivCloseEmail=dialogViewSheet.findViewById(R.id.iv_close_email);
        etEmail=dialogViewSheet.findViewById(R.id.et_send_email);
        ivSendEmail=dialogViewSheet.findViewById(R.id.iv_send_email);

        // Closing cancels the sheet but leaves any typed text in place for the next showing.
        ivCloseEmail.setOnClickListener(view ->{
                mBottomSheetDialog.cancel();
                mFirebaseManager.sendEvent(FirebaseAnalyticsManager.AnalyticsType.buttonAction,
                        FirebaseAnalyticsManager.AnalyticsEventName.downLoaFullData,
                        "downLoaFullData ",PrivacyPolicyActivity.class.getSimpleName());
        });

        ivSendEmail.setOnClickListener(view ->{
                // No request is sent for an invalid address; the toast appears and the sheet stays
                // open.
                if(checkEmail(etEmail.getText().toString())){
                    sendDownloadDataRequest(etEmail.getText().toString());
                    mFirebaseManager.sendEvent(FirebaseAnalyticsManager.AnalyticsType.buttonAction,
                            FirebaseAnalyticsManager.AnalyticsEventName.downLoaFullData,"downLoaFullData ",
                            PrivacyPolicyActivity.class.getSimpleName());
                }else{
                    Toast.makeText(PrivacyPolicyActivity.this, "Provide a valid email address.", Toast.LENGTH_SHORT).show();
                }
        });
        ibBack.setOnClickListener(view ->{
                onBackPressed();

        });
        // Without LinkMovementMethod the anchor built below is drawn as a link but does not open
        // on tap.
        txtLink.setMovementMethod(LinkMovementMethod.getInstance());
        String policyDataList=getResources().getString(R.string.policy_data_list);
        mQueue = Volley.newRequestQueue(this);
        // The fromHtml overload with a mode flag exists only from API 24 (N); older devices use
        // the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            txtLink.setText(Html.fromHtml("<a href='https://www.vendor.example/general-data-policy'><u>Vendor Data Policy</u> </a>", Html.FROM_HTML_MODE_LEGACY));
            txtDataList.setText(Html.fromHtml(policyDataList, Html.FROM_HTML_MODE_LEGACY));
        } else {
            txtLink.setText(Html.fromHtml("<a href='https://www.vendor.example/general-data-policy'><u>Vendor Data Policy</u> </a>"));
            txtDataList.setText(Html.fromHtml(policyDataList));
        }

        // This only opens the sheet; nothing is requested until the send button passes validation.
        txtDownloadData.setOnClickListener(view ->{
                mBottomSheetDialog.show();
        });
        txtPurgeData.setOnClickListener(view ->{
                onPurgeButtonClick();

        });
    }
    private boolean checkEmail(String email){
        if(!TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches()){
            return true;
        }
        return false;
    }


    /*API call to send download data*/
    private void sendDownloadDataRequest(String loginEmail) {
        mFirebaseManager.sendEvent(FirebaseAnalyticsManager.AnalyticsType.api,
                FirebaseAnalyticsManager.AnalyticsEventName.downLoaFullData,
                "downLoaFullData ",PrivacyPolicyActivity.class.getSimpleName());

        // The spinner is shown before queueing and is dismissed in the response and error
        // callbacks.
        dialogView.showCustomSpinProgress(PrivacyPolicyActivity.this);

        StringRequest request = new StringRequest(Request.Method.POST, Constants.URL_SEND_GDPR_EMAIL, response -> {
            // onDestroy cancels the request, so Volley delivers nothing after it. Returning here
            // also keeps dialogs and views of a dead window from being touched.
            if(isDestroyed()){
                return;
            }

            dialogView.dismissCustomSpinProgress();
            try {
                JSONObject jsonObject = new JSONObject(response);
                System.out.println("#@@@@@@@@@" + response + "@@@@@@@");
                String status = jsonObject.optString("status");
                // optString returns "" for a missing key, so only an explicit "1" counts as
                // success; any other status leaves the sheet open with no message.
                if (status.equals("1")) {
                    String message = jsonObject.optString("message");
                    etEmail.setText("");
                    // The success dialog appears only if the sheet is still open; if the user
                    // closed it while waiting, the field is cleared silently.
                    if(mBottomSheetDialog.isShowing()){
                        mBottomSheetDialog.cancel();
                        DialogView.showInfoDialog(PrivacyPolicyActivity.this, "Success", message, getResources().getColor(R.color.active_text));
                    }
                }
            } catch (JSONException e) {
            }
        }, error -> {
            error.printStackTrace();
            Toast.makeText(PrivacyPolicyActivity.this,error.getLocalizedMessage(),Toast.LENGTH_SHORT).show();
            dialogView.dismissCustomSpinProgress();
            // NoConnectionError gets the network message; timeouts and server errors fall into the
            // generic one.
            if (error instanceof NoConnectionError) {
                dialogView.showErrorPrompDialog(PrivacyPolicyActivity.this,"Error","Network error. Please check your internet connection.");
            } else {
                dialogView.showErrorPrompDialog(PrivacyPolicyActivity.this, "Error", "Something went wrong. Please try again later.");
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("email", loginEmail);
                // The same identity string is sent by the delete request, so both calls name the
                // device in the same way.
                params.put("identity", "ios_" + BaseApplication.getDeviceSerial());
                Log.e(TAG,params.toString());
                return params;
            }
            @Override
            public String getBodyContentType(){
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };

        // No caching, and a 10 s timeout with 0 retries, so a slow server gives one error rather
        // than a resent POST.
        request.setShouldCache(false);
        request.setTag(TAG);
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        mQueue.add(request);
    }

    /*API purge data from system*/
    private void sendDeleteDataRequest() {

        StringRequest request = new StringRequest(Request.Method.POST, Constants.URL_DEVICE_LOG_DELETE_REQUEST, response -> {
            if(isDestroyed()){
                return;
            }
            dialogView.dismissCustomSpinProgress();
            try {
                JSONObject jsonObject = new JSONObject(response);
                System.out.println("@@@@@@@@@" + response.toString() + "@@@@@@@");

                String status = jsonObject.optString("status");
                // Local data is wiped only after the server confirms with status "1"; a body that
                // is not JSON shows the generic error instead.
                if (status.equals("1")) {
                    clearAppData();
                }
            } catch (JSONException e) {
                dialogView.showErrorPrompDialog(PrivacyPolicyActivity.this, "Error", "Something went wrong. Please try again later.");
            }
        }, error -> {
            error.printStackTrace();
            dialogView.dismissCustomSpinProgress();
            if (error instanceof NoConnectionError) {
                dialogView.showErrorPrompDialog(PrivacyPolicyActivity.this,"Error","Network error. Please check your internet connection.");
            } else {
                dialogView.showErrorPrompDialog(PrivacyPolicyActivity.this, "Error", "Something went wrong. Please try again later.");
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("identity", "ios_" + BaseApplication.getDeviceSerial());
                Log.e(TAG,params.toString());
                return params;
            }
            @Override
            public String getBodyContentType(){
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };

        request.setShouldCache(false);
        request.setTag(TAG);
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        mQueue.add(request);
    }
    /**
     * Builds the confirmation text from the local video count; with 2 rows it reads "...you have 2
     * pending video locally...".
     */
    private void onPurgeButtonClick() {
        ColorDialog dialog = new ColorDialog(this);
        dialog.setColor(getResources().getColor(R.color.red));
        dialog.setTitle("Alert");
        int noOfVideo=getExistVideoCount();
        if(noOfVideo>0){
            dialog.setContentText("Are you sure? This action cannot be undone. Also you have "+noOfVideo+" pending video locally which will be deleted");
        }else{
            dialog.setContentText("Are you sure? This action cannot be undone.");
        }
        dialog.setAnimationEnable(true);
        // The request starts only from the Yes button; No just dismisses.
        dialog.setPositiveListener("Yes", colorDialog -> {
            colorDialog.dismiss();
            sendDeleteDataRequest();
        }).setNegativeListener("No", colorDialog -> colorDialog.dismiss()).show();
    }
    private int getExistVideoCount() {
        // The count is the number of rows in the VIDEOS table, as reported by dataHelper.
        int noOfVideos = dataHelper.getDataCount("VIDEOS");
        System.out.println("@@@@@@@@@@@@  no of video " + noOfVideos + " @@@@@@@@@");
        return noOfVideos;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    protected void onDestroy() {
        mQueue.cancelAll(TAG);
        // Stops the dispatcher threads that Volley.newRequestQueue started in onCreate.
        mQueue.stop();
        super.onDestroy();
    }
    /**
     * Wipes local state in this order: preferences, the VIDEOS and SESSIONS tables, then the
     * Videos folder; it then opens OtpActivity and finishes so Back cannot return here.
     */
    private void clearAppData(){
        mFirebaseManager.sendEvent(FirebaseAnalyticsManager.AnalyticsType.action,
                FirebaseAnalyticsManager.AnalyticsEventName.purge,
                "delete all data from device ",PrivacyPolicyActivity.class.getSimpleName());

        pref.storeBooleanPreference(PrivacyPolicyActivity.this, "IS_LOGGED", false);
        pref.clearAllPref();
        dataHelper.deleteAll("VIDEOS");
        dataHelper.deleteAll("SESSIONS");
        // Path is external storage, then the app_name string, then Videos; for an app name Foo
        // that is <external>/Foo/Videos.
        File file=new File(Environment.getExternalStorageDirectory().toString()+"/"+getResources().getString(R.string.app_name)+ "/Videos");
        if(file.exists()){
            // File.delete removes a directory only when it is empty, so the helper has to clear
            // its contents first.
            BaseApplication.deleteFile(file);
            file.delete();
        }
        startActivity(new Intent(PrivacyPolicyActivity.this,OtpActivity.class));
        finish();
    }
}
