package com.samsung.android.camera.effect;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

public class SecEffectProcessor
{
	// current : 0, landscape
	// 1, portrait

	public final static int TYPE_SURFACE_LANDSCAPE		= 0;
	public final static int TYPE_SURFACE_PORTRAIT		= 1;

	//EFFECT LIST
	public final static int TYPE_EFFECT_CUSTOM_COLOR        = 425;
	public final static int TYPE_EFFECT_DISTORTION_CORRECTION = 447;
	public final static int TYPE_EFFECT_DISTORTION_SPOTLIGHT = 448;
	public final static int TYPE_EFFECT_OUT_FOCUS 			= 451;
	public final static int TYPE_EFFECT_WATERMARK			= 5002;
	public final static int TYPE_EFFECT_AVATAR_STICKER		= 5003;
	public final static int TYPE_EFFECT_NONE 				= 400;
	public final static int TYPE_EFFECT_GIF					= 5021;

	public final static int TYPE_EFFECT_FOOD			    = 450;

	public final static String TYPE_AREMOJI_MODE_FACE				= "avatar,FACE";
	public final static String TYPE_AREMOJI_MODE_MASK				= "avatar,MASK";
	public final static String TYPE_AREMOJI_MODE_MOTION_FIGURE		= "avatar,MOTION_FIGURE";
	public final static String TYPE_AREMOJI_MODE_BASIC				= "avatar,BASIC";
	public final static String TYPE_AREMOJI_MODE_BODY_TRACKING		= "avatar,BODY_TRACKING";

	// user-defined parameter list
	public final static int TYPE_PARM_DEPTH_MAP 			= 0;
	public final static int TYPE_PARM_FACE					= 1;
	public final static int TYPE_PARM_WATERMARK_PREVIEW 	= 2;
	public final static int TYPE_PARM_WATERMARK_CAPTURE		= 3;
	public final static int TYPE_PARM_SMARTFILTER			= 4;
	public final static int TYPE_PARM_FACE_EXPRESSION		= 5;
	public final static int TYPE_PARM_GESTURE				= 6;
	public final static int TYPE_PARM_PREVIEW				= 7;
	public final static int TYPE_PARM_ROTATION_VECTOR		= 8;
	public final static int TYPE_PARM_HUMAN					= 9;
	public final static int TYPE_PARM_BACKGROUND			= 10;


	// TAKE PICTURE FORMAT
	public final static int TYPE_IMG_FORMAT_JPEG = 0;
	public final static int TYPE_IMG_FORMAT_HEIF = 1;

	// How to get the input video frame.
	public final static int TYPE_USE_INPUT_SURFACE = 0;
	public final static int TYPE_USE_PREVIEW_DATA  = 1;

	private EffectProcessorListener listener = null;

    private Context context = null;

	private int pictureFormat;

    private boolean running = false;

	private float screenWidth = -1.0f;
	private float screenHeight = -1.0f;

	// for AR emoji
	private int previewHeight = 1;
	private int previewWidth = 1;

    private boolean objectSelected = false;
    private boolean motionEngineInitialized = false;
    private boolean objectMoving = false;
    private boolean touchArmed = false;
    private boolean scaling = false;
    private float touchDownX = -1.0f;
    private float touchDownY = -1.0f;

    private float marginX = 0.0f;
    private float marginY = 0.0f;

    private ScaleGestureDetector scaleDetector;

	public final static int TYPE_TRANSFORM_FLIP_H = 1;
	public final static int TYPE_TRANSFORM_FLIP_V = 2;

	/**
	 * The rotation codes combine the flip bits: ROT_180 is FLIP_H | FLIP_V (1|2 = 3), and ROT_270
	 * is ROT_90 plus both flips (4|3 = 7).
	 */
	public final static int TYPE_TRANSFORM_ROT_90	= 4;
	public final static int TYPE_TRANSFORM_ROT_180 	= 3;
	public final static int TYPE_TRANSFORM_ROT_270 	= 7;

