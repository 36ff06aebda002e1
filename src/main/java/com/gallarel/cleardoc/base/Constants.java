/*
 * Collects the strings and numbers other classes share: the server address and the HTTP endpoints
 * built from it, the Socket.IO event names, key strings, upload status values, messages, broadcast
 * actions and limits. Each URL_ field and VERSION_CONTROL that uses BASE_URL is computed once,
 * when the class initializes, so reassigning BASE_URL afterwards changes none of them. Most fields
 * are public, static and not final, so any class can overwrite them at run time. Socket event
 * strings mostly come as a request and an acknowledgement. Socket.IO matches events by exact
 * string, so a value must not change on one side of the socket alone.
 */
package com.gallarel.cleardoc.base;

public class Constants {

  /**
   * The socket and every URL_ constant below are built from this value. The system property
   * cleardoc.base_url, when set, points the app at another server.
   */
  public static String BASE_URL = System.getProperty("cleardoc.base_url", "https://remoteapi.example/");

    /**
     * Paired with SOCKET_ACK_EVENT_SET_TINT further down, whose value is ack_set_tint.
     */
    public static String SOCKET_EVENT_SET_TINT = "set_tint";
    public static String SOCKET_EVENT_RESTORE_RECORD = "restore_record";
    /**
     * The stream-time warning and REMOTE_STREAM_TIME_LIMIT are different strings,
     * remote_stream_time_exceed_warning and remote_stream_time_exceeded, so a listener on one
     * never receives the other.
     */
    public static String SOCKET_EVENT_WARNING_STREAM_TIME_LIMIT = "remote_stream_time_exceed_warning";
    public static String SOCKET_EVENT_WARNING_STORAGE = "remote_storage_size_exceed_warning";
    public static String SOCKET_EVENT_WARNING_REMOTE_STREAM_TIME_LIMIT = "remote_stream_time_exceeded";
    /**
     * The two PM variants are separate events from the plain storage warning above, and each needs
     * its own listener.
     */
    public static String SOCKET_EVENT_WARNING_STORAGE_LENGTH_PM = "remote_storage_length_pm_exceed_warning";
    public static String SOCKET_EVENT_WARNING_STORAGE_SIZE_PM = "remote_storage_size_pm_exceed_warning";

    public static String URL_LOGIN = BASE_URL+"session-otp-login";
    public static String URL_LOGOUT = BASE_URL+"session-logout";
    public static String URL_CHECK_SESSION = BASE_URL+"check-session";
    public static String URL_GET_SESSION = BASE_URL+"check-appinvite-token";
    public static String URL_GET_TOKEN = BASE_URL+"token";
    public static String URL_UPDATE_BATTERY = BASE_URL+"update-device_battery-level";
    public static String URL_VIDEO = BASE_URL+"upload-recorded-videos";
    public static String URL_PREVIEW_VIDEO = BASE_URL+"upload-preview-videos";
    public static String URL_RESUMABLE_UPLOAD = BASE_URL+"resumable-video-upload/web";
    public static String URL_MULTIPLE_SESSION_DATA = BASE_URL+"multiple-session-data";
    public static String URL_SEND_GDPR_EMAIL = BASE_URL+"send-gdpr-email";
    public static String URL_DEVICE_LOG_DELETE_REQUEST = BASE_URL+"device-log-delete-request";
    /**
     * Declared final but not a compile-time constant, because BASE_URL is not final; its value is
     * still fixed at class initialization, like the URL_ fields.
     */
    public static final String VERSION_CONTROL = BASE_URL+ "version-control";

    public static String SOCKET_EVENT_VIDEO_ROOM_MESSAGE = "video_room_message";

    /**
     * Acknowledged by SOCKET_EVENT_ACK_DEVICE_AVAILIBILITY, whose value is this same string with
     * ack_ in front.
     */
    public static String SOCKET_EVENT_DEVICE_AVAILIBILITY = "device_availablity";
    public static String SOCKET_EVENT_LIVE_STATUS = "director_live_status";
    public static String SOCKET_EVENT_HEART_BEAT = "heart_beat";

