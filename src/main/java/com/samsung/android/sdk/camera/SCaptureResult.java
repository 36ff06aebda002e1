/*
 * Exposes the metadata of one finished camera capture through a fixed set of typed keys, each
 * backed by a platform CaptureResult key. A key is built one of three ways: by wrapping a platform
 * constant, by looking up a platform key through a compatibility name, or by creating a platform
 * key from a name and a value class. Reads go through get or getProtected, which both hand the
 * key's platform key to the wrapped CaptureResult. The request that produced the capture is kept
 * alongside, and the wrapped result is package-visible so sibling classes such as SDngCreator can
 * reach the platform object.
 */
package com.samsung.android.sdk.camera;

import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.ColorSpaceTransform;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.LensShadingMap;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.RggbChannelVector;
import android.hardware.camera2.params.TonemapCurve;
import android.location.Location;
import android.util.Pair;
import android.util.Range;
import android.util.Rational;
import android.util.Size;

import com.samsung.android.sdk.camera.impl.internal.Precondition;
import com.samsung.android.sdk.camera.impl.internal.TypeReferenceForSDK;
import com.samsung.android.sdk.camera.internal.PublicKey;
import com.samsung.android.sdk.camera.internal.SDKUtil;
import com.samsung.android.sdk.camera.internal.SamsungVendorKey;
import com.samsung.android.sdk.camera.internal.SyntheticKey;

import java.util.List;

/**
 * Both fields are final and set once by the package-private constructor, so instances are only
 * created inside this package and every accessor reads from the wrapped platform result.
 */
