package com.samsung.android.camera.effect;

import android.graphics.SurfaceTexture;

import java.lang.ref.WeakReference;

public class SecEffectThumbnailProcessor
{
	public final static int TYPE_RECTANGLE			= 1;
	public final static int TYPE_ROUND_RECTANGLE	= 2;

	public final static String STRING_NO_EFFECT	    = "com.samsung.android.provider.filterprovider.libnoeffect.so";
	public final static String STRING_SMART_FILTER	= "com.samsung.android.provider.filterprovider.libsmartfilter.so";

	static {
		// Load the shared library the native code resides in.
		System.loadLibrary("camera_effect_processor_jni");

		// Native class setup runs once, when the class loads.
		native_init();
	}

	/// public methods...

	public SecEffectThumbnailProcessor() throws IllegalStateException {
		super();
		native_setup(new WeakReference(this));
	}

	/**
	 * This does not mark the processor initialized; drawing, effects and preview data stay no-ops
	 * until initExternalEffect.
	 */
	public synchronized void initialize(int preview_mode)
	{
		native_initialize(preview_mode);
	}

	public synchronized void draw(float[] transform, float[] textureCoords, float[] position, float aspectRatio_mapsoft)
	{
		// Called before initExternalEffect or after release, this silently does nothing.
		if(!this.initialized) return;

		native_draw(transform, textureCoords, position, aspectRatio_mapsoft);
	}
	public synchronized void release()
	{
		if(!this.initialized) return;

		native_release();

		// The texture is released and cleared, so the next initExternalEffect creates a new one
		// and marks the processor initialized again. The size goes back to 0x0, so the first frame
		// after that sizes the new texture and hands it to native code.
		if(this.surfaceTexture != null) {
			this.surfaceTexture.release();
			this.surfaceTexture = null;
		}
		this.previewWidth = 0;
		this.previewHeight = 0;

		this.initialized = false;
	}

	public synchronized boolean isFrontCamera() {
		return this.frontCamera;
	}
	public synchronized void setFrontCamera(boolean isFrontCamera) {
		this.frontCamera = isFrontCamera;
	}

	public synchronized boolean isInitialized() {
		return this.initialized;
	}

	public synchronized void setEffect(int effect_id)
	{
		if(!this.initialized) return;

		native_setEffect(effect_id);
	}

	public synchronized void setEffectParameter(int type, byte[] param)
	{
		if (!this.initialized) return;

		native_setEffect_parameter(type, param);
	}

	public synchronized void setPreviewData(int width, int height, byte[] data)
	{
		if(!this.initialized) return;

		// The texture buffer is resized and re-passed to native code only when the size changes.
		// Because the size starts at 0x0, the first real frame always triggers this.
		if( (this.previewWidth != width) || (this.previewHeight != height) )
		{
			this.surfaceTexture.setDefaultBufferSize(width, height);

			this.previewWidth = width;
			this.previewHeight = height;

			native_setSurfaceTexture(this.surfaceTexture, width, height);
		}

		native_setPreviewData(width, height, data);
	}

	public synchronized void initExternalEffect(int type, String libraryName, String configName)
	{
		// The placeholder texture is created only once per initialization. Repeated calls reuse it
		// and just reload the external effect.
		if(this.surfaceTexture == null) {
			this.surfaceTexture = new SurfaceTexture(0 /* dummyTexName */);
			this.initialized = true;
		}

		native_initExternalEffect(type, libraryName, configName);
	}

	// private variables.
	private long mNativeContext;

	private boolean frontCamera = false;
	private boolean initialized = false;

	private SurfaceTexture surfaceTexture = null;

	private int previewWidth = 0;
	private int previewHeight = 0;

	/// private native functions...

	private static native void native_init();	
	private native void native_setup(Object thumbnail_processor_ref) throws IllegalStateException;
	private native void native_initialize(int preview_mode);
	private native void native_draw(float[] transform, float[] textureCoords, float[] position, float aspectRatio_mapsoft);
	private native void native_setSurfaceTexture(Object surfaceTexture, int width, int height);
	private native void native_release();
	private native void native_setEffect(int effect_id);
	private native void native_setEffect_parameter(int type, byte[] param);
	private native void native_initExternalEffect(int type, String libraryName, String configName);
	private native void native_setPreviewData(int width, int height, byte[] data);
}