    public static String SOCKET_EVENT_DEVICE_JOIN = "device_join";
    /**
     * These values do not follow the field names (responseCameraControl, fetch_camera_control), so
     * trace these events by value, not by name.
     */
    public static String SOCKET_EVENT_PARTICIPANT_IDENTITY = "responseCameraControl";
    public static String SOCKET_EVENT_INITIAL_PARTICIPANT_IDENTITY = "fetch_camera_control";
    public static String SOCKET_EVENT_JOIN_TO_ROOM = "join_to_room";

    /**
     * Each upload event has an ACK counterpart below, but the cancel acknowledgement is
     * ack_cncl_uplSet rather than ack_ plus cancel_uploading, so ack names cannot be derived by
     * prefixing.
     */
    public static String SOCKET_EVENT_CANCEL_UPLOAD_VIDEO = "cancel_uploading";
    public static String SOCKET_EVENT_UPLOAD_ALL_VIDEO = "start_uploading_all";
    public static String SOCKET_EVENT_START_UPLOAD = "start_uploading";
    public static String SOCKET_EVENT_DELETE_VIDEO = "delete_video";
    public static String SOCKET_EVENT_APP_CHECK_RECORDING_STATUS = "checkrecordingstatus";

    public static String SOCKET_EVENT_UPDATE_PREVIEW_VIDEO_STATUS = "preview_upload_status";
    public static String SOCKET_EVENT_UPDATE_VIDEO_STATUS = "upload_video_status";

    public static String SOCKET_EVENT_UPDATE_TIME = "device_stream_time_update";
    public static String SOCKET_EVENT_UPDATE_VIDEO_COUNT = "update_video_count";
    /**
     * Acknowledged by SOCKET_EVENT_ACK_VIDEO_UPLOAD, whose value ack_upload_video_end_app pairs
     * with this string, not with VIDEO_UPLOAD_DONE.
     */
    public static String SOCKET_EVENT_UPDATE_VIDEO_END_STATUS = "upload_video_end_app";

    public static String SOCKET_EVENT_SET_AUTO_JOIN = "auto_join_room";
    public static String SOCKET_EVENT_VIDEO_SET_RESOLUTION = "set_resolution";

    public static String SOCKET_EVENT_BIT_RATE = "bit_rate";
    public static String SOCKET_EVENT_SET_AUDIO_SAMPLE_RATE = "set_audio_sample_rate";


    /**
     * Unlike the neighbouring event names, this value uses hyphens.
     */
    public static String SOCKET_EVENT_JOIN_LEAVE_SESSION = "join-leave-session";
    public static String SOCKET_EVENT_REJOIN_TWILIO = "rejoin_twilio";

    /**
     * Acknowledged by SOCKET_EVENT_ACK_PRESET, whose value is ack_set_all_camera_settings.
     */
    public static String SOCKET_EVENT_SET_PRESET = "set_all_camera_settings";

    /**
     * Frame rate, auto focus, auto exposure and camera flip are acknowledged by camel-case names
     * such as ack_frameRateSet and ack_autoExposure. Focus, exposure, ISO, white balance and zoom
     * use ack_ plus the request string.
     */
    public static String SOCKET_EVENT_SET_FRAME_RATE = "set_frame_rate";
    public static String SOCKET_EVENT_SET_FOCUS = "set_focus";
    public static String SOCKET_EVENT_SET_AUTO_FOCUS = "set_auto_focus";
    public static String SOCKET_EVENT_SET_EXPOSURE = "set_exposure";
    public static String SOCKET_EVENT_SET_AUTO_EXPOSURE = "set_auto_exposure";
    public static String SOCKET_EVENT_SET_ISO = "set_iso";
    public static String SOCKET_EVENT_SET_WHITE_BALANCE = "set_white_balance";
    public static String SOCKET_EVENT_SET_ZOOM = "set_zoom";
    public static String SOCKET_EVENT_CAMERA_FLIP = "camera_flip";

