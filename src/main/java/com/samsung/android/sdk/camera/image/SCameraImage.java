/*
 * Wraps one native image, addressed by a long handle, behind a Java object. Each public
 * constructor runs the same SDK-loaded and device-feature checks and then gets a handle from
 * SCameraImageInterface, by creating, decoding or converting an image. Most constructors then
 * cache the width, height and format read back from that native image. Pixel access, size queries,
 * and the JPEG, raw and Bitmap exports all work through the handle. Several export paths make
 * short-lived converted copies and delete them before returning. A width of -1 marks an instance
 * with no usable image, and release or finalize frees the handle.
 */
package com.samsung.android.sdk.camera.image;

import android.graphics.Bitmap;

import com.samsung.android.sdk.camera.impl.internal.NativeProcessor;
import com.samsung.android.sdk.camera.impl.internal.Precondition;
import com.samsung.android.sdk.camera.internal.SDKUtil;

import java.io.File;

/**
 * Constructors are the only code that fills the cached width, height and format, and release is
 * the only method that clears them, so setPixel and setPixels never change them.
 */
@Deprecated
public class SCameraImage {

    protected static final String TAG = "SEC_SDK/" + SCameraImage.class.getSimpleName();
    /**
     * isSupportedFormat checks against this list, so every constructor that takes a format
     * argument is bound by it. Format 2, which getBitmap handles, is not listed, so callers cannot
     * request it through those constructors.
     */
    protected static final int[] SUPPORTED_FORMAT = {SCameraImage.FORMAT_RGB24, SCameraImage.FORMAT_NV21, SCameraImage.FORMAT_YUYV};

    /**
     * A value of -1 means there is no image. The getters return it unchanged, while pixel, save
     * and export methods test it and throw instead.
     */
    private int width = -1;
    private int height = -1;
    private int format = -1;
    /**
     * The native image this instance owns. release and finalize delete it. release then resets it
     * to -1, and release treats both 0 and -1 as no image.
     */
    private long nativeHandle = -1;

    /**
     * rgb format image format
     */
    public static final int FORMAT_RGB24 = 0;

    public static final int FORMAT_NV21 = 3;

    public static final int FORMAT_YUYV = 4;

    public static final int FORMAT_DEFAULT = FORMAT_NV21;

    /**
     * Creates the empty image instance.
     *
     * @param width image width.
     * @param height image height.
     * @param format image format
     *        {@link SCameraImage}.
     */
    public SCameraImage(int width, int height, int format) {
        SDKUtil.Log.v(TAG,"SCameraImage Null buffer");
        if (!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException("Camera SDK package is not initialized.");
        }
        if (!SDKUtil.isImageFeatureSupported()) throw new UnsupportedOperationException("Device does not support SCAMERA_IMAGE feature.");
        // Usage is logged only after both environment checks pass, and before the arguments are
        // validated.
        SDKUtil.logImageUsage();
        if (!isSupportedFormat(format) || width<=0 || height<=0)
            throw new IllegalArgumentException("error while create SCameraImage" + " width : "+ width+", height : "+height+", format : "+format);
        nativeHandle = SCameraImageInterface.nativeCreateSIImage(width, height, format);
        // The cached values are read back from the new native image rather than copied from the
        // arguments, so they reflect whatever the native side actually allocated.
        this.width = SCameraImageInterface.nativeGetWidth(nativeHandle);
        this.height = SCameraImageInterface.nativeGetHeight(nativeHandle);
        this.format = SCameraImageInterface.nativeGetFormat(nativeHandle);
    }


