/*
 * Lists the sessions stored in the local SESSIONS table and keeps them, and the VIDEOS table, in
 * step with a shared socket and an upload service that it starts and binds. Each time the activity
 * resumes, rows are read from SQLite by setSessionList. Their ids are then sent in a form-encoded
 * POST, and each record in the answer is written back to SESSIONS before the list is read again.
 * While the activity is resumed, socket listeners update online status and video counts in sList.
 * They also answer server requests to start, cancel or delete uploads by acknowledging them and
 * changing VIDEOS rows. While the activity is started, a local broadcast receiver turns upload
 * progress into percentages that are shown on each session row and sent on the socket. A bottom
 * sheet re-sorts the same list object by name or creation date.
 */
package com.gallarel.cleardoc;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Color;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.refactor.lib.colordialog.ColorDialog;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.gallarel.cleardoc.DB.DataHelper;
import com.gallarel.cleardoc.Model.LoginDetails;
import com.gallarel.cleardoc.Model.Session;
import com.gallarel.cleardoc.Model.Video;
import com.gallarel.cleardoc.adapter.SessionListAdapter;
import com.gallarel.cleardoc.base.BaseApplication;
import com.gallarel.cleardoc.base.Constants;
import com.gallarel.cleardoc.base.FirebaseAnalyticsManager;
import com.gallarel.cleardoc.base.GlobalVariable;
import com.gallarel.cleardoc.service.UploadService;
import com.gallarel.cleardoc.utils.DialogView;
import com.gallarel.cleardoc.utils.NetworkUtil;
import com.gallarel.cleardoc.utils.Preferences;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener for the back and sort buttons and the adapter's ItemClick
 * callback, so row taps arrive in onItemClick.
 */
public class SessionListActivity extends Activity implements View.OnClickListener, SessionListAdapter.ItemClick {
    public static final String TAG = SessionListActivity.class.getSimpleName();
    /**
     * Set to true in onStart and to false in onStop; the completion branch of the upload receiver
     * checks it before it emits the end status.
     */
    private boolean isActivityAlive = true;

    /**
     * Volley queue created in init; both POST methods add their requests to it, tagged with TAG.
     */
    private RequestQueue mQueue;
    private RecyclerView rvSessionList;
    private ImageButton ibBack, ibSort;
    private LinearLayoutManager layoutManager;
    /**
     * The list object the current adapter holds. The sort methods and the server refresh clear and
     * refill this same object so the adapter sees the change, while refreshDataSetFromDB replaces
     * it and builds a new adapter.
     */
    private ArrayList<Session> sList;
    private DataHelper dataHelper;
    private DialogView dialogView;
    private Preferences pref;
    private FirebaseAnalyticsManager mFirebaseManager;
    private BottomSheetDialog mBottomSheetDialog;
    private TextView txtAtoZ, txtZtoA, txtNewToOld, txtOldToNew;
    private ImageView ivCloseSort;
    private LinearLayout llSortContainer;
    /**
     * Socket taken from BaseApplication in init. Listeners are attached in onResume and detached
     * in onPause, so these handlers run only while the activity is resumed.
     */
    private Socket mSocket;

    /**
     * Fixed SQL for the five orderings, run by setSessionList with no bind arguments. The two date
     * orderings pass created_at through SQLite's datetime(), so rows are ordered by the normalized
     * time value that datetime() returns.
     */
    private String GET_LIST_BY_ID = "select * from SESSIONS ORDER BY _ID DESC";
    private String GET_LIST_BY_NAME_A_TO_Z = "select * from SESSIONS ORDER BY SESSION_NAME ASC";
    private String GET_LIST_BY_NAME_Z_TO_A = "select * from SESSIONS ORDER BY SESSION_NAME DESC";
    private String GET_LIST_BY_DATE_ASC = "select * from SESSIONS ORDER BY datetime(created_at)";
    private String GET_LIST_BY_DATE_DESC = "select * from SESSIONS ORDER BY datetime(created_at) DESC";

    /**
     * Filled by onServiceConnected from the binder that UploadService hands back.
     */
    private UploadService mBoundService;
    private SessionListAdapter adapter;