	private EventHandler eventHandler;
	private final int mode;

	/**
	 * AssetManager
	 */
	private AssetManager assetManager;

	static {
		// The library is loaded and native_init runs once per class load, before any instance can
		// call a native method.
		System.loadLibrary("camera_effect_processor_jni");
		native_init();
	}

	/**
	 * Native code calls this on its own thread. The processor is held only through a
	 * WeakReference, so events for a collected or missing instance are dropped. Delivery happens
	 * on eventHandler's looper, so listener callbacks run on that thread rather than the native
	 * one.
	 */
	private static void postEventFromNative(Object jniEffectProcessorRef, int what, int arg1, int arg2, Object obj) {
		if(jniEffectProcessorRef == null) {
			return;
		}

		SecEffectProcessor secEffectProcessor = (SecEffectProcessor)((WeakReference)jniEffectProcessorRef).get();

		if(secEffectProcessor == null) {
			return;
		}

		if(secEffectProcessor.eventHandler != null){
			Message m = secEffectProcessor.eventHandler.obtainMessage(what, arg1, arg2, obj);
			secEffectProcessor.eventHandler.sendMessage(m);
		}else{
			Log.e("SecEffectProcessor", "mEventHandler is null");
		}
	}

	/**
	 * Event looper precedence in every constructor: an explicit Looper, then the calling thread's,
	 * then the main one. With none available eventHandler stays null and native events are only
	 * logged. context must be non-null here, since getAssets() is called on it.
	 */
	public SecEffectProcessor(Context context) throws IllegalStateException {
		super();

		Looper looper;
		if((looper = Looper.myLooper()) != null) {
			this.eventHandler = new EventHandler(this, looper);
		} else if((looper = Looper.getMainLooper()) != null) {
			this.eventHandler = new EventHandler(this, looper);
		} else {
			this.eventHandler = null;
		}

		this.mode = 0;
		// native_setup runs before the asset manager is handed over, so native_setAssetManger has
		// native state to attach to.
		native_setup(new WeakReference(this), mode);

		/**
		* AssetManager
		*/

		assetManager = context.getAssets();
		native_setAssetManger(assetManager);
		this.context = context;

	}

	public SecEffectProcessor(Context context, int mode) throws IllegalStateException {
		super();

		Looper looper;
		if((looper = Looper.myLooper()) != null) {
			this.eventHandler = new EventHandler(this, looper);
		} else if((looper = Looper.getMainLooper()) != null) {
			this.eventHandler = new EventHandler(this, looper);
		} else {
			this.eventHandler = null;
		}

		this.mode = mode;
		native_setup(new WeakReference(this), this.mode);

		/**
		* AssetManager
		*/

		assetManager = context.getAssets();
		native_setAssetManger(assetManager);
		this.context = context;

	}

	public SecEffectProcessor(Context context, int mode, int transform, Looper eventLooper) throws IllegalStateException {
		super();

		if(eventLooper != null) {
			this.eventHandler = new EventHandler(this, eventLooper);
		} else {
			Looper looper;
			if ((looper = Looper.myLooper()) != null) {
				this.eventHandler = new EventHandler(this, looper);
			} else if ((looper = Looper.getMainLooper()) != null) {
				this.eventHandler = new EventHandler(this, looper);
			} else {
				this.eventHandler = null;
			}
		}

		this.mode = mode;
		native_setup(new WeakReference(this), this.mode);

		// The transform reaches native code as a parameter string; transform 4 sends
		// "processor,transform=4". This happens after native_setup, which must exist first.
		setProcessorParameter("processor,transform=" + transform);
		/**
		 * AssetManager
		 */

		assetManager = context.getAssets();
		native_setAssetManger(assetManager);
		this.context = context;
	}