    /**
     * Creates the image instance from a raw YUV buffer.
     *
     * @param width image width.
     * @param height image height.
     * @param format image format.
     * @param data byte array to write pixel.
     *
     */
    public SCameraImage(int width, int height, int format, byte[] data) {
        SDKUtil.Log.v(TAG,"SCameraImage from YuvBuffer");
        if (!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException("Camera SDK package is not initialized.");
        }
        if (!SDKUtil.isImageFeatureSupported()) throw new UnsupportedOperationException("Device does not support SCAMERA_IMAGE feature.");
        SDKUtil.logImageUsage();
        if(data == null) {throw new IllegalArgumentException("data does not exist");}
        if (!isSupportedFormat(format) || width<=0 || height<=0)
            throw new IllegalArgumentException("error while create SCameraImage" + " width : "+ width+", height : "+height+", format : "+format);

        nativeHandle = SCameraImageInterface.nativeCreateSIImagefromYuvBuffer(width, height, format, data);
        // The fields are set from the arguments before the size check because getBpp throws while
        // format is still -1.
        this.width = width;
        this.height = height;
        this.format = format;

        // The native image already exists at this point, so on a mismatch release frees it and
        // resets the fields before the exception. For example, if getBpp reports 16 for a 4x2
        // image, data must be 4*2*16/8 = 16 bytes, and 15 or 17 bytes are rejected.
        if(width*height*getBpp()/8 != data.length){
            release();
            throw new IllegalArgumentException("yuvbuffer size is not fit for given format");
        }
    }

    /**
     * Creates the image instance from a JPEG buffer.
     *
     * @param format image format.
     * @param data byte array to write pixel.
     *
     */
    public SCameraImage(int format, byte[] data) {
        SDKUtil.Log.v(TAG,"SCameraImage from JpegBuffer");
        if (!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException("Camera SDK package is not initialized.");
        }
        if (!SDKUtil.isImageFeatureSupported()) throw new UnsupportedOperationException("Device does not support SCAMERA_IMAGE feature.");
        SDKUtil.logImageUsage();
        if(data == null) {throw new IllegalArgumentException("data does not exist");}
        if (!isSupportedFormat(format))
            throw new IllegalArgumentException("Format is not supported");

        // For RGB24 the JPEG is decoded to YUYV, that result is converted to RGB24, and the
        // intermediate handle is deleted once the converted one exists.
        if(format == FORMAT_RGB24){
            long handle = SCameraImageInterface.nativeCreateSIImagefromJpegBuffer(FORMAT_YUYV, data);
            if (handle ==0 || handle == -1) { throw new IllegalArgumentException("file is invalid"); }
            nativeHandle = SCameraImageInterface.nativeConvertImageFormat(handle, FORMAT_RGB24);
            SCameraImageInterface.nativeDeleteSIImage(handle);

            this.width = SCameraImageInterface.nativeGetWidth(this.nativeHandle);
            this.height = SCameraImageInterface.nativeGetHeight(this.nativeHandle);
            this.format = SCameraImageInterface.nativeGetFormat(this.nativeHandle);
        }else{
            nativeHandle = SCameraImageInterface.nativeCreateSIImagefromJpegBuffer(format, data);
            // The decoder signals failure with either 0 or -1, and both are rejected here before
            // any field is read.
            if (nativeHandle ==0 || nativeHandle == -1) { throw new IllegalArgumentException("Buffer is not Jpeg format"); }
            this.width = SCameraImageInterface.nativeGetWidth(this.nativeHandle);
            this.height = SCameraImageInterface.nativeGetHeight(this.nativeHandle);
            this.format = SCameraImageInterface.nativeGetFormat(this.nativeHandle);
        }
    }

    /**
     * Creates the image instance wrapping the given native image handle.
     *
     *
     */
    SCameraImage(long handle) {
        // Adopts a handle created elsewhere in the package, and this instance then owns it, since
        // release and finalize delete it. Unlike the public constructors, this one runs no
        // SDK-loaded or feature checks. A zero handle yields an instance whose fields are all -1.
        SDKUtil.logImageUsage();
        SDKUtil.Log.v(TAG,"SCameraImage copied");
        if (handle == 0L) {
            this.nativeHandle = handle;
            this.width = -1;
            this.height = -1;
            this.format = -1;
        } else {
            this.nativeHandle = handle;
            this.width = SCameraImageInterface.nativeGetWidth(this.nativeHandle);
            this.height = SCameraImageInterface.nativeGetHeight(this.nativeHandle);
            this.format = SCameraImageInterface.nativeGetFormat(this.nativeHandle);
        }
    }