    public static String SOCKET_EVENT_STABILIZE = "stabilize";
    public static String SOCKET_EVENT_SET_FLASHLIGHT = "set_flashlight";

    /**
     * appbackground, appdisconnect and appinputAudio are acknowledged by ackappbackground,
     * ack_appdisconnect and ack_appinputAudio; the first has no underscore after ack.
     */
    public static String SOCKET_EVENT_APP_BACKGROUND = "appbackground";
    public static String SOCKET_EVENT_APP_DISCONNECT = "appdisconnect";
    public static String SOCKET_EVENT_APP_INPUT_AUDIO = "appinputAudio";
    public static String SOCKET_EVENT_TALKBACK = "app_audio_identity";
    public static String SOCKET_EVENT_SET_MICROPHONE_SOUND = "set_microphone_sound";
    public static String SOCKET_EVENT_SET_CAPTURE_PREVIEW = "capture_preview";
    public static String SOCKET_EVENT_SET_PREVIEW_UPLOAD_DONE = "receive_video";
    public static String SOCKET_EVENT_RECORD_COMPLETE = "recording_complete";
    public static String SOCKET_EVENT_VIDEO_UPLOAD_DONE = "resumable_upload_video";


    public static String SOCKET_EVENT_ACK_PRESET= "ack_set_all_camera_settings";

    /**
     * The point events exposurepoint and focuspoint have no set_ prefix; their acknowledgements
     * are ack_exposurepoint and ack_focuspoint.
     */
    public static String SOCKET_EVENT_SET_EXPOSURE_POINT = "exposurepoint";

    /**
     * Recording start and stop are acknowledged by ackforrecordstart and ackforrecordstop, and
     * capture_preview by ackforpreviewrecordstart; none of the three uses the ack_ prefix.
     */
    public static String SOCKET_EVENT_SET_START_VIDEO = "start_video";
    public static String SOCKET_EVENT_SET_STOP_VIDEO = "stop_video";
    public static String SOCKET_EVENT_ACK_APP_BACKGROUND = "ackappbackground";
    public static String SOCKET_EVENT_ACK_RECORD_COMPLETE = "ack_recording_complete";
    public static String SOCKET_EVENT_ACK_APP_DISCONNECT = "ack_appdisconnect";
    public static String SOCKET_EVENT_ACK_APP_INPUT_AUDIO = "ack_appinputAudio";
    public static String SOCKET_EVENT_ACK_FOCUS = "ack_set_focus";
    public static String SOCKET_EVENT_ACK_EXPOSURE = "ack_set_exposure";
    public static String SOCKET_EVENT_ACK_ISO = "ack_set_iso";

    public static String SOCKET_EVENT_ACK_WHITE_BALANCE = "ack_set_white_balance";
    public static String SOCKET_EVENT_ACK_SET_ZOOM = "ack_set_zoom";
    public static String SOCKET_EVENT_ACK_STABILIZE = "ack_stabilize";
    public static String SOCKET_EVENT_ACK_SET_FLASHLIGHT = "ack_set_flashlight";

    public static String SOCKET_EVENT_ACK_VIDEO_UPLOAD = "ack_upload_video_end_app";
    public static String SOCKET_EVENT_ACK_PREVIEW_UPLOAD_DONE = "ack_receive_video";
    public static String SOCKET_EVENT_ACK_CAPTURE_PREVIEW = "ackforpreviewrecordstart";
    public static String SOCKET_EVENT_ACK_AUTO_JOIN = "ack_auto_join_room";
    /**
     * This field and the SOCKET_ACK_EVENT_ group below start with SOCKET_ACK rather than
     * SOCKET_EVENT_ACK, so a search on one prefix misses the others.
     */
    public static String SOCKET_ACK_REJOIN_TWILIO = "ack_rejoin_twilio";
    public static String SOCKET_EVENT_ACK_DEVICE_AVAILIBILITY = "ack_device_availablity";
    public static String SOCKET_EVENT_ACK_DEVICE_JOIN = "ack_device_join";

