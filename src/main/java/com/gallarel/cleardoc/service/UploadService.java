/*
 * Uploads recorded video files to the server for clients that bind and call methods on the
 * instance returned by MyBinder.getService. upload() and uploadPreview() send one multipart POST
 * each through AndroidNetworking, tagged with the videoid. uploadResumable() hashes the file,
 * configures a tus client and runs an UploadTask that sends chunks. The shared GlobalVariable
 * flags are set before each transfer and cleared when it ends, and a finished original upload
 * marks its VIDEOS row through DataHelper. Cancel requests arrive as local ACTION_CANCEL_UPLOAD
 * broadcasts and are matched to requests by videoid.
 */
package com.gallarel.cleardoc.service;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.UploadProgressListener;
import com.orhanobut.logger.Logger;
import com.gallarel.cleardoc.DB.DataHelper;
import com.gallarel.cleardoc.base.Constants;
import com.gallarel.cleardoc.base.GlobalVariable;
import com.gallarel.cleardoc.upload.TusAndroidUpload;
import io.tus.java.client.TusClient;
import com.gallarel.cleardoc.upload.TusPreferencesURLStore;
import io.tus.java.client.TusUpload;
import io.tus.java.client.TusUploader;
import com.gallarel.cleardoc.utils.MD5;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Bound service with three upload paths: upload(), uploadPreview() and the resumable UploadTask.
 * Results reach listeners only as ACTION_PROGRESS_BROADCAST, ACTION_PROGRESS_COMPLETED and
 * ACTION_PROGRESS_ERROR broadcasts keyed by "videoid", sent on the app's LocalBroadcastManager so
 * that no other app receives or forges them.
 */
public class UploadService extends Service {
    /**
     * Replaced by a new TusClient on each uploadResumable call. An UploadTask already running
     * keeps its own reference, so replacing this field does not affect it.
     */
    private TusClient client;
    private static String LOG_TAG = "com.gallarel.cleardoc.service.UploadService";
    /**
     * The one binder handed to every client from onBind.
     */
    private IBinder mBinder = new MyBinder();
    /**
     * Set in onCreate. updateVideoInDB depends on it, so DB updates work only once the service has
     * been created.
     */
    private DataHelper dataHelper;
    /**
     * Holds only the most recent UploadTask and is overwritten on every uploadResumable call.
     */
    UploadTask uploadTask;