    /**
     * Creates the image instance from given {@link android.graphics.Bitmap Bitmap}.
     *
     * @param bitmap input image bitmap.
     */
    public SCameraImage(Bitmap bitmap) {
        SDKUtil.Log.v(TAG,"SCameraImage from Bitmap");
        if (!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException("Camera SDK package is not initialized.");
        }
        if (!SDKUtil.isImageFeatureSupported()) throw new UnsupportedOperationException("Device does not support SCAMERA_IMAGE feature.");
        SDKUtil.logImageUsage();

        // The bitmap goes to native code along with format 2. A failed conversion does not throw;
        // it leaves every field at -1, so the object then behaves like a released image.
        nativeHandle = SCameraImageInterface.nativeCreateSIImagefromBitmap(bitmap, 2);

        if (nativeHandle == 0L || nativeHandle == -1L) {
            width = -1;
            height = -1;
            format = -1;
        } else {
            this.width = SCameraImageInterface.nativeGetWidth(this.nativeHandle);
            this.height = SCameraImageInterface.nativeGetHeight(this.nativeHandle);
            this.format = SCameraImageInterface.nativeGetFormat(this.nativeHandle);
        }
    }

    /**
     * Creates the image instance from image file.
     *
     * @param fileName input image file name.
     */
    public SCameraImage(String fileName) {
        SDKUtil.Log.v(TAG,"SCameraImage from filePath");
        if (!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException("Camera SDK package is not initialized.");
        }
        if (!SDKUtil.isImageFeatureSupported()) throw new UnsupportedOperationException("Device does not support SCAMERA_IMAGE feature.");
        SDKUtil.logImageUsage();

        if(fileName == null) {throw new IllegalArgumentException("filepath is null");}
        File file = new File(fileName);
        // The file's existence is checked in Java before native decoding, so a missing path gets
        // its own message instead of the generic invalid-file error.
        if(!file.exists()) {throw new IllegalArgumentException("file does not exist"); }

        // This constructor always decodes to NV21.
        nativeHandle = SCameraImageInterface.nativeCreateSIImagefromFile(fileName, FORMAT_NV21);

        if(nativeHandle ==0 || nativeHandle == -1) { throw new IllegalArgumentException("file is invalid"); }

        this.width = SCameraImageInterface.nativeGetWidth(this.nativeHandle);
        this.height = SCameraImageInterface.nativeGetHeight(this.nativeHandle);
        this.format = SCameraImageInterface.nativeGetFormat(this.nativeHandle);

    }

    /**
     * Creates the image instance from image file.
     *
     * @param fileName input image file name.
     * @param format image format.
     */
    public SCameraImage(String fileName, int format) {
        SDKUtil.Log.v(TAG,"SCameraImage from Filepath");
        if (!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException("Camera SDK package is not initialized.");
        }
        if (!SDKUtil.isImageFeatureSupported()) throw new UnsupportedOperationException("Device does not support SCAMERA_IMAGE feature.");
        SDKUtil.logImageUsage();

        if(fileName == null) {throw new IllegalArgumentException("filepath is null");}
        File file = new File(fileName);
        if(!file.exists()) {throw new IllegalArgumentException("file does not exist"); }


        if (!isSupportedFormat(format))
            throw new IllegalArgumentException("Format is not supported");

        // As with the JPEG constructor, RGB24 is reached by decoding to YUYV, converting, and then
        // deleting the intermediate handle.
        if(format == FORMAT_RGB24){
            long handle = SCameraImageInterface.nativeCreateSIImagefromFile(fileName, FORMAT_YUYV);
            if (handle ==0 || handle == -1) { throw new IllegalArgumentException("file is invalid"); }
            nativeHandle = SCameraImageInterface.nativeConvertImageFormat(handle, FORMAT_RGB24);
            SCameraImageInterface.nativeDeleteSIImage(handle);

            this.width = SCameraImageInterface.nativeGetWidth(this.nativeHandle);
            this.height = SCameraImageInterface.nativeGetHeight(this.nativeHandle);
            this.format = SCameraImageInterface.nativeGetFormat(this.nativeHandle);
        }else{
            nativeHandle = SCameraImageInterface.nativeCreateSIImagefromFile(fileName, format);
            if (nativeHandle ==0 || nativeHandle == -1) { throw new IllegalArgumentException("file is invalid"); }
            this.width = SCameraImageInterface.nativeGetWidth(this.nativeHandle);
            this.height = SCameraImageInterface.nativeGetHeight(this.nativeHandle);
            this.format = SCameraImageInterface.nativeGetFormat(this.nativeHandle);
        }
    }