@Deprecated
public class SCaptureResult extends SCameraMetadata<SCaptureResult.Key<?>> {
    /**
     * Most keys wrap a platform CaptureResult constant directly, so their name is the platform
     * key's name and reads go straight to the platform result; the raw new Key(...) call lets one
     * constructor serve every value type.
     */
    @PublicKey
    public static final Key<Integer> COLOR_CORRECTION_MODE = new Key(CaptureResult.COLOR_CORRECTION_MODE);
    @PublicKey
    public static final Key<ColorSpaceTransform> COLOR_CORRECTION_TRANSFORM = new Key(CaptureResult.COLOR_CORRECTION_TRANSFORM);
    @PublicKey
    public static final Key<RggbChannelVector> COLOR_CORRECTION_GAINS = new Key(CaptureResult.COLOR_CORRECTION_GAINS);
    @PublicKey
    public static final Key<Integer> COLOR_CORRECTION_ABERRATION_MODE = new Key(CaptureResult.COLOR_CORRECTION_ABERRATION_MODE);
    @PublicKey
    public static final Key<Integer> CONTROL_AE_ANTIBANDING_MODE = new Key(CaptureResult.CONTROL_AE_ANTIBANDING_MODE);
    @PublicKey
    public static final Key<Integer> CONTROL_AE_EXPOSURE_COMPENSATION = new Key(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION);
    @PublicKey
    public static final Key<Boolean> CONTROL_AE_LOCK = new Key(CaptureResult.CONTROL_AE_LOCK);
    @PublicKey
    public static final Key<Integer> CONTROL_AE_MODE = new Key(CaptureResult.CONTROL_AE_MODE);
    @PublicKey
    public static final Key<MeteringRectangle[]> CONTROL_AE_REGIONS = new Key(CaptureResult.CONTROL_AE_REGIONS);
    @PublicKey
    public static final Key<Range<Integer>> CONTROL_AE_TARGET_FPS_RANGE = new Key(CaptureResult.CONTROL_AE_TARGET_FPS_RANGE);
    @PublicKey
    public static final Key<Integer> CONTROL_AE_PRECAPTURE_TRIGGER = new Key(CaptureResult.CONTROL_AE_PRECAPTURE_TRIGGER);
    @PublicKey
    public static final Key<Integer> CONTROL_AE_STATE = new Key(CaptureResult.CONTROL_AE_STATE);
    @PublicKey
    public static final Key<Integer> CONTROL_AF_MODE = new Key(CaptureResult.CONTROL_AF_MODE);
    @PublicKey
    public static final Key<MeteringRectangle[]> CONTROL_AF_REGIONS = new Key(CaptureResult.CONTROL_AF_REGIONS);
    @PublicKey
    public static final Key<Integer> CONTROL_AF_TRIGGER = new Key(CaptureResult.CONTROL_AF_TRIGGER);
    @PublicKey
    public static final Key<Integer> CONTROL_AF_STATE = new Key(CaptureResult.CONTROL_AF_STATE);
    @PublicKey
    public static final Key<Boolean> CONTROL_AWB_LOCK = new Key(CaptureResult.CONTROL_AWB_LOCK);
    @PublicKey
    public static final Key<Integer> CONTROL_AWB_MODE = new Key(CaptureResult.CONTROL_AWB_MODE);
    @PublicKey
    public static final Key<MeteringRectangle[]> CONTROL_AWB_REGIONS = new Key(CaptureResult.CONTROL_AWB_REGIONS);
    @PublicKey
    public static final Key<Integer> CONTROL_CAPTURE_INTENT = new Key(CaptureResult.CONTROL_CAPTURE_INTENT);
    @PublicKey
    public static final Key<Integer> CONTROL_AWB_STATE = new Key(CaptureResult.CONTROL_AWB_STATE);
    @PublicKey
    public static final Key<Integer> CONTROL_EFFECT_MODE = new Key(CaptureResult.CONTROL_EFFECT_MODE);
    @PublicKey
    public static final Key<Integer> CONTROL_MODE = new Key(CaptureResult.CONTROL_MODE);
    @PublicKey
    public static final Key<Integer> CONTROL_SCENE_MODE = new Key(CaptureResult.CONTROL_SCENE_MODE);
    @PublicKey
    public static final Key<Integer> CONTROL_VIDEO_STABILIZATION_MODE = new Key(CaptureResult.CONTROL_VIDEO_STABILIZATION_MODE);
    @PublicKey
    public static final Key<Integer> EDGE_MODE = new Key(CaptureResult.EDGE_MODE);
    @PublicKey
    public static final Key<Integer> FLASH_MODE = new Key(CaptureResult.FLASH_MODE);
    @PublicKey
    public static final Key<Integer> FLASH_STATE = new Key(CaptureResult.FLASH_STATE);
    @PublicKey
    public static final Key<Integer> HOT_PIXEL_MODE = new Key(CaptureResult.HOT_PIXEL_MODE);
    /**
     * Marked SyntheticKey as well as PublicKey, yet the key itself is still a plain wrapper of the
     * platform constant, built the same way as its neighbours.
     */
    @PublicKey
    @SyntheticKey
    public static final Key<Location> JPEG_GPS_LOCATION = new Key(CaptureResult.JPEG_GPS_LOCATION);
    @PublicKey
    public static final Key<Integer> JPEG_ORIENTATION = new Key(CaptureResult.JPEG_ORIENTATION);
    @PublicKey
    public static final Key<Byte> JPEG_QUALITY = new Key(CaptureResult.JPEG_QUALITY);
    @PublicKey
    public static final Key<Byte> JPEG_THUMBNAIL_QUALITY = new Key(CaptureResult.JPEG_THUMBNAIL_QUALITY);
    @PublicKey
    public static final Key<Size> JPEG_THUMBNAIL_SIZE = new Key(CaptureResult.JPEG_THUMBNAIL_SIZE);
    @PublicKey
    public static final Key<Float> LENS_APERTURE = new Key(CaptureResult.LENS_APERTURE);
    @PublicKey
    public static final Key<Float> LENS_FILTER_DENSITY = new Key(CaptureResult.LENS_FILTER_DENSITY);
    @PublicKey
    public static final Key<Float> LENS_FOCAL_LENGTH = new Key(CaptureResult.LENS_FOCAL_LENGTH);
    @PublicKey
    public static final Key<Float> LENS_FOCUS_DISTANCE = new Key(CaptureResult.LENS_FOCUS_DISTANCE);
    @PublicKey
    public static final Key<Pair<Float, Float>> LENS_FOCUS_RANGE = new Key(CaptureResult.LENS_FOCUS_RANGE);
    @PublicKey
    public static final Key<Integer> LENS_OPTICAL_STABILIZATION_MODE = new Key(CaptureResult.LENS_OPTICAL_STABILIZATION_MODE);
    @PublicKey
    public static final Key<Integer> LENS_STATE = new Key(CaptureResult.LENS_STATE);
    /**
     * Built through the compatibility constructor: the first string becomes the key's public name
     * while the second, constant-style string is what SDKUtil uses to obtain the platform key; if
     * that comes back null, get throws IllegalArgumentException and getProtected returns null.
     */
    @PublicKey
    public static final Key<float[]> LENS_POSE_ROTATION = new Key("android.lens.poseRotation", "LENS_POSE_ROTATION");
    @PublicKey
    public static final Key<float[]> LENS_POSE_TRANSLATION = new Key("android.lens.poseTranslation", "LENS_POSE_TRANSLATION");
    @PublicKey
    public static final Key<float[]> LENS_INTRINSIC_CALIBRATION = new Key("android.lens.intrinsicCalibration", "LENS_INTRINSIC_CALIBRATION");
    /**
     * Unlike the lens pose keys above, this one is created from its name and the float[] class, so
     * its platform key is built from a type reference rather than obtained through a compatibility
     * name.
     */
    @PublicKey
    public static final Key<float[]> LENS_RADIAL_DISTORTION = new Key("android.lens.radialDistortion", float[].class);
    @PublicKey
    public static final Key<Integer> NOISE_REDUCTION_MODE = new Key(CaptureResult.NOISE_REDUCTION_MODE);
    @PublicKey
    public static final Key<Byte> REQUEST_PIPELINE_DEPTH = new Key(CaptureResult.REQUEST_PIPELINE_DEPTH);
    @PublicKey
    public static final Key<Rect> SCALER_CROP_REGION = new Key(CaptureResult.SCALER_CROP_REGION);
    @PublicKey
    public static final Key<Long> SENSOR_EXPOSURE_TIME = new Key(CaptureResult.SENSOR_EXPOSURE_TIME);
    @PublicKey
    public static final Key<Long> SENSOR_FRAME_DURATION = new Key(CaptureResult.SENSOR_FRAME_DURATION);
    @PublicKey
    public static final Key<Integer> SENSOR_SENSITIVITY = new Key(CaptureResult.SENSOR_SENSITIVITY);
    @PublicKey
    public static final Key<Long> SENSOR_TIMESTAMP = new Key(CaptureResult.SENSOR_TIMESTAMP);
    @PublicKey
    public static final Key<Rational[]> SENSOR_NEUTRAL_COLOR_POINT = new Key(CaptureResult.SENSOR_NEUTRAL_COLOR_POINT);
    @PublicKey
    public static final Key<Pair<Double, Double>[]> SENSOR_NOISE_PROFILE = new Key(CaptureResult.SENSOR_NOISE_PROFILE);
    @PublicKey
    public static final Key<Float> SENSOR_GREEN_SPLIT = new Key(CaptureResult.SENSOR_GREEN_SPLIT);
    @PublicKey
    public static final Key<int[]> SENSOR_TEST_PATTERN_DATA = new Key(CaptureResult.SENSOR_TEST_PATTERN_DATA);
    @PublicKey
    public static final Key<Integer> SENSOR_TEST_PATTERN_MODE = new Key(CaptureResult.SENSOR_TEST_PATTERN_MODE);
    @PublicKey
    public static final Key<Long> SENSOR_ROLLING_SHUTTER_SKEW = new Key(CaptureResult.SENSOR_ROLLING_SHUTTER_SKEW);
    @PublicKey
    public static final Key<Integer> SHADING_MODE = new Key(CaptureResult.SHADING_MODE);
    @PublicKey
    public static final Key<Integer> STATISTICS_FACE_DETECT_MODE = new Key(CaptureResult.STATISTICS_FACE_DETECT_MODE);
    @PublicKey
    @SyntheticKey
    public static final Key<Face[]> STATISTICS_FACES = new Key(CaptureResult.STATISTICS_FACES);
    @PublicKey
    public static final Key<LensShadingMap> STATISTICS_LENS_SHADING_CORRECTION_MAP = new Key(CaptureResult.STATISTICS_LENS_SHADING_CORRECTION_MAP);
    @PublicKey
    public static final Key<Integer> STATISTICS_SCENE_FLICKER = new Key(CaptureResult.STATISTICS_SCENE_FLICKER);
    @PublicKey
    public static final Key<Boolean> STATISTICS_HOT_PIXEL_MAP_MODE = new Key(CaptureResult.STATISTICS_HOT_PIXEL_MAP_MODE);
    @PublicKey
    public static final Key<Point[]> STATISTICS_HOT_PIXEL_MAP = new Key(CaptureResult.STATISTICS_HOT_PIXEL_MAP);
    @PublicKey
    public static final Key<Integer> STATISTICS_LENS_SHADING_MAP_MODE = new Key(CaptureResult.STATISTICS_LENS_SHADING_MAP_MODE);
    @PublicKey
    @SyntheticKey
    public static final Key<TonemapCurve> TONEMAP_CURVE = new Key(CaptureResult.TONEMAP_CURVE);
    @PublicKey
    public static final Key<Integer> TONEMAP_MODE = new Key(CaptureResult.TONEMAP_MODE);
    /**
     * TONEMAP_GAMMA, TONEMAP_PRESET_CURVE and REPROCESS_EFFECTIVE_EXPOSURE_FACTOR take the same
     * compatibility-name path as the lens pose keys.
     */
    @PublicKey
    public static final Key<Float> TONEMAP_GAMMA = new Key("android.tonemap.gamma", "TONEMAP_GAMMA");
    @PublicKey
    public static final Key<Integer> TONEMAP_PRESET_CURVE = new Key("android.tonemap.presetCurve", "TONEMAP_PRESET_CURVE");
    @PublicKey
    public static final Key<Boolean> BLACK_LEVEL_LOCK = new Key(CaptureResult.BLACK_LEVEL_LOCK);
    @PublicKey
    public static final Key<Float> REPROCESS_EFFECTIVE_EXPOSURE_FACTOR = new Key("android.reprocess.effectiveExposureFactor", "REPROCESS_EFFECTIVE_EXPOSURE_FACTOR");
    /**
     * Vendor keys are created by name with Integer.TYPE, so the type reference is made for the
     * primitive int class while the Java field is still typed Key<Integer>.
     */
    @PublicKey
    @SamsungVendorKey
    public static final Key<Integer> CONTROL_LIVE_HDR_LEVEL = new Key("samsung.android.control.liveHdrLevel", Integer.TYPE);
    @PublicKey
    @SamsungVendorKey
    public static final Key<Integer> METERING_MODE = new Key("samsung.android.control.meteringMode", Integer.TYPE);
    @PublicKey
    @SamsungVendorKey
    public static final Key<Integer> PHASE_AF_MODE = new Key("samsung.android.control.pafMode", Integer.TYPE);
    @PublicKey
    @SamsungVendorKey
    public static final Key<Integer> LENS_OPTICAL_STABILIZATION_OPERATION_MODE = new Key("samsung.android.lens.opticalStabilizationOperationMode", Integer.TYPE);
    /**
     * Package-visible so that other classes in this package, such as SDngCreator, can pass the
     * platform result straight to platform APIs.
     */
    final CaptureResult captureResult;
    /**
     * Stored as given without a null check; getRequest returns this same reference.
     */
    private final SCaptureRequest request;

