// Stand-in for ANRequest of the Fast Android Networking library (com.androidnetworking.common): a
// request built by a builder and run by OkHttp on its own threads. Upload progress is counted from
// the body bytes written; every callback is delivered on the main thread.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.UploadProgressListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

public class ANRequest {

    private final OkHttpClient client;
    private final String url;
    private final Object tag;
    private final Priority priority;
    private final MultipartBody body;
    private final Handler main = new Handler(Looper.getMainLooper());
    private UploadProgressListener uploadProgressListener;

    private ANRequest(MultiPartBuilder builder) {
        client = builder.client;
        url = builder.url;
        tag = builder.tag;
        // The priority is stored but never read, so requests run in OkHttp's dispatch order; the
        // library itself orders waiting requests by their priority.
        priority = builder.priority;
        body = builder.parts.build();
    }

    public ANRequest setUploadProgressListener(UploadProgressListener listener) {
        uploadProgressListener = listener;
        return this;
    }

    /** Sends the request; the answer, parsed as a JSON object, or the error goes to the listener. */
    public void getAsJSONObject(final JSONObjectRequestListener listener) {
        Request request = new Request.Builder()
                .url(url)
                .tag(tag)
                .post(new CountingBody(body))
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliverError(listener, new ANError(call.isCanceled() ? "requestCancelledError" : "connectionError", 0, null, e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                String text;
                try {
                    text = response.body().string();
                } catch (IOException e) {
                    deliverError(listener, new ANError(call.isCanceled() ? "requestCancelledError" : "connectionError", 0, null, e));
                    return;
                } finally {
                    response.close();
                }
                if (!response.isSuccessful()) {
                    deliverError(listener, new ANError("responseFromServerError", response.code(), text, null));
                    return;
                }
                final JSONObject json;
                try {
                    json = new JSONObject(text);
                } catch (JSONException e) {
                    deliverError(listener, new ANError("parseError", response.code(), text, e));
                    return;
                }
                main.post(() -> listener.onResponse(json));
            }
        });
    }

    private void deliverError(final JSONObjectRequestListener listener, final ANError error) {
        main.post(() -> listener.onError(error));
    }

    /** Counts the bytes written and reports each whole percent reached (each write if the length is unknown). */
    private class CountingBody extends RequestBody {

        private final RequestBody delegate;

        CountingBody(RequestBody delegate) {
            this.delegate = delegate;
        }

        @Override
        public MediaType contentType() {
            return delegate.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return delegate.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            final long total = contentLength();
            BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                long written;
                long lastPercent = -1;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);
                    written += byteCount;
                    long percent = total > 0 ? written * 100 / total : written;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        final long done = written;
                        final UploadProgressListener progress = uploadProgressListener;
                        if (progress != null) {
                            main.post(() -> progress.onProgress(done, total));
                        }
                    }
                }
            });
            delegate.writeTo(counting);
            counting.flush();
        }
    }

    public static class MultiPartBuilder {

        private final OkHttpClient client;
        private final String url;
        private final MultipartBody.Builder parts = new MultipartBody.Builder().setType(MultipartBody.FORM);
        private Object tag;
        private Priority priority;

        public MultiPartBuilder(OkHttpClient client, String url) {
            this.client = client;
            this.url = url;
        }

        /** A file part, typed from its name. */
        public MultiPartBuilder addMultipartFile(String key, File file) {
            String type = URLConnection.guessContentTypeFromName(file.getName());
            MediaType mediaType = MediaType.parse(type != null ? type : "application/octet-stream");
            parts.addFormDataPart(key, file.getName(), RequestBody.create(mediaType, file));
            return this;
        }

        /** The tag that AndroidNetworking.cancel finds the request by. */
        public MultiPartBuilder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        public MultiPartBuilder setPriority(Priority priority) {
            this.priority = priority;
            return this;
        }

        public ANRequest build() {
            return new ANRequest(this);
        }
    }
}