    /**
     * Get the image width
     *
     * @return image width.
     */
    public int getWidth() {
        SDKUtil.Log.v(TAG,"getWidth "+width);
        if (!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException("Camera SDK package is not initialized.");
        }
        if (!SDKUtil.isImageFeatureSupported()) throw new UnsupportedOperationException("Device does not support SCAMERA_IMAGE feature.");
        // There is no width check here, so a released or failed image returns -1 instead of
        // throwing.
        return width;
    }

    /**
     * Get the image Height
     *
     * @return image Height.
     */
    public int getHeight() {
        SDKUtil.Log.v(TAG,"getHeight "+height);
        if (!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException("Camera SDK package is not initialized.");
        }
        if (!SDKUtil.isImageFeatureSupported()) throw new UnsupportedOperationException("Device does not support SCAMERA_IMAGE feature.");
        return height;
    }

    /**
     * Get the image format
     *
     * @return image format.
     */
    public int getFormat() {
        SDKUtil.Log.v(TAG,"getFormat "+format);
        if (!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException("Camera SDK package is not initialized.");
        }
        if (!SDKUtil.isImageFeatureSupported()) throw new UnsupportedOperationException("Device does not support SCAMERA_IMAGE feature.");
        return this.format;
    }

    /**
     * Get the pixel value of given point.
     *
     * @param x x-coordinate of target pixel
     * @param y y-coordinate of target pixel
     * <br><b>NOTE</b>: the coordinate system starts in the upper left- hand corner of the image, as in Android.
     *
     * @return int type pixel value.
     * <p>If format is FORMAT_RGB24, the return value will be 0x00RRGGBB.</p>
     */
    public int getPixel(int x, int y) {
        SDKUtil.Log.v(TAG,"getPixel "+x+" "+y);
        if (!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException("Camera SDK package is not initialized.");
        }
        if (!SDKUtil.isImageFeatureSupported()) throw new UnsupportedOperationException("Device does not support SCAMERA_IMAGE feature.");
        // The empty-image check comes before the bounds check, so a released image reports "Null
        // image." For a 640-wide image, x = 640 fails the bounds check because valid columns run
        // from 0 to 639.
        if (width == -1) throw new IllegalArgumentException("Null image.");

        if (x<0 || x>= width || y<0 || y>=height){
            throw new IllegalArgumentException("wrong point");
        }
        return SCameraImageInterface.nativeGetPixel(nativeHandle, x, y);
    }

    /**
     * Set the pixel value of given point.
     *
     * @param x x-coordinate of target pixel
     * @param y y-coordinate of target pixel
     *          <br><b>NOTE</b>: the coordinate system starts in the upper left- hand corner of the image, as in Android.
     * @param data pixel value to set. data should be in 0x00RRGGBB format
     *
     */
    public void setPixel(int x, int y, int data) {
        SDKUtil.Log.v(TAG,"setPixel "+x+" "+y);
        if (!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException("Camera SDK package is not initialized.");
        }
        if (!SDKUtil.isImageFeatureSupported()) throw new UnsupportedOperationException("Device does not support SCAMERA_IMAGE feature.");
        // Only RGB24 images can be written pixel by pixel. Because this test runs before the width
        // test, a released image (format -1) reports the format error rather than "Null image."
        if(format != FORMAT_RGB24) throw new IllegalArgumentException("Format is not supported");
        if (width == -1) throw new IllegalArgumentException("Null image.");
        if(x<0 || x>=width || y<0 || y>= height)
            throw new IllegalArgumentException("wrong point");

        SCameraImageInterface.nativeSetPixel(nativeHandle, x, y, data);
    }