    /**
     * The base class receives the same platform result that get and getProtected read from.
     */
    SCaptureResult(CaptureResult result, SCaptureRequest request) {
        super(result);
        this.captureResult = result;
        this.request = request;
    }

    /**
     * A null key fails the precondition check, and a key without a platform key throws
     * IllegalArgumentException before any platform call is made; otherwise the value comes from
     * the wrapped platform result.
     */
    public <T> T get(Key<T> key) {
        Precondition.checkNotNull(key, "key must not be null");
        if (key.captureResultKey == null) {
            throw new IllegalArgumentException("Invalid key");
        }
        return this.captureResult.get(key.captureResultKey);
    }

    /**
     * Lenient counterpart of get: a key without a platform key yields null instead of an
     * exception, and the value is cast unchecked to whatever T the caller expects.
     */
    protected <T> T getProtected(Key<?> key) {
        if (key.captureResultKey == null) {
            return null;
        }
        return (T) this.captureResult.get(key.captureResultKey);
    }

    /**
     * Class literals cannot carry type arguments, so the raw Key.class is cast through the raw
     * Class type to fit the Class<Key<?>> return type.
     */
    protected Class<Key<?>> getKeyClass() {
        return (Class) Key.class;
    }

    /**
     * Only delegates to the base class, declared here as public with the Key element type.
     */
    public List<Key<?>> getKeys() {
        return super.getKeys();
    }

