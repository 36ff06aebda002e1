/*
 * Runs a remote-controlled camera: socket events, kept only when their identityArr names this
 * device, start and stop camera2 recordings and timed preview clips, change camera settings and
 * drive a teleprompter overlay, and most accepted commands are answered with an ack event.
 * Listeners are attached in onResume and detached in onPause, which also ends any recording and
 * closes the camera. Every camera change goes through startSession and updateRepeatingRequest,
 * with requestSettings keeping the director's values across sessions. Finished recordings become
 * database rows whose status the server's ack raises later, and preview clips go to the bound
 * upload service.
 */
package com.gallarel.cleardoc;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Surface;
import android.view.TextureView;

import com.gallarel.cleardoc.DB.DataHelper;
import com.gallarel.cleardoc.Html.HtmlCompat;
import com.gallarel.cleardoc.base.BaseApplication;
import com.gallarel.cleardoc.base.Constants;
import com.gallarel.cleardoc.base.FirebaseAnalyticsManager;
import com.gallarel.cleardoc.base.GlobalVariable;
import com.gallarel.cleardoc.service.UploadService;
import com.gallarel.cleardoc.utils.Preferences;
import com.gallarel.cleardoc.utils.SupportClass;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The camera screen, started once check-session accepts the join. While in front it joins the
 * session's room and shows the back camera's preview; the director records videos and preview
 * clips through the room. A recording becomes a VIDEOS row that the session screen lists and
 * uploads. It also holds the teleprompter state that TelePrompterFragment shares with it.
 */
public class VideoActivity extends AppCompatActivity {

    /**
     * Teleprompter state shared with TelePrompterFragment, which resets the flags in onStop.
     */
    public static boolean isTelePrompterOpen = false;
    /**
     * Static, like the fields around them, so the fragment reads and resets them directly and they
     * keep their values from one activity instance to the next within the process.
     * isScriptContentLoaded gates play, restart and position commands.
     */
    public static boolean isScriptContentLoaded = false;
    public static boolean isTotalHeightReached = false;
    /**
     * Set by a restart command and cleared when a new script arrives; the fragment reads it during
     * its countdown.
     */
    public static boolean isRestart = false;
    /**
     * Script text size in sp.
     */
    public static int font_size = 20;
    /**
     * Recomputed through loadedScriptLength each time a paragraph is added, when a new script
     * arrives and on restart; SetNextPara compares it with scriptContentPosition.
     */
    public static int check_Len = 0;
    public static int paragraphArrayIndex = 0;

    /**
     * Null until the fragment registers itself and again after the teleprompter is hidden; every
     * teleprompter command except show is dropped while it is null, through teleprompterCommand.
     */
    private TelePrompterFragment telePrompterFragment;
    /**
     * The script's paragraphs. paragraphArrayIndex is the last one handed to the fragment and
     * check_Len the length of the text loaded so far; scriptContentPosition is the offset a
     * script_content_position jump looks for.
     */
    private List<String> scriptParagraphs = new ArrayList<>();
    /**
     * Whether play has run since the last script was loaded; the first play passes true to the
     * fragment and later ones false. A restart also sets it, so the play after a restart does not
     * count down a second time.
     */
    private boolean isScriptPlayed = false;
    /**
     * Kept from the last position command so SetNextPara(false) can compare it with check_Len when
     * the fragment asks for more text.
     */
    private int scriptContentPosition = 0;

    Preferences pref;
    /**
     * Created with the activity on the main thread, so it posts to the main looper: the camera
     * state and session callbacks and the preview stop timer run there, on the same thread as the
     * listeners' runOnUiThread work, so the shared fields are touched from one thread.
     */
    Handler timeHandler = new Handler();
    /**
     * The application's shared socket; this screen connects it in onResume and disconnects it in
     * onPause.
     */
    private Socket mSocket;
    private DataHelper dataHelper;
    private FirebaseAnalyticsManager mFirebaseManager;
    /**
     * Set only in onServiceConnected; read only when isServiceConnected is true, as
     * stopPreviewThread does.
     */
    private UploadService mBoundService;
    private boolean isServiceConnected = false;

    TextureView textureView;
    /**
     * Non-null only between onOpened and a close, disconnect or error; startSession and
     * startRecorder test it before touching the camera.
     */
    CameraDevice cameraDevice;
    /**
     * Replaced each time startSession configures a session and nulled by closePreviewSession,
     * which updateRepeatingRequest takes as nothing to update.
     */
    CameraCaptureSession captureSession;
    /**
     * Non-null from the creation of a recorder until a failed prepare, stopRecorder or closeCamera
     * releases it.
     */
    MediaRecorder mediaRecorder;
    /**
     * The microphone is recorded unless this is set.
     */
    boolean isMicrophoneOff = false;
    /**
     * A director's recording (start_video to stop_video) and a preview clip (capture_preview) are
     * told apart by these flags; the recorder is running while either is set.
     */
    private boolean isRecordingVideo = false;
    private boolean isRecordingPreview = false;
    /**
     * The file of the last recorder prepared; insertVideoInDB and the record_complete payload read
     * it after the recorder stops.
     */
    private String currentVideoPath;
    /**
     * The videoid of the last capture_preview command; stopPreviewThread hands it to the upload.
     */
    private String previewVideoID;

