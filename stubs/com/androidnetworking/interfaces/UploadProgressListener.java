// Stand-in for UploadProgressListener of the Fast Android Networking library
// (com.androidnetworking.interfaces): bytes of the request body written so far, on the main thread.
package com.androidnetworking.interfaces;

public interface UploadProgressListener {

    void onProgress(long bytesUploaded, long totalBytes);
}