    public SCaptureRequest getRequest() {
        return this.request;
    }

    /**
     * Frame number and sequence id are read from the platform result on each call; nothing is
     * cached here.
     */
    public long getFrameNumber() {
        return this.captureResult.getFrameNumber();
    }

    public int getSequenceId() {
        return this.captureResult.getSequenceId();
    }

    /**
     * Key identity: hashCode uses the name, while equals uses the platform key when this key has
     * one and the name otherwise.
     */
    @Deprecated
    public static final class Key<T> {
        /**
         * Can only be null when SDKUtil returned null in one of the name-based constructors; the
         * wrapping constructor calls getName on its argument first, so a null argument there
         * throws instead.
         */
        final android.hardware.camera2.CaptureResult.Key<T> captureResultKey;
        private final String name;

        /**
         * name is kept for display and hashing, and only compatibleKeyNameOnO is passed to the
         * lookup, so the two strings differ in form, as in android.lens.poseRotation versus
         * LENS_POSE_ROTATION.
         */
        private Key(String name, String compatibleKeyNameOnO) {
            this.name = name;
            this.captureResultKey = SDKUtil.acquireCaptureResultKey(compatibleKeyNameOnO);
        }

        /**
         * The name is copied from the platform key, so hashCode and toString follow the platform
         * name.
         */
        private Key(android.hardware.camera2.CaptureResult.Key<T> captureResultKey) {
            this.name = captureResultKey.getName();
            this.captureResultKey = captureResultKey;
        }

