package com.gallarel.cleardoc.upload;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import io.tus.java.client.TusUpload;

import java.io.IOException;

/**
 * A tus upload of the content behind an Android Uri (a MediaStore video here): its size, its
 * bytes and a fingerprint made of the Uri and the size, under which the URL store keeps the
 * upload's URL for resuming.
 */
public class TusAndroidUpload extends TusUpload {

    public TusAndroidUpload(Uri uri, Context context) throws IOException {
        ContentResolver resolver = context.getContentResolver();

        ParcelFileDescriptor descriptor = resolver.openFileDescriptor(uri, "r");
        long size = descriptor.getStatSize();
        descriptor.close();

        setSize(size);
        setInputStream(resolver.openInputStream(uri));
        setFingerprint(uri.toString() + "-" + size);
    }
}