    public static String SOCKET_EVENT_ACK_FOCUS_POINT = "ack_focuspoint";
    public static String SOCKET_EVENT_ACK_EXPOSURE_POINT = "ack_exposurepoint";

    public static String SOCKET_EVENT_ACK_DELETE_VIDEO = "ack_delete_video";
    public static String SOCKET_EVENT_ACK_CANCEL_UPLOAD_VIDEO = "ack_cncl_uplSet";
    public static String SOCKET_EVENT_ACK_START_UPLOAD = "ack_start_uploading";
    public static String SOCKET_EVENT_ACK_UPLOAD_ALL_VIDEO = "ack_start_uploading_all";

    public static String SOCKET_EVENT_ACK_BIT_RATE = "ack_bit_rate";
    public static String SOCKET_EVENT_ACK_SET_AUDIO_SAMPLE_RATE = "ack_set_audio_sample_rate";


    /**
     * These adjustment events and tint are acknowledged by the SOCKET_ACK_EVENT_ fields, each ack_
     * plus the request string; app_microphone_range has no acknowledgement field in this class.
     */
    public static String SOCKET_EVENT_SET_HIGHLIGHT = "set_highlight";
    public static String SOCKET_EVENT_SET_SHADOW = "set_shadow";
    public static String SOCKET_EVENT_SET_SATURATION = "set_saturation";
    public static String SOCKET_EVENT_SET_VIBRANCE = "set_vibrance";
    public static String SOCKET_EVENT_ADD_MICROPHONE_RANGE = "app_microphone_range";

    public static String SOCKET_EVENT_ACK_FRAME_RATE = "ack_frameRateSet";
    public static String SOCKET_EVENT_ACK_CAMERA_FLIP = "ack_flipCameraSet";

    public static String SOCKET_EVENT_ACK_MICROPHONE_SOUND = "ack_set_microphone_sound";
    public static String SOCKET_EVENT_ACK_TALKBACK = "ack_app_audio_identity";
    public static String SOCKET_EVENT_ACK_AUTO_EXPOSURE = "ack_autoExposure";
    public static String SOCKET_EVENT_ACK_AUTO_FOCUS = "ack_autoFocus";

    public static String SOCKET_ACK_EVENT_SET_HIGHLIGHT = "ack_set_highlight";
    public static String SOCKET_ACK_EVENT_SET_SHADOW = "ack_set_shadow";
    public static String SOCKET_ACK_EVENT_SET_SATURATION = "ack_set_saturation";
    public static String SOCKET_ACK_EVENT_SET_VIBRANCE= "ack_set_vibrance";
    public static String SOCKET_ACK_EVENT_SET_TINT = "ack_set_tint";


    public static String SOCKET_EVENT_VIDEO_ACK_SET_RESOLUTION = "ack_set_resolution";
    public static String SOCKET_EVENT_ACK_START_VIDEO = "ackforrecordstart";
    public static String SOCKET_EVENT_ACK_STOP_VIDEO = "ackforrecordstop";
    public static String SOCKET_EVENT_SET_FOCUS_POINT = "focuspoint";