    private Emitter.Listener onConnect = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            // disable_mic is "1" while the microphone is off, so each join, a rejoin after a
            // reconnect included, reports the current microphone setting.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // As on the session screen, the room is joined on every connect.
                    sendJoinToRoom("1", "Example User has joined the room", "BuiltIn Mic", isMicrophoneOff ? "1" : "0");
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        pref = new Preferences(this);
        dataHelper = DataHelper.getDataHelper(this);
        // The socket is owned by the application object; this screen only adds and removes its
        // listeners and connects or disconnects it.
        mSocket = ((BaseApplication) getApplication()).getSocket();
        mFirebaseManager = new FirebaseAnalyticsManager(this);
        mFirebaseManager.sendEvent(FirebaseAnalyticsManager.AnalyticsType.viewAppear, FirebaseAnalyticsManager.AnalyticsEventName.initialView, "View initialize", VideoActivity.class.getSimpleName());
        textureView = findViewById(R.id.texture_view);
        // The listener is in place before onResume calls openCamera, so a texture that becomes
        // available after the camera opens still starts the preview.
        textureView.setSurfaceTextureListener(surfaceTextureListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            Intent serviceIntent = new Intent(this, UploadService.class);
            // Starting as well as binding keeps the service running after onStop unbinds it, so an
            // upload begun here can go on once this screen is gone.
            startService(serviceIntent);
            bindService(serviceIntent, mServiceConnection, BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        unbindService(mServiceConnection);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listeners are attached before connect() so the connect event reaches onConnect. onPause
        // detaches them and disconnects.
        mSocket.on(Socket.EVENT_CONNECT, onConnect);
        // Each handler below is a field, so onPause can pass the very same instance to off.
        mSocket.on(Constants.recordingortelepromting, onRecordingOrTelepromting);
        mSocket.on(Constants.script_content, onScriptContent);
        mSocket.on(Constants.script_play_status, onScriptPlayStatus);
        mSocket.on(Constants.script_scroll_speed, onScriptScrollSpeed);
        mSocket.on(Constants.script_restart, onScriptRestart);
        mSocket.on(Constants.script_content_position, onScriptContentPosition);
        mSocket.on(Constants.teleprompter_background, onTeleprompterBackground);
        mSocket.on(Constants.SOCKET_EVENT_SET_START_VIDEO, onStartVideo);
        mSocket.on(Constants.SOCKET_EVENT_SET_STOP_VIDEO, onStopVideo);
        mSocket.on(Constants.SOCKET_EVENT_ACK_RECORD_COMPLETE, onAckRecordComplete);
        // Each setting event gets the listener stored for it in cameraSettingListeners, so onPause
        // passes the same instances to off; a freshly built listener there would leave these
        // attached.
        for (String[] setting : CAMERA_SETTINGS) {
            mSocket.on(setting[0], cameraSettingListeners.get(setting[0]));
        }
        mSocket.on(Constants.SOCKET_EVENT_SET_CAPTURE_PREVIEW, onCapturePreview);
        mSocket.connect();

        // Upload completions arrive as local broadcasts; UploadUpdate acts only on preview
        // uploads.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_PROGRESS_COMPLETED");
        LocalBroadcastManager.getInstance(this).registerReceiver(UploadUpdate, intentFilter);

        // The preview starts once both the camera is open and the texture is available, whichever
        // comes last.
        openCamera();
    }

    @Override
    protected void onPause() {
        mSocket.off(Socket.EVENT_CONNECT, onConnect);
        mSocket.off(Constants.recordingortelepromting, onRecordingOrTelepromting);
        mSocket.off(Constants.script_content, onScriptContent);
        mSocket.off(Constants.script_play_status, onScriptPlayStatus);
        mSocket.off(Constants.script_scroll_speed, onScriptScrollSpeed);
        mSocket.off(Constants.script_restart, onScriptRestart);
        mSocket.off(Constants.script_content_position, onScriptContentPosition);
        mSocket.off(Constants.teleprompter_background, onTeleprompterBackground);
        mSocket.off(Constants.SOCKET_EVENT_SET_START_VIDEO, onStartVideo);
        mSocket.off(Constants.SOCKET_EVENT_SET_STOP_VIDEO, onStopVideo);
        mSocket.off(Constants.SOCKET_EVENT_ACK_RECORD_COMPLETE, onAckRecordComplete);
        for (String[] setting : CAMERA_SETTINGS) {
            mSocket.off(setting[0], cameraSettingListeners.get(setting[0]));
        }
        mSocket.off(Constants.SOCKET_EVENT_SET_CAPTURE_PREVIEW, onCapturePreview);
        // Listeners come off before the disconnect, so no handler of this screen runs once it is
        // paused.
        mSocket.disconnect();

        // A recording cut short by leaving the screen is kept as interrupted; the session screen
        // asks the server to restore it. An unfinished preview clip is dropped.
        timeHandler.removeCallbacks(stopPreviewThread);
        // stopRecorder finishes the file and falls back to the preview before closeCamera below;
        // the timer was removed just above, so an unfinished preview clip is neither stopped by it
        // nor uploaded, and both flags are cleared for the next resume.
        if (isRecordingVideo || isRecordingPreview) {
            stopRecorder();
            if (isRecordingVideo) {
                // Written after stopRecorder, so the row gets the size of the stopped file;
                // currentVideoPath still names this recording.
                insertVideoInDB(Constants.FILE_UPLOAD_STATUS_RECORDING_INTERRUPTED);
            }
            isRecordingVideo = false;
            isRecordingPreview = false;
        }
        // closeCamera also closes the session and releases any recorder still held; onResume opens
        // the camera again.
        closeCamera();
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(UploadUpdate);
    }

    @Override
    protected void onDestroy() {
        // onPause already removes the timer; it is removed again here so no pending stop runs
        // against a destroyed activity.
        timeHandler.removeCallbacks(stopPreviewThread);
        super.onDestroy();
    }

    /**
     * The fragment hands itself over once its views exist.
     */
    public void getValueFromActivity(TelePrompterFragment fragment) {
        telePrompterFragment = fragment;
    }

    /**
     * Asked by the fragment for the next paragraph of the script: true when it reached the end
     * while scrolling, false when a content position lies beyond the loaded text.
     */
    public void SetNextPara(boolean isScrolling) {
        // At the last paragraph nothing more can load: a scrolling request marks the end for the
        // fragment, and a position request returns without moving. Example: with three paragraphs
        // and paragraphArrayIndex 2, 2 + 1 >= 3, so it returns here.
        if (paragraphArrayIndex + 1 >= scriptParagraphs.size()) {
            if (isScrolling) {
                isTotalHeightReached = true;
            }
            return;
        }
        if (isScrolling) {
            // One paragraph per request while scrolling; check_Len is recomputed after the
            // fragment has it so a later position comparison includes it.
            paragraphArrayIndex++;
            telePrompterFragment.setNewPara(scriptParagraphs.get(paragraphArrayIndex));
            check_Len = loadedScriptLength();
        } else {
            // Loads as many paragraphs as the offset needs, then lets the fragment jump again.
            while (check_Len < scriptContentPosition && paragraphArrayIndex + 1 < scriptParagraphs.size()) {
                // Example: check_Len 500, scriptContentPosition 1200 and further paragraphs of
                // about 400 rendered characters: two are loaded, bringing check_Len to about 900
                // and then 1300, and the loop stops since 1300 is not below 1200. It also stops at
                // the last paragraph when the offset lies beyond the whole script.
                paragraphArrayIndex++;
                telePrompterFragment.LoadParaToSetContentPosition(scriptParagraphs.get(paragraphArrayIndex));
                check_Len = loadedScriptLength();
            }
            // The stored offset goes back to the fragment as a decimal string, so it tries the
            // jump again on the longer text.
            telePrompterFragment.Set_ScriptContentPosition(String.valueOf(scriptContentPosition));
        }
    }

    /**
     * Called by the fragment when its restart countdown ends: the first paragraph is loaded again
     * and the counters are reset, so scrolling starts over.
     */
    public void restart() {
        // play(false) resumes scrolling with no countdown, since the fragment has just counted
        // 3-2-1 before calling here.
        check_Len = loadedScriptLength();
        telePrompterFragment.play(false);
    }

    //--------------------------------- Teleprompter -------------------------------------------------

    /**
     * The length of the text the fragment shows: the paragraphs up to paragraphArrayIndex, read as
     * it reads them.
     */
    private int loadedScriptLength() {
        StringBuilder html = new StringBuilder();
        for (int i = 0; i <= paragraphArrayIndex && i < scriptParagraphs.size(); i++) {
            html.append(scriptParagraphs.get(i));
        }
        // The length of the rendered Spanned, so tags count for nothing: "<p>Hi</p>" adds its two
        // letters plus whatever line breaks the Html parser puts after a paragraph, not its nine
        // source characters.
        return HtmlCompat.fromHtml(this, html.toString(), 0).length();
    }

    /**
     * The event's payload when it is for this device and the teleprompter is open (with a script
     * loaded when needsScript is set), else null.
     */
    private JSONObject teleprompterCommand(Object arg, boolean needsScript) {
        JSONObject obj = forThisDevice(arg);
        // Commands arriving before the fragment exists, or a play, restart or position before any
        // script, are dropped with no ack, so the director gets no reply.
        if (obj == null || telePrompterFragment == null || (needsScript && !isScriptContentLoaded)) {
            return null;
        }
        return obj;
    }

    /**
     * The ack carries the value acted on under the event's key.
     */
    private void sendTeleprompterAck(String event, JSONObject command, String key) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("SessionID", command.optString("SessionID"));
            obj.put("stat", "1");
            // The value is echoed as a string through optString: a scroll speed sent as the number
            // 75 comes back as "75".
            obj.put(key, command.optString(key));
            // Every payload this screen emits carries the same identity, "ios_" plus the device
            // serial, the string forThisDevice looks for in identityArr.
            obj.put("identity", "ios_" + BaseApplication.getDeviceSerial());
            mSocket.emit(event, obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * "1" shows the teleprompter over the camera, anything else hides it. Hiding removes the
     * fragment, whose onStop resets the shared flags, so a script has to be sent again.
     */
    private Emitter.Listener onRecordingOrTelepromting = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject obj = forThisDevice(args[0]);
                    if (obj == null) {
                        return;
                    }
                    // optString turns a numeric 1 into "1" too, so both forms show the
                    // teleprompter.
                    if ("1".equals(obj.optString(Constants.recordingortelepromting))) {
                        // commitNow runs the add at once rather than queuing it. A show while the
                        // fragment is already present only sets the flag and acks.
                        if (telePrompterFragment == null) {
                            // The fragment hands itself over through getValueFromActivity.
                            getSupportFragmentManager().beginTransaction().add(R.id.teleprompter_container, new TelePrompterFragment()).commitNow();
                        }
                        isTelePrompterOpen = true;
                    } else if (telePrompterFragment != null) {
                        // commitNow removes it at once, and the reference is cleared so later
                        // commands are dropped until the teleprompter is shown again.
                        getSupportFragmentManager().beginTransaction().remove(telePrompterFragment).commitNow();
                        telePrompterFragment = null;
                    }
                    // Show and hide are acked alike, even when nothing changed.
                    sendTeleprompterAck(Constants.ack_recordingortelepromting, obj, Constants.recordingortelepromting);
                    mFirebaseManager.sendEvent(FirebaseAnalyticsManager.AnalyticsType.socketListen, FirebaseAnalyticsManager.AnalyticsEventName.teleprompter, "teleprompter", VideoActivity.class.getSimpleName());
                }
            });
        }
    };

    /**
     * The HTML script, split after each closing </p>; the fragment shows the first paragraph and
     * asks for the others through SetNextPara.
     */
    private Emitter.Listener onScriptContent = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject obj = teleprompterCommand(args[0], false);
                    if (obj == null) {
                        return;
                    }
                    scriptParagraphs = new ArrayList<>();
                    // The lookbehind splits after each closing tag in either case and keeps the
                    // tag with its paragraph: "<p>A</p> <p>B</P>" gives "<p>A</p>" and "
                    // <p>B</P>"; pieces that are only whitespace, such as text after the last tag,
                    // are dropped.
                    for (String paragraph : obj.optString(Constants.script_content).split("(?i)(?<=</p>)")) {
                        if (!paragraph.trim().isEmpty()) {
                            scriptParagraphs.add(paragraph);
                        }
                    }
                    if (scriptParagraphs.isEmpty()) {
                        // An empty or whitespace-only script still yields one paragraph, so get(0)
                        // here and in the restart handler cannot fail.
                        scriptParagraphs.add("");
                    }
                    // A new script starts over: index 0, no end reached, no restart under way, and
                    // the next play counts down again.
                    paragraphArrayIndex = 0;
                    isTotalHeightReached = false;
                    isRestart = false;
                    isScriptPlayed = false;
                    // Pausing first stops any scroll of the previous script before its text is
                    // replaced.
                    telePrompterFragment.pause();
                    telePrompterFragment.createView(scriptParagraphs.get(0));
                    check_Len = loadedScriptLength();
                    // Set only once the first paragraph is in the fragment, so play, restart and
                    // position commands are accepted from here on.
                    isScriptContentLoaded = true;
                    sendTeleprompterAck(Constants.ack_script_content, obj, Constants.script_content);
                    mFirebaseManager.sendEvent(FirebaseAnalyticsManager.AnalyticsType.socketListen, FirebaseAnalyticsManager.AnalyticsEventName.teleprompterLoad, "teleprompter Load", VideoActivity.class.getSimpleName());
                }
            });
        }
    };

    /**
     * "1" plays, counting 3-2-1 the first time after a script is loaded; anything else pauses.
     */
    private Emitter.Listener onScriptPlayStatus = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject obj = teleprompterCommand(args[0], true);
                    if (obj == null) {
                        return;
                    }
                    boolean play = "1".equals(obj.optString(Constants.script_play_status));
                    // Pausing first keeps a second play from running two scroll loops.
                    telePrompterFragment.pause();
                    if (play) {
                        // !isScriptPlayed is true only for the first play after onScriptContent,
                        // since both this handler and a restart set the flag.
                        telePrompterFragment.play(!isScriptPlayed);
                        isScriptPlayed = true;
                        mFirebaseManager.sendEvent(FirebaseAnalyticsManager.AnalyticsType.socketListen, FirebaseAnalyticsManager.AnalyticsEventName.teleprompterPlay, "teleprompter Play", VideoActivity.class.getSimpleName());
                    } else {
                        mFirebaseManager.sendEvent(FirebaseAnalyticsManager.AnalyticsType.socketListen, FirebaseAnalyticsManager.AnalyticsEventName.teleprompterPause, "teleprompter Pause", VideoActivity.class.getSimpleName());
                    }
                    // Playing and pausing each have their own ack.
                    sendTeleprompterAck(play ? Constants.ack_script_play_status : Constants.ack_script_pause_status,
                            obj, Constants.script_play_status);
                }
            });
        }
    };

    /**
     * 0 (slowest) to 150 (fastest).
     */
    private Emitter.Listener onScriptScrollSpeed = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject obj = teleprompterCommand(args[0], false);
                    if (obj == null) {
                        return;
                    }
                    // The value goes to the fragment as received; this screen neither parses nor
                    // checks it.
                    telePrompterFragment.setScrollSpeed(obj.optString(Constants.script_scroll_speed));
                    sendTeleprompterAck(Constants.ack_script_scroll_speed, obj, Constants.script_scroll_speed);
                }
            });
        }
    };

    /**
     * The fragment shows the first paragraph, counts 3-2-1 and then calls restart(); isRestart
     * keeps it from asking for a next paragraph meanwhile.
     */
    private Emitter.Listener onScriptRestart = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject obj = teleprompterCommand(args[0], true);
                    if (obj == null) {
                        return;
                    }
                    isRestart = true;
                    // Marked as played so a play after the restart does not add a countdown to the
                    // one the fragment runs now.
                    isScriptPlayed = true;
                    // Always the first paragraph of the current script, which onScriptContent
                    // guarantees exists.
                    telePrompterFragment.restart(scriptParagraphs.get(0));
                    sendTeleprompterAck(Constants.ack_script_restart, obj, Constants.script_restart);
                    mFirebaseManager.sendEvent(FirebaseAnalyticsManager.AnalyticsType.socketListen, FirebaseAnalyticsManager.AnalyticsEventName.teleprompterRestart, "teleprompter Restart", VideoActivity.class.getSimpleName());
                }
            });
        }
    };

    /**
     * A character offset into the script; the fragment asks for more paragraphs through
     * SetNextPara(false) while its text is shorter.
     */
    private Emitter.Listener onScriptContentPosition = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject obj = teleprompterCommand(args[0], true);
                    if (obj == null) {
                        return;
                    }
                    // Stored as a number for SetNextPara's comparison with check_Len, while the
                    // fragment gets the string as it came.
                    scriptContentPosition = Integer.parseInt(obj.optString(Constants.script_content_position));
                    telePrompterFragment.Set_ScriptContentPosition(obj.optString(Constants.script_content_position));
                    sendTeleprompterAck(Constants.ack_script_content_position, obj, Constants.script_content_position);
                }
            });
        }
    };

    /**
     * A color such as "#202020", or "-1" for white.
     */
    private Emitter.Listener onTeleprompterBackground = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject obj = teleprompterCommand(args[0], false);
                    if (obj == null) {
                        return;
                    }
                    // Passed to the fragment unchanged; this screen does not check the color.
                    telePrompterFragment.changeTeleprompter_Bg(obj.optString(Constants.teleprompter_background));
                    sendTeleprompterAck(Constants.ack_teleprompter_background, obj, Constants.teleprompter_background);
                }
            });
        }
    };

    private void sendJoinToRoom(String status, String msg, String sound_route, String disable_mic) {
        try {
            JSONObject jObj = new JSONObject();
            // The session id is read from preferences rather than from a payload.
            jObj.put("SessionID", pref.getStringPreference(VideoActivity.this, "SESSION_ID"));
            jObj.put("status", status);
            jObj.put("message", msg);
            jObj.put("sound_route", sound_route);
            jObj.put("disable_mic", disable_mic);
            jObj.put("identity", "ios_" + BaseApplication.getDeviceSerial());
            mSocket.emit(Constants.SOCKET_EVENT_JOIN_TO_ROOM, jObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //--------------------------------- Camera -------------------------------------------------

    private TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            if (cameraDevice != null) {
                startPreview();
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };

    private CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            // Stored before anything else so startPreview, here or from the texture listener,
            // finds the device.
            cameraDevice = camera;
            if (textureView.isAvailable()) {
                startPreview();
            }
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            // The device is closed and dropped on disconnect or error, so recording commands find
            // cameraDevice null and start nothing until the next onResume opens it again.
            camera.close();
            cameraDevice = null;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            camera.close();
            cameraDevice = null;
        }
    };

    private void openCamera() {
        CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            // Opens the first camera listed whose LENS_FACING matches lensFacing and stops
            // searching there; when none matches, nothing is opened.
            for (String cameraId : manager.getCameraIdList()) {
                Integer facing = manager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == lensFacing) {
                    // characteristics is replaced at once, before the device has opened, so
                    // setting commands handled meanwhile already clamp to this camera's ranges.
                    characteristics = manager.getCameraCharacteristics(cameraId);
                    // Opening is asynchronous; stateCallback reports the result on timeHandler's
                    // thread.
                    manager.openCamera(cameraId, stateCallback, timeHandler);
                    mFirebaseManager.sendEvent(FirebaseAnalyticsManager.AnalyticsType.action, FirebaseAnalyticsManager.AnalyticsEventName.openCamera, "open Camera", VideoActivity.class.getSimpleName());
                    return;
                }
            }
        } catch (CameraAccessException | SecurityException e) {
            // SecurityException covers a missing camera permission; either failure is only logged,
            // and no preview appears.
            e.printStackTrace();
        }
    }

    private void closeCamera() {
        // Session first, then device, then recorder; each is nulled, so a second close does
        // nothing.
        closePreviewSession();
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
            mFirebaseManager.sendEvent(FirebaseAnalyticsManager.AnalyticsType.action, FirebaseAnalyticsManager.AnalyticsEventName.closeCamera, "close Camera", VideoActivity.class.getSimpleName());
        }
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    private void closePreviewSession() {
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
    }

    private void startPreview() {
        startSession(CameraDevice.TEMPLATE_PREVIEW, null, null);
    }

    /**
     * A capture session on the texture, and on the recorder's surface when recorder is set; once
     * configured the request repeats and whenConfigured runs.
     */
    private void startSession(int template, MediaRecorder recorder, Runnable whenConfigured) {
        if (cameraDevice == null || !textureView.isAvailable()) {
            return;
        }
        try {
            closePreviewSession();
            SurfaceTexture texture = textureView.getSurfaceTexture();
            // The preview buffer is fixed at 1920x1080 whatever recorder size the resolution
            // command chose.
            texture.setDefaultBufferSize(1920, 1080);
            final CaptureRequest.Builder previewBuilder = cameraDevice.createCaptureRequest(template);
            List<Surface> surfaces = new ArrayList<>();
            // A new Surface wraps the texture for each session.
            Surface previewSurface = new Surface(texture);
            surfaces.add(previewSurface);
            previewBuilder.addTarget(previewSurface);
            // With a recorder the request targets both surfaces, so the screen shows what is being
            // recorded.
            if (recorder != null) {
                Surface recorderSurface = recorder.getSurface();
                surfaces.add(recorderSurface);
                previewBuilder.addTarget(recorderSurface);
            }
            cameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // The camera may have been closed while the session was configuring, as by
                    // onPause; the new session is then left unused.
                    if (cameraDevice == null) {
                        return;
                    }
                    captureSession = session;
                    // captureBuilder now belongs to the new session, and updateRepeatingRequest
                    // copies requestSettings onto it, so settings made before this session apply
                    // from its first repeating request.
                    captureBuilder = previewBuilder;
                    // Set before the settings are copied, so per-control modes from
                    // requestSettings, such as auto exposure off, apply within the automatic mode.
                    previewBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
                    updateRepeatingRequest();
                    if (whenConfigured != null) {
                        // Runs once the repeating request is in place; for a recording this is
                        // where the recorder starts.
                        whenConfigured.run();
                    }
                }

                // Nothing is done on failure: no session is kept, and for a recording the recorder
                // is never started, so its onStarted never runs and neither recording flag is set.
                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                }
            }, timeHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private static File getVideoFolder(Context context) {
        // The folder is named after the app under external storage; mkdirs creates missing parents
        // and leaves an existing folder as it is.
        File folder = new File(Environment.getExternalStorageDirectory().toString() + "/" + context.getResources().getString(R.string.app_name) + "/Videos");
        folder.mkdirs();
        return folder;
    }

    /**
     * Records the camera into the file: the microphone too unless it is off.
     */
    private boolean startRecorder(String path, Runnable onStarted) {
        // Returns false with no recorder created when the camera or texture is not ready;
        // onStarted then never runs, so no recording flag is set.
        if (cameraDevice == null || !textureView.isAvailable()) {
            return false;
        }
        mediaRecorder = new MediaRecorder();
        // Audio source and encoder are both skipped when the microphone is off, giving a
        // video-only file; MediaRecorder needs the calls in this order: sources, output format,
        // output file and encoders, then prepare.
        if (!isMicrophoneOff) {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        }
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setOutputFile(path);
        mediaRecorder.setVideoEncodingBitRate(bitRate);
        mediaRecorder.setVideoFrameRate(frameRate);
        mediaRecorder.setVideoSize(videoWidth, videoHeight);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        if (!isMicrophoneOff) {
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setAudioSamplingRate(audioSampleRate);
        }
        try {
            mediaRecorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            // A failed prepare releases the recorder and clears the field, so closeCamera and
            // stopRecorder find nothing to stop.
            mediaRecorder.release();
            mediaRecorder = null;
            return false;
        }
        // Set only after a successful prepare, so a failed start leaves the previous file's path
        // in place.
        currentVideoPath = path;
        // Held in a final local so the callback starts this recorder even if the field changes
        // before the session is configured.
        final MediaRecorder recorder = mediaRecorder;
        startSession(CameraDevice.TEMPLATE_RECORD, recorder, new Runnable() {
            @Override
            public void run() {
                // start() runs only once the session feeds the recorder's surface; onStarted then
                // sets the recording flag and, for a video, sends the ack.
                recorder.start();
                onStarted.run();
            }
        });
        return true;
    }

    /**
     * Stops the recorder and goes back to the plain preview.
     */
    private void stopRecorder() {
        // Closing the session first stops frames reaching the recorder surface before stop()
        // finishes the file.
        closePreviewSession();
        if (mediaRecorder != null) {
            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                // Thrown when nothing was recorded; the file is then empty or missing.
                e.printStackTrace();
            }
            mediaRecorder.release();
            mediaRecorder = null;
        }
        // Back to a preview-only session; startSession returns at once when the camera or texture
        // is gone.
        startPreview();
    }

    /**
     * The row of the file last recorded; its length and size are the file's bytes (0 when the
     * recorder left no file).
     */
    private void insertVideoInDB(String status) {
        File file = new File(currentVideoPath);
        ContentValues cv = new ContentValues();
        // Local time when the row is written, that is after the recording stopped.
        cv.put("datetime", new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(new Date()));
        // Employee and session ids come from preferences; videoid is the id of the last recording
        // started, which onStartVideo stored.
        cv.put("employeeid", pref.getStringPreference(VideoActivity.this, "LOGIN_ID"));
        cv.put("filename", file.getName());
        cv.put("sessionid", pref.getStringPreference(VideoActivity.this, "SESSION_ID"));
        cv.put("status", status);
        cv.put("videoid", GlobalVariable.currentVideoID);
        cv.put("videolength", String.valueOf(file.length()));
        cv.put("videosize", String.valueOf(file.length()));
        cv.put("videoname", file.getName());
        cv.put("videopath", file.getAbsolutePath());
        // Rows are only inserted here, one per stopped or interrupted recording; preview clips
        // never get a row.
        dataHelper.insert("VIDEOS", cv);
    }

    private void updateVideoInDB(String flag, String videoID) {
        ContentValues cv = new ContentValues();
        cv.put("status", flag);
        // Matches on videoid, so every row with that id changes, and an id with no row changes
        // nothing.
        dataHelper.updateAll("VIDEOS", cv, "videoid=?", new String[]{videoID});
    }

    //--------------------------------- Camera settings ----------------------------------------

    /**
     * The director's camera settings, each command with its ack; the value of each is read under
     * the command's own name, as the script events read theirs. camera_flip comes first so that
     * set_all_camera_settings flips before it clamps the other values to the new camera.
     */
    private static final String[][] CAMERA_SETTINGS = {
            {Constants.SOCKET_EVENT_CAMERA_FLIP, Constants.SOCKET_EVENT_ACK_CAMERA_FLIP},
            {Constants.SOCKET_EVENT_SET_ZOOM, Constants.SOCKET_EVENT_ACK_SET_ZOOM},
            {Constants.SOCKET_EVENT_SET_FOCUS, Constants.SOCKET_EVENT_ACK_FOCUS},
            {Constants.SOCKET_EVENT_SET_AUTO_FOCUS, Constants.SOCKET_EVENT_ACK_AUTO_FOCUS},
            {Constants.SOCKET_EVENT_SET_FOCUS_POINT, Constants.SOCKET_EVENT_ACK_FOCUS_POINT},
            {Constants.SOCKET_EVENT_SET_AUTO_EXPOSURE, Constants.SOCKET_EVENT_ACK_AUTO_EXPOSURE},
            {Constants.SOCKET_EVENT_SET_EXPOSURE, Constants.SOCKET_EVENT_ACK_EXPOSURE},
            {Constants.SOCKET_EVENT_SET_EXPOSURE_POINT, Constants.SOCKET_EVENT_ACK_EXPOSURE_POINT},
            {Constants.SOCKET_EVENT_SET_ISO, Constants.SOCKET_EVENT_ACK_ISO},
            {Constants.SOCKET_EVENT_SET_WHITE_BALANCE, Constants.SOCKET_EVENT_ACK_WHITE_BALANCE},
            {Constants.SOCKET_EVENT_SET_FLASHLIGHT, Constants.SOCKET_EVENT_ACK_SET_FLASHLIGHT},
            {Constants.SOCKET_EVENT_SET_FRAME_RATE, Constants.SOCKET_EVENT_ACK_FRAME_RATE},
            {Constants.SOCKET_EVENT_VIDEO_SET_RESOLUTION, Constants.SOCKET_EVENT_VIDEO_ACK_SET_RESOLUTION},
            {Constants.SOCKET_EVENT_BIT_RATE, Constants.SOCKET_EVENT_ACK_BIT_RATE},
            {Constants.SOCKET_EVENT_SET_AUDIO_SAMPLE_RATE, Constants.SOCKET_EVENT_ACK_SET_AUDIO_SAMPLE_RATE},
            {Constants.SOCKET_EVENT_SET_MICROPHONE_SOUND, Constants.SOCKET_EVENT_ACK_MICROPHONE_SOUND},
            {Constants.SOCKET_EVENT_SET_PRESET, Constants.SOCKET_EVENT_ACK_PRESET}};

    /**
     * AWB mode names, at the index of their CONTROL_AWB_MODE value.
     */
    private static final String[] WHITE_BALANCE = {"off", "auto", "incandescent", "fluorescent", "warm_fluorescent", "daylight", "cloudy_daylight", "twilight", "shade"};

    /**
     * Field initialization runs after the static CAMERA_SETTINGS is set, so every command already
     * has its listener here when onResume looks one up.
     */
    private final Map<String, Emitter.Listener> cameraSettingListeners = cameraSettingListeners();
    /**
     * The settings the capture request takes, set on every request the session repeats; a flip
     * starts the other camera without them.
     */
    private final Map<CaptureRequest.Key<?>, Object> requestSettings = new HashMap<>();
    CaptureRequest.Builder captureBuilder;
    /**
     * Describes the camera last chosen by openCamera; the setting listeners drop every command
     * while it is null, before any camera was found.
     */
    CameraCharacteristics characteristics;
    /**
     * Back by default; only a flip changes it, and it holds for this activity instance.
     */
    private int lensFacing = CameraCharacteristics.LENS_FACING_BACK;
    /**
     * What only the recorder takes, from the next recording on.
     */
    private int videoWidth = 1920;
    private int videoHeight = 1080;
    private int frameRate = 30;
    private int bitRate = 10000000;
    private int audioSampleRate = 44100;

    /**
     * The one place the running request is rebuilt: the session's request with the settings.
     */
    @SuppressWarnings("unchecked")
    private void updateRepeatingRequest() {
        // With no session yet, after closeCamera or while one is configuring, settings are only
        // stored, and onConfigured applies them later.
        if (captureSession == null) {
            return;
        }
        try {
            for (Map.Entry<CaptureRequest.Key<?>, Object> setting : requestSettings.entrySet()) {
                // The cast is needed because the map holds keys of mixed value types; each value
                // was stored under its own key, so every pair matches.
                captureBuilder.set((CaptureRequest.Key<Object>) setting.getKey(), setting.getValue());
            }
            // The same builder repeats in a recording session too, so a setting changed while
            // recording reaches the recorded frames.
            captureSession.setRepeatingRequest(captureBuilder.build(), null, timeHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private Map<String, Emitter.Listener> cameraSettingListeners() {
        Map<String, Emitter.Listener> listeners = new HashMap<>();
        for (final String[] setting : CAMERA_SETTINGS) {
            listeners.put(setting[0], new Emitter.Listener() {
                @Override
                public void call(final Object... args) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject obj = forThisDevice(args[0]);
                            // Commands for other devices, unreadable payloads, or any arriving
                            // before a camera was found are dropped without an ack.
                            if (obj == null || characteristics == null) {
                                return;
                            }
                            try {
                                Object applied;
                                if (setting[0].equals(Constants.SOCKET_EVENT_SET_PRESET)) {
                                    // Several settings at once, each under its own command's name.
                                    JSONObject all = new JSONObject();
                                    // The preset goes through CAMERA_SETTINGS in order and applies
                                    // each command named in its payload.
                                    for (String[] each : CAMERA_SETTINGS) {
                                        if (obj.has(each[0])) {
                                            // putOpt skips null, so a setting that returned null,
                                            // such as a point with no object, is left out of the
                                            // ack; the preset's own name has no branch and so
                                            // never appears.
                                            all.putOpt(each[0], applyCameraSetting(each[0], obj));
                                        }
                                    }
                                    applied = all;
                                } else {
                                    applied = applyCameraSetting(setting[0], obj);
                                }
                                // Null means nothing was applied: no request update and no ack. A
                                // preset always yields an object, so it is acked even when empty.
                                if (applied == null) {
                                    return;
                                }
                                // Rebuilt for every applied command, including recorder-only ones
                                // that leave requestSettings as it was.
                                updateRepeatingRequest();
                                JSONObject ack = new JSONObject();
                                ack.put("SessionID", obj.optString("SessionID"));
                                ack.put("stat", "1");
                                ack.put(setting[0], applied);
                                ack.put("identity", "ios_" + BaseApplication.getDeviceSerial());
                                // The ack goes out under the paired name from CAMERA_SETTINGS and
                                // carries the value taken, which after clamping may differ from
                                // the one asked for.
                                mSocket.emit(setting[1], ack);
                            } catch (Exception e) {
                                // Any exception, such as a resolution with no "x", drops the rest
                                // of the command: in a preset, settings applied before it stay
                                // stored, but the request is not rebuilt and no ack is sent.
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });
        }
        return listeners;
    }

    /**
     * Takes the command's value from the payload within what the camera allows and returns the
     * value taken.
     */
    private Object applyCameraSetting(String event, JSONObject obj) throws JSONException {
        // The active sensor area, the frame that the zoom crop and metering regions are measured
        // in; null when the camera does not report it.
        Rect array = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        FirebaseAnalyticsManager.AnalyticsEventName action = FirebaseAnalyticsManager.AnalyticsEventName.cameraAction;
        Object applied = null;
        if (event.equals(Constants.SOCKET_EVENT_CAMERA_FLIP)) {
            // Only front and back are toggled between.
            int other = lensFacing == CameraCharacteristics.LENS_FACING_BACK ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
            // Not while recording, which would lose the file, nor without a camera facing the other way.
            if (!isRecordingVideo && !isRecordingPreview && hasCamera(other)) {
                lensFacing = other;
                // Settings belong to the old camera and are cleared; the new session starts with
                // none unless a preset goes on to set them.
                requestSettings.clear();
                // The flags checked above are clear, so the recorder this releases is not in use.
                closeCamera();
                openCamera();
            }
            // The ack reports the side in use afterwards, so a refused flip answers with the
            // unchanged side.
            applied = lensFacing == CameraCharacteristics.LENS_FACING_FRONT ? "front" : "back";
        } else if (event.equals(Constants.SOCKET_EVENT_SET_ZOOM)) {
            // Clamped from 1, no zoom, to the camera's maximum digital zoom, 1 when unreported.
            // The crop keeps the centre: on a 4000x3000 array, zoom 2 gives 2000x1500 and the
            // region (1000, 750, 3000, 2250).
            double zoom = clamp(obj.optDouble(event, 1), 1, characteristic(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 1f));
            if (array != null) {
                int w = (int) (array.width() / zoom), h = (int) (array.height() / zoom);
                requestSettings.put(CaptureRequest.SCALER_CROP_REGION, new Rect((array.width() - w) / 2, (array.height() - h) / 2, (array.width() + w) / 2, (array.height() + h) / 2));
            }
            action = FirebaseAnalyticsManager.AnalyticsEventName.cameraActionZoom;
            applied = zoom;
        } else if (event.equals(Constants.SOCKET_EVENT_SET_FOCUS)) {
            // Diopters, 0 being infinity.
            float distance = (float) clamp(obj.optDouble(event, 0), 0, characteristic(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 0f));
            // The distance is clamped between 0 and the minimum focus distance, the nearest focus
            // in diopters: with a minimum of 10, a request of 20 becomes 10, and a camera
            // reporting none gets 0. Manual distance needs autofocus off, which replaces any AF
            // mode set before.
            requestSettings.put(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
            requestSettings.put(CaptureRequest.LENS_FOCUS_DISTANCE, distance);
            action = FirebaseAnalyticsManager.AnalyticsEventName.cameraActionFocus;
            applied = (double) distance;
        } else if (event.equals(Constants.SOCKET_EVENT_SET_AUTO_FOCUS)) {
            // On only when asked with 1 and the camera offers continuous video focus; otherwise
            // autofocus is turned off and the ack says 0.
            boolean on = obj.optInt(event) == 1 && has(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
            requestSettings.put(CaptureRequest.CONTROL_AF_MODE, on ? CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO : CaptureRequest.CONTROL_AF_MODE_OFF);
            action = FirebaseAnalyticsManager.AnalyticsEventName.cameraActionFocus;
            applied = on ? 1 : 0;
        } else if (event.equals(Constants.SOCKET_EVENT_SET_FOCUS_POINT) || event.equals(Constants.SOCKET_EVENT_SET_EXPOSURE_POINT)) {
            // A point of the picture, x and y from 0 to 1, meters a tenth of the sensor around it.
            JSONObject point = obj.optJSONObject(event);
            if (point == null || array == null) {
                return null;
            }
            // Missing coordinates default to the centre, 0.5.
            double x = clamp(point.optDouble("x", 0.5), 0, 1), y = clamp(point.optDouble("y", 0.5), 0, 1);
            int w = array.width() / 10, h = array.height() / 10;
            // The region stays inside the sensor. Example on 4000x3000: the region is 400x300; x
            // 0.9 gives left 3400, while x 1.0 would give 3800 and is clamped to 3600 so the
            // region ends at the edge.
            int left = (int) clamp(x * array.width() - w / 2, 0, array.width() - w), top = (int) clamp(y * array.height() - h / 2, 0, array.height() - h);
            MeteringRectangle[] region = {new MeteringRectangle(left, top, w, h, MeteringRectangle.METERING_WEIGHT_MAX)};
            if (event.equals(Constants.SOCKET_EVENT_SET_FOCUS_POINT)) {
                // A focus point turns continuous autofocus on so it focuses within the region; an
                // exposure point turns auto exposure back on, ending manual exposure.
                requestSettings.put(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
                requestSettings.put(CaptureRequest.CONTROL_AF_REGIONS, region);
                action = FirebaseAnalyticsManager.AnalyticsEventName.cameraActionFocus;
            } else {
                requestSettings.put(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                requestSettings.put(CaptureRequest.CONTROL_AE_REGIONS, region);
                action = FirebaseAnalyticsManager.AnalyticsEventName.cameraActionExposer;
            }
            applied = new JSONObject().put("x", x).put("y", y);
        } else if (event.equals(Constants.SOCKET_EVENT_SET_AUTO_EXPOSURE)) {
            // Stays on when asked with 1, or when the camera cannot turn it off; the ack then
            // reports 1 though 0 was asked.
            boolean on = obj.optInt(event) == 1 || !has(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, CaptureRequest.CONTROL_AE_MODE_OFF);
            if (on) {
                requestSettings.put(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            } else {
                // Manual mode keeps an exposure time and sensitivity already set, else fills both
                // in.
                manualExposure();
            }
            action = FirebaseAnalyticsManager.AnalyticsEventName.cameraActionExposer;
            applied = on ? 1 : 0;
        } else if (event.equals(Constants.SOCKET_EVENT_SET_EXPOSURE)) {
            // The branch follows the AE mode stored in requestSettings; with none stored yet,
            // compensation is used.
            if (Integer.valueOf(CaptureRequest.CONTROL_AE_MODE_OFF).equals(requestSettings.get(CaptureRequest.CONTROL_AE_MODE))) {
                // With auto exposure off, the exposure time in seconds.
                long time = clamp(characteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE), (long) (obj.optDouble(event, 0) * 1e9));
                // Example: 0.01 s becomes 10,000,000 ns before clamping to the sensor's range; the
                // ack converts back to seconds.
                requestSettings.put(CaptureRequest.SENSOR_EXPOSURE_TIME, time);
                applied = time / 1e9;
            } else {
                // Else the compensation in EV, taken in the camera's steps.
                Rational step = characteristic(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 1));
                // Example: with a step of 1/3 EV, a request of 1.0 gives round(3.0) = 3 steps;
                // within a range of -12 to 12 that stays 3, and the ack reports 3 x 1/3 = 1.0.
                // Without a reported range both bounds are 0, so compensation is 0.
                int steps = clamp(characteristic(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(0, 0)), (int) Math.round(obj.optDouble(event, 0) / step.doubleValue()));
                requestSettings.put(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, steps);
                applied = steps * step.doubleValue();
            }
            action = FirebaseAnalyticsManager.AnalyticsEventName.cameraActionExposer;
        } else if (event.equals(Constants.SOCKET_EVENT_SET_ISO)) {
            // Setting ISO turns auto exposure off first, since sensitivity only takes effect in
            // manual mode; a missing value defaults to 100 before clamping.
            manualExposure();
            int iso = clamp(characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE), obj.optInt(event, 100));
            requestSettings.put(CaptureRequest.SENSOR_SENSITIVITY, iso);
            action = FirebaseAnalyticsManager.AnalyticsEventName.cameraActionExposer;
            applied = iso;
        } else if (event.equals(Constants.SOCKET_EVENT_SET_WHITE_BALANCE)) {
            // indexOf gives -1 for a name not in the list, which no camera lists as a mode, so
            // auto is used. Example: "daylight" is index 5; if the camera lacks it, the ack says
            // "auto".
            int mode = Arrays.asList(WHITE_BALANCE).indexOf(obj.optString(event));
            if (!has(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, mode)) {
                mode = CaptureRequest.CONTROL_AWB_MODE_AUTO;
            }
            requestSettings.put(CaptureRequest.CONTROL_AWB_MODE, mode);
            applied = WHITE_BALANCE[mode];
        } else if (event.equals(Constants.SOCKET_EVENT_SET_FLASHLIGHT)) {
            // Torch lights continuously in preview and recording; it is refused, and 0 acked, when
            // the camera reports no flash unit.
            boolean on = obj.optInt(event) == 1 && characteristic(CameraCharacteristics.FLASH_INFO_AVAILABLE, false);
            requestSettings.put(CaptureRequest.FLASH_MODE, on ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
            action = FirebaseAnalyticsManager.AnalyticsEventName.cameraActionFlash;
            applied = on ? 1 : 0;
        } else if (event.equals(Constants.SOCKET_EVENT_SET_FRAME_RATE)) {
            // The camera's range whose top is nearest, a fixed one before a wider one.
            int fps = obj.optInt(event, frameRate);
            Range<Integer> best = null;
            for (Range<Integer> range : characteristic(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[0])) {
                // Example: asking 30 among [15,30], [30,30] and [24,24], both ranges topped by 30
                // are off by 0 and [30,30] wins on its higher lower bound. Asking 60 there also
                // gives [30,30].
                if (best == null || Math.abs(range.getUpper() - fps) < Math.abs(best.getUpper() - fps)
                        || (Math.abs(range.getUpper() - fps) == Math.abs(best.getUpper() - fps) && range.getLower() > best.getLower())) {
                    best = range;
                }
            }
            if (best != null) {
                requestSettings.put(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, best);
                // The recorder frame rate follows the chosen range's top; with no ranges reported
                // the requested value is kept as is.
                fps = best.getUpper();
            }
            frameRate = fps;
            action = FirebaseAnalyticsManager.AnalyticsEventName.cameraActionFrameRate;
            applied = fps;
        } else if (event.equals(Constants.SOCKET_EVENT_VIDEO_SET_RESOLUTION)) {
            // "WIDTHxHEIGHT", taken as the recorder size of the camera nearest in area.
            String[] size = obj.optString(event).split("x");
            int w = Integer.parseInt(size[0].trim()), h = Integer.parseInt(size[1].trim());
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size best = null;
            for (Size s : map == null ? new Size[0] : map.getOutputSizes(MediaRecorder.class)) {
                // Areas are multiplied as long so large sizes cannot overflow int. Example:
                // "1300x700" has area 910,000; among 1920x1080, 1280x720 and 640x480, 1280x720
                // (921,600) is nearest.
                if (best == null || Math.abs((long) s.getWidth() * s.getHeight() - (long) w * h) < Math.abs((long) best.getWidth() * best.getHeight() - (long) w * h)) {
                    best = s;
                }
            }
            // With no sizes reported the requested size is taken unchecked.
            videoWidth = best == null ? w : best.getWidth();
            videoHeight = best == null ? h : best.getHeight();
            applied = videoWidth + "x" + videoHeight;
        } else if (event.equals(Constants.SOCKET_EVENT_BIT_RATE)) {
            // Bit rate and sample rate are taken as given, without clamping; a missing value keeps
            // the current one.
            bitRate = obj.optInt(event, bitRate);
            applied = bitRate;
        } else if (event.equals(Constants.SOCKET_EVENT_SET_AUDIO_SAMPLE_RATE)) {
            audioSampleRate = obj.optInt(event, audioSampleRate);
            applied = audioSampleRate;
        } else if (event.equals(Constants.SOCKET_EVENT_SET_MICROPHONE_SOUND)) {
            // Only 1 turns the microphone on; 0, any other number or a missing value turns it off,
            // and the next recording then has no audio track.
            isMicrophoneOff = obj.optInt(event) != 1;
            action = isMicrophoneOff ? FirebaseAnalyticsManager.AnalyticsEventName.videoWithoutMic : FirebaseAnalyticsManager.AnalyticsEventName.videoWithMic;
            applied = isMicrophoneOff ? 0 : 1;
        }
        if (applied != null) {
            // Each applied setting is logged with its event name and the value taken.
            mFirebaseManager.sendEvent(FirebaseAnalyticsManager.AnalyticsType.socketListen, action, event + " " + applied, VideoActivity.class.getSimpleName());
        }
        return applied;
    }

    /**
     * Auto exposure off: the sensor then takes the exposure time and sensitivity set, a frame's
     * time and the lowest sensitivity until the director sets them.
     */
    private void manualExposure() {
        requestSettings.put(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
        if (!requestSettings.containsKey(CaptureRequest.SENSOR_EXPOSURE_TIME)) {
            // Example: at 30 fps the default exposure time is 1,000,000,000 / 30 = 33,333,333 ns,
            // one frame, clamped to the sensor's range.
            requestSettings.put(CaptureRequest.SENSOR_EXPOSURE_TIME, clamp(characteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE), 1000000000L / frameRate));
        }
        if (!requestSettings.containsKey(CaptureRequest.SENSOR_SENSITIVITY)) {
            // Defaults to the lowest sensitivity, or 100 when no range is reported.
            requestSettings.put(CaptureRequest.SENSOR_SENSITIVITY, characteristic(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(100, 100)).getLower());
        }
    }

    /**
     * Lets a flip check that a camera faces the other way before the current one is closed.
     */
    private boolean hasCamera(int facing) {
        CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String cameraId : manager.getCameraIdList()) {
                Integer f = manager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.LENS_FACING);
                if (f != null && f == facing) {
                    return true;
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reads the current camera's characteristics, giving the default for keys it does not report.
     */
    private <T> T characteristic(CameraCharacteristics.Key<T> key, T otherwise) {
        T value = characteristics.get(key);
        return value != null ? value : otherwise;
    }

    /**
     * An unreported mode list counts as empty, so the mode is taken as unsupported.
     */
    private boolean has(CameraCharacteristics.Key<int[]> key, int mode) {
        for (int each : characteristic(key, new int[0])) {
            if (each == mode) {
                return true;
            }
        }
        return false;
    }

    /**
     * Example: clamp(1.3, 0, 1) is 1 and clamp(-0.2, 0, 1) is 0.
     */
    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * The value within the range, or as it is where the camera gives none.
     */
    private static <T extends Comparable<? super T>> T clamp(Range<T> range, T value) {
        // Range.clamp returns the nearer bound for a value outside it.
        return range == null ? value : range.clamp(value);
    }

    Runnable stopPreviewThread = new Runnable() {
        @Override
        public void run() {
            // onPause or an earlier stop may have cleared the flag; the timer then does nothing.
            if (!isRecordingPreview) {
                return;
            }
            isRecordingPreview = false;
            stopRecorder();
            // Without a bound service the clip stays on disk and is not uploaded from here.
            if (isServiceConnected) {
                // The upload gets the clip's path, the session id, the preview's video id and this
                // device's identity.
                mBoundService.uploadPreview(GlobalVariable.previewVideoPath, pref.getStringPreference(VideoActivity.this, "SESSION_ID"), previewVideoID, "ios_" + BaseApplication.getDeviceSerial());
            }
        }
    };

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service's process goes away unexpectedly, not on unbindService.
            isServiceConnected = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            UploadService.MyBinder binder = (UploadService.MyBinder) service;
            mBoundService = binder.getService();
            isServiceConnected = true;
        }
    };

    private BroadcastReceiver UploadUpdate = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only preview uploads are reported to the room here; other completions are ignored by
            // this screen.
            if ("ACTION_PROGRESS_COMPLETED".equals(intent.getAction()) && "preview".equals(intent.getStringExtra("type"))) {
                sendPreviewVideoEndStatus(intent.getStringExtra("file_name"), intent.getStringExtra("file_size"), intent.getStringExtra("file_path"));
            }
        }
    };

    //--------------------------------- Socket Listeners-------------------------------------------------

    /**
     * The event's payload when its identityArr holds this device, else null.
     */
    private JSONObject forThisDevice(Object arg) {
        try {
            // Payloads are read through toString, so a JSONObject and a JSON string both work;
            // anything unparsable is logged and treated as not for this device.
            JSONObject obj = new JSONObject(arg.toString());
            if (userexists(obj.optJSONArray("identityArr"), "ios_" + BaseApplication.getDeviceSerial())) {
                return obj;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private Emitter.Listener onStartVideo = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final JSONObject obj = forThisDevice(args[0]);
                    // A start while either recording runs is ignored with no ack, so only one
                    // recorder exists at a time.
                    if (obj == null || isRecordingVideo || isRecordingPreview) {
                        return;
                    }
                    final String videoID = obj.optString("videoid");
                    // The file is named from the payload's videoname inside the app's video
                    // folder.
                    String path = getVideoFolder(VideoActivity.this) + "/" + obj.optString("videoname") + ".mp4";
                    startRecorder(path, new Runnable() {
                        @Override
                        public void run() {
                            isRecordingVideo = true;
                            // The id is stored only once recording has begun; the stop handler,
                            // the database row and the acks read it from here.
                            GlobalVariable.currentVideoID = videoID;
                            // Sent after the recorder has started, unlike the preview ack.
                            sendAck(Constants.SOCKET_EVENT_ACK_START_VIDEO, obj.optString("SessionID"), videoID);
                            mFirebaseManager.sendEvent(FirebaseAnalyticsManager.AnalyticsType.socketListen, FirebaseAnalyticsManager.AnalyticsEventName.startVideoRecoding, "start Video Recording", VideoActivity.class.getSimpleName());
                        }
                    });
                }
            });
        }
    };

    private Emitter.Listener onStopVideo = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject obj = forThisDevice(args[0]);
                    // A stop with no director's recording running, including one during a preview
                    // clip, is ignored.
                    if (obj == null || !isRecordingVideo) {
                        return;
                    }
                    isRecordingVideo = false;
                    stopRecorder();
                    // Written after the stop so the file is complete; onAckRecordComplete raises
                    // its status to ack-done when the server answers.
                    insertVideoInDB(Constants.FILE_UPLOAD_STATUS_RECORDING_ACK_NOT_DONE);
                    sendAck(Constants.SOCKET_EVENT_ACK_STOP_VIDEO, obj.optString("SessionID"), GlobalVariable.currentVideoID);
                    mFirebaseManager.sendEvent(FirebaseAnalyticsManager.AnalyticsType.socketListen, FirebaseAnalyticsManager.AnalyticsEventName.stopVideoRecoding, "stop Video Recording", VideoActivity.class.getSimpleName());
                    try {
                        File file = new File(currentVideoPath);
                        JSONObject complete = new JSONObject();
                        complete.put("SessionID", obj.optString("SessionID"));
                        complete.put("videoid", GlobalVariable.currentVideoID);
                        complete.put("videoname", file.getName());
                        complete.put("file_size", SupportClass.getFileSize(file.length()));
                        complete.put("identity", "ios_" + BaseApplication.getDeviceSerial());
                        // The server answers with ack_recording_complete, handled by
                        // onAckRecordComplete.
                        mSocket.emit(Constants.SOCKET_EVENT_RECORD_COMPLETE, complete);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };

    private Emitter.Listener onAckRecordComplete = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject obj = forThisDevice(args[0]);
                    if (obj == null) {
                        return;
                    }
                    // The row is found by the payload's videoid, so an ack for an earlier video
                    // updates that video's row.
                    updateVideoInDB(Constants.FILE_UPLOAD_STATUS_RECORDING_ACK_DONE, obj.optString("videoid"));
                }
            });
        }
    };

    private Emitter.Listener onCapturePreview = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final JSONObject obj = forThisDevice(args[0]);
                    if (obj == null || isRecordingVideo || isRecordingPreview) {
                        return;
                    }
                    previewVideoID = obj.optString("videoid");
                    // The preview ack goes out before the recorder is tried, so it is sent even
                    // when recording cannot start.
                    sendAck(Constants.SOCKET_EVENT_ACK_CAPTURE_PREVIEW, obj.optString("SessionID"), previewVideoID);
                    // Kept in GlobalVariable so stopPreviewThread uploads the same file; each
                    // video id has one clip path, preview_ plus the id.
                    GlobalVariable.previewVideoPath = getVideoFolder(VideoActivity.this) + "/preview_" + previewVideoID + ".mp4";
                    final long duration = obj.optLong("duration");
                    startRecorder(GlobalVariable.previewVideoPath, new Runnable() {
                        @Override
                        public void run() {
                            isRecordingPreview = true;
                            // duration is in seconds: 10 schedules the stop 10,000 ms after
                            // recording begins; a missing duration reads as 0 and stops on the
                            // next pass of the main loop.
                            timeHandler.postDelayed(stopPreviewThread, duration * 1000);
                        }
                    });
                }
            });
        }
    };

    /**
     * Shared by the start, stop and preview commands: stat "1" with the video id echoed.
     */
    private void sendAck(String event, String sessionID, String videoID) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("SessionID", sessionID);
            obj.put("stat", "1");
            obj.put("videoid", videoID);
            obj.put("identity", "ios_" + BaseApplication.getDeviceSerial());
            mSocket.emit(event, obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports a finished preview upload to the room with the name, size and path the broadcast
     * supplied.
     */
    private void sendPreviewVideoEndStatus(String video_name, String file_size, String path) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("SessionID", pref.getStringPreference(VideoActivity.this, "SESSION_ID"));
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
     * Exact string comparison; a null or empty array matches nothing.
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
}
