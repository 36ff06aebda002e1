package com.gallarel.cleardoc.videolist;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.refactor.lib.colordialog.ColorDialog;

import com.orhanobut.logger.Logger;
import com.gallarel.cleardoc.DB.DataHelper;
import com.gallarel.cleardoc.Model.Video;
import com.gallarel.cleardoc.OtpActivity;
import com.gallarel.cleardoc.R;
import com.gallarel.cleardoc.SessionActivity;
import com.gallarel.cleardoc.VideoPlayerActivity;
import com.gallarel.cleardoc.base.BaseApplication;
import com.gallarel.cleardoc.base.Constants;
import com.gallarel.cleardoc.base.FirebaseAnalyticsManager;
import com.gallarel.cleardoc.base.GlobalVariable;
import com.gallarel.cleardoc.service.UploadService;
import com.gallarel.cleardoc.utils.NetworkUtil;
import com.gallarel.cleardoc.utils.Preferences;
import com.gallarel.cleardoc.utils.SupportClass;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoListActivity extends AppCompatActivity {
    private static String TAG = "VideoListActivity";

    /**
     * Created while the activity is constructed on the main thread, so checkTimeThread, and the
     * DB, socket and adapter work it does, runs on the main looper.
     */
    Handler timeHandler = new Handler();
    /**
     * Set in onServiceConnected; checkFileToBeUploaded calls upload on it only from the poll,
     * which first checks isServiceConnected, so the poll never reaches it before the binding is
     * made.
     */
    private UploadService mBoundService;
    /**
     * Guards the poll: true after onServiceConnected, false after onServiceDisconnected.
     */
    private boolean isServiceConnected = false;
    private RecyclerView rvVideoList;
    private TextView tvTitle;
    private ImageButton ivBack;
    private DataHelper dataHelper;
    private Socket mSocket;
    /**
     * Replaced with a fresh list on every setVideoList call and holds the rows from the latest
     * read only.
     */
    private ArrayList<Video> vidArr;
    private Preferences pref;
    /**
     * Starts true so the first connectivity broadcast is ignored; a CONNECTIVITY_ACTION
     * registration gets the current state delivered at once, and that first delivery is not a
     * change.
     */
    private boolean networkFlag = true;
    private FloatingActionButton fabUploadAll;
    /**
     * Holds "LauncherActivity" in the mode where old videos must be cleared before moving on;
     * otherwise it stays null or holds whatever extra the caller passed.
     */
    private String previousActivity = null;
    private TextView txtDone;
    private FirebaseAnalyticsManager mFirebaseManager;

    @NonNull
    private List<VideoListItem> items = new ArrayList<>();
    private VideoListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_list);

        // A case-insensitive match is rewritten to the exact spelling, so "launcheractivity"
        // becomes "LauncherActivity" and the case-sensitive equals checks in initView,
        // getVideoCount and UploadUpdate all match it.
        previousActivity = getIntent().getStringExtra("FromActivity");
        if (previousActivity != null && previousActivity.equalsIgnoreCase("LauncherActivity")) {
            previousActivity = "LauncherActivity";
        }
        mFirebaseManager = new FirebaseAnalyticsManager(this);
        mFirebaseManager.sendEvent(FirebaseAnalyticsManager.AnalyticsType.viewAppear,
                FirebaseAnalyticsManager.AnalyticsEventName.initialView, "View initialize",
                VideoListActivity.class.getSimpleName());


        // initView needs previousActivity already set, because it picks the title, the Done button
        // and the back button from it.
        initView();
    }

    /**
     * Rebuilds the rows from the database: setVideoList reads them newest _id first, toMap groups
     * them by session id, and each group becomes a header followed by its videos. For example,
     * rows with _id 3 (session s2), 2 (s1) and 1 (s2) give header s1, video 2, header s2, video 3,
     * video 1. Entries already in the list by equals are skipped, so no header or video appears
     * twice.
     */
    private void setVideoListToAdapter() {
        // Cleared first so rows deleted or changed since the last rebuild do not linger on screen.
        items.clear();

        // setVideoList also emits end status for rows in FileUploadStatusUploadingDone, so every
        // rebuild sends those messages again.
        Map<String, List<Video>> videoItems = toMap(setVideoList());

        for (String key : videoItems.keySet()) {
            HeaderItem headerItem = new HeaderItem(key);
            if (!items.contains(headerItem)) {
                items.add(headerItem);
            }
            for (Video videoModal : videoItems.get(key)) {
                VideoItems videoItem = new VideoItems(videoModal);
                if (!items.contains(videoItem)) {
                    items.add(videoItem);
                }
            }
        }
        // The adapter is made once over the items list; later calls set it again and call
        // notifyDataSetChanged so the refilled rows are redrawn.
        if (adapter == null) {
            adapter = new VideoListAdapter(this, items);
            rvVideoList.setAdapter(adapter);
        } else {
            rvVideoList.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }

    @NonNull
    private Map<String, List<Video>> toMap(@NonNull List<Video> sessions) {
        // TreeMap orders the session ids as strings, so headers are sorted by text, with "10"
        // ahead of "9", and not by recording time.
        Map<String, List<Video>> map = new TreeMap<>();
        for (Video session : sessions) {
            // Get-or-create: the first video of a session makes its list, and later videos of that
            // session are appended in the order they were read.
            List<Video> videos = map.get(session.getSessionid());
            if (videos == null) {
                videos = new ArrayList<>();
                map.put(session.getSessionid(), videos);
            }
            videos.add(session);
        }
        return map;
    }

    private void initView() {
        tvTitle = findViewById(R.id.tvTitle);
        rvVideoList = findViewById(R.id.rv_video_list);
        ivBack = findViewById(R.id.ibBack);
        fabUploadAll = findViewById(R.id.fabUploadAll);
        txtDone = findViewById(R.id.tvDone);
        // The application-wide socket; onResume connects it and onPause disconnects it, so other
        // screens using it see the same state.
        mSocket = ((BaseApplication) getApplication()).getSocket();
        pref = new Preferences(VideoListActivity.this);
        dataHelper = DataHelper.getDataHelper(this);
        rvVideoList.setHasFixedSize(true);

        // In launcher mode the back button is hidden and Done is shown, so the user leaves only
        // through Done, or once the table is empty through getVideoCount, until showAlertToDone or
        // UploadUpdate shows back again.
        if (previousActivity != null && previousActivity.equals("LauncherActivity")) {
            txtDone.setVisibility(View.VISIBLE);
            tvTitle.setText("Previous Video List");
            ivBack.setVisibility(View.GONE);

        } else {
            txtDone.setVisibility(View.GONE);
            ivBack.setVisibility(View.VISIBLE);
            tvTitle.setText("Video List");
        }


        // Unregistered in onDestroy; registering it again elsewhere without a matching unregister
        // would leak the receiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkAvailableReceiver, intentFilter);
        // Fills the list before the first onResume, which rebuilds it again.
        setVideoListToAdapter();

        // Clears the task and opens SessionActivity in its place, so back from there does not
        // return to this list.
        ivBack.setOnClickListener(v -> {
            Intent intentSetting = new Intent(VideoListActivity.this, SessionActivity.class);
            intentSetting.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intentSetting.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intentSetting);
            finish();
        });

        // Queues only rows in FileUploadStatusRecordingACKDone or
        // FileUploadStatusRecordingACKNotDone; the poll then uploads them one at a time.
        fabUploadAll.setOnClickListener(v -> {
            updateAllVideoInDB("FileUploadStatusShouldUpload");
        });

        txtDone.setOnClickListener(v -> {
            showAlertToDone();
        });
    }

    /**
     * Asks before removing every row of VIDEOS; this method deletes no video files itself. On Yes
     * it rebuilds the now empty list, stores "1.0.25" under PREVIOUS_VERSION and shows the back
     * button again.
     */
    private void showAlertToDone() {
        ColorDialog dialog = new ColorDialog(VideoListActivity.this);
        dialog.setColor(getResources().getColor(R.color.red));
        dialog.setTitle("Delete All Videos");
        dialog.setContentText("You have pending videos from previous build. Are you sure you want to delete those and proceed? This action cannot be undone.");
        dialog.setAnimationEnable(true);
        dialog.setPositiveListener("Yes", new ColorDialog.OnPositiveListener() {
            @Override
            public void onClick(ColorDialog dialog) {
                // The rows go first, so the rebuild that follows shows an empty list.
                dataHelper.deleteAll("VIDEOS");
                setVideoListToAdapter();
                pref.storeStringPreference(VideoListActivity.this, "PREVIOUS_VERSION", "1.0.25");
                dialog.dismiss();
                ivBack.setVisibility(View.VISIBLE);
            }
        }).setNegativeListener("Cancel", new ColorDialog.OnNegativeListener() {
            @Override
            public void onClick(ColorDialog dialog) {
                dialog.dismiss();
            }
        }).show();

    }

    /**
     * method to set a video list
     */
    public List<Video> setVideoList() {
        // Reads every row newest _id first into new Video objects and returns vidArr. Beyond the
        // read, each row in FileUploadStatusUploadingDone also sends an end status with an empty
        // file path, the stored videosize and iscorrupted "0".
        vidArr = new ArrayList<>();
        Cursor c = dataHelper.rawQuery("select * from VIDEOS  ORDER BY _id DESC", new String[]{});
        // A null cursor gives an empty list.
        if (c != null) {
            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                Video video = new Video();
                video.setDatetime(c.getString(c.getColumnIndex("datetime")));
                video.setEmployeeid(c.getString(c.getColumnIndex("employeeid")));
                video.setFilename(c.getString(c.getColumnIndex("filename")));
                video.setSessionid(c.getString(c.getColumnIndex("sessionid")));
                video.setStatus(c.getString(c.getColumnIndex("status")));
                video.setVideoid(c.getString(c.getColumnIndex("videoid")));
                video.setVideolength(c.getString(c.getColumnIndex("videolength")));
                video.setVideoname(c.getString(c.getColumnIndex("videoname")));
                video.setVideosize(c.getString(c.getColumnIndex("videosize")));
                video.setVideopath(c.getString(c.getColumnIndex("videopath")));

                if (c.getString(c.getColumnIndex("status")).equals("FileUploadStatusUploadingDone")) {
                    sendVideoEndStatus(c.getString(c.getColumnIndex("videoid")), "", c.getString(c.getColumnIndex("videosize")), "0");
                }
                vidArr.add(video);
            }
            // Closed after the loop so the cursor is released on each rebuild.
            c.close();
        }
        return vidArr;
    }

    /**
     * Method to show confirm dialog to delete video
     */
    public void confirmDeleteDialog(final String VideoID) {
        // On Yes the row is not removed: it is marked FileDeleted and reported, and because the
        // row stays, checkForDeletedFile reports it again on every onResume.
        ColorDialog dialog = new ColorDialog(VideoListActivity.this);
        dialog.setColor(getResources().getColor(R.color.red));
        dialog.setTitle("Delete");
        dialog.setContentText("Are you sure you want to delete this Video?");
        dialog.setAnimationEnable(true);
        dialog.setPositiveListener("Yes", new ColorDialog.OnPositiveListener() {
            @Override
            public void onClick(ColorDialog dialog) {
                // The dialog is dismissed first; the status change then rebuilds the list before
                // the delete message is sent.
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
     * Only queues the video; the upload itself starts on a later poll tick, when nothing else is
     * uploading.
     */
    public void singleVideoUpload(String videoid) {
        updateVideoInDB("FileUploadStatusShouldUpload", videoid);
    }

    /**
     * method to play video
     *
     * @param path is full path of video
     */
    public void playVideo(String path) {
        // VideoPlayerActivity reads the path from the VIDEO_PATH_TO_PLAY extra.
        Intent intent = new Intent(VideoListActivity.this, VideoPlayerActivity.class);
        intent.putExtra("VIDEO_PATH_TO_PLAY", path);
        startActivity(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // These three actions are the ones UploadUpdate switches on; any other action would not
        // reach it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_PROGRESS_BROADCAST");
        intentFilter.addAction("ACTION_PROGRESS_COMPLETED");
        intentFilter.addAction("ACTION_PROGRESS_ERROR");
        // UploadUpdate is registered in onStart and unregistered in onStop.
        // networkAvailableReceiver is paired with onCreate and onDestroy. Keep each pair matched:
        // unregistering that receiver when it is not registered throws IllegalArgumentException.
        // UploadUpdate is registered with the app's LocalBroadcastManager, so only UploadService's
        // broadcasts reach it, not another app's.
        LocalBroadcastManager.getInstance(this).registerReceiver(UploadUpdate, intentFilter);

        // Starting the service before binding means it keeps running after onStop unbinds it,
        // since a started service lives until it is stopped. Any exception here is printed and not
        // rethrown, leaving isServiceConnected false, so the poll uploads nothing.
        try {
            Intent intent = new Intent(VideoListActivity.this, UploadService.class);
            startService(intent);
            bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(UploadUpdate);
        // Pairs with the bindService in onStart; without a bind, unbinding throws
        // IllegalArgumentException.
        unbindService(mServiceConnection);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The same listener objects are passed to off in onPause; off matches by instance, so a
        // new listener object would not be removed.
        mSocket.on(Constants.SOCKET_EVENT_ACK_VIDEO_UPLOAD, onVideoUploadedAck);
        mSocket.on(Constants.SOCKET_EVENT_START_UPLOAD, onVideoStartUploaded);
        mSocket.on(Constants.SOCKET_EVENT_DELETE_VIDEO, onVideoDelete);
        mSocket.on(Constants.SOCKET_EVENT_CANCEL_UPLOAD_VIDEO, onVideoCancelUpload);
        mSocket.on(Constants.SOCKET_EVENT_UPLOAD_ALL_VIDEO, onVideoUploadAll);
        mSocket.on(Constants.SOCKET_EVENT_ACK_RECORD_COMPLETE, onAckRecordComplete);
        mSocket.on(Constants.SOCKET_ACK_EVENT_RESTORE_RECORD, onAckRestoreRecord);


        // Connects the shared socket that onPause disconnects, so emits from this screen go out
        // only while it is in the foreground.
        mSocket.connect();

        // The list is rebuilt before the three checks, which then report to the server every row
        // left FileDeleted, FileUploadStatusRecordingACKNotDone or
        // FileUploadStatusRecordingInterrupted.
        setVideoListToAdapter();
        checkForDeletedFile();
        checkForRecordedFile();
        checkForInterruptedFile();
        // Starts the 5-second upload poll, replacing the chain that an earlier resume started.
        timeHandler.removeCallbacks(checkTimeThread);
        timeHandler.postDelayed(checkTimeThread, 5000);

    }

    /**
     * One poll step. The row is marked FileUploadStatusUploading before the upload starts, so
     * getShouldUploadVideo on the next tick does not pick it again. The server is told with stat
     * "1" and status "3", and then the service is asked to upload the file under the "ios_"
     * identity.
     */
    private void checkFileToBeUploaded() {

        // May start another activity and finish this one, but the rest of this step still runs in
        // the same call.
        getVideoCount(); // leave the previous-version list once no videos remain
        // Null when no row is queued, so a tick with nothing to do changes nothing.
        Video video = getShouldUploadVideo();
        if (video != null) {
            updateVideoInDB("FileUploadStatusUploading", video.getVideoid());
            JSONObject obj = new JSONObject();
            try {
                obj.put("SessionID", video.getSessionid());
                obj.put("stat", "1");
                obj.put("status", "3");
                obj.put("videoid", video.getVideoid());
                obj.put("identity", "ios_" + BaseApplication.getDeviceSerial());
                mSocket.emit(Constants.SOCKET_EVENT_ACK_START_UPLOAD, obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mBoundService.upload(video.getVideopath(), video.getSessionid(), video.getVideoid(), "ios_" + BaseApplication.getDeviceSerial());
        }
    }

    /**
     * Acts only in launcher mode once VIDEOS has no rows: a logged-in user goes to SessionActivity
     * and PREVIOUS_VERSION is stored, otherwise OtpActivity opens and the preference is left as it
     * was. Both clear the task first.
     */
    private void getVideoCount() {
        int count = dataHelper.getDataCount("VIDEOS");
        Logger.d("Video count ", count);
        if (count == 0 && previousActivity != null && previousActivity.equals("LauncherActivity")) {
            if (pref.getBooleanPreference(VideoListActivity.this, "IS_LOGGED")) {
                Intent intentSetting = new Intent(VideoListActivity.this, SessionActivity.class);
                intentSetting.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intentSetting.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intentSetting);
                pref.storeStringPreference(VideoListActivity.this, "PREVIOUS_VERSION", "1.0.25");
                finish();
            } else {
                Intent intentSession = new Intent(VideoListActivity.this, OtpActivity.class);
                intentSession.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intentSession.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intentSession);

                finish();
            }
        }

    }

    /**
     * An error dialog whose single Ok button only dismisses it; it changes no state.
     */
    private void commonDialog2() {
        ColorDialog dialog = new ColorDialog(VideoListActivity.this);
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

    @Override
    protected void onPause() {
        // Removes exactly the listeners added in onResume before the disconnect, so no event
        // arrives for a paused screen.
        mSocket.off(Constants.SOCKET_EVENT_ACK_VIDEO_UPLOAD, onVideoUploadedAck);
        mSocket.off(Constants.SOCKET_EVENT_START_UPLOAD, onVideoStartUploaded);
        mSocket.off(Constants.SOCKET_EVENT_DELETE_VIDEO, onVideoDelete);
        mSocket.off(Constants.SOCKET_EVENT_CANCEL_UPLOAD_VIDEO, onVideoCancelUpload);
        mSocket.off(Constants.SOCKET_EVENT_UPLOAD_ALL_VIDEO, onVideoUploadAll);
        mSocket.off(Constants.SOCKET_EVENT_ACK_RECORD_COMPLETE, onAckRecordComplete);
        mSocket.off(Constants.SOCKET_ACK_EVENT_RESTORE_RECORD, onAckRestoreRecord);

        ((BaseApplication) getApplication()).getSocket().disconnect();
        // super.onPause runs last, after the socket work.
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The poll reposts itself on every tick, so this removal is the only thing that ends it;
        // leaving it out would keep the chain running on the main looper after the activity is
        // gone.
        if (timeHandler != null) {
            timeHandler.removeCallbacks(checkTimeThread);
        }
        // Pairs with the registerReceiver in initView; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(networkAvailableReceiver);

        super.onDestroy();
    }

    /**
     * Polls every 5 seconds and starts the next pending upload when the service is bound,
     * nothing is uploading and the network is available
     */
    Runnable checkTimeThread = new Runnable() {
        @Override
        public void run() {
            // Reposted before the checks, so the next tick is scheduled whether or not this tick
            // starts an upload.
            timeHandler.postDelayed(checkTimeThread, 5000);

            if (isServiceConnected) {
                // While an original upload is running, no second upload starts, which keeps
                // uploads strictly one at a time.
                if (!GlobalVariable.isOriginalVideoUploading) {
                    if (NetworkUtil.isNetworkConnected(VideoListActivity.this)) {
                        checkFileToBeUploaded();
                    }
                }
            }
        }
    };

    /**
     * The binding's only effect is to fill mBoundService and flip isServiceConnected, which
     * together gate the poll.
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
            // The cast holds because UploadService returns its MyBinder from the same process.
            UploadService.MyBinder myServiceBinder = (UploadService.MyBinder) service;
            mBoundService = myServiceBinder.getService();
            isServiceConnected = true;
        }
    };

    /**
     * Update video uploading progress list
     *
     * @param videoid is video id
     * @param uploadPercentage is uploading percent of video
     */
    private void setPercentageToList(String videoid, String uploadPercentage) {
        // The video id is compared with equals, so the ids must match exactly; a row with a null
        // id would throw here.
        int itemCount = items.size();
        for (int i = 0; i < itemCount; i++) {
            // TYPE_ITEM items are the video rows (VideoItems). Every row with a matching id is
            // updated and redrawn individually.
            if (items.get(i).getType() == VideoListItem.TYPE_ITEM) {
                Video video = ((VideoItems) items.get(i)).getVideo();
                if (video.getVideoid().equals(videoid)) {
                    video.setUploadPercentage(uploadPercentage);
                    adapter.notifyItemChanged(i);
                    System.out.println("!!!!!!!!!! size : " + itemCount + " : item position: " + i + " video name "+video.getVideoname());
                }
            }
        }
    }

    /**
     * Report videos marked as deleted to the server
     */
    private void checkForDeletedFile() {
        // Sends the same delete message as sendVideoDeleteStatus for every row still marked
        // FileDeleted. SessionID comes from the SESSION_ID preference, not from the row's own
        // sessionid.
        ArrayList<Video> deletedVideos = getDeletedVideo();
        if (deletedVideos.size() == 0) {
            return;
        }
        for (int i = 0; i < deletedVideos.size(); i++) {
            try {
                JSONObject videoDeleteStatus = new JSONObject();
                videoDeleteStatus.put("SessionID", pref.getStringPreference(VideoListActivity.this, "SESSION_ID"));
                videoDeleteStatus.put("videoid", deletedVideos.get(i).getVideoid());
                videoDeleteStatus.put("file_path", "");
                videoDeleteStatus.put("file_size", "");
                videoDeleteStatus.put("iscorrupted", "");
                videoDeleteStatus.put("isdeleted", "1");
                videoDeleteStatus.put("identity", "ios_" + BaseApplication.getDeviceSerial());

                mSocket.emit(Constants.SOCKET_EVENT_UPDATE_VIDEO_END_STATUS, videoDeleteStatus);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Report recorded videos whose recording was not yet acknowledged
     */
    private void checkForRecordedFile() {
        // For each unacknowledged recorded row, reports a size built from its videolength. A
        // videolength that is not a whole number makes Long.parseLong throw, and the catch skips
        // only that row.
        ArrayList<Video> recordedVideos = getRecorderVideo();
        if (recordedVideos.size() == 0) {
            return;
        }
        for (int i = 0; i < recordedVideos.size(); i++) {
            try {
                JSONObject recordedStatus = new JSONObject();
                recordedStatus.put("SessionID", pref.getStringPreference(VideoListActivity.this, "SESSION_ID"));
                recordedStatus.put("videoid", recordedVideos.get(i).getVideoid());
                // videolength is read as a long and passed to SupportClass.getFileSize; whatever
                // that returns is sent as file_size.
                recordedStatus.put("file_size", SupportClass.getFileSize(Long.parseLong(recordedVideos.get(i).getVideolength())));

                mSocket.emit(Constants.SOCKET_EVENT_UPDATE_VIDEO_END_STATUS, recordedStatus);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Ask the server to restore videos whose recording was interrupted
     */
    private void checkForInterruptedFile() {
        // Asks the server to restore each interrupted recording; the answer arrives through
        // onAckRestoreRecord, which deletes or re-queues the row.
        ArrayList<Video> interruptedVideos = getInterruptedVideo();
        if (interruptedVideos.size() == 0) {
            return;
        }
        for (int i = 0; i < interruptedVideos.size(); i++) {
            try {
                JSONObject restoreRecord = new JSONObject();
                restoreRecord.put("SessionID", pref.getStringPreference(VideoListActivity.this, "SESSION_ID"));
                restoreRecord.put("videoid", interruptedVideos.get(i).getVideoid());
                restoreRecord.put("identity", "ios_" + BaseApplication.getDeviceSerial());
                restoreRecord.put("videoname", interruptedVideos.get(i).getVideoname());

                mSocket.emit(Constants.SOCKET_EVENT_RESTORE_RECORD, restoreRecord);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //Network broadcast receiver
    private BroadcastReceiver networkAvailableReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (networkFlag) {
                networkFlag = false;
            } else {
                if (NetworkUtil.isNetworkConnected(VideoListActivity.this)) {
                    Toast.makeText(context, "Connected", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, "Disconnected", Toast.LENGTH_SHORT).show();
                    Video uploadingVideo = getCurrentlyUploadingVideo();
                    if (uploadingVideo != null) {
                        updateVideoInDB("FileUploadStatusShouldUpload", uploadingVideo.getVideoid());
                    }
                }
            }
        }
    };


    /**
     * Switches on the action of the service's broadcasts. Progress and completion of "original"
     * uploads are passed to the server and the list, and a completion of any other type is
     * reported as a preview upload. An error re-queues the video only when the network is down;
     * with a working network the row drops back to FileUploadStatusRecordingACKDone and is not
     * retried on its own.
     */
    private BroadcastReceiver UploadUpdate = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "ACTION_PROGRESS_BROADCAST":
                    long totalBytesToBeUploaded = intent.getLongExtra("totalBytesToBeUploaded", 0);
                    long bytesUploaded = intent.getLongExtra("bytesUploaded", 0);
                    String videoId = intent.getStringExtra("videoid");
                    // Integer division gives a whole percent, rounded down: 2,500,000 of
                    // 10,000,000 bytes gives 25, and 9,999 of 10,000 gives 99.
                    long progress = (bytesUploaded * 100) / totalBytesToBeUploaded;
                    // Progress for other upload types is neither sent nor shown.
                    if (intent.getStringExtra("type").equals("original")) {
                        sendVideoUploadStatus(videoId, String.valueOf(progress));
                        setPercentageToList(videoId, String.valueOf(progress));

                    }
                    break;

                case "ACTION_PROGRESS_ERROR":

                    if (NetworkUtil.isNetworkConnected(VideoListActivity.this)) {
                        // With the network up, the row leaves the queue and waits for a new upload
                        // request; without it, the row is queued again for the poll.
                        updateVideoInDB("FileUploadStatusRecordingACKDone", intent.getStringExtra("videoid"));
                    } else {
                        updateVideoInDB("FileUploadStatusShouldUpload", intent.getStringExtra("videoid"));
                    }
                    break;
                case "ACTION_PROGRESS_COMPLETED":

                    if (intent.getStringExtra("type").equals("original")) {
                        sendVideoEndStatus(intent.getStringExtra("videoid"), intent.getStringExtra("file_path"), intent.getStringExtra("file_size"), "0");
                        // In launcher mode, once the table has no rows, the version is stored and
                        // back is shown again, since no previous video remains.
                        if (dataHelper.getDataCount("VIDEOS") == 0 && previousActivity != null && previousActivity.equals("LauncherActivity")) {
                            pref.storeStringPreference(VideoListActivity.this, "PREVIOUS_VERSION", "1.0.25");
                            ivBack.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Preview completions use their own event and keys and touch no row in
                        // VIDEOS.
                        sendPreviewVideoEndStatus(intent.getStringExtra("file_name"), intent.getStringExtra("file_size"), intent.getStringExtra("file_path"));
                    }
                    break;
            }
        }
    };

    /**
     * Update percentage of video to server
     */
    private void sendVideoUploadStatus(String videoid, String uploadPercentage) {
        try {
            JSONObject videoUploadStatus = new JSONObject();
            videoUploadStatus.put("SessionID", pref.getStringPreference(VideoListActivity.this, "SESSION_ID"));
            videoUploadStatus.put("videoid", videoid);
            videoUploadStatus.put("upload_percentage", uploadPercentage);
            videoUploadStatus.put("identity", "ios_" + BaseApplication.getDeviceSerial());

            mSocket.emit(Constants.SOCKET_EVENT_UPDATE_VIDEO_STATUS, videoUploadStatus);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Notify server when video has been uploaded
     */

    private void sendVideoEndStatus(String videoid, String filepath, String filesize, String iscorrupted) {
        try {
            JSONObject videoEndStatus = new JSONObject();
            videoEndStatus.put("SessionID", pref.getStringPreference(VideoListActivity.this, "SESSION_ID"));
            videoEndStatus.put("videoid", videoid);
            videoEndStatus.put("file_path", filepath);
            videoEndStatus.put("file_size", filesize);
            videoEndStatus.put("iscorrupted", iscorrupted);
            videoEndStatus.put("isdeleted", "0");
            videoEndStatus.put("identity", "ios_" + BaseApplication.getDeviceSerial());

            mSocket.emit(Constants.SOCKET_EVENT_UPDATE_VIDEO_END_STATUS, videoEndStatus);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Notify server that a video was marked as deleted
     */

    private void sendVideoDeleteStatus(String videoid) {
        try {
            JSONObject videoDeleteStatus = new JSONObject();
            videoDeleteStatus.put("SessionID", pref.getStringPreference(VideoListActivity.this, "SESSION_ID"));
            videoDeleteStatus.put("videoid", videoid);
            videoDeleteStatus.put("file_path", "");
            videoDeleteStatus.put("file_size", "");
            videoDeleteStatus.put("iscorrupted", "");
            videoDeleteStatus.put("isdeleted", "1");
            videoDeleteStatus.put("identity", "ios_" + BaseApplication.getDeviceSerial());

            mSocket.emit(Constants.SOCKET_EVENT_UPDATE_VIDEO_END_STATUS, videoDeleteStatus);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Uses its own event and key names (VideoName, VideoSize, Videofilepath), unlike the video end
     * status.
     */
    private void sendPreviewVideoEndStatus(String videoName, String videoSize, String videofilepath) {
        try {
            JSONObject previewEndStatus = new JSONObject();
            previewEndStatus.put("SessionID", pref.getStringPreference(VideoListActivity.this, "SESSION_ID"));
            previewEndStatus.put("VideoName", videoName);
            previewEndStatus.put("VideoSize", videoSize);
            previewEndStatus.put("Videofilepath", videofilepath);
            previewEndStatus.put("identity", "ios_" + BaseApplication.getDeviceSerial());

            mSocket.emit(Constants.SOCKET_EVENT_SET_PREVIEW_UPLOAD_DONE, previewEndStatus);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Check whether this device's identity is in the given identity array
     */

    private boolean userexists(JSONArray jsonArray, String deviceid) {
        if (jsonArray == null)
            return false;
        for (int i = 0; i < jsonArray.length(); i++) {
            if (deviceid.equals(jsonArray.optString(i)))
                return true;
        }
        return false;
    }

    /**
     ****************************************************************************************
     * Socket listeners
     */

    private Emitter.Listener onVideoUploadedAck = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    try {
                        // The payload is parsed once for the identity check and again for the
                        // work; any parse error or a missing identity ends the handler.
                        String data = args[0].toString();
                        JSONObject payload = new JSONObject(data);
                        if (!userexists(payload.optJSONArray("identityArr"), "ios_" + BaseApplication.getDeviceSerial()))
                            return;

                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }

                    String data = args[0].toString();
                    try {
                        // Deletes the local file first and then the row, once the server has
                        // acknowledged the upload.
                        Video video = getVideo(new JSONObject(data).optString("videoid"));
                        if (video == null) {
                            return;
                        }
                        File f = new File(video.getVideopath());
                        if (f != null) {
                            if (f.exists()) {
                                f.delete();
                            }
                        }
                        deleteVideoFromDB(new JSONObject(data).optString("videoid"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };
    /**
     * Acknowledges the start with stat "1" and status "3", then queues the video; the upload
     * itself begins on a later poll tick.
     */
    private Emitter.Listener onVideoStartUploaded = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    try {
                        String data = args[0].toString();
                        JSONObject payload = new JSONObject(data);
                        if (!userexists(payload.optJSONArray("identityArr"), "ios_" + BaseApplication.getDeviceSerial()))
                            return;

                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }

                    String data = args[0].toString();
                    try {
                        JSONObject object = new JSONObject(data);

                        JSONObject obj = new JSONObject();
                        obj.put("SessionID", object.optString("SessionID"));
                        obj.put("stat", "1");
                        obj.put("status", "3");
                        obj.put("videoid", object.optString("videoid"));
                        obj.put("identity", "ios_" + BaseApplication.getDeviceSerial());
                        mSocket.emit(Constants.SOCKET_EVENT_ACK_START_UPLOAD, obj);

                        updateVideoInDB("FileUploadStatusShouldUpload", new JSONObject(data).optString("videoid"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        }
    };

    /**
     * Acknowledges the delete, then removes the row and the local file for that video id.
     */
    private Emitter.Listener onVideoDelete = new Emitter.Listener() {

        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    try {
                        String data = args[0].toString();
                        JSONObject payload = new JSONObject(data);
                        if (!userexists(payload.optJSONArray("identityArr"), "ios_" + BaseApplication.getDeviceSerial()))
                            return;

                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }

                    String data = args[0].toString();
                    try {
                        JSONObject object = new JSONObject(data);
                        JSONObject obj = new JSONObject();
                        obj.put("SessionID", object.optString("SessionID"));
                        obj.put("videoid", object.optString("videoid"));
                        obj.put("stat", "1");
                        obj.put("identity", "ios_" + BaseApplication.getDeviceSerial());

                        mSocket.emit(Constants.SOCKET_EVENT_ACK_DELETE_VIDEO, obj);

                        // Read before deleteVideoFromDB, because the file path comes from the row,
                        // which is gone afterwards.
                        Video vidObj = getVideo(object.optString("videoid"));
                        deleteVideoFromDB(object.optString("videoid"));
                        File f = new File(vidObj.getVideopath());
                        if (f.exists()) {
                            f.delete();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };

    /**
     * Acknowledges with status "2". If the cancelled id matches the row now in
     * FileUploadStatusUploading (ignoring case), ACTION_CANCEL_UPLOAD is broadcast locally with
     * that id. In every case the row is set back to FileUploadStatusRecordingACKDone, which the
     * poll does not pick.
     */
    private Emitter.Listener onVideoCancelUpload = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String data = args[0].toString();
                        JSONObject payload = new JSONObject(data);
                        if (!userexists(payload.optJSONArray("identityArr"), "ios_" + BaseApplication.getDeviceSerial()))
                            return;

                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                    String data = args[0].toString();
                    try {
                        JSONObject object = new JSONObject(data);
                        JSONObject obj = new JSONObject();
                        obj.put("SessionID", object.optString("SessionID"));
                        obj.put("videoid", object.optString("videoid"));
                        obj.put("stat", "1");
                        obj.put("status", "2");
                        obj.put("identity", "ios_" + BaseApplication.getDeviceSerial());
                        mSocket.emit(Constants.SOCKET_EVENT_ACK_CANCEL_UPLOAD_VIDEO, obj);
                        Video v = getCurrentlyUploadingVideo();
                        if (v != null && object.optString("videoid").equalsIgnoreCase(v.getVideoid())) {
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("ACTION_CANCEL_UPLOAD").putExtra("videoid", object.optString("videoid")));
                        }
                        updateVideoInDB("FileUploadStatusRecordingACKDone", object.optString("videoid"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };

    /**
     * Acknowledges, then queues every row in FileUploadStatusRecordingACKDone or
     * FileUploadStatusRecordingACKNotDone.
     */
    private Emitter.Listener onVideoUploadAll = new Emitter.Listener() {

        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String data = args[0].toString();
                        JSONObject payload = new JSONObject(data);
                        if (!userexists(payload.optJSONArray("identityArr"), "ios_" + BaseApplication.getDeviceSerial()))
                            return;

                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                    String data = args[0].toString();
                    try {
                        JSONObject object = new JSONObject(data);
                        JSONObject obj = new JSONObject();
                        obj.put("SessionID", object.optString("SessionID"));
                        obj.put("stat", "1");
                        obj.put("identity", "ios_" + BaseApplication.getDeviceSerial());
                        mSocket.emit(Constants.SOCKET_EVENT_ACK_UPLOAD_ALL_VIDEO, obj);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Outside the try, so the rows are queued even if building or sending the ack
                    // failed.
                    updateAllVideoInDB("FileUploadStatusShouldUpload");
                }
            });

        }
    };

    /**
     * Moves the named video to FileUploadStatusRecordingACKDone, where it waits for an upload
     * request.
     */
    private Emitter.Listener onAckRecordComplete = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    try {
                        String data = args[0].toString();
                        JSONObject payload = new JSONObject(data);
                        if (!userexists(payload.optJSONArray("identityArr"), "ios_" + BaseApplication.getDeviceSerial()))
                            return;

                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                    String data = args[0].toString();
                    JSONObject object = null;
                    try {
                        object = new JSONObject(data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    updateVideoInDB("FileUploadStatusRecordingACKDone", object.optString("videoid"));
                }
            });


        }
    };

    /**
     * A stat of "0" removes the video's file and row, and "1" keeps the video as
     * FileUploadStatusRecordingACKDone; any other stat leaves the row unchanged.
     */
    private Emitter.Listener onAckRestoreRecord = new Emitter.Listener() {

        @Override
        public void call(final Object... args) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String data = args[0].toString();
                        JSONObject payload = new JSONObject(data);
                        if (!userexists(payload.optJSONArray("identityArr"), "ios_" + BaseApplication.getDeviceSerial()))
                            return;

                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                    String data = args[0].toString();
                    JSONObject object = null;
                    try {
                        object = new JSONObject(data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (object.optString("stat").equalsIgnoreCase("0")) {
                        // getVideo returns an object even when no row matches, with its setters
                        // never called, which is why the path is checked for null just below.
                        Video video = getVideo(object.optString("videoid"));
                        // A row deleted before this answer came (a repeated answer) has no path.
                        File f = video.getVideopath() == null ? null : new File(video.getVideopath());
                        if (f != null && f.exists()) {
                            f.delete();
                        }
                        deleteVideoFromDB(object.optString("videoid"));
                    } else if (object.optString("stat").equalsIgnoreCase("1")) {
                        updateVideoInDB("FileUploadStatusRecordingACKDone", object.optString("videoid"));

                    }
                }
            });
        }
    };

    /*******************************************************************************
     *************************** DB HANDLING **************************************
     ******************************************************************************/

    private Video getVideo(String videoid) {

        Cursor c = dataHelper.rawQuery("select * from VIDEOS WHERE videoid=?", new String[]{videoid});
        Video video = new Video();
        if (c != null) {
            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                video.setDatetime(c.getString(c.getColumnIndex("datetime")));
                video.setEmployeeid(c.getString(c.getColumnIndex("employeeid")));
                video.setFilename(c.getString(c.getColumnIndex("filename")));
                video.setSessionid(c.getString(c.getColumnIndex("sessionid")));
                video.setStatus(c.getString(c.getColumnIndex("status")));
                video.setVideoid(c.getString(c.getColumnIndex("videoid")));
                video.setVideolength(c.getString(c.getColumnIndex("videolength")));
                video.setVideoname(c.getString(c.getColumnIndex("videoname")));
                video.setVideosize(c.getString(c.getColumnIndex("videosize")));
                video.setVideopath(c.getString(c.getColumnIndex("videopath")));
            }
            c.close();
        }
        return video;
    }

    /**
     * Returns null when no row is queued. With several queued rows each one overwrites the last,
     * so the result is the last row the cursor returns, and the query has no ORDER BY.
     */
    private Video getShouldUploadVideo() {

        Cursor c = dataHelper.rawQuery("select * from VIDEOS WHERE status=?", new String[]{"FileUploadStatusShouldUpload"});
        Video video = null;
        if (c != null) {
            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                video = new Video();
                video.setDatetime(c.getString(c.getColumnIndex("datetime")));
                video.setEmployeeid(c.getString(c.getColumnIndex("employeeid")));
                video.setFilename(c.getString(c.getColumnIndex("filename")));
                video.setSessionid(c.getString(c.getColumnIndex("sessionid")));
                video.setStatus(c.getString(c.getColumnIndex("status")));
                video.setVideoid(c.getString(c.getColumnIndex("videoid")));
                video.setVideolength(c.getString(c.getColumnIndex("videolength")));
                video.setVideoname(c.getString(c.getColumnIndex("videoname")));
                video.setVideosize(c.getString(c.getColumnIndex("videosize")));
                video.setVideopath(c.getString(c.getColumnIndex("videopath")));
            }
            c.close();
        }
        return video;
    }

    /**
     * Returns every FileDeleted row, or an empty list when there are none or the cursor is null;
     * checkForDeletedFile relies on the empty list to skip.
     */
    private ArrayList<Video> getDeletedVideo() {
        ArrayList<Video> videos = new ArrayList<Video>();
        Cursor c = dataHelper.rawQuery("select * from VIDEOS WHERE status=?", new String[]{"FileDeleted"});
        if (c != null) {
            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                Video video = new Video();
                video.setDatetime(c.getString(c.getColumnIndex("datetime")));
                video.setEmployeeid(c.getString(c.getColumnIndex("employeeid")));
                video.setFilename(c.getString(c.getColumnIndex("filename")));
                video.setSessionid(c.getString(c.getColumnIndex("sessionid")));
                video.setStatus(c.getString(c.getColumnIndex("status")));
                video.setVideoid(c.getString(c.getColumnIndex("videoid")));
                video.setVideolength(c.getString(c.getColumnIndex("videolength")));
                video.setVideoname(c.getString(c.getColumnIndex("videoname")));
                video.setVideosize(c.getString(c.getColumnIndex("videosize")));
                video.setVideopath(c.getString(c.getColumnIndex("videopath")));
                videos.add(video);
            }
            c.close();
        }
        return videos;
    }

    /**
     * Returns the rows still in FileUploadStatusRecordingACKNotDone, or an empty list, for
     * checkForRecordedFile.
     */
    private ArrayList<Video> getRecorderVideo() {
        ArrayList<Video> videos = new ArrayList<Video>();
        Cursor c = dataHelper.rawQuery("select * from VIDEOS WHERE status=?", new String[]{"FileUploadStatusRecordingACKNotDone"});
        if (c != null) {
            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                Video video = new Video();
                video.setDatetime(c.getString(c.getColumnIndex("datetime")));
                video.setEmployeeid(c.getString(c.getColumnIndex("employeeid")));
                video.setFilename(c.getString(c.getColumnIndex("filename")));
                video.setSessionid(c.getString(c.getColumnIndex("sessionid")));
                video.setStatus(c.getString(c.getColumnIndex("status")));
                video.setVideoid(c.getString(c.getColumnIndex("videoid")));
                video.setVideolength(c.getString(c.getColumnIndex("videolength")));
                video.setVideoname(c.getString(c.getColumnIndex("videoname")));
                video.setVideosize(c.getString(c.getColumnIndex("videosize")));
                video.setVideopath(c.getString(c.getColumnIndex("videopath")));
                videos.add(video);
            }
            c.close();
        }
        return videos;
    }

    /**
     * Only rows in the two RecordingACK states change; rows that are uploading, done, deleted,
     * interrupted or already queued stay as they are. The list is then rebuilt.
     */
    private void updateAllVideoInDB(String status) {
        ContentValues cv = new ContentValues();
        cv.put("status", status);
        dataHelper.updateAll("VIDEOS", cv, "status=? OR status=?", new String[]{"FileUploadStatusRecordingACKDone", "FileUploadStatusRecordingACKNotDone"});
        setVideoListToAdapter();
    }

    /**
     * Returns the rows in FileUploadStatusRecordingInterrupted, or an empty list, for
     * checkForInterruptedFile.
     */
    private ArrayList<Video> getInterruptedVideo() {
        ArrayList<Video> videos = new ArrayList<Video>();
        Cursor c = dataHelper.rawQuery("select * from VIDEOS WHERE status=?", new String[]{"FileUploadStatusRecordingInterrupted"});
        if (c != null) {
            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                Video video = new Video();
                video.setDatetime(c.getString(c.getColumnIndex("datetime")));
                video.setEmployeeid(c.getString(c.getColumnIndex("employeeid")));
                video.setFilename(c.getString(c.getColumnIndex("filename")));
                video.setSessionid(c.getString(c.getColumnIndex("sessionid")));
                video.setStatus(c.getString(c.getColumnIndex("status")));
                video.setVideoid(c.getString(c.getColumnIndex("videoid")));
                video.setVideolength(c.getString(c.getColumnIndex("videolength")));
                video.setVideoname(c.getString(c.getColumnIndex("videoname")));
                video.setVideosize(c.getString(c.getColumnIndex("videosize")));
                video.setVideopath(c.getString(c.getColumnIndex("videopath")));
                videos.add(video);
            }
            c.close();
        }
        return videos;
    }

    /**
     * Returns null when nothing is marked uploading; if several rows are, the last one read is
     * returned.
     */
    private Video getCurrentlyUploadingVideo() {
        Video video = null;
        Cursor c = dataHelper.rawQuery("select * from VIDEOS WHERE status=?", new String[]{"FileUploadStatusUploading"});
        if (c != null) {
            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                video = new Video();
                video.setDatetime(c.getString(c.getColumnIndex("datetime")));
                video.setEmployeeid(c.getString(c.getColumnIndex("employeeid")));
                video.setFilename(c.getString(c.getColumnIndex("filename")));
                video.setSessionid(c.getString(c.getColumnIndex("sessionid")));
                video.setStatus(c.getString(c.getColumnIndex("status")));
                video.setVideoid(c.getString(c.getColumnIndex("videoid")));
                video.setVideolength(c.getString(c.getColumnIndex("videolength")));
                video.setVideoname(c.getString(c.getColumnIndex("videoname")));
                video.setVideosize(c.getString(c.getColumnIndex("videosize")));
                video.setVideopath(c.getString(c.getColumnIndex("videopath")));
            }
            c.close();
        }
        return video;
    }

    /**
     * Sets the status on every row with that video id and then rebuilds the list. That rebuild
     * also re-sends end status for rows in FileUploadStatusUploadingDone, so each status change
     * can send those messages again.
     */
    private void updateVideoInDB(String status, String VideoId) {
        ContentValues cv = new ContentValues();
        cv.put("status", status);
        dataHelper.updateAll("VIDEOS", cv, "videoid=?", new String[]{VideoId});
        setVideoListToAdapter();
    }

    /**
     * Removes the row only, not its file; callers that want the file gone delete it themselves.
     * The list is then rebuilt.
     */
    private void deleteVideoFromDB(String VideoId) {
        dataHelper.delete("VIDEOS", "videoid", VideoId);
        setVideoListToAdapter();
    }

}