	public SecEffectProcessor(Context context, int mode, Looper eventLooper) throws IllegalStateException {
		super();

		if(eventLooper != null) {
			this.eventHandler = new EventHandler(this, eventLooper);
		} else {
			Looper looper;
			if ((looper = Looper.myLooper()) != null) {
				this.eventHandler = new EventHandler(this, looper);
			} else if ((looper = Looper.getMainLooper()) != null) {
				this.eventHandler = new EventHandler(this, looper);
			} else {
				this.eventHandler = null;
			}
		}

		this.mode = mode;
		native_setup(new WeakReference(this), this.mode);

		/**
		 * AssetManager
		 */

		assetManager = context.getAssets();
		native_setAssetManger(assetManager);
		this.context = context;

	}

	public SecEffectProcessor(Context context, Looper eventLooper) throws IllegalStateException {
		super();

		if(eventLooper != null) {
			this.eventHandler = new EventHandler(this, eventLooper);
		} else {
			Looper looper;
			if ((looper = Looper.myLooper()) != null) {
				this.eventHandler = new EventHandler(this, looper);
			} else if ((looper = Looper.getMainLooper()) != null) {
				this.eventHandler = new EventHandler(this, looper);
			} else {
				this.eventHandler = null;
			}
		}

		this.mode = 0;
		native_setup(new WeakReference(this), this.mode);

		/**
		 * AssetManager
		 */

		assetManager = context.getAssets();
		native_setAssetManger(assetManager);
		this.context = context;
	}

	/**
	 * The caller's AssetManager is used as is, so context is only stored. With a null context,
	 * initializeMotionEngine does nothing.
	 */
	public SecEffectProcessor(Context context, Looper eventLooper, AssetManager assetManager) throws IllegalStateException {
		super();

		if(eventLooper != null) {
			this.eventHandler = new EventHandler(this, eventLooper);
		} else {
			Looper looper;
			if ((looper = Looper.myLooper()) != null) {
				this.eventHandler = new EventHandler(this, looper);
			} else if ((looper = Looper.getMainLooper()) != null) {
				this.eventHandler = new EventHandler(this, looper);
			} else {
				this.eventHandler = null;
			}
		}

		this.mode = 0;
		native_setup(new WeakReference(this), this.mode);

		/**
		 * AssetManager
		 */

		this.assetManager = assetManager;
		native_setAssetManger(this.assetManager);
		this.context = context;
	}

	public interface EffectProcessorListener
	{
		void onInfo(int info);
		void onPictureTaken(int id,byte[] jpegData, int imageFormat);
		void onPictureTaken(int id, ByteBuffer jpeg, int imgFormat);
	}

	// callback handler from JNI.
	private class EventHandler extends Handler {
		/**
		 * Runs on the looper picked at construction and forwards native events to the current
		 * listener.
		 */
		private SecEffectProcessor owner;

		public EventHandler(SecEffectProcessor secEffect, Looper looper){
			super(looper);
			owner = secEffect;
		}