    public static String SOCKET_ACK_EVENT_RESTORE_RECORD = "ack_restore_record";
    /**
     * Six distinct status strings, so comparing a status by string equality cannot confuse two of
     * these states.
     */
    public static final String FILE_UPLOAD_STATUS_SHOULD_UPLOAD = "FileUploadStatusShouldUpload";
    public static final String FILE_UPLOAD_STATUS_UPLOADING = "FileUploadStatusUploading";
    public static final String FILE_UPLOAD_STATUS_UPLOADING_DONE = "FileUploadStatusUploadingDone";
    public static final String FILE_UPLOAD_STATUS_RECORDING_ACK_DONE = "FileUploadStatusRecordingACKDone";
    public static final String FILE_UPLOAD_STATUS_RECORDING_ACK_NOT_DONE = "FileUploadStatusRecordingACKNotDone";
    public static final String FILE_UPLOAD_STATUS_RECORDING_INTERRUPTED = "FileUploadStatusRecordingInterrupted";
    /**
     * Each of these lowercase constants holds a string equal to its own name: renaming a field
     * leaves the key unchanged, while editing a value changes it.
     */
    public static final String account_id = "account_id";
    public static final String login_id = "login_id";
    public static final String session_id = "session_id";
    public static final String isCurrent = "isCurrent";
    public static final String app_auto_join = "app_auto_join";
    public static final String total_web_users = "total_web_users";
    public static final String session_name = "session_name";
    public static final String created_at = "created_at";
    public static final String status = "status";
    public static final String teleprompter_background = "teleprompter_background";
    public static final String script_content = "script_content";
    public static final String script_scroll_speed = "script_scroll_speed";
    public static final String script_restart = "script_restart";
    public static final String script_play_status = "script_play_status";
    public static final String recordingortelepromting = "recordingortelepromting";
    public static final String identity = "identity";
    public static final String invited_by = "invited_by";
    public static final String app_user_name = "app_user_name";
    public static final String app_user_phone = "app_user_phone";
    public static final String script_content_position = "script_content_position";
    public static final String videorecordcount = "videorecordcount";
    public static final String videouploadcount = "videouploadcount";
    /**
     * Two fixed message strings rather than keys; their text is used exactly as written here.
     */
    public static final String currentSessionDelete = "Current sesion can not be removed. Please join another session first.";
    public static final String sessionHasVideo = "Unable to remove this session as this session has pending video files.";
    /**
     * Starts at -1 and, being a non-final static, is shared state that any class can change for
     * the rest of the process.
     */
    public static int TELEPROMPTER_SCRIPT_ID = -1;
    /**
     * Acknowledgement names for the teleprompter keys above, each ack_ plus its partner;
     * ack_script_pause_status has no unprefixed partner in this class.
     */
    public static final String ack_teleprompter_background = "ack_teleprompter_background";
    public static final String ack_script_content = "ack_script_content";
    public static final String ack_script_scroll_speed = "ack_script_scroll_speed";
    public static final String ack_script_restart = "ack_script_restart";
    public static final String ack_script_play_status = "ack_script_play_status";
    public static final String ack_recordingortelepromting = "ack_recordingortelepromting";
    public static final String ack_script_pause_status = "ack_script_pause_status";
    public static final String ack_script_content_position = "ack_script_content_position";
    public static final String VIDEO_PATH_TO_PLAY = "VIDEO_PATH_TO_PLAY";
    /**
     * Absolute addresses not built from BASE_URL, so the cleardoc.base_url property does not
     * redirect them.
     */
    public static String URL_UPLOAD_PDF = "https://dev.remote.example:4002/uploadpdf";
    public static String URL_GET_PDF = "https://static.example/uploads/testpdf.pdf";
    public static final String DIALOG_ERROR_TITLE = "Error";
    /**
     * The two limits differ in scale, 5 against an eleven-digit whole number, so each must be
     * compared with a quantity in its own unit.
     */
    public static final double LIMIT_5_GB = 5D;
    /**
     * The long literal widens to double exactly, since it is far below 2^53.
     */
    public static final double LIMIT_9_5_GB = 10200547328L;
    /**
     * Each action string equals its own field name.
     */
    public static final String ACTION_PROGRESS_BROADCAST = "ACTION_PROGRESS_BROADCAST";
    public static final String ACTION_PROGRESS_COMPLETED = "ACTION_PROGRESS_COMPLETED";
    public static final String ACTION_PROGRESS_ERROR = "ACTION_PROGRESS_ERROR";
    public static final String ACTION_CANCEL_UPLOAD = "ACTION_CANCEL_UPLOAD";
    /**
     * Non-final, unlike most key strings here, so its value tour_flag can be reassigned at run
     * time.
     */
    public static String TOUR_FLAG = "tour_flag";

}