    /**
     * Starts true so that the first connectivity delivery after registration only clears the flag;
     * later deliveries show a toast for the current state.
     */
    private boolean networkFlag = true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_session_list);

        // Firebase
        mFirebaseManager = new FirebaseAnalyticsManager(SessionListActivity.this);
        // Logs the view-appear analytics event before init builds the UI.
        mFirebaseManager.sendEvent(FirebaseAnalyticsManager.AnalyticsType.viewAppear, FirebaseAnalyticsManager.AnalyticsEventName.initialView, "View initialize", SessionListActivity.class.getSimpleName());

        // init must run before onResume, which uses mSocket, rvSessionList and dataHelper as
        // assigned here.
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the list from SQLite and starts the server refresh each time the activity comes
        // back to the foreground.
        refreshDataSetFromDB();
        // off removes a listener by its instance, so each field passed here is the same one
        // onPause passes to off.
        mSocket.on(Constants.SOCKET_EVENT_LIVE_STATUS, onLiveEventStatus);
        mSocket.on(Constants.SOCKET_EVENT_ACK_VIDEO_UPLOAD, onVideoUploadedAck);
        mSocket.on(Constants.SOCKET_EVENT_START_UPLOAD, onVideoStartUploaded);
        mSocket.on(Constants.SOCKET_EVENT_DELETE_VIDEO, onVideoDelete);
        mSocket.on(Constants.SOCKET_EVENT_CANCEL_UPLOAD_VIDEO, onVideoCancelUpload);
        mSocket.on(Constants.SOCKET_EVENT_UPDATE_VIDEO_COUNT, onUpdateVideoCount);
        // connect comes after the listeners are attached, so events emitted once the socket
        // connects reach them.
        mSocket.connect();

    }

    /**
     * Reads sessions newest first and sends their ids to the server for fresh data, then binds a
     * new adapter over a list read again from SQLite. The POST answer arrives later and refills
     * sList in place.
     */
    private void refreshDataSetFromDB() {
        sList = setSessionList(GET_LIST_BY_DATE_DESC);
        // The request body is built from the sList field when Volley prepares the request, so it
        // uses the list assigned on the next line.
        setMultiPleSessionData(setSessionList(GET_LIST_BY_DATE_DESC));
        sList = setSessionList(GET_LIST_BY_DATE_DESC);
        // This adapter replaces the one made in init, and later notify calls go through the
        // adapter field.
        adapter = new SessionListAdapter(SessionListActivity.this, sList, this);
        rvSessionList.setAdapter(adapter);
    }

    @Override
    protected void onPause() {
        // Detaches each listener registered in onResume, matching it by the same field instance.
        mSocket.off(Constants.SOCKET_EVENT_LIVE_STATUS, onLiveEventStatus);
        mSocket.off(Constants.SOCKET_EVENT_ACK_VIDEO_UPLOAD, onVideoUploadedAck);
        mSocket.off(Constants.SOCKET_EVENT_START_UPLOAD, onVideoStartUploaded);
        mSocket.off(Constants.SOCKET_EVENT_DELETE_VIDEO, onVideoDelete);
        mSocket.off(Constants.SOCKET_EVENT_CANCEL_UPLOAD_VIDEO, onVideoCancelUpload);
        mSocket.off(Constants.SOCKET_EVENT_UPDATE_VIDEO_COUNT, onUpdateVideoCount);
        ((BaseApplication) getApplication()).getSocket().disconnect();

        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Set back to true on each start, so the completion broadcast is handled again after an
        // onStop.
        isActivityAlive = true;

        // The receiver is registered with LocalBroadcastManager, so only broadcasts sent inside
        // this process with these three action strings reach it; onStop unregisters it.
        IntentFilter iF = new IntentFilter();
        iF.addAction("ACTION_PROGRESS_BROADCAST");
        iF.addAction("ACTION_PROGRESS_COMPLETED");
        iF.addAction("ACTION_PROGRESS_ERROR");
        LocalBroadcastManager.getInstance(this).registerReceiver(UploadUpdate, iF);
        try {
            // startService keeps the service running apart from the binding, and bindService with
            // BIND_AUTO_CREATE connects to it. onStop only unbinds and does not stop it.
            Intent i = new Intent(this, UploadService.class);
            startService(i);
            bindService(i, mServiceConnection, BIND_AUTO_CREATE);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On connect, the service reference is kept from the binder; on disconnect, the callback only
     * logs.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d(TAG, "onServiceDisconnected: ");
            System.out.println("@@@@@@@@@@@@@@@@@ onServiceDisconnected @@@@@@@@@@@@@@@@@");
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            System.out.println("@@@@@@@@@@@@@@@@@ onServiceConnected @@@@@@@@@@@@@@@@@");
            Log.d(TAG, "onServiceConnected: ");
            // The cast expects UploadService.MyBinder; a binder of any other type throws
            // ClassCastException here.
            UploadService.MyBinder b = (UploadService.MyBinder) iBinder;
            mBoundService = b.getService();
        }
    };

    /**
     * Handles upload progress, completion and error broadcasts while the activity is started,
     * between the register in onStart and the unregister in onStop.
     */
    private BroadcastReceiver UploadUpdate = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A switch on a String throws NullPointerException for a null action. The registered
            // filter only lets in the three listed actions.
            switch (action) {
                case "ACTION_PROGRESS_BROADCAST": {

                    // Missing byte extras default to 0.
                    long totalBytesToBeUploaded = intent.getLongExtra("totalBytesToBeUploaded", 0);
                    long bytesUploaded = intent.getLongExtra("bytesUploaded", 0);

                    String videoId = intent.getStringExtra("videoid");
                    String sessionId = intent.getStringExtra("sessionId");
                    // Integer percentage, truncated toward zero. For example, 3,500,000 of
                    // 10,000,000 bytes gives 350,000,000 / 10,000,000 = 35. Multiplying by 100
                    // before dividing keeps the whole percent, which dividing first would round
                    // down to 0.
                    long percentage = bytesUploaded * 100L / totalBytesToBeUploaded;
                    System.out.println("video upload " + sessionId + " " + bytesUploaded + "/" + totalBytesToBeUploaded + "/" + percentage);

                    if (intent.getStringExtra("type").equals("original"))
                    {
                        sendVideoUploadStatus(videoId, String.valueOf(percentage));
                        Log.d(TAG, "onReceive: ACTION_PROGRESS_BROADCAST");
                    }
                    if (intent.getStringExtra("type").equals("original"))
                    {
                        sendVideoUploadStatus(videoId, String.valueOf(percentage));
                    }
                    // Progress is matched to a row by sessionId, so a session row shows the latest
                    // percentage of whichever of its videos reported last.
                    setPercentageToList(sessionId, videoId, percentage, "ACTION_PROGRESS_BROADCAST");

                    break;
                }
                case "ACTION_PROGRESS_COMPLETED": {

                    // Skipped once onStop has run.
                    if (isActivityAlive) {
                        if (intent.getStringExtra("type").equals("original")) {
                            // Only uploads of type original report their end on the socket. The
                            // file path and size come from the broadcast, and iscorrupted is sent
                            // as 0.
                            sendVideoEndStatus(intent.getStringExtra("videoid"), intent.getStringExtra("file_path"), intent.getStringExtra("file_size"), "0");
                        }
                        pref.getStringPreference(SessionListActivity.this, "SESSION_ID");
                        pref.getStringPreference(SessionListActivity.this, "videoid");
                    }

                    break;
                }
                // On failure, the video's status goes back to FileUploadStatusRecordingACKDone
                // while the device is online, or to FileUploadStatusShouldUpload while it is
                // offline.
                case "ACTION_PROGRESS_ERROR":

                    if (NetworkUtil.isNetworkConnected(SessionListActivity.this)) {
                        updateVideoInDB("FileUploadStatusRecordingACKDone", intent.getStringExtra("videoid"));
                    } else {
                        updateVideoInDB("FileUploadStatusShouldUpload", intent.getStringExtra("videoid"));
                    }
                    break;
            }

        }
    };

    // online status of sessions streamed on socket
    private Emitter.Listener onLiveEventStatus = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            // Socket callbacks do not arrive on the main thread, so the update is posted there
            // because it changes sList and the adapter.
            runOnUiThread(() -> {
                final String data = args[0].toString();
                try {
                    JSONObject liveEventStatus = new JSONObject(data);

                    // optString and optInt return an empty string and 0 for missing keys, so a
                    // payload without is_online sets the matching sessions to 0.
                    String sessionId = liveEventStatus.optString("SessionID");
                    int isOnline = liveEventStatus.optInt("is_online");

                    System.out.println("@SessionID@ " + sessionId + " @isOnline @ " + isOnline);

                    for (Session session : sList) {
                        // Ids are compared case-insensitively here, unlike onUpdateVideoCount,
                        // which uses equals.
                        if (session.getSessionID().equalsIgnoreCase(sessionId))
                            session.setIsCurrent(isOnline);
                    }

                    // A full refresh, since any number of rows may have changed.
                    adapter.notifyDataSetChanged();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
    };

    /**
     * Handles the server's acknowledgement of a finished upload by removing the local file and the
     * VIDEOS row for that videoid.
     */
    private Emitter.Listener onVideoUploadedAck = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {

            runOnUiThread(() -> {
                // ignore events not addressed to this device
                try
                {
                    String data = args[0].toString();
                    JSONObject mainObject = new JSONObject(data);
                    // The identity checked is ios_ followed by the device serial, the same value
                    // this class sends as identity in every emit.
                    if (!userexists(mainObject.optJSONArray("identityArr"), "ios_"+ BaseApplication.getDeviceSerial()))
                    {
                        return;
                    }

                }
                catch (Exception e)
                {
                    // If parsing fails here, control reaches the second try, whose parse of the
                    // same text fails too, so nothing is changed.
                    e.printStackTrace();
                }

                final String data = args[0].toString();
                try {
                    JSONObject mainObject = new JSONObject(data);
                    // The row is read before deleteVideoFromDB removes it, so its videopath is
                    // still available for the file delete.
                    Video video = getVideo(mainObject.optString("videoid"));
                    if (video == null)
                    {
                        return;
                    }
                    File file = new File(video.getVideopath());
                    if (file != null && file.exists())
                    {
                        // The recorded file is deleted only if it is still on disk.
                        file.delete();
                    }
                    // An empty session id is passed because deleteVideoFromDB matches on videoid
                    // alone.
                    deleteVideoFromDB(mainObject.optString("videoid"), "");


                } catch (Exception e) {
                    e.printStackTrace();
                }

            });
        }
    };

    /**
     * Answers the server's request to start an upload by acknowledging it on the socket and then
     * marking the VIDEOS row FileUploadStatusShouldUpload.
     */
    private Emitter.Listener onVideoStartUploaded = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {

            runOnUiThread(() -> {
                try
                {
                    String data = args[0].toString();
                    JSONObject mainObject = new JSONObject(data);
                    if (!userexists(mainObject.optJSONArray("identityArr"), "ios_"+ BaseApplication.getDeviceSerial()))
                    {
                        return;
                    }

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                final String data = args[0].toString();
                try {
                    JSONObject mainObject = new JSONObject(data);

                    // The acknowledgement echoes SessionID and videoid from the request, with stat
                    // 1, status 3 and this device's identity.
                    JSONObject sendObject = new JSONObject();
                    sendObject.put("SessionID", mainObject.optString("SessionID"));
                    sendObject.put("stat", "1");
                    sendObject.put("status", "3");
                    sendObject.put("videoid", mainObject.optString("videoid"));
                    sendObject.put("identity", "ios_"+ BaseApplication.getDeviceSerial());

                    mSocket.emit(Constants.SOCKET_EVENT_ACK_START_UPLOAD, sendObject);
                    // The status changes only after the emit; parsing data again gives the same
                    // videoid as mainObject.
                    updateVideoInDB("FileUploadStatusShouldUpload", new JSONObject(data).optString("videoid"));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            });
        }
    };

    /**
     * Answers a delete request by acknowledging it, then removing the VIDEOS row and the file at
     * its stored path.
     */
    private Emitter.Listener onVideoDelete = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {

            runOnUiThread(() -> {
                try
                {
                    String data = args[0].toString();
                    JSONObject mainObject = new JSONObject(data);
                    if (!userexists(mainObject.optJSONArray("identityArr"), "ios_"+ BaseApplication.getDeviceSerial()))
                    {
                        return;
                    }

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                final String data = args[0].toString();
                try {
                    JSONObject mainObject = new JSONObject(data);

                    JSONObject sendObject = new JSONObject();
                    sendObject.put("SessionID", mainObject.optString("SessionID"));
                    sendObject.put("videoid", mainObject.optString("videoid"));
                    sendObject.put("stat", "1");

                    sendObject.put("identity", "ios_"+ BaseApplication.getDeviceSerial());

                    mSocket.emit(Constants.SOCKET_EVENT_ACK_DELETE_VIDEO, sendObject);

                    // The video is read before its row is deleted, so its path is still known for
                    // the file delete below.
                    Video video = getVideo(mainObject.optString("videoid"));

                    deleteVideoFromDB(mainObject.optString("videoid"), mainObject.optString("SessionID"));
                    File file = new File(video.getVideopath());
                    if (file.exists()) {
                        file.delete();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            });
        }
    };


    /**
     * Answers a cancel request: acknowledges it with status 2, stops the transfer if it is the one
     * in progress, resets the row status and clears the session's progress.
     */
    private Emitter.Listener onVideoCancelUpload = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {

            runOnUiThread(() -> {
                try
                {
                    String data = args[0].toString();
                    JSONObject mainObject = new JSONObject(data);
                    if (!userexists(mainObject.optJSONArray("identityArr"), "ios_"+ BaseApplication.getDeviceSerial()))
                    {
                        return;
                    }

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                final String data = args[0].toString();
                try {
                    JSONObject mainObject = new JSONObject(data);

                    JSONObject sendObject = new JSONObject();
                    String sessionId = mainObject.optString("SessionID");
                    String videoId = mainObject.optString("videoid");
                    sendObject.put("SessionID", sessionId);
                    sendObject.put("videoid", videoId);
                    sendObject.put("stat", "1");
                    sendObject.put("status", "2");
                    sendObject.put("identity", "ios_"+ BaseApplication.getDeviceSerial());

                    mSocket.emit(Constants.SOCKET_EVENT_ACK_CANCEL_UPLOAD_VIDEO, sendObject);

                    // The ACTION_CANCEL_UPLOAD local broadcast goes out only when the requested
                    // videoid matches, ignoring case, the row getCurrentlyUploadingVideo returns.
                    // Other videos only have their status reset.
                    Video currentlyUploadingVideo = getCurrentlyUploadingVideo();
                    if (currentlyUploadingVideo != null && mainObject.optString("videoid").equalsIgnoreCase(currentlyUploadingVideo.getVideoid()))
                    {
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("ACTION_CANCEL_UPLOAD").putExtra("videoid", mainObject.optString("videoid")));
                    }

                    // The status goes back to FileUploadStatusRecordingACKDone whether or not a
                    // transfer was stopped.
                    updateVideoInDB("FileUploadStatusRecordingACKDone", mainObject.optString("videoid"));
                    // Sets the session row's progress to 0 and its status to
                    // ACTION_PROGRESS_COMPLETED in memory.
                    setPercentageToList(sessionId, videoId, 0, "ACTION_PROGRESS_COMPLETED");

                } catch (Exception e) {
                    e.printStackTrace();
                }

            });
        }
    };


    /**
     * Applies server video counts to SESSIONS and to the in-memory rows. Unlike the handlers
     * above, it has no identity check, so it acts on every payload it receives.
     */
    private Emitter.Listener onUpdateVideoCount = args -> runOnUiThread(() -> {
        final String data = args[0].toString();
        try {
            JSONObject mainObject = new JSONObject(data);

            String sessionId = mainObject.optString("SessionID");
            int videoRecordCount = mainObject.optInt("videorecordcount");
            int videoUploadCount = mainObject.optInt("videouploadcount");

            // The database is written first, so a later reload from SQLite shows the same counts.
            updateSessionVideoCount(sessionId, videoRecordCount, videoUploadCount);

            // The upload count goes to videoCount and the record count to totalVideoCount,
            // matching the columns setSessionList reads them from.
            for (Session session : sList) {
                if (session.getSessionID().equals(sessionId)) {
                    session.setVideoCount(String.valueOf(videoUploadCount));
                    session.setTotalVideoCount(String.valueOf(videoRecordCount));
                }
            }

            adapter.notifyDataSetChanged();

        } catch (Exception e) {
            e.printStackTrace();
        }
    });

    /**
     * Handles connectivity changes; registered in init and unregistered in onDestroy.
     */
    BroadcastReceiver networkAvailableReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (networkFlag) {
                networkFlag = false;
            } else {
                if (NetworkUtil.isNetworkConnected(SessionListActivity.this)) {
                    Toast.makeText(context, "Connected", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, "Disconnected", Toast.LENGTH_SHORT).show();
                    // When the network is lost, a video still marked FileUploadStatusUploading is
                    // set to FileUploadStatusShouldUpload.
                    Video cancellingVideo = getCurrentlyUploadingVideo();
                    if (cancellingVideo != null)
                    {
                        updateVideoInDB("FileUploadStatusShouldUpload", cancellingVideo.getVideoid());
                    }
                }
            }
        }
    };

    @Override
    protected void onStop() {
        super.onStop();
        // The bind and the receiver registration from onStart are undone here, so onStart and
        // onStop must stay paired.
        isActivityAlive = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(UploadUpdate);
        unbindService(mServiceConnection);
        System.out.println("@@@@ onstop @@@@");
    }

    /**
     * Builds the helpers, the first list, the sort sheet and the connectivity receiver.
     */
    private void init() {
        mSocket = ((BaseApplication) getApplication()).getSocket();
        pref = new Preferences(SessionListActivity.this);
        mQueue = Volley.newRequestQueue(SessionListActivity.this);
        dialogView = new DialogView(SessionListActivity.this);
        dataHelper = DataHelper.getDataHelper(SessionListActivity.this);
        rvSessionList = findViewById(R.id.rvSessionList);
        ibBack = findViewById(R.id.ibBack);
        ibSort = findViewById(R.id.ibSort);

        // Tells RecyclerView that changes to its content do not change its own size, so it can
        // skip measuring itself again on updates.
        rvSessionList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rvSessionList.setLayoutManager(layoutManager);
        // This first list and adapter are replaced by refreshDataSetFromDB in the onResume that
        // follows.
        sList = setSessionList(GET_LIST_BY_DATE_DESC);
        adapter = new SessionListAdapter(SessionListActivity.this, sList, this);
        rvSessionList.setAdapter(adapter);
        ibBack.setOnClickListener(this);
        ibSort.setOnClickListener(this);
        rvSessionList.addOnScrollListener(onScrollListener);

        // Bottom menu
        mBottomSheetDialog = new BottomSheetDialog(SessionListActivity.this, R.style.SheetDialog);
        View sheetView = getLayoutInflater().inflate(R.layout.session_list_sort, null);
        mBottomSheetDialog.setContentView(sheetView);
        txtAtoZ = sheetView.findViewById(R.id.txt_sort_a_z);
        txtZtoA = sheetView.findViewById(R.id.txt_sort_z_a);
        txtNewToOld = sheetView.findViewById(R.id.txt_sort_by_new_to_old);
        txtOldToNew = sheetView.findViewById(R.id.txt_sort_old_to_new);
        ivCloseSort = sheetView.findViewById(R.id.iv_close_sort);

        // New-to-old starts highlighted because both init and refreshDataSetFromDB list by
        // GET_LIST_BY_DATE_DESC.
        txtNewToOld.setTextColor(getResources().getColor(R.color.colorAccent));

        txtAtoZ.setOnClickListener(view -> setListAToZ());

        txtZtoA.setOnClickListener(view -> setListZToA());

        txtNewToOld.setOnClickListener(view -> setListNewToOld());

        txtOldToNew.setOnClickListener(view -> setListOldToNew());

        // The name sorts close the sheet by calling performClick on this icon, so the sort
        // analytics event is sent for those and for a direct tap on close, but not for the two
        // date sorts.
        ivCloseSort.setOnClickListener(view -> {
            if (mBottomSheetDialog.isShowing())
            {
                mBottomSheetDialog.cancel();
            }
            mFirebaseManager.sendEvent(FirebaseAnalyticsManager.AnalyticsType.buttonAction, FirebaseAnalyticsManager.AnalyticsEventName.sessionListSort, "sort session list", SessionListActivity.class.getSimpleName());

        });

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        // Registered with the activity context and unregistered in onDestroy.
        registerReceiver(networkAvailableReceiver, intentFilter);
    }

    @Override
    public void onClick(View v) {
        // The ids come from the two buttons that init wires to this listener.
        switch (v.getId()) {
            case R.id.ibBack:
                finish();
                break;

            case R.id.ibSort:
                showHideSortLayout();

                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver call at the end of init.
        unregisterReceiver(networkAvailableReceiver);
        super.onDestroy();
    }

    private void showHideSortLayout() {
        if (mBottomSheetDialog.isShowing())
        {
            mBottomSheetDialog.cancel();
        }
        else {
            mBottomSheetDialog.show();
        }

    }

    /**
     * Returns false for a null array, so a payload without identityArr is treated as not meant for
     * this device. Example: identity ios_AB against ["ios_ABC"] gives no match, because in the
     * array text AB is followed by C, not a quote.
     */
    private boolean userexists(final JSONArray jsonArr, final String identity) {
        // Whole entries only: the array's text holds each identity in quotes.
        return jsonArr != null && jsonArr.toString().contains("\"" + identity + "\"");
    }

    @Override
    public void onItemClick(String sessionId, String sessionName) {
        Intent in = new Intent(SessionListActivity.this, SessionActivity.class);
        in.putExtra("FROM_SESSION_ITEM_JOIN", sessionId);
        in.putExtra("FROM_SESSION_LIST_NAME", sessionName);
        in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(in);
        finish();
    }


    /**
     * Checks a session with the server by POSTing its id. On status 1 it stores the id and name as
     * the current session and opens VideoActivity; otherwise it shows an error prompt. It
     * dismisses the spinner but does not show one.
     */
    public void volleyDirectJoin(final String SessionId, final String SessionName) {

        StringRequest jsonObjReq = new StringRequest(Request.Method.POST,
                Constants.URL_CHECK_SESSION, response -> {
            // After the activity is destroyed, the response is dropped before any dialog work,
            // since dialogs need a live window.
            if (isDestroyed()) {
                return;
            }
            dialogView.dismissCustomSpinProgress();
            try {
                JSONObject mainObject = new JSONObject(response);
                // Any status other than the text 1, including a missing key, is treated as an
                // invalid or closed session.
                if (mainObject.optString("status").equals("1")) {
                    // The SESSION_ID stored here is what confirmDeleteDialog and the socket emits
                    // later read as the current session.
                    pref.storeStringPreference(SessionListActivity.this, "SESSION_ID", SessionId);
                    pref.storeStringPreference(SessionListActivity.this, "SESSION_NAME", SessionName);

                    runOnUiThread(() -> {
                        String manufacturer = Build.MANUFACTURER;
                        // The flag is set only when the first camera reports FULL or LEVEL_3 and
                        // the manufacturer matches the checked name; otherwise it keeps its
                        // earlier value.
                        if (isSupportFullHardware() && manufacturer.equalsIgnoreCase("samsung")) {
                            GlobalVariable.isSamsungSDKUsable = true;
                        }
                        Intent in = new Intent(SessionListActivity.this, VideoActivity.class);
                        startActivity(in);
                    });

                } else {
                    dialogView.showErrorPrompDialog(SessionListActivity.this, "Error", "This session is invalid or closed");
                }

            } catch (JSONException e) {
                Log.e("Error", "Error");
                dialogView.showErrorPrompDialog(SessionListActivity.this, "Error", "Something went wrong. Please try again later.");
            }
        }, error -> {
            error.printStackTrace();
            dialogView.dismissCustomSpinProgress();

            // NoConnectionError gets the network message; timeouts and server errors get the
            // generic one.
            if (error instanceof NoConnectionError) {
                dialogView.showErrorPrompDialog(SessionListActivity.this, "Error", "Network error. Please check your internet connection.");

            } else {
                dialogView.showErrorPrompDialog(SessionListActivity.this, "Error", "Something went wrong. Please try again later.");
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley form-encodes this map into the POST body.
                Map<String, String> params = new HashMap<String, String>();
                params.put("session_id", SessionId);
                Log.e(TAG, params.toString());
                return params;
            }
        };

        jsonObjReq.setShouldCache(false);
        jsonObjReq.setTag(TAG);
        // A 2500 ms timeout with zero retries, so each call makes exactly one attempt.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(2500, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        mQueue.add(jsonObjReq);

    }

    /**
     * Shows the spinner and POSTs the comma-joined session ids. On status 1 it writes each
     * returned record into SESSIONS, then reads the list again into sList.
     */
    private void setMultiPleSessionData(final List<Session> list) {
        showProgressBar();

        StringRequest jsonObjReq = new StringRequest(Request.Method.POST,
                Constants.URL_MULTIPLE_SESSION_DATA, response -> {
            // After the activity is destroyed, the response is dropped before any dialog work.
            if (isDestroyed()) {
                return;
            }
            dialogView.dismissCustomSpinProgress();
            try {
                JSONObject mainObject = new JSONObject(response);
                System.out.println("@@@@@@@@@" + response.toString() + "@@@@@@@");

                if (mainObject.optString("status").equals("1")) {
                    List<LoginDetails> loginDetails = new ArrayList<LoginDetails>();
                    Gson gson = new Gson();
                    // Gson maps each element of result to a LoginDetails through a TypeToken,
                    // because a generic List type cannot be given as a class literal.
                    loginDetails = gson.fromJson(mainObject.optJSONArray("result").toString(), new TypeToken<List<LoginDetails>>() {
                    }.getType());

                    // Only sessions that already exist in SESSIONS are updated; updateSessionList
                    // leaves other ids alone.
                    for (LoginDetails login : loginDetails) {
                        updateSessionList(login);
                    }
                    // The answer comes after onResume listed the rows: list them again as updated.
                    sList.clear();
                    sList.addAll(setSessionList(GET_LIST_BY_DATE_DESC));
                    adapter.notifyDataSetChanged();

                } else {
                    dialogView.showErrorPrompDialog(SessionListActivity.this, "Error", "This session is invalid or closed");
                }

            } catch (JSONException e) {
                dialogView.showErrorPrompDialog(SessionListActivity.this, "Error", "Something went wrong. Please try again later.");
            }
        }, error -> {
            error.printStackTrace();
            dialogView.dismissCustomSpinProgress();

            if (error instanceof NoConnectionError) {
                dialogView.showErrorPrompDialog(SessionListActivity.this, "Error", "Network error. Please check your internet connection.");

            } else {
                dialogView.showErrorPrompDialog(SessionListActivity.this, "Error", "Something went wrong. Please try again later.");
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Sends ids in the form 12,15, built from sList each time Volley builds the body.
                params.put("sessionids", getSessionsIds(sList));
                Log.e(TAG, params.toString());
                return params;
            }

            /**
             * Form-encoded request body
             * */
            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };

        jsonObjReq.setShouldCache(false);
        jsonObjReq.setTag(TAG);
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(2500, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        mQueue.add(jsonObjReq);

    }

    /**
     * Puts a comma after each id, so ids 12 and 15 give 12,15, and an empty list gives an empty
     * string.
     */
    private String getSessionsIds(final List<Session> list) {
        StringBuilder sb = new StringBuilder();
        sb.append("");
        for (Session s : list) {
            sb.append(s.getSessionID() + ",");
        }
        return sb.toString();
    }

    /**
     * Reports whether the first camera id has hardware level FULL or LEVEL_3. No camera, a null
     * level or any lookup error reaches the catch and returns false; the final true applies only
     * when characteristics are null.
     */
    public boolean isSupportFullHardware() {
        try {
            final CameraManager cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
            final CameraCharacteristics characteristics =
                    cameraManager.getCameraCharacteristics(cameraManager.getCameraIdList()[0]);
            if (characteristics != null) {
                final int supportLevel = characteristics.get(
                        CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                return supportLevel == android.hardware.camera2.CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL ||
                        supportLevel == android.hardware.camera2.CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Shows the DialogView spinner; the response and error handlers of both POST methods dismiss
     * it.
     */
    public void showProgressBar() {
        dialogView.showCustomSpinProgress(SessionListActivity.this);
    }

    /**
     * The current session (SESSION_ID in preferences, compared ignoring case) and any session with
     * rows in VIDEOS get a notice with only Ok. Only other sessions get a Yes/Cancel prompt that
     * calls deleteSession.
     */
    public void confirmDeleteDialog(final int postion, final String sessionId) {
        final ColorDialog dialog = new ColorDialog(this);

        String currentSession = pref.getStringPreference(SessionListActivity.this, "SESSION_ID");
        if (sessionId.equalsIgnoreCase(currentSession)) {
            dialog.setColor(getResources().getColor(R.color.red));
            dialog.setTitle("Delete");

            dialog.setContentText("Current sesion can not be removed. Please join another session first.");

            dialog.setPositiveListener("Ok", new ColorDialog.OnPositiveListener() {
                @Override
                public void onClick(ColorDialog dialog) {
                    dialog.dismiss();
                }
            }).show();
        } else {
            // Any VIDEOS row for the session blocks deletion, whatever its status.
            if (isVideoExists(sessionId)) {

                dialog.setColor(getResources().getColor(R.color.red));
                dialog.setTitle("Delete");

                dialog.setContentText("Unable to remove this session as this session has pending video files.");

                dialog.setPositiveListener("Ok", new ColorDialog.OnPositiveListener() {
                    @Override
                    public void onClick(ColorDialog dialog) {
                        dialog.dismiss();
                    }
                }).show();
            } else {
                dialog.setColor(getResources().getColor(R.color.red));
                dialog.setTitle("Delete");
                dialog.setContentText("Are you sure you want to delete this Session?");
                dialog.setAnimationEnable(true);

                dialog.setPositiveListener("Yes", new ColorDialog.OnPositiveListener() {
                    @Override
                    public void onClick(ColorDialog dialog) {
                        dialog.dismiss();
                        // The dialog is dismissed first, then the session is removed from the
                        // table and from sList at postion.
                        deleteSession(postion, sessionId);
                    }
                }).setNegativeListener("Cancel", new ColorDialog.OnNegativeListener() {
                    @Override
                    public void onClick(ColorDialog dialog) {
                        dialog.dismiss();
                    }
                }).show();
            }
        }
    }

    /**
     * Counts VIDEOS rows with this sessionid; one or more gives true.
     */
    private boolean isVideoExists(String sessionId) {
        int videoCount = dataHelper.countData("VIDEOS", "sessionid=?", new String[]{sessionId});
        System.out.println("@@@@@@@@@@@@ " + sessionId + " no of video " + videoCount + " @@@@@@@@@");
        if (videoCount > 0) {
            return true;
        }
        return false;
    }

    /**
     * Deletes by session_id in SESSIONS, then removes index postion from sList. postion must be
     * the row's index in sList as currently sorted, because the removal is by index, not by id.
     */
    private void deleteSession(int postion, String sessionId) {
        System.out.println("@@@@@@@@@@@@ position " + postion +" @@@@@@ " + sessionId + " @@@@@@@@@");
        dataHelper.delete("SESSIONS", "session_id", sessionId);
        sList.remove(postion);
        // Redraws every row, which also rebinds the rows that shifted up after the removal.
        adapter.notifyDataSetChanged();
    }

    /**
     * Reads sessions by name, ascending, into the same sList, highlights this option, and closes
     * the sheet through the close icon.
     */
    private void setListAToZ() {
            sList.clear();
            sList.addAll(setSessionList(GET_LIST_BY_NAME_A_TO_Z));
            adapter.notifyDataSetChanged();
        txtAtoZ.setTextColor(getResources().getColor(R.color.colorAccent));
        txtZtoA.setTextColor(Color.BLACK);
        txtOldToNew.setTextColor(Color.BLACK);
        txtNewToOld.setTextColor(Color.BLACK);

        // performClick runs the close listener, which cancels the sheet and sends the sort
        // analytics event.
        ivCloseSort.performClick();

    }

    /**
     * Same as setListAToZ, with names descending.
     */
    private void setListZToA() {
        sList.clear();
        sList.addAll(setSessionList(GET_LIST_BY_NAME_Z_TO_A));
        adapter.notifyDataSetChanged();

        txtAtoZ.setTextColor(Color.BLACK);
        txtZtoA.setTextColor(getResources().getColor(R.color.colorAccent));
        txtOldToNew.setTextColor(Color.BLACK);
        txtNewToOld.setTextColor(Color.BLACK);

        ivCloseSort.performClick();
    }

    /**
     * Newest first by datetime(created_at); closes the sheet with cancel directly rather than
     * through the close icon.
     */
    private void setListNewToOld() {
        txtAtoZ.setTextColor(Color.BLACK);
        txtZtoA.setTextColor(Color.BLACK);
        txtNewToOld.setTextColor(getResources().getColor(R.color.colorAccent));
        txtOldToNew.setTextColor(Color.BLACK);

        sList.clear();
        sList.addAll(setSessionList(GET_LIST_BY_DATE_DESC));
        adapter.notifyDataSetChanged();

        mBottomSheetDialog.cancel();
    }

    /**
     * Oldest first, using datetime(created_at) ascending.
     */
    private void setListOldToNew() {
        txtAtoZ.setTextColor(Color.BLACK);
        txtZtoA.setTextColor(Color.BLACK);
        txtOldToNew.setTextColor(getResources().getColor(R.color.colorAccent));
        txtNewToOld.setTextColor(Color.BLACK);

        sList.clear();
        sList.addAll(setSessionList(GET_LIST_BY_DATE_ASC));
        adapter.notifyDataSetChanged();

        mBottomSheetDialog.cancel();
    }

    /**
     * Runs the given query on SESSIONS and maps each row to a Session. An empty table or a null
     * cursor gives an empty list. It only builds and returns the list; the caller decides where to
     * store it.
     */
    public ArrayList<Session> setSessionList(String sql) {
        Cursor cursor = dataHelper.rawQuery(sql, new String[]{});
        ArrayList<Session> sessions = new ArrayList<Session>();
        if (cursor != null) {
            // moveToFirst on an empty cursor leaves it after the last row, so the loop body does
            // not run.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Session session = new Session();
                session.setSessionID(cursor.getString(cursor.getColumnIndex("session_id")));
                session.setInvitedBy(cursor.getString(cursor.getColumnIndex("invited_by")));
                session.setParticipantCount(cursor.getString(cursor.getColumnIndex("total_web_users")));
                // status is read as text and parsed to an int, so a non-numeric value throws
                // NumberFormatException out of this method.
                session.setRoomStatus(Integer.parseInt(cursor.getString(cursor.getColumnIndex("status"))));
                session.setSessionName(cursor.getString(cursor.getColumnIndex("session_name")));
                session.setVideoCount(cursor.getString(cursor.getColumnIndex("videouploadcount")));
                session.setTotalVideoCount(cursor.getString(cursor.getColumnIndex("videorecordcount")));
                session.setCreateAt(cursor.getString(cursor.getColumnIndex("created_at")));
                // isCurrent is the column that updateSessionList fills from the online user count
                // and that onLiveEventStatus mirrors in memory.
                session.setIsCurrent(cursor.getInt(cursor.getColumnIndex("isCurrent")));
                sessions.add(session);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return sessions;
    }

    /**
     * Emits the end of an upload for a video. The session id comes from SESSION_ID in preferences,
     * not from the broadcast.
     */
    private void sendVideoEndStatus(String videoID, String filePath, String fileSize, String isCorrupt) {
        try {
            JSONObject sendObject = new JSONObject();
            sendObject.put("SessionID", pref.getStringPreference(SessionListActivity.this, "SESSION_ID"));
            sendObject.put("videoid", videoID);
            sendObject.put("file_path", filePath);
            sendObject.put("file_size", fileSize);
            sendObject.put("iscorrupted", isCorrupt);
            sendObject.put("identity", "ios_"+ BaseApplication.getDeviceSerial());

            mSocket.emit(Constants.SOCKET_EVENT_UPDATE_VIDEO_END_STATUS, sendObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Sets the status text of each VIDEOS row with this videoid; if no row matches, nothing
     * changes and no error is raised.
     */
    private void updateVideoInDB(String status, String videoId) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        dataHelper.updateAll("VIDEOS", values, "videoid=?", new String[]{videoId});
    }

    /**
     * Deletes VIDEOS rows by videoid; the sessionId argument does not narrow the delete.
     */
    private void deleteVideoFromDB(String videoId, String sessionId) {
        dataHelper.delete("VIDEOS", "videoid", videoId);
    }

    /**
     * Writes the progress and status to each in-memory row of the session and redraws only those
     * rows with notifyItemChanged. Nothing here is saved to SQLite.
     */
    private void setPercentageToList(String sessionId, String videoId, long percentage, String status) {
        for (int i = 0; i < sList.size(); i++) {
            Session session = sList.get(i);
            if (session.getSessionID().equals(sessionId)) {
                session.setVideoUploadProgress(percentage);
                session.setStatus(status);
                session.setType(0);
                adapter.notifyItemChanged(i);
            }

        }
    }

    /**
     * Returns a Video filled from the row with this videoid, or a newly built Video with no fields
     * set when no row matches, so callers get a non-null object either way. If several rows share
     * the id, the last one read wins, because each pass overwrites the same object.
     */
    private Video getVideo(String videoId) {
        Cursor cursor = dataHelper.rawQuery("select * from VIDEOS WHERE videoid=?", new String[]{videoId});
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
     * Only logs scroll state changes and scroll offsets.
     */
    private RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            System.out.println("swip @@@ : onScrollStateChanged");

        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            System.out.println("swip @@@ : onScrolled");
        }
    };

    /**
     * Emits the same end-status event as sendVideoEndStatus, with empty file fields and isdeleted
     * set to 1.
     */
    private void sendVideoDeleteStatus(String videoID) {

        try {
            JSONObject sendObject = new JSONObject();
            sendObject.put("SessionID", pref.getStringPreference(SessionListActivity.this, "SESSION_ID"));
            sendObject.put("videoid", videoID);
            sendObject.put("file_path", "");
            sendObject.put("file_size", "");
            sendObject.put("iscorrupted", "");
            sendObject.put("isdeleted", "1");
            sendObject.put("identity", "ios_"+ BaseApplication.getDeviceSerial());

            mSocket.emit(Constants.SOCKET_EVENT_UPDATE_VIDEO_END_STATUS, sendObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Emits upload progress as a percentage string, for example 35, with the session id taken from
     * preferences.
     */
    private void sendVideoUploadStatus(String videoID, String percentage) {

        try {
            JSONObject sendObject = new JSONObject();
            sendObject.put("SessionID", pref.getStringPreference(SessionListActivity.this, "SESSION_ID"));
            sendObject.put("videoid", videoID);
            sendObject.put("upload_percentage", percentage);
            sendObject.put("identity", "ios_"+ BaseApplication.getDeviceSerial());

            mSocket.emit(Constants.SOCKET_EVENT_UPDATE_VIDEO_STATUS, sendObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike getVideo, returns null when no row has status FileUploadStatusUploading. With several
     * such rows, a new Video is built for each row and the last one read is returned.
     */
    private Video getCurrentlyUploadingVideo() {
        Cursor cursor = dataHelper.rawQuery("select * from VIDEOS WHERE status=?", new String[]{"FileUploadStatusUploading"});
        Video video = null;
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
     * Copies one server record into SESSIONS only when exactly one row has its session id; zero or
     * several matching rows leave the table unchanged.
     */
    private void updateSessionList(LoginDetails loginDetail) {
        int isSessionExists = dataHelper.countData("SESSIONS", "session_id=?", new String[]{loginDetail.getSessionId().toString()});
        if (isSessionExists == 1) {
            ContentValues values = new ContentValues();
            values.put("account_id", loginDetail.getAccountId());
            values.put("status", loginDetail.getStatus());
            values.put("session_name", loginDetail.getSessionName());
            values.put("created_at", loginDetail.getCreatedAt());
            values.put("login_id", loginDetail.getLoginId());
            values.put("videorecordcount", loginDetail.getVideorecordcount());
            values.put("videouploadcount", loginDetail.getVideouploadcount());
            values.put("total_web_users", loginDetail.getTotalWebUsers());
            values.put("app_user_name", loginDetail.getAppUserName());
            values.put("app_user_phone", loginDetail.getAppUserPhone());
            values.put("app_auto_join", loginDetail.getAppAutoJoin());
            values.put("identity", loginDetail.getIdentity());
            // The online user count is stored in isCurrent, the column setSessionList reads back
            // as the row's current flag.
            values.put("isCurrent", loginDetail.getTotalOnlineUser());
            dataHelper.updateAll("SESSIONS", values, "session_id=?", new String[]{loginDetail.getSessionId().toString()});
        }
    }

    /**
     * Uses the same exactly-one-row rule as updateSessionList, but writes only the two counts.
     */
    private void updateSessionVideoCount(String sessionId, int videoRecordCount, int videoUploadCount) {
        int isSessionExists = dataHelper.countData("SESSIONS", "session_id=?", new String[]{sessionId});
        if (isSessionExists == 1) {
            ContentValues values = new ContentValues();
            values.put("videorecordcount", videoRecordCount);
            values.put("videouploadcount", videoUploadCount);
            dataHelper.updateAll("SESSIONS", values, "session_id=?", new String[]{sessionId});
        }
    }
}