        /**
         * Here the same name serves as both the public name and the name of the created platform
         * key, and the value class is first turned into a type reference for SDKUtil.
         */
        private Key(String name, Class<T> type) {
            this.name = name;
            this.captureResultKey = SDKUtil.createCaptureResultKey(name, TypeReferenceForSDK.createSpecializedTypeReference(type));
        }

        public String getName() {
            return this.name;
        }

        public final int hashCode() {
            return this.name.hashCode();
        }

        /**
         * Example: two keys each wrapping CaptureResult.LENS_APERTURE are equal through the
         * platform key's equals; a key with a null platform key only matches another Key whose
         * name passes the == test, and a key with a platform key never equals one whose platform
         * key is null.
         */
        public final boolean equals(Object o) {
            boolean equal = false;
            if (this.captureResultKey == null) {
                if ((o instanceof Key) && ((Key) o).name == this.name) {
                    equal = true;
                }
                return equal;
            }
            if ((o instanceof Key) && ((Key) o).captureResultKey != null && ((Key) o).captureResultKey.equals(this.captureResultKey)) {
                equal = true;
            }
            return equal;
        }

        /**
         * For LENS_RADIAL_DISTORTION this yields
         * SCaptureResult.Key(android.lens.radialDistortion).
         */
        public String toString() {
            return String.format("SCaptureResult.Key(%s)", new Object[]{this.name});
        }
    }
}