    /**
     * Save image as jpeg file
     *
     * @param fileName target result file
     *
     * @param quality should be 1~100
     */
    public void saveAsJpeg(String fileName, int quality){
        SDKUtil.Log.v(TAG,"saveAsJpeg");

        if (!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException("Camera SDK package is not initialized.");
        }
        if (!SDKUtil.isImageFeatureSupported()) throw new UnsupportedOperationException("Device does not support SCAMERA_IMAGE feature.");
        // The quality range is enforced first, before the path and image state are checked, so a
        // bad quality is reported even for a released image.
        Precondition.checkArgumentInRange(quality, 1,100,"quality");
        if(fileName == null)
            throw new IllegalArgumentException("pathname is null");
        if (width == -1) throw new IllegalArgumentException("Data is null");

        // An RGB24 image is encoded through a temporary YUYV copy. That copy is deleted before the
        // exception on failure and after the write on success, so neither path keeps it.
        if(format == FORMAT_RGB24){
            long handle = SCameraImageInterface.nativeConvertImageFormat(nativeHandle, FORMAT_YUYV);
            if(SCameraImageInterface.nativeSaveAsJpeg(handle, fileName, quality) == -1) {
                SCameraImageInterface.nativeDeleteSIImage(handle);
                throw new IllegalArgumentException("Can not make file from given path");
            }
            SCameraImageInterface.nativeDeleteSIImage(handle);
        } else {
            // Other formats are encoded straight from the owned handle. A native result of -1 is
            // the only value treated as failure.
            if (SCameraImageInterface.nativeSaveAsJpeg(nativeHandle, fileName, quality) == -1){
                throw new IllegalArgumentException("Can not make file from given path");
            }
        }
    }

    /**
     * Save image as raw file. This method can be useful for detailed analysis, such as pixel value, width, height, and format.
     *
     * @param fileName target result file
     *
     */
    public void saveAsRaw(String fileName){
        SDKUtil.Log.v(TAG,"saveAsRaw");
        if (!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException("Camera SDK package is not initialized.");
        }
        if (!SDKUtil.isImageFeatureSupported()) throw new UnsupportedOperationException("Device does not support SCAMERA_IMAGE feature.");
        if(fileName == null)
            throw new IllegalArgumentException("pathname is null");
        if (width == -1) throw new IllegalArgumentException("Data is null");
        // The raw file is written from the handle in its current format, with no conversion.
        if (SCameraImageInterface.nativeSaveAsRaw(nativeHandle, fileName) == -1){
            throw new IllegalArgumentException("Can not make file from given path");
        }
    }

    /**
     * Read pixel value in byte format.
     *
     */
    public byte[] getPixels(){
        SDKUtil.Log.v(TAG,"getPixels");
        if (!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException("Camera SDK package is not initialized.");
        }
        if (!SDKUtil.isImageFeatureSupported()) throw new UnsupportedOperationException("Device does not support SCAMERA_IMAGE feature.");
        if (width == -1) throw new IllegalArgumentException("Null image.");
        // The byte layout follows the image's current format, as reported by getFormat and getBpp.
        return SCameraImageInterface.nativeReadData(nativeHandle);
    }

    /**
     * Set pixel value in byte format.
     * @param data byte array to set pixel value.
     *
     */
    public void setPixels(byte[] data){
        SDKUtil.Log.v(TAG,"setPixels");
        if (!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException("Camera SDK package is not initialized.");
        }
        if (!SDKUtil.isImageFeatureSupported()) throw new UnsupportedOperationException("Device does not support SCAMERA_IMAGE feature.");
        if (width == -1) throw new IllegalArgumentException("Null image.");

        if(data == null) throw new IllegalArgumentException("null buffer");
        // The buffer length must match the image exactly. For example, if getBpp reports 24 for a
        // 4x2 image, only a 24-byte array is accepted: 23 bytes is too short and 25 is too long.
        if(data.length < width*height*getBpp()/8) throw new IllegalArgumentException("too short buffer");
        if(data.length > width*height*getBpp()/8) throw new IllegalArgumentException("too long buffer");

        SCameraImageInterface.nativeWriteData(nativeHandle, data);
    }

