/*
 * Logs a user in with a four-character code typed into the hidden field etDummy, whose text
 * onTextChanged mirrors one character per box into four display boxes. Pressing continue checks
 * the code length, a non-blank name, the terms checkbox and runtime permissions, then calls
 * volleyGetSessionTask. If permissions are missing, the request and its result handler take the
 * same path. A successful POST stores the returned session in the SESSIONS table and in
 * preferences, then opens SessionActivity. The name, the terms flag and the device market name are
 * kept in Preferences between launches, and the request reads the name and device name again when
 * its parameters are built.
 */
package com.gallarel.cleardoc;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.jaredrummler.android.device.DeviceName;
import com.gallarel.cleardoc.DB.DataHelper;
import com.gallarel.cleardoc.Model.LoginDetails;
import com.gallarel.cleardoc.Model.LoginResponce;
import com.gallarel.cleardoc.base.BaseApplication;
import com.gallarel.cleardoc.base.Constants;
import com.gallarel.cleardoc.base.FirebaseAnalyticsManager;
import com.gallarel.cleardoc.utils.DialogView;
import com.gallarel.cleardoc.utils.Preferences;
import com.gallarel.cleardoc.utils.SupportClass;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OtpActivity extends Activity implements TextWatcher, View.OnClickListener {
    /**
     * Request code for the permission dialog. onRequestPermissionsResult acts only on results that
     * carry this value.
     */
    private static final int CAMERA_MIC_PERMISSION_REQUEST_CODE = 0x01;

    private DataHelper dataHelper;

    private static final String TAG = "OtpActivity";
    /**
     * The only field that takes keyboard input. The four digit boxes are filled from its text in
     * onTextChanged.
     */
    EditText etDummy;
    TextView tvTitle, tvTitle2;
    TextView etOne, etTwo, etThree, etFour;
    TextView tvAcceptance, tvTerms, tvHowItWorks;
    TextView etName;
    Button btnContinue;
    CheckBox cbTerms;
    DialogView dialogView;
    /**
     * Assembled from the four boxes just before each login request, so it always matches what the
     * boxes show at that moment.
     */
    private String otp = "";

    /**
     * Every login request is tagged with TAG so onDestroy can cancel whatever is still pending on
     * this queue.
     */
    private RequestQueue mQueue;

    Preferences pref;
    private FirebaseAnalyticsManager mFirebaseManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);
        // init must run first because the DeviceName callback below writes through pref, which
        // init assigns.
        init();

        DeviceName.with(this).request(new DeviceName.Callback() {
            @Override
            public void onFinished(DeviceName.DeviceInfo info, Exception error) {
                String marketName = info.marketName;

                // getParams reads this value later for device_model. While it is still empty, for
                // example if the lookup has not finished, getParams falls back to Build.MODEL.
                pref.storeStringPreference(OtpActivity.this, "DEVICE_NAME", marketName);
            }
        });
        // Assigned after init, and volleyGetSessionTask uses it to log the validateOtp event, so
        // no login request can be sent before onCreate reaches this line.
        mFirebaseManager = new FirebaseAnalyticsManager(this);
        mFirebaseManager.sendEvent(FirebaseAnalyticsManager.AnalyticsType.viewAppear,
                FirebaseAnalyticsManager.AnalyticsEventName.initialView,
                "View initialize", OtpActivity.class.getSimpleName());

    }

    private void init() {

        pref = new Preferences(this);
        dialogView = new DialogView(OtpActivity.this);
        mQueue = Volley.newRequestQueue(OtpActivity.this);
        dataHelper = DataHelper.getDataHelper(OtpActivity.this);

        Typeface font_bold = Typeface.createFromAsset(getAssets(), "Poppins-SemiBold.ttf");
        Typeface font_regular = Typeface.createFromAsset(getAssets(), "Poppins-Medium.ttf");
        etDummy = findViewById(R.id.etDummy);
        etDummy.addTextChangedListener(this);
        etOne = findViewById(R.id.etOne);
        etOne.setTypeface(font_regular);
        etTwo = findViewById(R.id.etTwo);
        etTwo.setTypeface(font_regular);
        etThree = findViewById(R.id.etThree);
        etThree.setTypeface(font_regular);
        etFour = findViewById(R.id.etFour);
        etFour.setTypeface(font_regular);
        etOne.requestFocus();
        etName = findViewById(R.id.etName);
        etName.setText(pref.getStringPreference(OtpActivity.this, "NAME"));

        cbTerms = findViewById(R.id.cbTerms);
        // IS_CHECKED is written as true only when a login request is about to be sent with the
        // terms accepted. A returning user therefore finds the checkbox ticked and the four boxes
        // enabled.
        if (pref.getBooleanPreference(OtpActivity.this, "IS_CHECKED")) {
            showSoftKeyboard(etOne);
            cbTerms.setChecked(true);
            etOne.setEnabled(true);
            etTwo.setEnabled(true);
            etThree.setEnabled(true);
            etFour.setEnabled(true);
            etOne.requestFocus();
        }

        tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setTypeface(font_bold);
        tvTitle2 = findViewById(R.id.tvTitle2);
        tvTitle2.setTypeface(font_bold);
        tvAcceptance = findViewById(R.id.tvAcceptance);
        tvAcceptance.setTypeface(font_regular);
        tvTerms = findViewById(R.id.tvTerms);
        tvTerms.setOnClickListener(this);
        tvTerms.setTypeface(font_regular);
        tvHowItWorks = findViewById(R.id.tvHowItWorks);
        tvHowItWorks.setOnClickListener(this);
        tvHowItWorks.setTypeface(font_regular);
        btnContinue = findViewById(R.id.btnContinue);
        btnContinue.setOnClickListener(OtpActivity.this);
        btnContinue.setTypeface(font_regular);

        // The digit boxes only display text; input goes through the hidden etDummy field
        etOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etDummy.requestFocus();
                SupportClass.showKeyboard(OtpActivity.this, etDummy);
            }
        });

        etTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etDummy.requestFocus();
                SupportClass.showKeyboard(OtpActivity.this, etDummy);
            }
        });

        etThree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etDummy.requestFocus();
                SupportClass.showKeyboard(OtpActivity.this, etDummy);
            }
        });

        etFour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etDummy.requestFocus();
                SupportClass.showKeyboard(OtpActivity.this, etDummy);
            }
        });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Maps the hidden field's length to the boxes. Filled boxes get the focus drawable and the
        // rest are blanked with the plain drawable. For example, the text "73" gives etOne "7" and
        // etTwo "3", and leaves etThree and etFour empty. A length above four matches no branch,
        // so the boxes keep their last state.
        String code = String.valueOf(s);
        if (code.length() == 0) {
            etOne.setText("");
            etOne.setBackground(getResources().getDrawable(R.drawable.simple_edittext));
            etTwo.setText("");
            etTwo.setBackground(getResources().getDrawable(R.drawable.simple_edittext));
            etThree.setText("");
            etThree.setBackground(getResources().getDrawable(R.drawable.simple_edittext));
            etFour.setText("");
            etFour.setBackground(getResources().getDrawable(R.drawable.simple_edittext));
        } else if (code.length() == 1) {
            etOne.setText(code);
            etOne.setBackground(getResources().getDrawable(R.drawable.focus_edittext));
            etTwo.setText("");
            etTwo.setBackground(getResources().getDrawable(R.drawable.simple_edittext));
            etThree.setText("");
            etThree.setBackground(getResources().getDrawable(R.drawable.simple_edittext));
            etFour.setText("");
            etFour.setBackground(getResources().getDrawable(R.drawable.simple_edittext));
        } else if (code.length() == 2) {
            etOne.setText(String.valueOf(code.charAt(0)));
            etOne.setBackground(getResources().getDrawable(R.drawable.focus_edittext));
            etTwo.setText(String.valueOf(code.charAt(1)));
            etTwo.setBackground(getResources().getDrawable(R.drawable.focus_edittext));
            etThree.setText("");
            etThree.setBackground(getResources().getDrawable(R.drawable.simple_edittext));
            etFour.setText("");
            etFour.setBackground(getResources().getDrawable(R.drawable.simple_edittext));
        } else if (code.length() == 3) {
            etOne.setText(String.valueOf(code.charAt(0)));
            etOne.setBackground(getResources().getDrawable(R.drawable.focus_edittext));
            etTwo.setText(String.valueOf(code.charAt(1)));
            etTwo.setBackground(getResources().getDrawable(R.drawable.focus_edittext));
            etThree.setText(String.valueOf(code.charAt(2)));
            etThree.setBackground(getResources().getDrawable(R.drawable.focus_edittext));
            etFour.setText("");
            etFour.setBackground(getResources().getDrawable(R.drawable.simple_edittext));
        } else if (code.length() == 4) {
            etOne.setText(String.valueOf(code.charAt(0)));
            etOne.setBackground(getResources().getDrawable(R.drawable.focus_edittext));
            etTwo.setText(String.valueOf(code.charAt(1)));
            etTwo.setBackground(getResources().getDrawable(R.drawable.focus_edittext));
            etThree.setText(String.valueOf(code.charAt(2)));
            etThree.setBackground(getResources().getDrawable(R.drawable.focus_edittext));
            etFour.setText(String.valueOf(code.charAt(3)));
            etFour.setBackground(getResources().getDrawable(R.drawable.focus_edittext));
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onClick(View v) {
        // Only three view ids are routed here: the terms link, the continue button and the
        // how-it-works link.
        switch (v.getId()) {
            case R.id.tvTerms:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://www.vendor.example/enterprisetos/"));
                startActivity(intent);
                break;

            case R.id.btnContinue:

                // Each box holds at most one character, so requiring exactly one in all four means
                // four characters were typed. Anything shorter is reported as an invalid code
                // before the name or terms are checked.
                if (etOne.getText().length() == 1 && etTwo.getText().length() == 1 &&
                        etThree.getText().length() == 1 && etFour.getText().length() == 1) {
                    if (etName.getText().toString().trim().equalsIgnoreCase("")) {
                        Toast.makeText(OtpActivity.this, "Please enter your name", Toast.LENGTH_SHORT).show();
                    } else if (!cbTerms.isChecked()) {
                        Toast.makeText(OtpActivity.this, "Please accept our terms & conditions", Toast.LENGTH_SHORT).show();
                    } else {
                        // The request is sent directly only when every permission is already held.
                        // Otherwise the same steps run from onRequestPermissionsResult after the
                        // dialog.
                        if (checkPermissionForCameraAndMicrophone()) {
                            otp = etOne.getText().toString() + etTwo.getText().toString() +
                                    etThree.getText().toString() + etFour.getText().toString();
                            dialogView.showCustomSpinProgress(OtpActivity.this);
                            // Saving the terms flag and the trimmed name before the request means
                            // they are prefilled on the next launch even if the login fails.
                            pref.storeBooleanPreference(OtpActivity.this, "IS_CHECKED", true);
                            pref.storeStringPreference(OtpActivity.this, "NAME",
                                    etName.getText().toString().trim());
                            volleyGetSessionTask(otp);
                        } else {
                            requestPermissionForCameraAndMicrophone();
                        }
                    }
                } else {
                    Toast.makeText(OtpActivity.this, "Invalid OTP",
                            Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.tvHowItWorks:
                startActivity(new Intent(OtpActivity.this, TourActivity.class));
                break;
        }
    }

    /**
     * Returns true only when camera, microphone and external-storage write are all granted. One
     * denial makes the whole result false.
     */
    private boolean checkPermissionForCameraAndMicrophone() {
        int resultCamera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int resultMic = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        int writeExternalStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return resultCamera == PackageManager.PERMISSION_GRANTED &&
                resultMic == PackageManager.PERMISSION_GRANTED &&
                writeExternalStorage == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermissionForCameraAndMicrophone() {
        // Asks for four permissions, read storage included. The result handler requires every
        // returned result to be granted before it continues.
        ActivityCompat.requestPermissions(this,
                new String[]{
                        Manifest.permission.CAMERA,
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE},
                CAMERA_MIC_PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other request codes are ignored.
        if (requestCode == CAMERA_MIC_PERMISSION_REQUEST_CODE) {
            boolean cameraAndMicPermissionGranted = grantResults.length > 0;
            // The flag stays true only if every result is granted. An empty grantResults array
            // (an interrupted request) counts as denied.
            for (int grantResult : grantResults) {
                cameraAndMicPermissionGranted &= grantResult == PackageManager.PERMISSION_GRANTED;
            }

            if (cameraAndMicPermissionGranted) {
                // Repeats the continue-button steps. The code length, name and terms were already
                // checked before the dialog was shown, so they are not checked again here.
                otp = etOne.getText().toString() + etTwo.getText().toString() +
                        etThree.getText().toString() + etFour.getText().toString();
                dialogView.showCustomSpinProgress(OtpActivity.this);
                pref.storeBooleanPreference(OtpActivity.this, "IS_CHECKED", true);
                pref.storeStringPreference(OtpActivity.this, "NAME",
                        etName.getText().toString().trim());
                volleyGetSessionTask(otp);
            } else {
                Toast.makeText(this, R.string.permissions_needed, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Puts focus back on the hidden field each time the screen returns, so typing reaches the
        // field that drives the boxes.
        etDummy.requestFocus();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the tagged requests stops their listeners from touching dialogs and views of
        // a destroyed activity. The queue is then stopped for good.
        mQueue.cancelAll(TAG);
        mQueue.stop();
        super.onDestroy();
    }

    /**
     * Sends the code with device and user details as a form POST. Both the success and error
     * listeners dismiss the spinner that the caller showed before calling this method.
     */
    private void volleyGetSessionTask(final String otp) {
        mFirebaseManager.sendEvent(FirebaseAnalyticsManager.AnalyticsType.api,
                FirebaseAnalyticsManager.AnalyticsEventName.validateOtp,
                "View initialize", OtpActivity.class.getSimpleName());


        StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.POST, Constants.URL_LOGIN,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        dialogView.dismissCustomSpinProgress();
                        try {
                            System.out.println("result = " + response);
                            // The body is parsed twice. JSONObject reads status, and Gson maps the
                            // same text to LoginResponce for the typed result. A body that is not
                            // valid JSON lands in the catch block with a generic error.
                            JSONObject obj = new JSONObject(response);
                            Gson gson = new Gson();
                            LoginResponce loginResponce = gson.fromJson(response, LoginResponce.class);
                            // optString gives an empty string when status is absent, so a missing
                            // status is treated the same as a rejected code.
                            if (obj.optString("status").equals("1")) {
                                // The session row is written with isCurrent 1 before the ids are
                                // copied into preferences.
                                saveSessionsToDB(loginResponce.getResult(), 1);
                                pref.storeStringPreference(OtpActivity.this, "SESSION_ID", loginResponce.getResult().getSessionId().toString());
                                pref.storeStringPreference(OtpActivity.this, "LOGIN_ID", loginResponce.getResult().getLoginId().toString());
                                pref.storeStringPreference(OtpActivity.this, "SESSION_NAME", loginResponce.getResult().getSessionName().toString());
                                pref.storeBooleanPreference(OtpActivity.this, "IS_LOGGED", true);
                                startActivity(new Intent(OtpActivity.this, SessionActivity.class));
                                // finish removes this screen, so Back from SessionActivity does
                                // not return to code entry.
                                finish();
                            } else {
                                dialogView.showErrorPrompDialog(OtpActivity.this, "Error", "Invalid OTP");
                                // Clearing the hidden field fires onTextChanged with length 0,
                                // which blanks all four boxes so the code can be typed again.
                                etDummy.setText("");
                                etDummy.requestFocus();
                            }
                        } catch (JSONException ex) {
                            Log.e("Error", "Error");
                            dialogView.showErrorPrompDialog(OtpActivity.this, "Error", "Something went wrong. Please try again later.");
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                dialogView.dismissCustomSpinProgress();
                // A missing connection gets its own message. Every other Volley failure, including
                // timeouts and server errors, shows the generic one.
                if (error instanceof NoConnectionError) {
                    dialogView.showErrorPrompDialog(OtpActivity.this, "Error", "Network error. Please check your internet connection.");
                } else {
                    dialogView.showErrorPrompDialog(OtpActivity.this, "Error", "Something went wrong. Please try again later.");
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                //Creating parameters
                Map<String, String> params = new HashMap<>();
                params.put("otp", otp);
                // With manufacturer M and a stored market name N, device_model becomes "M N". With
                // no stored name it becomes M followed by Build.MODEL.
                if (!pref.getStringPreference(OtpActivity.this, "DEVICE_NAME").equalsIgnoreCase("")) {
                    params.put("device_model", Build.MANUFACTURER + " "
                            + pref.getStringPreference(OtpActivity.this, "DEVICE_NAME"));
                } else {
                    params.put("device_model", Build.MANUFACTURER + " "
                            + Build.MODEL);
                }
                params.put("device_os", Build.VERSION.RELEASE);
                params.put("device_type", "ANDROID");
                params.put("name", etName.getText().toString().trim());
                // Always sent as approved, because this request is only reached after the terms
                // checkbox was confirmed ticked.
                params.put("tos_approval", "1");
                params.put("app_version", "1.0.25");
                // The same device serial fills device_unique_id and, with a prefix, identity.
                params.put("device_unique_id", BaseApplication.getDeviceSerial());
                params.put("device_type_data", "AP");
                params.put("identity", "ios_" + BaseApplication.getDeviceSerial());
                return params;
            }
        };
        // Responses are not cached, so each press reaches the server. The retry policy allows one
        // attempt with a 2500 ms timeout and no retries, so a slow server goes straight to the
        // error listener.
        stringRequest.setShouldCache(false);
        stringRequest.setTag(TAG);
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                2500,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mQueue.add(stringRequest);
    }

    /**
     * Inserts the login result into SESSIONS only when no row with the same session_id exists. For
     * a repeated session the existing row, including its isCurrent value, is left as it was.
     */
    private void saveSessionsToDB(LoginDetails loginDetails, int isCurrent) {
        String whereCluse = "session_id=?";
        String[] whereArgs = new String[]{loginDetails.getSessionId().toString()};

        int sessionCount = dataHelper.countData("SESSIONS", whereCluse, whereArgs);
        // A count of zero or less means the session is new. Any positive count skips the insert
        // entirely.
        if (sessionCount <= 0) {
            ContentValues values = new ContentValues();
            values.put("account_id", loginDetails.getAccountId());
            values.put("session_id", loginDetails.getSessionId());
            values.put("status", loginDetails.getStatus());
            values.put("session_name", loginDetails.getSessionName());
            values.put("created_at", loginDetails.getCreatedAt());
            values.put("login_id", loginDetails.getLoginId());
            values.put("videorecordcount", loginDetails.getVideorecordcount());
            values.put("videouploadcount", loginDetails.getVideouploadcount());
            values.put("total_web_users", loginDetails.getTotalWebUsers());
            values.put("app_user_name", loginDetails.getAppUserName());
            values.put("app_user_phone", loginDetails.getAppUserPhone());
            values.put("app_auto_join", loginDetails.getAppAutoJoin());
            values.put("identity", loginDetails.getIdentity());
            values.put("isCurrent", isCurrent);
            dataHelper.insert("SESSIONS", values);
        }
    }

    /**
     * Hides the keyboard using the window token of the given view. The view has to be attached for
     * the token to be valid.
     */
    public void hideSoftKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * SHOW_IMPLICIT lets the system decline to show the keyboard, for example when a hardware
     * keyboard is present.
     */
    public void showSoftKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
    }
}
