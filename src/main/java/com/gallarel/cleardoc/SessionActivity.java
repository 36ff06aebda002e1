/*
 * Runs the screen for one recording session: it lists the session's locally stored videos, joins
 * the session room over a shared socket, and drives upload and deletion from both user taps and
 * server events. Each video's progress lives in the status column of the VIDEOS table. Socket
 * handlers, dialogs, the network receiver and the upload broadcasts change that column, and every
 * change rebuilds the list. A 5-second poll takes one row marked for upload, marks it uploading
 * and hands it to the bound upload service, whose local broadcasts report progress, completion or
 * error back here. Every server event handler except the connect one acts only when the event's
 * identity array names this device. A Volley check of the stored session id gates the move to the
 * recording screen, and a second Volley call logs out.
 */
package com.gallarel.cleardoc;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Typeface;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.refactor.lib.colordialog.ColorDialog;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.gallarel.cleardoc.DB.DataHelper;
import com.gallarel.cleardoc.Model.Video;
import com.gallarel.cleardoc.adapter.VideoAdapter;
import com.gallarel.cleardoc.base.BaseApplication;
import com.gallarel.cleardoc.base.Constants;
import com.gallarel.cleardoc.base.FirebaseAnalyticsManager;
import com.gallarel.cleardoc.base.GlobalVariable;
import com.gallarel.cleardoc.service.UploadService;
import com.gallarel.cleardoc.utils.DialogView;
import com.gallarel.cleardoc.utils.NetworkUtil;
import com.gallarel.cleardoc.utils.Preferences;
import com.gallarel.cleardoc.utils.SupportClass;
import com.gallarel.cleardoc.videolist.VideoListActivity;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the upload-all button and the join button; the drawer entries use
 * lambdas instead.
 */