    /**
     * Get bit-per-pixel value
     * @return bpp of current image.
     *
     */
    public int getBpp(){
        SDKUtil.Log.v(TAG,"getBpp");
        if (!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException("Camera SDK package is not initialized.");
        }
        if (!SDKUtil.isImageFeatureSupported()) throw new UnsupportedOperationException("Device does not support SCAMERA_IMAGE feature.");
        // This method tests format rather than width, which lets the YUV-buffer constructor call
        // it right after the fields are assigned.
        if (format == -1) throw new IllegalArgumentException("Null image.");
        return SCameraImageInterface.nativeGetBpp(nativeHandle);
    }


    /**
     * This methods must be called if the image is no longer needed.
     *
     */
    public void release(){
        SDKUtil.Log.v(TAG,"release");
        if (!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException("Camera SDK package is not initialized.");
        }
        if (!SDKUtil.isImageFeatureSupported()) throw new UnsupportedOperationException("Device does not support SCAMERA_IMAGE feature.");
        // Calling release twice is harmless: the second call finds -1 and skips the native delete.
        // The fields are reset either way, so after release the instance cannot be used for pixel
        // or export calls.
        if (nativeHandle != -1L && nativeHandle != 0L) {
            SCameraImageInterface.nativeDeleteSIImage(this.nativeHandle);
            nativeHandle = -1L;
        }
        this.width = -1;
        this.height = -1;
        this.format = -1;
    }

    /**
     * Returns the handle this instance still owns, which release or finalize will delete later.
     */
    long getNativeHandle(){
        return nativeHandle;
    }

    /**
     * Get the image as {@link Bitmap}.
     *
     * @return image Bitmap
     */
    public Bitmap getBitmap(){
        SDKUtil.Log.v(TAG,"getBitmap");
        if (!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException("Camera SDK package is not initialized.");
        }
        if (!SDKUtil.isImageFeatureSupported()) throw new UnsupportedOperationException("Device does not support SCAMERA_IMAGE feature.");
        if (width == -1) throw new IllegalArgumentException("Null image.");

        Bitmap bitmap;

        // format 2 is the layout read by nativeGetArgb
        if(format == 2){
            bitmap = Bitmap.createBitmap(SCameraImageInterface.nativeGetArgb(nativeHandle), width, height, Bitmap.Config.ARGB_8888);
        } else if(format == FORMAT_RGB24){
            // RGB24 is converted in two steps, RGB24 to YUYV to format 2. Each intermediate is
            // deleted once the next one exists, and the Bitmap uses the cached width and height.
            long handle = SCameraImageInterface.nativeConvertImageFormat(nativeHandle, FORMAT_YUYV);
            long handle2 = SCameraImageInterface.nativeConvertImageFormat(handle, 2);
            SCameraImageInterface.nativeDeleteSIImage(handle);

            bitmap = Bitmap.createBitmap(SCameraImageInterface.nativeGetArgb(handle2), width, height, Bitmap.Config.ARGB_8888);
            SCameraImageInterface.nativeDeleteSIImage(handle2);

        } else {
            // Any other format needs one conversion to format 2. The converted copy is deleted
            // after nativeGetArgb has supplied the pixels.
            long handle = SCameraImageInterface.nativeConvertImageFormat(nativeHandle, 2);
            bitmap = Bitmap.createBitmap(SCameraImageInterface.nativeGetArgb(handle), width, height, Bitmap.Config.ARGB_8888);
            SCameraImageInterface.nativeDeleteSIImage(handle);
        }
        return bitmap;
    }

