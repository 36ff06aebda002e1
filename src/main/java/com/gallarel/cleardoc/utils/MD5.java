/*
 * Computes the MD5 checksum of a file by streaming it through a MessageDigest in 8 KB chunks and
 * returning the digest as fixed-width lowercase hex. Each failure (no MD5 provider, an unopenable
 * file, a read error) is logged under TAG and turns into a null result. An empty file is not a
 * failure and yields the digest of empty input.
 */
package com.gallarel.cleardoc.utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 checksum of a file, sent with a resumable upload.
 */
public class MD5 {

    private static final String TAG = "MD5";

    /**
     * The checksum as 32 lowercase hex digits, or null when the file cannot be read.
     */
    public static String calculateMD5(File updateFile) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "Exception while getting digest", e);
            return null;
        }

        InputStream is;
        try {
            is = new FileInputStream(updateFile);
        } catch (IOException e) {
            Log.e(TAG, "Exception while getting FileInputStream", e);
            return null;
        }

        // The loop stops at end of stream, where read returns -1, so a file of any length is
        // hashed without being held in memory.
        byte[] buffer = new byte[8192];
        int read;
        try {
            while ((read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            byte[] md5sum = digest.digest();
            // Sign 1 makes the 16 bytes a non-negative number, so the hex string has no minus
            // sign. toString(16) drops leading zeros, though: a digest whose first byte is 0x0a
            // gives only 31 digits, which the left padding below restores.
            BigInteger bigInt = new BigInteger(1, md5sum);
            String output = bigInt.toString(16);
            // Fill to 32 chars
            return String.format("%32s", output).replace(' ', '0');
        } catch (IOException e) {
            Log.e(TAG, "Unable to process file for MD5", e);
            return null;
        } finally {
            // Runs on every path once the stream is open, including the successful return. A
            // failure while closing is only logged and does not change the result.
            try {
                is.close();
            } catch (IOException e) {
                Log.e(TAG, "Exception on closing MD5 input stream", e);
            }
        }
    }
}