    /**
     * Registered only with LocalBroadcastManager, so only this app's own broadcasts reach it.
     */
    private BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("ACTION_CANCEL_UPLOAD")) {
                String videoid = intent.getStringExtra("videoid");
                Log.e(LOG_TAG, "status -> " + videoid);
                // Cancels every AndroidNetworking request whose tag equals videoid. upload() and
                // uploadPreview() both use videoid as the tag, so one cancel stops both for that
                // id, and their onError then receives "requestCancelledError". UploadTask is not
                // an AndroidNetworking request, and this call does not reach it.
                AndroidNetworking.cancel(videoid);
            }
        }
    };


    public class MyBinder extends Binder {
        public UploadService getService() {
            // Returns the running service itself, so bound clients call upload methods on it
            // directly in the same process.
            return UploadService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.v(LOG_TAG, "in onCreate");
        dataHelper = DataHelper.getDataHelper(this);
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the service instance.
        LocalBroadcastManager.getInstance(this).registerReceiver(cancelReceiver, new IntentFilter("ACTION_CANCEL_UPLOAD"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(LOG_TAG, "in onStartCommand");

        // Only logs. The default return value decides restart behaviour, and no extras of the
        // start intent are read.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.v(LOG_TAG, "in onTaskRemoved");
    }

    @Override
    public IBinder onBind(Intent arg0) {
        Log.v(LOG_TAG, "in onBind");


        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.v(LOG_TAG, "in onRebind");
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.v(LOG_TAG, "in onUnbind");
        // Returning true asks Android to call onRebind instead of onBind when a client binds again
        // after all clients have unbound.
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (cancelReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(cancelReceiver);
        }
        Log.v(LOG_TAG, "in onDestroy");
    }

    public UploadService() {
    }

    public void upload(String filePath,String sessionId,String videoid,String identity) {
        // Set before the request is queued. It is cleared in both onResponse and onError, and
        // uploadResumable uses the same flag.
        GlobalVariable.isOriginalVideoUploading = true;
        Logger.d("Emited", "Upload called");
        // Path segments are concatenated unencoded. For example, sessionId "12", videoid "v7" and
        // identity "1" give URL_VIDEO/12/v7/1, so none of them may contain '/'.
        AndroidNetworking.upload(Constants.URL_VIDEO+"/"+sessionId+"/"+videoid+"/"+identity)
                .addMultipartFile("file", new File(filePath))
                .setTag(videoid)
                .setPriority(Priority.HIGH)
                .build()
                .setUploadProgressListener(new UploadProgressListener() {
                    @Override
                    public void onProgress(long bytesUploaded, long totalBytesToBeUploaded) {
                        System.out.println("up bytesUploaded = " + bytesUploaded);
                            // Listeners can derive a percentage from the two byte counts. For
                            // example, 512000 of 2048000 bytes is 25%.
                            LocalBroadcastManager.getInstance(UploadService.this).sendBroadcast(new Intent("ACTION_PROGRESS_BROADCAST")
                                    .putExtra("type", "original")
                                    .putExtra("totalBytesToBeUploaded", totalBytesToBeUploaded)
                                    .putExtra("bytesUploaded", bytesUploaded)
                                    .putExtra("sessionId", sessionId)
                                    .putExtra("videoid", videoid));
                    }
                })
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // The flag is cleared first, so it is reset even if building the
                            // broadcast throws.
                            GlobalVariable.isOriginalVideoUploading = false;
                            System.out.println("response = " + response);
                            LocalBroadcastManager.getInstance(UploadService.this).sendBroadcast(new Intent("ACTION_PROGRESS_COMPLETED")
                                    .putExtra("type", "original")
                                    .putExtra("file_path", response.optString("video_filename"))
                                    .putExtra("file_size", response.optString("file_size"))
                                    .putExtra("sessionId", sessionId)
                                    .putExtra("videoid", videoid));
                            // The DB row is marked done only after the COMPLETED broadcast. If
                            // anything before it throws, the catch swallows the exception and the
                            // status stays as it was.
                            updateVideoInDB("FileUploadStatusUploadingDone", videoid);
                        } catch (Exception e) {
                            System.out.println("up onResponse JSONException:" + e);
                        }
                    }
                    @Override
                    public void onError(ANError anError) {
                        GlobalVariable.isOriginalVideoUploading = false;
                        System.out.println("up getError = " + anError.getErrorDetail());
                        System.out.println("up getError = " + anError.getErrorBody());
                        System.out.println("up getError = " + anError.getErrorCode());
                        // This detail is what a tag cancel through cancelReceiver produces. Only then
                        // is the row reset to FileUploadStatusRecordingACKDone. Other errors leave
                        // the DB status unchanged.
                        if (anError.getErrorDetail().equals("requestCancelledError")) {
                            //call to update Status
                            updateVideoInDB("FileUploadStatusRecordingACKDone", videoid);
                            LocalBroadcastManager.getInstance(UploadService.this).sendBroadcast(new Intent("ACTION_PROGRESS_ERROR").putExtra("videoid", videoid).putExtra("sessionId", sessionId).putExtra("cancelationType", "UserCancelled"));
                        } else {
                            LocalBroadcastManager.getInstance(UploadService.this).sendBroadcast(new Intent("ACTION_PROGRESS_ERROR").putExtra("videoid", videoid).putExtra("sessionId", sessionId).putExtra("cancelationType", "other"));

                        }
                    }
                });
    }

    /**
     * The identity argument is not used here. On failure only the flag is cleared: no ERROR
     * broadcast is sent and the DB is not touched.
     */
    public void uploadPreview(String filePath,String sessionId,String videoid,String identity){
        // The preview has its own flag, separate from isOriginalVideoUploading, so the preview and
        // original states are tracked independently.
        GlobalVariable.isPreviewVideoUploading = true;
        // Unlike upload(), this URL has only two path segments after the base, sessionId then
        // videoid.
        AndroidNetworking.upload(Constants.URL_PREVIEW_VIDEO+"/"+sessionId+"/"+videoid)
                .addMultipartFile("file", new File(filePath))
                .setTag(videoid)
                .setPriority(Priority.HIGH)
                .build()
                .setUploadProgressListener(new UploadProgressListener() {
                    @Override
                    public void onProgress(long bytesUploaded, long totalBytesToBeUploaded) {
                        System.out.println("bytesUploaded = " + bytesUploaded);
                        // Preview progress carries type "preview" and no sessionId extra.
                        LocalBroadcastManager.getInstance(UploadService.this).sendBroadcast(new Intent("ACTION_PROGRESS_BROADCAST")
                                .putExtra("type", "preview")
                                .putExtra("totalBytesToBeUploaded", totalBytesToBeUploaded)
                                .putExtra("bytesUploaded", bytesUploaded)
                                .putExtra("videoid", videoid));
                    }
                })
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            GlobalVariable.isPreviewVideoUploading = false;
                            System.out.println("response = " + response);
                            LocalBroadcastManager.getInstance(UploadService.this).sendBroadcast(new Intent("ACTION_PROGRESS_COMPLETED")
                                    .putExtra("type", "preview")
                                    .putExtra("file_name", filePath.substring(filePath.lastIndexOf("/")+1))
                                    .putExtra("file_path", response.optString("video_filename"))
                                    .putExtra("file_size", response.optString("file_size"))
                                    .putExtra("local_file_path", filePath)
                                    .putExtra("videoid", videoid));
                        } catch (Exception e) {
                            System.out.println("onResponse JSONException:" + e);
                        }

                    }
                    @Override
                    public void onError(ANError anError) {
                        GlobalVariable.isPreviewVideoUploading = false;
                    }
                });
    }

    /**
     * Works in order: MD5 of the file, tus client setup, MediaStore Uri lookup, then an UploadTask
     * run in the background. Both try blocks clear isOriginalVideoUploading on failure, and
     * neither sends a broadcast.
     */
    public void uploadResumable(Activity activity, String filePath, String sessionId, String videoid, String identity) {
        GlobalVariable.isOriginalVideoUploading = true;
        SharedPreferences pref;
        System.out.println("UploadTask = Starting Calculate Checksum");
        // Reads and hashes the whole file on the calling thread before any network work starts, so
        // the time this takes grows with file size.
        String checkSum=MD5.calculateMD5(new File(filePath));
        System.out.println("UploadTask = Checksum = "+checkSum);
        try {
            // This preferences file backs the URL store handed to enableResuming.
            pref = activity.getSharedPreferences("tus", Context.MODE_PRIVATE);
            client = new TusClient();
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Content-Type","application/offset+octet-stream");
            client.setHeaders(headers);

            // The tus client POSTs to this URL to create a new upload when no stored URL exists
            // for the file.
            client.setUploadCreationURL(new URL(Constants.URL_RESUMABLE_UPLOAD));
            // Enable resumable uploads
            client.enableResuming(new TusPreferencesURLStore(pref));
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("UploadTask = Exception 1");
            GlobalVariable.isOriginalVideoUploading = false;
        }

        try {
            // Finds the file's MediaStore Uri, inserting a row if needed. TusAndroidUpload reads
            // the file through this Uri, not through the raw path.
            Uri uri = getVideoContentUri(activity, new File(filePath));
            TusUpload upload = new TusAndroidUpload( uri,activity);
            Map<String, String> metadata = new HashMap<>();
            metadata.put("filename", filePath.substring(filePath.lastIndexOf("/")+1));
            metadata.put("v_id", videoid);
            metadata.put("session_id",sessionId);
            metadata.put("checkSum",checkSum);
            // device_id takes the value passed in as identity.
            metadata.put("device_id",identity);
            // A fixed literal is sent here and is not measured from the file.
            metadata.put("video_duration","906765711");

            // Set the Metadata to pass filename to server
            upload.setMetadata(metadata);
             uploadTask = new UploadTask(client, upload, videoid, filePath);
            // AsyncTask.execute runs on the default serial executor, so tasks from repeated calls
            // run one after another.
            uploadTask.execute();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("UploadTask = Exception 2");
            GlobalVariable.isOriginalVideoUploading = false;
        }
    }

    /**
     * Finds the MediaStore row whose DATA column equals the absolute path. If found, it returns
     * that row's content Uri, for example id 42 gives EXTERNAL_CONTENT_URI/42. If not found but
     * the file exists, it inserts a row holding only DATA and returns the new Uri. Otherwise it
     * returns null. The cursor is closed on every path.
     */
    public static Uri getVideoContentUri(Context context, File videoFile) {
        String filePath = videoFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media._ID},
                MediaStore.Video.Media.DATA + "=? ",
                new String[]{filePath}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            return Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "" + id);
        } else {
            if (cursor != null) {
                cursor.close();
            }
            if (videoFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Video.Media.DATA, filePath);
                return context.getContentResolver().insert(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }

    private void updateVideoInDB(String status, String videoId) {
        //update VIDEOS table
        ContentValues cvUpdate = new ContentValues();
        cvUpdate.put("status", status);
        // Sets the status on every VIDEOS row whose videoid matches, using a bound argument, so
        // the id is never spliced into SQL.
        dataHelper.updateAll("VIDEOS", cvUpdate, "videoid=?", new String[]{videoId});
    }

    /**
     * Progress values are the pair (bytes sent so far, total bytes), and the result is the upload
     * URL. doInBackground runs on a worker thread, and the other callbacks run on the main thread.
     */
    private class UploadTask extends AsyncTask<Void, Long, URL> {
        private TusClient client;
        private TusUpload upload;
        private String videoid;
        private String filePath;

        public UploadTask(TusClient client, TusUpload upload, String videoid, String filePath) {
            this.client = client;
            this.upload = upload;
            this.videoid = videoid;
            this.filePath = filePath;
        }

        @Override
        protected void onPreExecute() {
            System.out.println("UploadTask = Started "+ videoid);
        }

        @Override
        protected void onPostExecute(URL uploadURL) {
            // Runs only when the task was not cancelled, so only after the loop ended normally and
            // finish() returned.
            System.out.println("UploadTask = Finished "+ videoid);
            GlobalVariable.isOriginalVideoUploading = false;
            try {
                // No server JSON reaches this path, so file_path and file_size are sent as empty
                // strings, unlike in upload().
                LocalBroadcastManager.getInstance(UploadService.this).sendBroadcast(new Intent("ACTION_PROGRESS_COMPLETED")
                        .putExtra("type", "original")
                        .putExtra("file_path", "")
                        .putExtra("file_size", "")
                        .putExtra("videoid", videoid));
                updateVideoInDB("FileUploadStatusUploadingDone", videoid);
            } catch (Exception e) {
                System.out.println("onResponse JSONException:" + e);
            }

        }

        @Override
        protected void onCancelled() {
            // Reached both by an outside cancel() and by the exception path in doInBackground, so
            // both report "UserCancelled". Neither path updates the DB, and no sessionId extra is
            // sent.
            System.out.println("UploadTask = Canceled "+videoid);
            GlobalVariable.isOriginalVideoUploading = false;
            LocalBroadcastManager.getInstance(UploadService.this).sendBroadcast(new Intent("ACTION_PROGRESS_ERROR").putExtra("videoid", videoid).putExtra("cancelationType", "UserCancelled"));
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            // Indexes follow the publishProgress argument order: values[0] is the offset and
            // values[1] is the total.
            long uploadedBytes = values[0];
            long totalBytes = values[1];

            LocalBroadcastManager.getInstance(UploadService.this).sendBroadcast(new Intent("ACTION_PROGRESS_BROADCAST")
                    .putExtra("type", "original")
                    .putExtra("totalBytesToBeUploaded", totalBytes)
                    .putExtra("bytesUploaded", uploadedBytes)
                    .putExtra("videoid", videoid));

        }

        @Override
        protected URL doInBackground(Void... params) {
            try {
                // With resuming enabled, the client looks up a stored URL for this upload and
                // continues from the server's offset. If there is none, it creates a new upload at
                // the creation URL.
                TusUploader uploader = client.resumeOrCreateUpload(upload);

                final long totalBytes = upload.getSize();
                // The returned offset is discarded.
                uploader.getOffset();

                // Upload file in 10 KiB chunks
                uploader.setChunkSize(10 * 1024);

                // Cancellation is checked between chunks, so it takes effect after the current 10
                // KiB chunk. For example, a 1 MiB file (1048576 bytes) needs 103 chunks, each
                // followed by a progress update.
                while (!isCancelled() && uploader.uploadChunk() > 0) {
                    // Calculate the new progress and publish it
                    publishProgress(uploader.getOffset(), totalBytes);
                }

                // Also reached after a cancel breaks the loop. AsyncTask then calls onCancelled
                // rather than onPostExecute, because isCancelled() is true.
                uploader.finish();
                return uploader.getUploadURL();
            } catch (Exception e) {
                e.printStackTrace();
                // Cancelling from inside sends any failure to onCancelled, so errors and user
                // cancels look alike to listeners.
                cancel(true);
                System.out.println("UploadTask = Exception 3");
            }

            return null;
        }
    }

}