    /**
     * Get the resized picture as {@link Bitmap}.
     *
     * <p> width and height must be at least 100 and no larger than the image.</p>
     * @return image bitmap.
     */
    public Bitmap getBitmap(int width, int height){
        SDKUtil.Log.v(TAG,"getBitmap witdh : "+ width +" height "+height);
        if (!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException("Camera SDK package is not initialized.");
        }
        if (!SDKUtil.isImageFeatureSupported()) throw new UnsupportedOperationException("Device does not support SCAMERA_IMAGE feature.");
        if (this.width == -1) throw new IllegalArgumentException("Null image.");
        // The parameters shadow the fields, so this.width and this.height are the image limits.
        // For example, a 640x480 image accepts requests from 100 to 640 wide and 100 to 480 high;
        // 99x200 and 641x200 are both rejected.
        if (width<100 || height<100)
            throw new IllegalArgumentException("Too small to resize.");

        if (width>this.width || height>this.height)
            throw new IllegalArgumentException("Too Big to resize.");

        long resizedHandle;
        Bitmap bitmap;
        // The resize target is a new NV21 image of the requested size. The Bitmap later takes its
        // dimensions from this target rather than from the arguments.
        resizedHandle = SCameraImageInterface.nativeCreateSIImage(width, height, FORMAT_NV21);
        int localwidth = SCameraImageInterface.nativeGetWidth(resizedHandle);
        int localheight = SCameraImageInterface.nativeGetHeight(resizedHandle);

        long temp = nativeHandle;
        // A non-NV21 source is converted so that both handles passed to nativeResize are NV21.
        if(format != FORMAT_NV21) temp = SCameraImageInterface.nativeConvertImageFormat(temp, FORMAT_NV21);

        SCameraImageInterface.nativeResize(temp, resizedHandle);

        // Only a converted copy is deleted here. Comparing against nativeHandle keeps the owned
        // image alive when no conversion took place.
        if(temp!=nativeHandle)
            SCameraImageInterface.nativeDeleteSIImage(temp);

        // The resized NV21 image is converted to format 2 for nativeGetArgb. Each temporary handle
        // is deleted as soon as the next step no longer needs it.
        long convertHandle = SCameraImageInterface.nativeConvertImageFormat(resizedHandle, 2);
        SCameraImageInterface.nativeDeleteSIImage(resizedHandle);

        bitmap = Bitmap.createBitmap(SCameraImageInterface.nativeGetArgb(convertHandle), localwidth, localheight, Bitmap.Config.ARGB_8888);

        SCameraImageInterface.nativeDeleteSIImage(convertHandle);

        return bitmap;
    }

    /**
     * Get the image with Jpeg Stream format.
     *
     * @return image jpeg stream.
     */
    public byte[] getJpegStream(){
        SDKUtil.Log.v(TAG,"getJpegStream");
        if (!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException("Camera SDK package is not initialized.");
        }
        if (!SDKUtil.isImageFeatureSupported()) throw new UnsupportedOperationException("Device does not support SCAMERA_IMAGE feature.");
        if (width == -1) throw new IllegalArgumentException("Null image.");

        byte[] data;

        // An RGB24 image is encoded through a temporary YUYV copy, which is deleted once the JPEG
        // bytes are returned. Other formats are encoded directly.
        if(format == FORMAT_RGB24){
            long handle = SCameraImageInterface.nativeConvertImageFormat(nativeHandle, FORMAT_YUYV);
            data = SCameraImageInterface.nativeGetJpeg(handle);
            SCameraImageInterface.nativeDeleteSIImage(handle);
        } else {
            data = SCameraImageInterface.nativeGetJpeg(nativeHandle);
        }
        return data;
    }

    @Override
    protected void finalize() throws Throwable {
       try{
            // Deletion depends on width rather than on the handle. release sets width to -1, so a
            // released instance is not deleted again here, and neither is a failed Bitmap
            // construction. The finally block runs super.finalize even if the native delete
            // throws.
            if(this.width != -1) { SCameraImageInterface.nativeDeleteSIImage(this.nativeHandle); }
       } finally {
            super.finalize();
       }
    }

    /**
     * Scans the three entries in SUPPORTED_FORMAT and returns true on the first match. Any other
     * value, including -1 and 2, returns false.
     */
    static boolean isSupportedFormat(int format){
        for (int i = 0; i < SUPPORTED_FORMAT.length; i++) {
            if (SUPPORTED_FORMAT[i] == format) {
                return true;
            }
        }
        return false;
    }
}