		public void handleMessage(Message msg){
			Log.e("SecEffectProcessor", "handleMessage, what = "+msg.what+" arg1 = "+msg.arg1+" arg2 = "+msg.arg2);

			// Events still queued while mNativeContext is 0 are discarded instead of reaching the
			// listener.
			if (owner.mNativeContext == 0L) {
				Log.w("SecEffectProcessor", "SecEffectProcessor went away with unhandled events");
				return;
			}

			switch(msg.what) {
				case EVENT_TYPE_SNAPCAPTURE_INFO:
					if(listener != null)
						listener.onInfo(msg.arg1);
					break;
				case EVENT_TYPE_POST_SNAPCAPTURE:
				case EVENT_TYPE_POST_SNAPCAPTURE_HEIF:
					// Both capture events go to the listener with msg.what (2 or 3) as the id.
					// pictureFormat is read now, at delivery, so a takepicture(format) issued in
					// between changes the reported format.
					if(msg.obj != null && listener != null) {
						try {
							// arg1 == 1 selects the ByteBuffer overload. wrap shares the array
							// without copying. Listener exceptions are caught here so they do not
							// propagate out of handleMessage.
							if (msg.arg1 == 1) {
								ByteBuffer pBuff = ByteBuffer.wrap((byte[]) (msg.obj));
								listener.onPictureTaken(msg.what, pBuff, pictureFormat);
							} else {
								listener.onPictureTaken(msg.what, (byte[]) (msg.obj), pictureFormat);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;

				default:
					Log.e("SecEffectProcessor", "Unknown message type " + msg.what);
					return;
			}
		}
	}

	/// When making the client-side, use this methods for convenience.

	public synchronized void initialize()
	{
		native_initialize();
	}

	/**
	 * Stops processing first if it is running, then releases native state, then drops queued
	 * events so none reach the listener afterwards. The preview size returns to 1x1 until
	 * setOutputSurface is called again.
	 */
	public synchronized void release()
	{
		if(this.running)
		{
			this.running = false;
			native_stop();
		}

		native_release();

		if( this.eventHandler != null ) this.eventHandler.removeCallbacksAndMessages(null);
		this.previewHeight = 1;
		this.previewWidth = 1;
	}

	public void setCameraMode(int mode)
	{
		native_setCameraMode(mode);
	}

	/**
	 * Effect and effect-parameter changes are dropped with a warning unless startProcessing has
	 * been called and stopProcessing has not.
	 */
	public void setEffect(int id)
	{
		if(this.running)
		{
			native_setEffect_internal(id);
		}
		else
		{
			Log.w("SecEffectProcessor", "EffectProcessor is not running.");
		}
	}

	public void setEffect(String package_name)
	{
		// A null package name is dropped with the same "not running" warning, even while running.
		if(this.running && package_name != null)
		{
			native_setEffect_external(package_name);
		}
		else
		{
			Log.w("SecEffectProcessor", "EffectProcessor is not running.");
		}
	}

	public void setEffect(String package_name, AssetManager asset)
	{
		if(this.running)
		{
			native_setEffect_assetManager(package_name, asset);
		}
		else
		{
			Log.w("SecEffectProcessor", "EffectProcessor is not running.");
		}
	}
	public void setSaveAsFlipped(int save)
	{
		native_setSaveAsFlipped(save);
	}
	/**
	 * Runs at most once per instance and needs a context. Scale callbacks are delivered on the
	 * main looper through motionHandler.
	 */
	public synchronized void initializeMotionEngine()
	{
		if(context != null && !this.motionEngineInitialized) {
			this.motionEngineInitialized = true;
			motionHandler = new Handler( this.context.getMainLooper());
			this.scaleDetector = new ScaleGestureDetector(this.context, new ScaleListener(), motionHandler);

			this.marginX = 0;
			this.marginY = 0;
			this.objectSelected = false;
			this.objectMoving = false;
			this.scaling = false;
		}
	}

	private Handler motionHandler;

	/**
	 * Turns pinch gestures into native events: 4 selects the object, 6 begins scaling, 7 ends it,
	 * and each onScale sends an additive scale delta.
	 */
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		private float scaleFactor;
		private float currentScale = 1;

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {

			Log.e("SecEffectProcessor","AREmojiGesture: Selected! Object is selected!");
			objectSelected = true;
			objectMoving = false;
			scaling = true;

			Log.e("SecEffectProcessor","AREmojiGesture: native send event - MOTION_SELECT");
			native_setMotionEvent(4, 0, 0);

			// Scaling resumes from the native scale when that is positive. Otherwise the last
			// local value is kept, which starts at 1.
			float nativeScale = native_getScaleFactor();

			if (nativeScale > 0) {
				currentScale = nativeScale;
			}

			Log.e("SecEffectProcessor","AREmojiGesture: native send event - MOTION_BEGIN_SCALE");
			native_setMotionEvent(6, 0, 0);

			return super.onScaleBegin(detector);
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {

			objectMoving = false;

			// The native side gets the change, not the ratio. With currentScale 1.2 and a detector
			// factor of 1.1, the new scale is 1.32 and 0.12 is sent.
			float currScale =  currentScale * detector.getScaleFactor();
			scaleFactor = currScale - currentScale;
			currentScale = currScale;
			native_setScaleFactorDelta(scaleFactor);

			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {

			objectMoving = false;
			scaling = false;

			native_setMotionEvent(7, 0, 0);

			super.onScaleEnd(detector);
		}
	}

	/**
	 * Returns true while an object is being dragged or scaled, so the caller can consume the
	 * touch. It always returns false until initializeMotionEngine has succeeded.
	 */
	public boolean setMotionEvent(MotionEvent ev)
	{
		if (this.motionEngineInitialized) {

			// The scale detector sees the event first so that scaling is current; while a pinch is
			// active, drag handling is skipped.
			this.scaleDetector.onTouchEvent(ev);

			if (!this.scaling) {

				// Screen coordinates map to preview coordinates with one factor, previewHeight /
				// screenWidth, on both axes. With screenWidth 1080, previewHeight 720 and no
				// margin, x = 540 becomes 360. Until the four-argument setTouchMargin sets the
				// screen size, screenWidth is -1, so results are negative and clamp to 0.
				float mX = (ev.getX() - marginX) * previewHeight / screenWidth;
				float mY = (ev.getY() - marginY) * previewHeight / screenWidth;

				// X is clamped to [0, previewHeight] and Y to [0, previewWidth].
				if (mX >= previewHeight) {
					mX = previewHeight;

				} else if (mX <= 0) {
					mX = 0.0f;
				}

				if (mY >= previewWidth) {
					mY = previewWidth;

				} else if (mY <= 0) {
					mY = 0.0f;
				}

				final boolean hit = native_isHitObject(mX, mY);

				this.objectSelected = native_isObjectSelected();

				// A hit on an unselected object selects it (event 4) before the action is
				// examined, so the same DOWN can arm a drag.
				if (!this.objectSelected && hit) {
					Log.e("SecEffectProcessor","AREmojiGesture: Selected! Object is selected!");
					this.objectSelected = true;
					this.objectMoving = false;
					this.scaling = false;
					Log.e("SecEffectProcessor","AREmojiGesture: native send event - MOTION_SELECT");
					native_setMotionEvent(4, mX, mY);
				}

				if (this.objectSelected) {

					switch (ev.getAction() & MotionEvent.ACTION_MASK) {
						case MotionEvent.ACTION_DOWN: {

							if (hit) {
								this.touchDownX = mX;
								this.touchDownY = mY;
								this.touchArmed = true;

							} else {
								// A DOWN outside the selected object sends event 5 and disarms
								// dragging.
								native_setMotionEvent(5, mX, mY);
								this.touchDownX = -1.0f;
								this.touchDownY = -1.0f;
								this.touchArmed = false;
							}
							break;
						}
						case MotionEvent.ACTION_MOVE: {

							if (this.touchArmed) {

								float drawerDx = Math.abs(mX - this.touchDownX);
								float drawerDy = Math.abs(mY - this.touchDownY);
								float euclideanDist = (float) Math.sqrt(drawerDx * drawerDx + drawerDy * drawerDy);

								// A drag starts only after the touch travels at least 10 preview
								// units from the DOWN point; a 6 by 8 move is exactly 10. Event 1
								// starts the drag, 2 follows each move, 3 lands it on UP or
								// CANCEL.
								if (euclideanDist >= 10) {
									Log.e("SecEffectProcessor","AREmojiGesture: Object is hanging!");
									native_setMotionEvent(1, mX, mY);
									this.objectMoving = true;
									this.touchArmed = false;
									this.touchDownX = -1.0f;
									this.touchDownY = -1.0f;
								}
							}

							if (this.objectMoving) {
								Log.e("SecEffectProcessor","AREmojiGesture: Object is moving!");
								native_setMotionEvent(2, mX, mY);
							}
							break;
						}
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL: {
							if (this.objectMoving) {
								this.objectMoving = false;
								Log.e("SecEffectProcessor","AREmojiGesture: Object is landing!");
								native_setMotionEvent(3, mX, mY);
							}
							break;
						}
					}
				} else {
					this.objectSelected = false;
					this.objectMoving = false;
					this.scaling = false;
				}
			}

			return ((this.objectMoving) || (this.scaling));
		}

        return false;
	}

    public boolean isObjectSelected() {
		return this.objectSelected;
	}

    /**
     * Changes only the margins; the screen size used for mapping stays as last set.
     */
    public void setTouchMargin ( float x, float y ) {
        this.marginX = x;
        this.marginY = y;

		Log.e("SecEffectProcessor", "setTouchMargin mMarginX : " + marginX + ", mMarginY : " + marginY);
    }

	public void setTouchMargin ( float x, float y, float w, float h) {
		this.marginX = x;
		this.marginY = y;

		screenWidth = w;
		screenHeight = h;

		Log.e("SecEffectProcessor", "setTouchMargin mMarginX : " + marginX + ", mMarginY : " + marginY + ", Screen size : " + screenWidth + "x" + screenHeight);
	}

	public void setProcessorParameter(String param)
	{
		native_setProcessor_parameter(param);
	}

	public void setEffectParameter(String param)
	{
		if(this.running)
		{
			native_setEffect_parameter(param);
		}
		else
		{
			Log.w("SecEffectProcessor", "EffectProcessor is not running.");
		}
	}

	public void setEffectParameter(int param, byte[] values)
	{
		if(this.running)
		{
			native_setEffect_parameters(param, values);
		}
		else
		{
			Log.w("SecEffectProcessor", "EffectProcessor is not running.");
		}
	}

	public void setEffectParameter(int param, Object object, byte[] array)
	{
		if(this.running)
		{
			native_setEffect_parameter_generic_extended(param, object, array);
		}
		else
		{
			Log.w("SecEffectProcessor", "EffectProcessor is not running.");
		}
	}

	public void setEffectParameter(int param, Object object, int size, int option)
	{
		if(this.running)
		{
			native_setEffect_parameter_generic(param, object, size, option);
		}
		else
		{
			Log.w("SecEffectProcessor", "EffectProcessor is not running.");
		}
	}

	public void setInputSurface(SurfaceTexture surfaceTexture)
	{
		native_setInputSurface(surfaceTexture);
	}

	// Set surface as output of processor.
	public void setOutputSurface(Surface surface)
	{
		// The preview size is refreshed after every output surface change, because touch mapping
		// depends on it.
		native_setOutputSurface(surface);

		this.previewHeight = native_getPreviewWindowHeight();
		this.previewWidth = native_getPreviewWindowWidth();
	}

	public void setOutputSurface(Surface surface, int type)
	{
		native_setOutputSurfaceType(surface, type);
		this.previewHeight = native_getPreviewWindowHeight();
		this.previewWidth = native_getPreviewWindowWidth();
	}


	// Set surface as recording surface of processor.
	public void setRecordingSurface(Surface surface){
		native_setRecordingSurface(surface);
	}

	public synchronized void setEffectProcessorListener(EffectProcessorListener listener)
	{
		Log.i("SecEffectProcessor", "setEffectProcessorListener");
		this.listener = listener;
	}

	public synchronized void snapshot()
	{
		native_snapshot();
	}

	/**
	 * Only this overload and the ones taking image data record the format for the capture
	 * callback. The no-argument form requests format 0 and leaves the last recorded format in
	 * place.
	 */
	public synchronized void takepicture(int format)
	{
		this.pictureFormat = format;
		native_snapcapture(format);
	}

	public synchronized void takepicture()
	{
		native_snapcapture(TYPE_IMG_FORMAT_JPEG);
	}

	/**
	 * Returns false and does nothing if processing is already in the requested state. The running
	 * flag is set before the native call.
	 */
	public synchronized boolean startProcessing()
	{
		if(this.running) {
			return false;
		}

		this.running = true;
		native_start();

		return true;
	}

	public synchronized boolean stopProcessing() {
		if(!this.running) {
			return false;
		}

		this.running = false;
		native_stop();

		return true;
	}

	public synchronized void takepicture(final ByteBuffer jpegdata, final int imgFormat) {
		Log.d("SecEffectProcessor", "SecEffectProcessor.java >> takepicture(ByteBuffer jpegdata, int imgFormat : "+imgFormat+")");
		this.pictureFormat = imgFormat;
		if (jpegdata == null) {
			throw new NullPointerException("JPEG is null");
		}
		// Only the bytes between the buffer's position and limit are passed as the size.
		native_takepicture_buffer(jpegdata, jpegdata.remaining(), imgFormat);

	}

	public synchronized void takepicture(final ByteBuffer jpegdata) {
		Log.d("SecEffectProcessor", "SecEffectProcessor.java >> takepicture(ByteBuffer jpegdata)");
		if (jpegdata == null) {
			throw new NullPointerException("JPEG is null");
		}
		native_takepicture_buffer(jpegdata, jpegdata.remaining(), TYPE_IMG_FORMAT_JPEG);
	}

	public synchronized void takepicture(final byte[] jpegdata, final int imgFormat) {
		Log.d("SecEffectProcessor", "SecEffectProcessor.java >> takepicture(byte[] jpegdata, int imgFormat : "+imgFormat+")");
		this.pictureFormat = imgFormat;
		if (jpegdata == null) {
			throw new NullPointerException("JPEG is null");
		}
		native_takepicture_array(jpegdata, imgFormat);
	}

	public synchronized void takepicture(final byte[] jpegdata) {
		Log.d("SecEffectProcessor", "SecEffectProcessor.java >> takepicture(byte[] jpegdata)");
		if (jpegdata == null) {
			throw new NullPointerException("JPEG is null");
		}
		native_takepicture_array(jpegdata, TYPE_IMG_FORMAT_JPEG);
	}

	private native void native_setScaleFactorDelta(final float factor);

	private native float native_getScaleFactor();

	private native boolean native_isObjectSelected();

	private native boolean native_isHitObject(final float x, final float y);

	private native void native_setMotionEvent(final int eventType, final float x, final float y);

	private native int native_getPreviewWindowWidth();

	private native int native_getPreviewWindowHeight();

	private native static void native_init();
	private native void native_initialize();
	private native void native_release();
	private native void native_setCameraMode(int mode);
	private native boolean native_setEffect_internal(int id);
	private native boolean native_setEffect_external(String package_name);
	private native boolean native_setEffect_assetManager(String package_name, Object assetManager);
	private native boolean native_setProcessor_parameter(String param);
	private native boolean native_setEffect_parameter(String param);
	private native boolean native_setEffect_parameters(int param, byte[] values);
	private native boolean native_setEffect_parameter_generic(int param, Object object, int size, int option);
	private native boolean native_setEffect_parameter_generic_extended(int param, Object object, byte[] array);
	private native void native_setInputSurface(Object surface);
	private native void native_setOutputSurface(Object surface);
	private native void native_setOutputSurfaceType(Object surface, int type);
	private native void native_setRecordingSurface(Object surface);
	private native void native_snapshot();
	private native void native_snapcapture(int format);
	private native void native_setSaveAsFlipped(int save);
	private native boolean native_start();
	private native boolean native_stop();
	private final native void native_setup(Object CameraEffect_this, int mode)
					throws IllegalStateException;

	/**
	 *
	 * Message definition.
	 */
	private static final int EVENT_TYPE_SNAPCAPTURE_INFO	= 1;
	private static final int EVENT_TYPE_POST_SNAPCAPTURE	= 2;
	private static final int EVENT_TYPE_POST_SNAPCAPTURE_HEIF	= 3;

	/// Private variables.

	private long mNativeContext;

	/**
	 * AssetManager native
	 */
	private native void native_setAssetManger(Object assetManager);

	private native void native_takepicture_buffer(final Object jpegdata, final int size, int imgFormat);
	private native void native_takepicture_array(final byte[] jpegdata, int imgFormat);
};