public class SessionActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "SessionActivity";
    private static final int CAMERA_MIC_PERMISSION_REQUEST_CODE = 1;
    /**
     * SESSION_ID and SESSION_NAME read through this object identify the current session for the
     * list query and for most socket payloads.
     */
    Preferences pref;
    /**
     * Created with the activity on the main thread, so the polling runnable runs on the main
     * looper, and its database and UI work runs on the UI thread.
     */
    Handler timeHandler = new Handler();
    DialogView dialogView;
    /**
     * Taken from the application object in onCreate; onPause disconnects this same instance and
     * onResume reconnects it.
     */
    private Socket mSocket;
    /**
     * Carries the session-check and logout requests, both tagged with TAG.
     */
    private RequestQueue mQueue;
    Button btnJoin;
    TextView tvTitle, tvSession, tvSessionID;
    private DrawerLayout drawer;
    private NavigationView navigationView;
    private View navHeader;
    private View navSessionList;
    private View navVideoList;
    private View navInfo;
    private View navPrivacyPolicy;
    private View navLogout;
    ImageButton ibLogout, ibSessionList;
    private Toolbar toolbar;
    private DataHelper dataHelper;
    RecyclerView rvVideoList;
    private LinearLayoutManager layoutManager;
    VideoAdapter adapter;
    /**
     * Rows of the current session in display order. setVideoList replaces it on every rebuild and
     * setPercentageToList scans it, so its positions always match the adapter's.
     */
    ArrayList<Video> vidArr;
    FloatingActionButton fabUploadAll;
    private FirebaseAnalyticsManager mFirebaseManager;
    /**
     * Assigned only in onServiceConnected; the poll reads it only after checking
     * isServiceConnected.
     */
    private UploadService mBoundService;
    /**
     * Gates the poll so the service is used only after a bind succeeded. Android calls
     * onServiceDisconnected only when the service's process is lost, not on unbindService, so
     * onStop does not clear this flag.
     */
    private boolean isServiceConnected = false;
    /**
     * Cleared by the first connectivity broadcast; every broadcast after that shows a toast and
     * may re-queue the uploading row.
     */
    private boolean networkFlag = true;

    /**
     * Fires on every connect and reconnect of the shared socket, so the device rejoins the room
     * each time the connection comes back, including after onPause disconnected it and onResume
     * reconnected.
     */
    private Emitter.Listener onConnect = new Emitter.Listener() {

        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Status "1" and mic flag "0" are fixed for every automatic join. The session
                    // id is read from preferences at send time, so a session stored later is the
                    // one joined.
                    sendJoinToRoom("1", "Example User has joined the room", "BuiltIn Mic", "0");
                }
            });
        }
    };

    /**
     * Order matters: init must run first because it creates pref and the labels that the extras
     * branch writes to, and mFirebaseManager must exist before performClick, since the join path
     * logs analytics events.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_session);
        init();
        mSocket = ((BaseApplication) getApplication()).getSocket();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Stays registered for the whole life of the activity and is removed in onDestroy, unlike
        // the upload receiver, which lives only between onResume and onPause.
        registerReceiver(networkAvailableReceiver, filter);

        mFirebaseManager = new FirebaseAnalyticsManager(this);
        mFirebaseManager.sendEvent(FirebaseAnalyticsManager.AnalyticsType.viewAppear, FirebaseAnalyticsManager.AnalyticsEventName.initialView, "View initialize", LauncherActivity.class.getSimpleName());
        Intent iVal = getIntent();
        String sessionID = iVal.getStringExtra("FROM_SESSION_ITEM_JOIN");
        String sessionName = iVal.getStringExtra("FROM_SESSION_LIST_NAME");

        // A session chosen from the list replaces the stored one, and the labels that init filled
        // from the old preferences are refreshed. Without this extra the last stored session stays
        // in use.
        if (sessionID != null) {
            pref.storeStringPreference(this, "SESSION_ID", sessionID);
            pref.storeStringPreference(this, "SESSION_NAME", sessionName);
            tvSession.setText(pref.getStringPreference(this, "SESSION_NAME"));
            tvSessionID.setText(pref.getStringPreference(this, "SESSION_ID"));
        }

        // AUTO_JOIN runs the same path as a tap on Join: spinner, session check, then the
        // recording screen on success.
        boolean autoJoin = iVal.getBooleanExtra("AUTO_JOIN", false);
        if (autoJoin) {
            System.out.println("@########  AUTO_JOIN " + iVal.getBooleanExtra("AUTO_JOIN", false));
            btnJoin.performClick();
        }


    }


    /**
     * Builds the join payload from the stored session id and this device's identity string (a
     * fixed prefix plus the device serial) and emits it. Any exception is only printed, and in
     * that case no join is sent.
     */
    private void sendJoinToRoom(String status, String msg, String sound_route, String disable_mic) {

        try {
            JSONObject jObj = new JSONObject();

            jObj.put("SessionID", pref.getStringPreference(SessionActivity.this, "SESSION_ID"));
            jObj.put("status", status);
            jObj.put("message", msg);
            jObj.put("sound_route", sound_route);
            jObj.put("disable_mic", disable_mic);
            jObj.put("identity", "ios_" + BaseApplication.getDeviceSerial());
            mSocket.emit(Constants.SOCKET_EVENT_JOIN_TO_ROOM, jObj);
            mFirebaseManager.sendEvent(FirebaseAnalyticsManager.AnalyticsType.socketEmit, FirebaseAnalyticsManager.AnalyticsEventName.askToJoin, "sendJoinToRoom", LauncherActivity.class.getSimpleName());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * On Yes the row is only marked FileDeleted. The file stays on disk and the row stays in the
     * table. The server is told through the end-status event with isdeleted "1", and
     * checkForDeletedFile re-sends that event on each resume while the row keeps this status.
     */
    public void confirmDeleteDialog(final String VideoID) {
        ColorDialog dialog = new ColorDialog(SessionActivity.this);
        dialog.setColor(getResources().getColor(R.color.red));
        dialog.setTitle("Delete");
        dialog.setContentText("Are you sure you want to delete this Video?");
        dialog.setAnimationEnable(true);
        dialog.setPositiveListener("Yes", new ColorDialog.OnPositiveListener() {
            @Override
            public void onClick(ColorDialog dialog) {
                dialog.dismiss();
                updateVideoInDB("FileDeleted", VideoID);
                sendVideoDeleteStatus(VideoID);


            }
        }).setNegativeListener("Cancel", new ColorDialog.OnNegativeListener() {
            @Override
            public void onClick(ColorDialog dialog) {
                dialog.dismiss();
            }
        }).show();
    }


    /**
     * Marks the video for upload and tells the server the upload is starting. The transfer begins
     * only when the next poll finds this row in FileUploadStatusShouldUpload. Here the payload
     * uses the video's own session id rather than the stored one.
     */
    public void singleVideoUpload(Video vid) {
        mFirebaseManager.sendEvent(FirebaseAnalyticsManager.AnalyticsType.buttonAction, FirebaseAnalyticsManager.AnalyticsEventName.uploadVideo, "Upload Video", LauncherActivity.class.getSimpleName());
        updateVideoInDB("FileUploadStatusShouldUpload", vid.getVideoid());


        JSONObject obj = new JSONObject();
        try {
            obj.put("SessionID", vid.getSessionid());
            // The stat "1" / status "3" pair matches the other start-upload acknowledgements in
            // this class.
            obj.put("stat", "1");
            obj.put("status", "3");
            obj.put("videoid", vid.getVideoid());
            obj.put("identity", "ios_" + BaseApplication.getDeviceSerial());
            mSocket.emit(Constants.SOCKET_EVENT_ACK_START_UPLOAD, obj);
            mFirebaseManager.sendEvent(FirebaseAnalyticsManager.AnalyticsType.socketEmit, FirebaseAnalyticsManager.AnalyticsEventName.uploadVideo, "Upload Video", LauncherActivity.class.getSimpleName());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Passes the file path to the player screen under VIDEO_PATH_TO_PLAY; the path is not checked
     * here.
     */
    public void playVideo(String videoPath) {
        mFirebaseManager.sendEvent(FirebaseAnalyticsManager.AnalyticsType.buttonAction, FirebaseAnalyticsManager.AnalyticsEventName.deleteVideo, "playVideo", LauncherActivity.class.getSimpleName());
        Intent iVideoPlayer = new Intent(SessionActivity.this, VideoPlayerActivity.class);
        iVideoPlayer.putExtra("VIDEO_PATH_TO_PLAY", videoPath);
        startActivity(iVideoPlayer);
    }

    /**
     * Creates the helpers, fonts and views and wires the clicks. It must run after setContentView,
     * because before that every findViewById here returns null.
     */
    private void init() {
        pref = new Preferences(this);
        dialogView = new DialogView(this);
        mQueue = Volley.newRequestQueue(this);
        dataHelper = DataHelper.getDataHelper(this);
        // Both fonts load from the app's assets; createFromAsset throws if an asset is missing,
        // which would end onCreate.
        Typeface face = Typeface.createFromAsset(getAssets(), "Poppins-SemiBold.ttf");
        Typeface face1 = Typeface.createFromAsset(getAssets(), "Poppins-Medium.ttf");
        rvVideoList = findViewById(R.id.rvVideoList);
        // The RecyclerView's own bounds don't change when rows change, which lets it skip relayout
        // of itself on item updates.
        rvVideoList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rvVideoList.setLayoutManager(layoutManager);
        fabUploadAll = findViewById(R.id.fabUploadAll);
        fabUploadAll.setOnClickListener(this);
        tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setTypeface(face);
        tvSession = findViewById(R.id.tvSession);
        tvSession.setTypeface(face1);
        // Shows the stored session before onCreate applies any session passed in the intent.
        tvSession.setText(pref.getStringPreference(SessionActivity.this, "SESSION_NAME"));
        tvSessionID = findViewById(R.id.tvSessionID);
        tvSessionID.setTypeface(face1);
        tvSessionID.setText(pref.getStringPreference(SessionActivity.this, "SESSION_ID"));
        btnJoin = findViewById(R.id.btnJoin);
        btnJoin.setOnClickListener(this);
        tvSessionID.setTypeface(face1);


        toolbar = findViewById(R.id.toolbar_tabs);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        drawer = findViewById(R.id.drawer_layout);
        // Ties the drawer to the toolbar's navigation icon; syncState sets the icon to match
        // whether the drawer is open now.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(SessionActivity.this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();


        navigationView = findViewById(R.id.nav_view);
        // The drawer entries are views inside header 0 rather than menu items, so each one gets
        // its own click listener below.
        navHeader = navigationView.getHeaderView(0);


        // This header entry opens the session list.
        navSessionList = navHeader.findViewById(R.id.txt_nav_close);
        navVideoList = navHeader.findViewById(R.id.txt_video_list);
        navInfo = navHeader.findViewById(R.id.txt_nav_info);
        navPrivacyPolicy = navHeader.findViewById(R.id.txt_nav_privacy);
        navLogout = navHeader.findViewById(R.id.txt_nav_logout);

        navSessionList.setOnClickListener(v -> navigateToSessionList());
        navVideoList.setOnClickListener(v -> navigateToVideoList());
        navInfo.setOnClickListener(view -> navigateToInfoPage());
        navPrivacyPolicy.setOnClickListener(v -> navigateToPrivacyPolicy());
        // Logout asks for confirmation first; the server call runs only on Yes.
        navLogout.setOnClickListener(v -> confirmExitDialog());
    }

    /**
     * The service is both started and bound. Starting keeps it alive when onStop unbinds, and
     * binding gives the poll a direct reference. A failure here is only printed, which leaves
     * isServiceConnected false and the poll idle.
     */
    @Override
    protected void onStart() {
        super.onStart();
        try {
            Intent serviceIntent = new Intent(this, UploadService.class);
            startService(serviceIntent);
            bindService(serviceIntent, mServiceConnection, BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pairs with the bind in onStart; the started service keeps running after this.
     */
    @Override
    protected void onStop() {
        super.onStop();
        unbindService(mServiceConnection);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listeners are attached before connect() so the connect event reaches onConnect. onPause
        // detaches the room listeners and disconnects.
        // The connect listener stays on while this screen is paused, so the screens opened from
        // here join the room on their connect too. It is held once, not once per resume, and
        // removed at destroy.
        mSocket.off(Socket.EVENT_CONNECT, onConnect);
        // Re-added after the off above, so repeated resumes never stack a second copy of the
        // connect listener.
        mSocket.on(Socket.EVENT_CONNECT, onConnect);
        mSocket.on(Constants.SOCKET_EVENT_ACK_VIDEO_UPLOAD, onVideoUploadedAck);
        mSocket.on(Constants.SOCKET_EVENT_START_UPLOAD, onVideoStartUploaded);
        mSocket.on(Constants.SOCKET_EVENT_DELETE_VIDEO, onVideoDelete);
        mSocket.on(Constants.SOCKET_EVENT_CANCEL_UPLOAD_VIDEO, onVideoCancelUpload);
        mSocket.on(Constants.SOCKET_EVENT_UPLOAD_ALL_VIDEO, onVideoUploadAll);
        mSocket.on(Constants.SOCKET_EVENT_ACK_RECORD_COMPLETE, onAckRecordComplete);
        mSocket.on(Constants.SOCKET_ACK_EVENT_RESTORE_RECORD, onAckRestoreRecord);
        mSocket.on(Constants.SOCKET_EVENT_SET_AUTO_JOIN, onAckAutoJoin);
        // Emits made before the connection opens are buffered by the socket client and sent once
        // it connects, so the catch-up passes below can run right away.
        mSocket.connect();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_PROGRESS_BROADCAST");
        intentFilter.addAction("ACTION_PROGRESS_COMPLETED");
        intentFilter.addAction("ACTION_PROGRESS_ERROR");
        // Upload broadcasts are handled only between here and onPause. Progress sent while paused
        // is lost, and the list is rebuilt from the database on the next resume.
        LocalBroadcastManager.getInstance(this).registerReceiver(UploadUpdate, intentFilter);
        // Rebuilding the list also re-sends the end status of every row in
        // FileUploadStatusUploadingDone.
        setVideoList();
        // Three catch-up passes follow, one per leftover status: deleted rows, recordings still
        // waiting for acknowledgement, and interrupted recordings.
        checkForDeletedFile();
        checkForRecordedFile();
        checkForInterruptedFile();
        // The first poll runs 5 s after resume, replacing the chain that an earlier resume started.
        timeHandler.removeCallbacks(checkTimeThread);
        timeHandler.postDelayed(checkTimeThread, 5000);
    }

    /**
     * Upload-all only changes statuses, and the poll does the transfers. Join shows a spinner that
     * the session check's response handler or error handler dismisses.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fabUploadAll:
                mFirebaseManager.sendEvent(FirebaseAnalyticsManager.AnalyticsType.buttonAction, FirebaseAnalyticsManager.AnalyticsEventName.uploadAllVideo, "uploadAllVideo", LauncherActivity.class.getSimpleName());
                // Moves every ACKDone or ACKNotDone row, in any session, to ShouldUpload, then
                // rebuilds the list.
                updateAllVideoInDB("FileUploadStatusShouldUpload");
                break;
            case R.id.btnJoin:
                dialogView.showCustomSpinProgress(SessionActivity.this);
                volleyCheckSessionTask();
                mFirebaseManager.sendEvent(FirebaseAnalyticsManager.AnalyticsType.buttonAction, FirebaseAnalyticsManager.AnalyticsEventName.askToJoin, "asktoJoin", LauncherActivity.class.getSimpleName());

                break;
        }
    }

    /**
     * One step of the upload queue. It takes one row in FileUploadStatusShouldUpload from any
     * session, marks it FileUploadStatusUploading so later polls pass it over, tells the server
     * the upload has started, and hands path, session, video id and identity to the bound service.
     * With nothing queued it returns at once.
     */
    private void checkFileToBeUploaded() {
        Video vid = getShouldUploadVideo();

        if (vid == null) {
            return;
        }

        // The status changes before the service is called. An error broadcast from the service
        // moves the row back in UploadUpdate, and a network loss moves it back in
        // networkAvailableReceiver.
        updateVideoInDB("FileUploadStatusUploading", vid.getVideoid());

        JSONObject obj = new JSONObject();
        try {
            obj.put("SessionID", vid.getSessionid());
            obj.put("stat", "1");
            obj.put("status", "3");
            obj.put("videoid", vid.getVideoid());
            obj.put("identity", "ios_" + BaseApplication.getDeviceSerial());
            mSocket.emit(Constants.SOCKET_EVENT_ACK_START_UPLOAD, obj);
            mFirebaseManager.sendEvent(FirebaseAnalyticsManager.AnalyticsType.socketEmit, FirebaseAnalyticsManager.AnalyticsEventName.uploadVideo, "Upload Video from upload queue", LauncherActivity.class.getSimpleName());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //---------------------------- Upload Video -------------------------------
        mBoundService.upload(vid.getVideopath(), vid.getSessionid(), vid.getVideoid(), "ios_" + BaseApplication.getDeviceSerial());
        //-------------------------------------------------------------------------
    }

    Runnable checkTimeThread = new Runnable() {
        @Override
        public void run() {
            // The runnable re-posts itself before doing any work, so polling continues every 5 s
            // until onDestroy removes the callbacks. Each onResume posts it again in place of the
            // pending one.
            timeHandler.postDelayed(checkTimeThread, 5000);

            // Three gates: the service is bound, the shared flag shows no original upload running,
            // and the device is online. If any gate fails, this tick does nothing and the next one
            // tries again 5 s later.
            if (isServiceConnected) {
                if (!GlobalVariable.isOriginalVideoUploading) {
                    if (NetworkUtil.isNetworkConnected(SessionActivity.this)) {
                        checkFileToBeUploaded();
                    }
                }

            }
        }
    };

    /**
     * Android delivers these callbacks on the main thread, the same thread the poll runs on, so
     * the flag and the reference are never read halfway through an update.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            System.out.println("@@@@@@@@@@@@@@@@@ onServiceDisconnected @@@@@@@@@@@@@@@@@");
            isServiceConnected = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            System.out.println("@@@@@@@@@@@@@@@@@ onServiceConnected @@@@@@@@@@@@@@@@@");
            // The cast holds only when the service runs in this process and its onBind returns
            // UploadService.MyBinder.
            UploadService.MyBinder binder = (UploadService.MyBinder) service;
            mBoundService = binder.getService();
            isServiceConnected = true;
        }
    };

    // ------------------ Broadcast receiver for updating upload UI ----------------------
    private BroadcastReceiver UploadUpdate = new BroadcastReceiver() {
        // Receives the upload service's local broadcasts on the main thread. Each action is keyed
        // by the video id in its extras and turns into socket reports, list updates or status
        // changes.
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "ACTION_PROGRESS_BROADCAST":
                    long totalBytesToBeUploaded = intent.getLongExtra("totalBytesToBeUploaded", 0);
                    long bytesUploaded = intent.getLongExtra("bytesUploaded", 0);
                    String vid = intent.getStringExtra("videoid");

                    // Multiplying before dividing keeps whole-percent precision in long
                    // arithmetic. For example, 512 of 2048 bytes gives 51200 / 2048 = 25, whereas
                    // 512 / 2048 would already be 0. The result is truncated, so 2047 of 2048
                    // reports 99.
                    long percentage = bytesUploaded * 100 / totalBytesToBeUploaded;

                    // Progress is reported and shown only for the original video; progress
                    // broadcasts for any other type are dropped.
                    if (intent.getStringExtra("type").equals("original")) {
                        sendVideoUploadStatus(vid, String.valueOf(percentage));
                        setPercentageToList(vid, String.valueOf(percentage));
                    }
                    break;
                case "ACTION_PROGRESS_COMPLETED":

                    // An original upload is reported with path, size and corrupt flag "0". Any
                    // other type is treated as the preview and reported through its own event with
                    // name, size and path.
                    if (intent.getStringExtra("type").equals("original")) {
                        String videoID = intent.getStringExtra("videoid");
                        String path = intent.getStringExtra("file_path");
                        String filesize = intent.getStringExtra("file_size");

                        // No status changes here; onVideoUploadedAck deletes the file and the row
                        // once the server confirms.
                        sendVideoEndStatus(videoID, path, filesize, "0");

                    } else {
                        String fileName = intent.getStringExtra("file_name");
                        String path = intent.getStringExtra("file_path");
                        String filesize = intent.getStringExtra("file_size");

                        sendPreviewVideoEndStatus(fileName, filesize, path);

                    }
                    break;
                case "ACTION_PROGRESS_ERROR":
                    // If the device is still online, the row returns to ACKDone and is not retried
                    // until an upload is requested again. If it is offline, the row is re-queued
                    // as ShouldUpload, and the poll, which waits for a connection, retries it.
                    String videoid = intent.getStringExtra("videoid");
                    if (NetworkUtil.isNetworkConnected(SessionActivity.this)) {
                        updateVideoInDB("FileUploadStatusRecordingACKDone", videoid);
                    } else {
                        updateVideoInDB("FileUploadStatusShouldUpload", videoid);
                    }

                    break;
            }
        }
    };
    //------------------------------------------------------------------------------------

    //--------------------------------- Socket Listeners-------------------------------------------------
    private Emitter.Listener onVideoUploadedAck = new Emitter.Listener() {
        // The socket client calls listeners off the main thread, so each handler posts its work to
        // the UI thread; every database change here rebuilds the RecyclerView adapter.
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The first pass only filters: the event is ignored unless identityArr
                        // contains this device's identity, and a payload that fails to parse is
                        // dropped.
                        JSONObject getval = new JSONObject(args[0].toString());
                        JSONArray arr = getval.optJSONArray("identityArr");
                        if (!userexists(arr, "ios_" + BaseApplication.getDeviceSerial())) {
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }

                    JSONObject obj = null;
                    try {
                        obj = new JSONObject(args[0].toString());

                        // The server has the upload, so the local copy is removed: first the file,
                        // then the row, which also rebuilds the list.
                        Video video = getVideo(obj.optString("videoid"));

                        if (video == null) {
                            return;
                        }

                        File f = new File(video.getVideopath());

                        if (f != null && f.exists()) {
                            f.delete();
                        }

                        deleteVideoFromDB(obj.optString("videoid"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }
            });
        }
    };
    /**
     * The server asks for an upload. The device acknowledges at once and queues the row as
     * ShouldUpload, and the transfer waits for the poll. Unlike singleVideoUpload, the
     * acknowledgement's session id comes from the event payload.
     */
    private Emitter.Listener onVideoStartUploaded = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject getval = new JSONObject(args[0].toString());
                        JSONArray arr = getval.optJSONArray("identityArr");
                        if (!userexists(arr, "ios_" + BaseApplication.getDeviceSerial())) {
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }

                    JSONObject obj = null;
                    try {
                        obj = new JSONObject(args[0].toString());
                        JSONObject obj2 = new JSONObject();
                        obj2.put("SessionID", obj.optString("SessionID"));
                        obj2.put("stat", "1");
                        obj2.put("status", "3");
                        // optString gives an empty string for a missing videoid, and the update
                        // below then matches no row.
                        obj2.put("videoid", obj.optString("videoid"));
                        obj2.put("identity", "ios_" + BaseApplication.getDeviceSerial());
                        mSocket.emit(Constants.SOCKET_EVENT_ACK_START_UPLOAD, obj2);
                        mFirebaseManager.sendEvent(FirebaseAnalyticsManager.AnalyticsType.socketListen, FirebaseAnalyticsManager.AnalyticsEventName.uploadVideo, "uploadVideo", LauncherActivity.class.getSimpleName());
                        updateVideoInDB("FileUploadStatusShouldUpload", obj.optString("videoid"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };
    /**
     * Server-side delete: acknowledge, then drop the row and the file.
     */
    private Emitter.Listener onVideoDelete = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    try {
                        JSONObject getval = new JSONObject(args[0].toString());
                        JSONArray arr = getval.optJSONArray("identityArr");
                        if (!userexists(arr, "ios_" + BaseApplication.getDeviceSerial())) {
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }

                    JSONObject obj = null;
                    try {
                        obj = new JSONObject(args[0].toString());
                        JSONObject obj2 = new JSONObject();
                        obj2.put("SessionID", obj.optString("SessionID"));
                        obj2.put("videoid", obj.optString("videoid"));
                        obj2.put("stat", "1");
                        obj2.put("identity", "ios_" + BaseApplication.getDeviceSerial());
                        mSocket.emit(Constants.SOCKET_EVENT_ACK_DELETE_VIDEO, obj2);
                        mFirebaseManager.sendEvent(FirebaseAnalyticsManager.AnalyticsType.socketListen, FirebaseAnalyticsManager.AnalyticsEventName.deleteVideo, "delete video", LauncherActivity.class.getSimpleName());
                        // The row is read before deleteVideoFromDB, because the file path comes
                        // from the row that is about to be removed.
                        Video video = getVideo(obj.optString("videoid"));
                        deleteVideoFromDB(obj.optString("videoid"));
                        File f = new File(video.getVideopath());
                        if (f.exists()) {
                            f.delete();
                            mFirebaseManager.sendEvent(FirebaseAnalyticsManager.AnalyticsType.action, FirebaseAnalyticsManager.AnalyticsEventName.deleteVideo, "delete video from file system", LauncherActivity.class.getSimpleName());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        }
    };
    /**
     * The cancel is acknowledged with status "2" instead of the "3" used for starts. The transfer
     * is stopped only when the cancelled id is the row currently marked uploading, and the row is
     * then returned to ACKDone so the poll won't pick it up again.
     */
    private Emitter.Listener onVideoCancelUpload = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject getval = new JSONObject(args[0].toString());
                        JSONArray arr = getval.optJSONArray("identityArr");
                        if (!userexists(arr, "ios_" + BaseApplication.getDeviceSerial())) {
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }

                    JSONObject obj = null;
                    try {
                        obj = new JSONObject(args[0].toString());
                        JSONObject obj2 = new JSONObject();
                        obj2.put("SessionID", obj.optString("SessionID"));
                        obj2.put("videoid", obj.optString("videoid"));
                        obj2.put("stat", "1");
                        obj2.put("status", "2");
                        obj2.put("identity", "ios_" + BaseApplication.getDeviceSerial());
                        mSocket.emit(Constants.SOCKET_EVENT_ACK_CANCEL_UPLOAD_VIDEO, obj2);
                        mFirebaseManager.sendEvent(FirebaseAnalyticsManager.AnalyticsType.socketListen, FirebaseAnalyticsManager.AnalyticsEventName.deleteVideo, "delete video cancel socket", LauncherActivity.class.getSimpleName());

                        Video vid = getCurrentlyUploadingVideo();
                        // The id comparison ignores case. A cancel for a video that is only queued
                        // skips the broadcast, and only its status is reset.
                        if (vid != null && obj.optString("videoid").equalsIgnoreCase(vid.getVideoid())) {
                            // The stop request goes out as a local broadcast that carries the
                            // video id.
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("ACTION_CANCEL_UPLOAD").putExtra("videoid", obj.optString("videoid")));
                        }

                        updateVideoInDB("FileUploadStatusRecordingACKDone", obj.optString("videoid"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };
    /**
     * The server asks for every pending video to upload; the device acknowledges and queues them
     * all.
     */
    private Emitter.Listener onVideoUploadAll = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject getval = new JSONObject(args[0].toString());
                        JSONArray arr = getval.optJSONArray("identityArr");
                        if (!userexists(arr, "ios_" + BaseApplication.getDeviceSerial())) {
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }

                    JSONObject obj = null;
                    try {
                        obj = new JSONObject(args[0].toString());
                        JSONObject obj2 = new JSONObject();
                        obj2.put("SessionID", obj.optString("SessionID"));
                        obj2.put("stat", "1");
                        obj2.put("identity", "ios_" + BaseApplication.getDeviceSerial());
                        mSocket.emit(Constants.SOCKET_EVENT_ACK_UPLOAD_ALL_VIDEO, obj2);
                        mFirebaseManager.sendEvent(FirebaseAnalyticsManager.AnalyticsType.socketListen, FirebaseAnalyticsManager.AnalyticsEventName.uploadAllVideo, "upload all video video", LauncherActivity.class.getSimpleName());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Runs even when building or emitting the acknowledgement failed, since it
                    // sits outside that try block. Every ACKDone or ACKNotDone row in any session
                    // becomes ShouldUpload.
                    updateAllVideoInDB("FileUploadStatusShouldUpload");
                }
            });
        }
    };
    /**
     * The server has acknowledged a recording, so its row moves to ACKDone, from which upload-all
     * can later queue it.
     */
    private Emitter.Listener onAckRecordComplete = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject getval = new JSONObject(args[0].toString());
                        JSONArray arr = getval.optJSONArray("identityArr");
                        if (!userexists(arr, "ios_" + BaseApplication.getDeviceSerial())) {
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }


                    JSONObject obj = null;
                    try {
                        obj = new JSONObject(args[0].toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    updateVideoInDB("FileUploadStatusRecordingACKDone", obj.optString("videoid"));
                }
            });
        }
    };

    /**
     * Answers the restore requests sent by checkForInterruptedFile. Stat "0" discards the
     * recording, both file and row; stat "1" keeps it as ACKDone. Any other stat leaves the row
     * Interrupted, so it is asked about again on the next resume.
     */
    private Emitter.Listener onAckRestoreRecord = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    try {
                        JSONObject getval = new JSONObject(args[0].toString());
                        JSONArray arr = getval.optJSONArray("identityArr");
                        if (!userexists(arr, "ios_" + BaseApplication.getDeviceSerial())) {
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }

                    JSONObject obj = null;
                    try {
                        obj = new JSONObject(args[0].toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (obj.optString("stat").equalsIgnoreCase("0")) {
                        Video video = getVideo(obj.optString("videoid"));
                        // A row deleted before this answer came (a repeated answer) has no path.
                        File f = video.getVideopath() == null ? null : new File(video.getVideopath());
                        if (f != null && f.exists()) {
                            f.delete();
                        }
                        deleteVideoFromDB(obj.optString("videoid"));
                    } else if (obj.optString("stat").equalsIgnoreCase("1")) {
                        updateVideoInDB("FileUploadStatusRecordingACKDone", obj.optString("videoid"));
                    }
                }
            });
        }
    };

    /**
     * Server-triggered join: acknowledge, then open the recording screen without the session check
     * that the Join button performs.
     */
    private Emitter.Listener onAckAutoJoin = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String data = args[0].toString();
                        mFirebaseManager.sendEvent(FirebaseAnalyticsManager.AnalyticsType.socketListen, FirebaseAnalyticsManager.AnalyticsEventName.askToJoin, "ask to Join socket listen", LauncherActivity.class.getSimpleName());
                        JSONObject getval = new JSONObject(data);
                        JSONArray arr = getval.optJSONArray("identityArr");
                        if (!userexists(arr, "ios_" + BaseApplication.getDeviceSerial())) {
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }

                    JSONObject obj = null;
                    try {
                        obj = new JSONObject(args[0].toString());


                        JSONObject obj2 = new JSONObject();
                        obj2.put("SessionID", obj.optString("SessionID"));
                        obj2.put("stat", "1");
                        obj2.put("identity", "ios_" + BaseApplication.getDeviceSerial());
                        mSocket.emit(Constants.SOCKET_EVENT_ACK_AUTO_JOIN, obj2);
                        mFirebaseManager.sendEvent(FirebaseAnalyticsManager.AnalyticsType.socketEmit, FirebaseAnalyticsManager.AnalyticsEventName.askToJoin, "ask to Join socket emit", LauncherActivity.class.getSimpleName());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    String manufacturer = Build.MANUFACTURER;
                    // Same hardware test as a successful manual join. The shared flag is set only
                    // for a FULL or LEVEL_3 first camera on the matching manufacturer, and nothing
                    // in this class clears it.
                    if (isSupportFullHardware() && manufacturer.equalsIgnoreCase("samsung")) {
                        GlobalVariable.isSamsungSDKUsable = true;
                    }
                    Intent iVideo = new Intent(SessionActivity.this, VideoActivity.class);
                    startActivity(iVideo);
                }
            });
        }
    };

    //-------------------------------------------------------------------------------------------------------

    private BroadcastReceiver networkAvailableReceiver = new BroadcastReceiver() {
        // Connectivity changes after the first broadcast show a toast, and a loss also re-queues
        // the row being uploaded.
        @Override
        public void onReceive(Context context, Intent intent) {
            // The first broadcast arrives on registration and is ignored
            if (networkFlag) {
                networkFlag = false;
            } else {
                if (NetworkUtil.isNetworkConnected(SessionActivity.this)) {
                    Toast.makeText(context, "Connected", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, "Disconnected", Toast.LENGTH_SHORT).show();

                    // Losing the network while a row is Uploading puts it back to ShouldUpload, so
                    // the poll restarts that upload once a connection returns. The service itself
                    // is not told anything here.
                    Video video = getCurrentlyUploadingVideo();

                    if (video != null) {
                        updateVideoInDB("FileUploadStatusShouldUpload", video.getVideoid());
                    }
                }
            }


        }
    };

    /**
     * Closes the drawer if it is open, then asks before logging out; logout does not check for
     * pending uploads.
     */
    private void confirmExitDialog() {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }

        ColorDialog dialog = new ColorDialog(SessionActivity.this);
        dialog.setColor(getResources().getColor(R.color.red));
        dialog.setTitle("Exit");
        dialog.setContentText("Are you sure you want to logout?");
        dialog.setAnimationEnable(true);
        dialog.setPositiveListener("Yes", dialog1 -> {
            dialog1.dismiss();
            volleyLogoutTask();
        }).setNegativeListener("No", dialog1 -> dialog1.dismiss())
                .show();
    }


    /**
     * Single-button error dialog about pending videos; Ok only dismisses it.
     */
    private void commonDialog2() {
        ColorDialog dialog = new ColorDialog(SessionActivity.this);
        dialog.setColor(getResources().getColor(R.color.red));
        dialog.setTitle("Error");
        dialog.setContentText("You have pending videos(s). Please upload them first before logout.");
        dialog.setAnimationEnable(true);
        dialog.setPositiveListener("Ok", new ColorDialog.OnPositiveListener() {
            @Override
            public void onClick(ColorDialog dialog) {
                dialog.dismiss();
            }
        }).show();
    }


    /**
     * Each drawer entry closes the drawer before starting its screen and leaves this activity on
     * the back stack.
     */
    private void navigateToSessionList() {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
        Intent iSessionList = new Intent(SessionActivity.this, SessionListActivity.class);
        startActivity(iSessionList);
    }

    private void navigateToVideoList() {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
        Intent iVideoList = new Intent(SessionActivity.this, VideoListActivity.class);
        // SINGLE_TOP reuses the video list if it is already at the top of the task instead of
        // stacking a second copy.
        iVideoList.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(iVideoList);
    }

    private void navigateToInfoPage() {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
        Intent iInfo = new Intent(this, InfoActivity.class);
        startActivity(iInfo);
    }

    private void navigateToPrivacyPolicy() {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
        Intent iPrivacyPolicy = new Intent(SessionActivity.this, PrivacyPolicyActivity.class);
        startActivity(iPrivacyPolicy);
    }

    /**
     * Posts the stored session id to the check-session endpoint. Status "1" opens the recording
     * screen; any other status or an unparsable body shows an error dialog.
     */
    private void volleyCheckSessionTask() {
        mFirebaseManager.sendEvent(FirebaseAnalyticsManager.AnalyticsType.api, FirebaseAnalyticsManager.AnalyticsEventName.askToJoin, "askToJoin", LauncherActivity.class.getSimpleName());
        StringRequest checkSessionRequest = new StringRequest(Request.Method.POST, Constants.URL_CHECK_SESSION, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {


                // A response can arrive after the activity is destroyed; returning here keeps
                // dialogs off a window that no longer exists.
                if (SessionActivity.this.isDestroyed()) {
                    return;
                }
                dialogView.dismissCustomSpinProgress();
                try {
                    JSONObject jObj = new JSONObject(response);

                    String status = jObj.optString("status");
                    if (status.equals("1")) {

                        // Volley already delivers on the main thread, so this only defers the
                        // start to a later message on the same looper.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String manufacturer = Build.MANUFACTURER;
                                if (isSupportFullHardware() && manufacturer.equalsIgnoreCase("samsung")) {
                                    GlobalVariable.isSamsungSDKUsable = true;
                                }
                                Intent iVideo = new Intent(SessionActivity.this, VideoActivity.class);
                                startActivity(iVideo);
                            }
                        });


                    } else {
                        dialogView.showErrorPrompDialog(SessionActivity.this, "Error", "This session is invalid or closed");
                    }

                } catch (JSONException e) {
                    Log.e("Error", "Error");
                    dialogView.showErrorPrompDialog(SessionActivity.this, "Error", "Something went wrong. Please try again later.");
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                dialogView.dismissCustomSpinProgress();
                // Only NoConnectionError gets the connectivity message; timeouts and server errors
                // get the generic one.
                if (error instanceof NoConnectionError) {
                    dialogView.showErrorPrompDialog(SessionActivity.this, "Error", "Network error. Please check your internet connection.");
                } else {
                    dialogView.showErrorPrompDialog(SessionActivity.this, "Error", "Something went wrong. Please try again later.");
                }
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();

                params.put("session_id", pref.getStringPreference(SessionActivity.this, "SESSION_ID"));

                Log.e(TAG, params.toString());
                return params;
            }
        };

        checkSessionRequest.setShouldCache(false);
        checkSessionRequest.setTag(TAG);
        // 2500 ms timeout, 0 retries and backoff multiplier 1 give a single attempt.
        checkSessionRequest.setRetryPolicy(new DefaultRetryPolicy(2500, 0, 1f));
        mQueue.add(checkSessionRequest);
    }

    /**
     * Posts session id and device identity to the logout endpoint. On status "1" the logged-in
     * flag is cleared, the OTP screen opens and this activity finishes; anything else shows an
     * error and stays here.
     */
    private void volleyLogoutTask() {
        mFirebaseManager.sendEvent(FirebaseAnalyticsManager.AnalyticsType.api, FirebaseAnalyticsManager.AnalyticsEventName.logout, "logout", LauncherActivity.class.getSimpleName());
        dialogView.showCustomSpinProgress(SessionActivity.this);
        StringRequest logoutRequest = new StringRequest(Request.Method.POST, Constants.URL_LOGOUT, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                if (SessionActivity.this.isDestroyed()) {
                    return;
                }
                dialogView.dismissCustomSpinProgress();
                try {
                    JSONObject jObj = new JSONObject(response);

                    String status = jObj.optString("status");
                    if (status.equals("1")) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pref.storeBooleanPreference(SessionActivity.this,
                                        "IS_LOGGED", false);
                                mFirebaseManager.sendEvent(FirebaseAnalyticsManager.AnalyticsType.action, FirebaseAnalyticsManager.AnalyticsEventName.logout, "logout action", LauncherActivity.class.getSimpleName());

                                Intent iOTP = new Intent(SessionActivity.this, OtpActivity.class);
                                startActivity(iOTP);
                                finish();
                            }
                        });
                    } else {
                        dialogView.showErrorPrompDialog(SessionActivity.this, "Error", "Error logging out");
                    }

                } catch (JSONException e) {
                    Log.e("Error", "Error");
                    dialogView.showErrorPrompDialog(SessionActivity.this, "Error", "Error logging out");
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                dialogView.dismissCustomSpinProgress();
                dialogView.showErrorPrompDialog(SessionActivity.this, "Error", "Something went wrong. Please try again later.");
                // networkResponse is null for failures with no HTTP reply, and String.valueOf then
                // logs the text "null".
                mFirebaseManager.sendEvent(FirebaseAnalyticsManager.AnalyticsType.api, FirebaseAnalyticsManager.AnalyticsEventName.networkError, String.valueOf(error.networkResponse), LauncherActivity.class.getSimpleName());
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();

                params.put("session_id", pref.getStringPreference(SessionActivity.this, "SESSION_ID"));
                params.put("identity", "ios_" + BaseApplication.getDeviceSerial());

                Log.e(TAG, params.toString());
                return params;
            }
        };

        logoutRequest.setShouldCache(false);
        logoutRequest.setTag(TAG);
        logoutRequest.setRetryPolicy(new DefaultRetryPolicy(2500, 0, 1f));
        mQueue.add(logoutRequest);
    }

    /**
     * Tests only the first camera id. It returns true for FULL or LEVEL_3 hardware and also when
     * no characteristics come back. It returns false for lower levels and for any exception, such
     * as an empty id list making cameraIds[0] throw.
     */
    public boolean isSupportFullHardware() {
        try {
            CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
            String[] cameraIds = manager.getCameraIdList();
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraIds[0]);

            if (characteristics == null) {
                return true;
            }

            // The level is a boxed Integer; unboxing an absent value throws, and the catch turns
            // that into false.
            int deviceLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
            return deviceLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL || deviceLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Removes the eight room listeners added in onResume but keeps the connect listener, then
     * disconnects the shared socket; onResume reconnects and adds them back.
     */
    @Override
    protected void onPause() {
        mSocket.off(Constants.SOCKET_EVENT_ACK_VIDEO_UPLOAD, onVideoUploadedAck);
        mSocket.off(Constants.SOCKET_EVENT_START_UPLOAD, onVideoStartUploaded);
        mSocket.off(Constants.SOCKET_EVENT_DELETE_VIDEO, onVideoDelete);
        mSocket.off(Constants.SOCKET_EVENT_CANCEL_UPLOAD_VIDEO, onVideoCancelUpload);
        mSocket.off(Constants.SOCKET_EVENT_UPLOAD_ALL_VIDEO, onVideoUploadAll);
        mSocket.off(Constants.SOCKET_EVENT_ACK_RECORD_COMPLETE, onAckRecordComplete);
        mSocket.off(Constants.SOCKET_ACK_EVENT_RESTORE_RECORD, onAckRestoreRecord);
        mSocket.off(Constants.SOCKET_EVENT_SET_AUTO_JOIN, onAckAutoJoin);

        ((BaseApplication) getApplication()).getSocket().disconnect();
        super.onPause();

        // Pairs with the registration in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(UploadUpdate);
    }

    /**
     * Stops the poll chain, closes any spinner left by a pending request, and drops the two
     * registrations that last for the whole activity.
     */
    @Override
    protected void onDestroy() {
        if (timeHandler != null) {
            timeHandler.removeCallbacks(checkTimeThread);
        }

        if (dialogView != null) {
            dialogView.dismissCustomSpinProgress();
        }

        unregisterReceiver(networkAvailableReceiver);
        mSocket.off(Socket.EVENT_CONNECT, onConnect);
        super.onDestroy();
    }

    /**
     * Rebuilds the list from scratch. It reads the current session's rows newest first (highest
     * _id first), builds a new adapter, and shows the upload-all button only when at least one row
     * exists. It runs after every status change, so each change costs a full query and rebind.
     */
    public void setVideoList() {


        vidArr = new ArrayList<Video>();

        String sessionId = String.valueOf(pref.getStringPreference(SessionActivity.this, "SESSION_ID"));
        Cursor cursor = dataHelper.rawQuery("select * from VIDEOS WHERE sessionid=? ORDER BY _id DESC", new String[]{sessionId});
        if (cursor != null) {
            // On an empty result isAfterLast is already true after moveToFirst, so the loop
            // doesn't run and the list is empty.
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {

                Video video = new Video();
                video.setDatetime(cursor.getString(cursor.getColumnIndex("datetime")));
                video.setEmployeeid(cursor.getString(cursor.getColumnIndex("employeeid")));
                video.setFilename(cursor.getString(cursor.getColumnIndex("filename")));
                video.setSessionid(cursor.getString(cursor.getColumnIndex("sessionid")));
                video.setStatus(cursor.getString(cursor.getColumnIndex("status")));
                video.setVideoid(cursor.getString(cursor.getColumnIndex("videoid")));
                video.setVideolength(cursor.getString(cursor.getColumnIndex("videolength")));
                video.setVideoname(cursor.getString(cursor.getColumnIndex("videoname")));
                video.setVideosize(cursor.getString(cursor.getColumnIndex("videosize")));
                video.setVideopath(cursor.getString(cursor.getColumnIndex("videopath")));

                // Side effect: each row still in UploadingDone has its end status re-sent, with an
                // empty path and the stored videosize, every time the list is rebuilt.
                if (cursor.getString(cursor.getColumnIndex("status")).equals("FileUploadStatusUploadingDone")) {
                    sendVideoEndStatus(cursor.getString(cursor.getColumnIndex("videoid")), "", cursor.getString(cursor.getColumnIndex("videosize")), "0");
                }
                vidArr.add(video);
                cursor.moveToNext();
            }

            cursor.close();

        }

        adapter = new VideoAdapter(this, vidArr);
        rvVideoList.setAdapter(adapter);

        if (vidArr.size() > 0) {
            fabUploadAll.setVisibility(View.VISIBLE);
        } else
            fabUploadAll.setVisibility(View.GONE);

    }

    /**
     * Finds the first row with this video id and refreshes only that item. Ids from another
     * session are not in vidArr and are ignored. The percentage lives only on the in-memory Video,
     * so the next setVideoList drops it.
     */
    private void setPercentageToList(String videoID, String percentage) {

        int len = vidArr.size();

        for (int i = 0; i < len; i++) {
            Video vid = vidArr.get(i);
            if (vid.getVideoid().equals(videoID)) {
                vid.setUploadPercentage(percentage);
                adapter.notifyItemChanged(i);
                break;
            }
        }
    }

    // --------------- Socket Calls---------------------

    private void checkForDeletedFile() {
        // Re-sends the deleted report for every FileDeleted row, in any session, on each resume;
        // the payload carries the stored session id, not the row's own.
        ArrayList<Video> arr = getDeletedVideo();

        if (arr.size() == 0) {
            return;
        }

        for (int i = 0; i < arr.size(); i++) {
            try {
                JSONObject obj = new JSONObject();
                obj.put("SessionID", pref.getStringPreference(SessionActivity.this, "SESSION_ID"));
                obj.put("videoid", arr.get(i).getVideoid());
                obj.put("file_path", "");
                obj.put("file_size", "");
                obj.put("iscorrupted", "");
                obj.put("isdeleted", "1");
                obj.put("identity", "ios_" + BaseApplication.getDeviceSerial());

                mSocket.emit(Constants.SOCKET_EVENT_UPDATE_VIDEO_END_STATUS, obj);
                mFirebaseManager.sendEvent(FirebaseAnalyticsManager.AnalyticsType.socketEmit, FirebaseAnalyticsManager.AnalyticsEventName.checkForDeletedFile, "check For Deleted File", LauncherActivity.class.getSimpleName());
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    private void checkForRecordedFile() {
        // For each row still in FileUploadStatusRecordingACKNotDone, in any session, sends the
        // end-status event with only session id, video id and a size.
        ArrayList<Video> arr = getRecorderVideo();

        if (arr.size() == 0) {
            return;
        }

        for (int i = 0; i < arr.size(); i++) {
            try {
                JSONObject obj = new JSONObject();
                obj.put("SessionID", pref.getStringPreference(SessionActivity.this, "SESSION_ID"));
                obj.put("videoid", arr.get(i).getVideoid());
                // The size is derived from the videolength column, not videosize. A value that
                // isn't a long makes parseLong throw, which skips that row and moves on to the
                // next.
                obj.put("file_size", SupportClass.getFileSize(Long.parseLong(arr.get(i).getVideolength())));

                mSocket.emit(Constants.SOCKET_EVENT_UPDATE_VIDEO_END_STATUS, obj);
                mFirebaseManager.sendEvent(FirebaseAnalyticsManager.AnalyticsType.socketEmit, FirebaseAnalyticsManager.AnalyticsEventName.checkForRecordedFile, "check For Recorded File", LauncherActivity.class.getSimpleName());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void checkForInterruptedFile() {
        // Once per resume, sends a restore request for each Interrupted row with its name and
        // identity; onAckRestoreRecord applies the server's answer.
        ArrayList<Video> arr = getInterruptedVideo();
        if (arr.size() == 0) {
            return;
        }

        for (int i = 0; i < arr.size(); i++) {
            try {
                JSONObject obj = new JSONObject();
                obj.put("SessionID", pref.getStringPreference(SessionActivity.this, "SESSION_ID"));
                obj.put("videoid", arr.get(i).getVideoid());
                obj.put("identity", "ios_" + BaseApplication.getDeviceSerial());
                obj.put("videoname", arr.get(i).getVideoname());

                mSocket.emit(Constants.SOCKET_EVENT_RESTORE_RECORD, obj);
                mFirebaseManager.sendEvent(FirebaseAnalyticsManager.AnalyticsType.socketEmit, FirebaseAnalyticsManager.AnalyticsEventName.checkForInterruptedRecordedFile, "check For Recorded File", LauncherActivity.class.getSimpleName());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called on every progress broadcast for an original upload, so the server receives each
     * truncated percentage as a string, repeated values included.
     */
    private void sendVideoUploadStatus(String videoID, String percentageUpload) {
        try {
            JSONObject jobj = new JSONObject();
            jobj.put("SessionID", pref.getStringPreference(SessionActivity.this, "SESSION_ID"));
            jobj.put("videoid", videoID);
            jobj.put("upload_percentage", percentageUpload);
            jobj.put("identity", "ios_" + BaseApplication.getDeviceSerial());
            System.out.println(" emit ===> " + videoID + " percentage " + percentageUpload);
            mSocket.emit(Constants.SOCKET_EVENT_UPDATE_VIDEO_STATUS, jobj);
            mFirebaseManager.sendEvent(FirebaseAnalyticsManager.AnalyticsType.socketEmit, FirebaseAnalyticsManager.AnalyticsEventName.sendVideoUploadStatus, "send Video Upload Status", LauncherActivity.class.getSimpleName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Success report: isdeleted is "0" here, and iscorrupted comes from the caller, which is "0"
     * at both call sites in this class.
     */
    private void sendVideoEndStatus(String videoID, String path, String file_size, String iscorrupted) {
        try {
            JSONObject jobj = new JSONObject();
            jobj.put("SessionID", pref.getStringPreference(SessionActivity.this, "SESSION_ID"));
            jobj.put("videoid", videoID);
            jobj.put("file_path", path);
            jobj.put("file_size", file_size);
            jobj.put("iscorrupted", iscorrupted);
            jobj.put("isdeleted", "0");
            jobj.put("identity", "ios_" + BaseApplication.getDeviceSerial());

            mSocket.emit(Constants.SOCKET_EVENT_UPDATE_VIDEO_END_STATUS, jobj);
            mFirebaseManager.sendEvent(FirebaseAnalyticsManager.AnalyticsType.socketEmit, FirebaseAnalyticsManager.AnalyticsEventName.sendVideoUploadStatus, "send Video End Status", LauncherActivity.class.getSimpleName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same event as the end status, but with empty path, size and corrupt fields and
     * isdeleted "1"; checkForDeletedFile builds the same payload.
     */
    private void sendVideoDeleteStatus(String videoID) {
        try {
            JSONObject jobj = new JSONObject();
            jobj.put("SessionID", pref.getStringPreference(SessionActivity.this, "SESSION_ID"));
            jobj.put("videoid", videoID);
            jobj.put("file_path", "");
            jobj.put("file_size", "");
            jobj.put("iscorrupted", "");
            jobj.put("isdeleted", "1");
            jobj.put("identity", "ios_" + BaseApplication.getDeviceSerial());

            mSocket.emit(Constants.SOCKET_EVENT_UPDATE_VIDEO_END_STATUS, jobj);
            mFirebaseManager.sendEvent(FirebaseAnalyticsManager.AnalyticsType.socketEmit, FirebaseAnalyticsManager.AnalyticsEventName.sendVideoUploadStatus, "send Video End Status", LauncherActivity.class.getSimpleName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Preview completion is reported by file name instead of video id, under its own event; unlike
     * the other emitters it logs no analytics.
     */
    private void sendPreviewVideoEndStatus(String video_name, String file_size, String path) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("SessionID", pref.getStringPreference(SessionActivity.this, "SESSION_ID"));
            obj.put("VideoName", video_name);
            obj.put("VideoSize", file_size);
            obj.put("Videofilepath", path);
            obj.put("identity", "ios_" + BaseApplication.getDeviceSerial());

            mSocket.emit(Constants.SOCKET_EVENT_SET_PREVIEW_UPLOAD_DONE, obj);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares each entry as a string, exactly and case-sensitively. A missing or empty array
     * means the event is not for this device.
     */
    private boolean userexists(JSONArray identityarr, String user) {
        if (identityarr == null) {
            return false;
        }
        for (int i = 0; i < identityarr.length(); i++) {
            if (user.equals(identityarr.optString(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a Video in every case. With no matching row none of its fields are set here, and
     * with several rows the last one read wins.
     */
    private Video getVideo(String videoID) {
        Cursor cursor = dataHelper.rawQuery("select * from VIDEOS WHERE videoid=?", new String[]{videoID});
        Video video = new Video();

        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                video.setDatetime(cursor.getString(cursor.getColumnIndex("datetime")));
                video.setEmployeeid(cursor.getString(cursor.getColumnIndex("employeeid")));
                video.setFilename(cursor.getString(cursor.getColumnIndex("filename")));
                video.setSessionid(cursor.getString(cursor.getColumnIndex("sessionid")));
                video.setStatus(cursor.getString(cursor.getColumnIndex("status")));
                video.setVideoid(cursor.getString(cursor.getColumnIndex("videoid")));
                video.setVideolength(cursor.getString(cursor.getColumnIndex("videolength")));
                video.setVideoname(cursor.getString(cursor.getColumnIndex("videoname")));
                video.setVideosize(cursor.getString(cursor.getColumnIndex("videosize")));
                video.setVideopath(cursor.getString(cursor.getColumnIndex("videopath")));
                cursor.moveToNext();
            }
            cursor.close();

        }
        return video;
    }

    /**
     * Returns null when nothing is queued; otherwise the last matching row the cursor yields. With
     * no ORDER BY, that order is whatever SQLite returns, and rows from every session are
     * considered.
     */
    private Video getShouldUploadVideo() {
        Video video = null;
        Cursor cursor = dataHelper.rawQuery("select * from VIDEOS WHERE status=?", new String[]{"FileUploadStatusShouldUpload"});

        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                video = new Video();
                video.setDatetime(cursor.getString(cursor.getColumnIndex("datetime")));
                video.setEmployeeid(cursor.getString(cursor.getColumnIndex("employeeid")));
                video.setFilename(cursor.getString(cursor.getColumnIndex("filename")));
                video.setSessionid(cursor.getString(cursor.getColumnIndex("sessionid")));
                video.setStatus(cursor.getString(cursor.getColumnIndex("status")));
                video.setVideoid(cursor.getString(cursor.getColumnIndex("videoid")));
                video.setVideolength(cursor.getString(cursor.getColumnIndex("videolength")));
                video.setVideoname(cursor.getString(cursor.getColumnIndex("videoname")));
                video.setVideosize(cursor.getString(cursor.getColumnIndex("videosize")));
                video.setVideopath(cursor.getString(cursor.getColumnIndex("videopath")));

                cursor.moveToNext();
            }
            cursor.close();

        }
        return video;
    }

    /**
     * All FileDeleted rows across sessions, or an empty list when there are none.
     */
    private ArrayList<Video> getDeletedVideo() {
        ArrayList<Video> arr = new ArrayList<>();


        Cursor cursor = dataHelper.rawQuery("select * from VIDEOS WHERE status=?", new String[]{"FileDeleted"});

        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                Video video = new Video();
                video.setDatetime(cursor.getString(cursor.getColumnIndex("datetime")));
                video.setEmployeeid(cursor.getString(cursor.getColumnIndex("employeeid")));
                video.setFilename(cursor.getString(cursor.getColumnIndex("filename")));
                video.setSessionid(cursor.getString(cursor.getColumnIndex("sessionid")));
                video.setStatus(cursor.getString(cursor.getColumnIndex("status")));
                video.setVideoid(cursor.getString(cursor.getColumnIndex("videoid")));
                video.setVideolength(cursor.getString(cursor.getColumnIndex("videolength")));
                video.setVideoname(cursor.getString(cursor.getColumnIndex("videoname")));
                video.setVideosize(cursor.getString(cursor.getColumnIndex("videosize")));
                video.setVideopath(cursor.getString(cursor.getColumnIndex("videopath")));
                arr.add(video);
                cursor.moveToNext();
            }
            cursor.close();

        }
        return arr;
    }

    /**
     * All rows still waiting for recording acknowledgement, across sessions, or an empty list.
     */
    private ArrayList<Video> getRecorderVideo() {
        ArrayList<Video> arr = new ArrayList<>();


        Cursor cursor = dataHelper.rawQuery("select * from VIDEOS WHERE status=?", new String[]{"FileUploadStatusRecordingACKNotDone"});

        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                Video video = new Video();
                video.setDatetime(cursor.getString(cursor.getColumnIndex("datetime")));
                video.setEmployeeid(cursor.getString(cursor.getColumnIndex("employeeid")));
                video.setFilename(cursor.getString(cursor.getColumnIndex("filename")));
                video.setSessionid(cursor.getString(cursor.getColumnIndex("sessionid")));
                video.setStatus(cursor.getString(cursor.getColumnIndex("status")));
                video.setVideoid(cursor.getString(cursor.getColumnIndex("videoid")));
                video.setVideolength(cursor.getString(cursor.getColumnIndex("videolength")));
                video.setVideoname(cursor.getString(cursor.getColumnIndex("videoname")));
                video.setVideosize(cursor.getString(cursor.getColumnIndex("videosize")));
                video.setVideopath(cursor.getString(cursor.getColumnIndex("videopath")));
                arr.add(video);
                cursor.moveToNext();
            }
            cursor.close();

        }
        return arr;
    }

    /**
     * Only ACKDone and ACKNotDone rows change; uploading, done, deleted and interrupted rows keep
     * their status. Applies to every session, then rebuilds the visible list.
     */
    private void updateAllVideoInDB(String flag) {
        ContentValues cv = new ContentValues();
        cv.put("status", flag);
        dataHelper.updateAll("VIDEOS", cv, "status=? OR status=?", new String[]{"FileUploadStatusRecordingACKDone", "FileUploadStatusRecordingACKNotDone"});
        setVideoList();
    }

    /**
     * All Interrupted rows across sessions, or an empty list.
     */
    private ArrayList<Video> getInterruptedVideo() {
        ArrayList<Video> arr = new ArrayList<>();


        Cursor cursor = dataHelper.rawQuery("select * from VIDEOS WHERE status=?", new String[]{"FileUploadStatusRecordingInterrupted"});

        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                Video video = new Video();
                video.setDatetime(cursor.getString(cursor.getColumnIndex("datetime")));
                video.setEmployeeid(cursor.getString(cursor.getColumnIndex("employeeid")));
                video.setFilename(cursor.getString(cursor.getColumnIndex("filename")));
                video.setSessionid(cursor.getString(cursor.getColumnIndex("sessionid")));
                video.setStatus(cursor.getString(cursor.getColumnIndex("status")));
                video.setVideoid(cursor.getString(cursor.getColumnIndex("videoid")));
                video.setVideolength(cursor.getString(cursor.getColumnIndex("videolength")));
                video.setVideoname(cursor.getString(cursor.getColumnIndex("videoname")));
                video.setVideosize(cursor.getString(cursor.getColumnIndex("videosize")));
                video.setVideopath(cursor.getString(cursor.getColumnIndex("videopath")));
                arr.add(video);
                cursor.moveToNext();
            }
            cursor.close();

        }
        return arr;
    }

    /**
     * Gives every row with this video id the new status, then rebuilds the list. An unknown id
     * changes nothing but still triggers a rebuild.
     */
    private void updateVideoInDB(String flag, String videoID) {
        ContentValues cv = new ContentValues();
        cv.put("status", flag);
        dataHelper.updateAll("VIDEOS", cv, "videoid=?", new String[]{videoID});
        setVideoList();
    }

    /**
     * Deletes by video id through the helper and rebuilds the list; any file on disk is left to
     * the caller.
     */
    private void deleteVideoFromDB(String videoID) {
        dataHelper.delete("VIDEOS", "videoid", videoID);
        setVideoList();
    }


    /**
     * Returns null when no row is Uploading; with several such rows, the last one read wins.
     */
    private Video getCurrentlyUploadingVideo() {
        Video video = null;
        Cursor cursor = dataHelper.rawQuery("select * from VIDEOS WHERE status=?", new String[]{"FileUploadStatusUploading"});

        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                video = new Video();
                video.setDatetime(cursor.getString(cursor.getColumnIndex("datetime")));
                video.setEmployeeid(cursor.getString(cursor.getColumnIndex("employeeid")));
                video.setFilename(cursor.getString(cursor.getColumnIndex("filename")));
                video.setSessionid(cursor.getString(cursor.getColumnIndex("sessionid")));
                video.setStatus(cursor.getString(cursor.getColumnIndex("status")));
                video.setVideoid(cursor.getString(cursor.getColumnIndex("videoid")));
                video.setVideolength(cursor.getString(cursor.getColumnIndex("videolength")));
                video.setVideoname(cursor.getString(cursor.getColumnIndex("videoname")));
                video.setVideosize(cursor.getString(cursor.getColumnIndex("videosize")));
                video.setVideopath(cursor.getString(cursor.getColumnIndex("videopath")));

                cursor.moveToNext();
            }
            cursor.close();

        }
        return video;
    }

    /**
     * Back first closes an open drawer; otherwise it finishes the activity without calling super.
     */
    @Override
    public void onBackPressed() {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else
            finish();
    }

}
