/*
 * Builds the camera filter catalogue from three sources and creates filter objects from its
 * entries. The sources are a preload XML file on the system partition, a filter content provider
 * and a sticker content provider. Each getAvailableFilters call rebuilds the whole list, and so
 * does each createFilter call other than the No Effect shortcut: loadProviderFilters appends the
 * XML and provider entries and drops one Beauty entry, and on devices that support face alignment
 * or human tracking the sticker helper reloads its package map before appending face AR and avatar
 * entries. The constructor picks the sticker helper by looking for one of two provider authorities
 * among installed packages, and both helper variants need loadStickerPackages to run before their
 * add methods. Every filter object shares the one CameraFilterContext that the constructor
 * initializes and finalize deinitializes.
 */
package com.samsung.android.sdk.camera.impl.filter;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.UserHandle;
import android.util.Log;
import android.util.Xml;

import com.samsung.android.sdk.camera.filter.SCameraFilter;
import com.samsung.android.sdk.camera.filter.SCameraFilterInfo;
import com.samsung.android.sdk.camera.filter.SCameraFilterManager;
import com.samsung.android.sdk.camera.impl.filter.CameraFilterManagerImpl.FilterImpl;
import com.samsung.android.sdk.camera.impl.filter.CameraFilterManagerImpl.FilterInfoImpl;
import com.samsung.android.sdk.camera.impl.filter.CameraFilterManagerImpl.SnapCaptureFilterImpl;
import com.samsung.android.sdk.camera.impl.filter.CameraFilterManagerImpl.StickerPackage;
import com.samsung.android.sdk.camera.impl.internal.NativeProcessor;
import com.samsung.android.sdk.camera.impl.internal.NativeUtil;
import com.samsung.android.sdk.camera.impl.internal.Precondition;
import com.samsung.android.sdk.camera.internal.SDKUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Keeps no cached filter list, so results reflect the providers and the XML file as they are at
 * call time, at the cost of re-reading them on every query and on most create calls.
 */
public class CameraFilterManagerImpl28 extends SCameraFilterManager {
    /**
     * Log tag for the manager itself; each helper class declares its own tag.
     */
    private static final String TAG = "SEC_SDK/" + CameraFilterManagerImpl28.class.getSimpleName();

    /**
     * Contract shared by the two sticker back ends. loadStickerPackages must run first, because
     * the add methods keep a row only when its package, or a fixed avatar package, is present in
     * the map that the load fills.
     */
    private static abstract class StickerProviderHelper {
        public abstract void loadStickerPackages();
        public abstract void addFaceArFilters(ArrayList<SCameraFilterInfo> outFilterList);
        public abstract void addAvatarFilters(ArrayList<SCameraFilterInfo> outFilterList);
    }

    /**
     * Sticker back end for the older sticker provider authority. Face AR rows are filtered against
     * the package map, and avatar rows choose their thumbnail form by whether the preloaded avatar
     * package is registered.
     */
    private static class OldStickerProviderHelper extends StickerProviderHelper {
        private static final String TAG = "SEC_SDK/" + OldStickerProviderHelper.class.getSimpleName();

        private final Context mContext;

        /**
         * Base URI of the provider; each query appends a path segment that names the table to
         * read, such as path_query_installed_face_ar.
         */
        private static final Uri CONTENT_URI = Uri.parse(
                "content://com.samsung.android.provider.stickerprovider");

        /**
         * Maps a package name to its StickerPackage, is filled by loadStickerPackages and is read
         * by the add methods. LinkedHashMap keeps the provider's main_order sequence, and a second
         * row for the same package replaces the value without moving its position.
         */
        private LinkedHashMap<String, StickerPackage> stickerPackages = new LinkedHashMap<>();
        /**
         * Guards stickerPackages. Each public method holds the lock for its whole run, but the
         * load and each add take it separately.
         */
        private final Object lock = new Object();

        public OldStickerProviderHelper(Context context) {
            mContext = context;
        }

        @Override
        public void loadStickerPackages() {
            synchronized (lock) {
                // Clearing first drops packages that are gone since the last load. If the query
                // below then fails, the map stays empty, so addFaceArFilters skips every row,
                // while addAvatarFilters still lists rows in downloaded form.
                stickerPackages.clear();
                try (Cursor cursor = mContext.getContentResolver().query(
                        Uri.withAppendedPath(CONTENT_URI, "path_query_installed_sticker_package"),
                        null, null, null, "main_order")) {
                    if (cursor == null) {
                        SDKUtil.Log.w(TAG, "return. cursor of package sticker info is null");
                    } else {
                        while (cursor.moveToNext()) {
                            // Column indices follow the provider's table layout: 0 package, 1
                            // preload flag text, 2 thumbnail blob, 3 icon blob, 4 tag, 5 index, 6
                            // content name, 7 cp name.
                            String packageName = cursor.getString(0);
                            // Only the exact text "true" counts as preloaded. A null in this
                            // column throws NullPointerException, which ends the loop through the
                            // first catch and keeps the packages already put.
                            boolean isPreloaded = cursor.getString(1).equals("true");
                            byte[] icon = cursor.getBlob(3);
                            byte[] thumbnail = cursor.getBlob(2);
                            int index = cursor.getInt(5);
                            int tag = cursor.getInt(4);
                            String contentName = cursor.getString(6);
                            String cpName = cursor.getString(7);
                            SDKUtil.Log.v(TAG, "pkgName = " + packageName
                                    + " isPreloaded = " + isPreloaded
                                    + " contentName = " + contentName
                                    + " cpName = " + cpName);
                            // Preloaded rows get their category from an exact package-name match,
                            // and preloaded packages with any other name are left out of the map.
                            // Downloaded rows all go in under STICKER_CATEGORY_FACE_AR_DOWNLOAD
                            // and carry icon and thumbnail blobs instead of index and tag.
                            if (isPreloaded) {
                                boolean validPackage = true;
                                StickerPackage pkg;
                                switch (packageName) {
                                    case "com.samsung.android.app.camera.sticker.facear.preload":
                                        pkg = new StickerPackage(
                                                "STICKER_CATEGORY_FACE_AR", packageName,
                                                isPreloaded, index, tag, contentName, cpName);
                                        break;
                                    case "com.samsung.android.app.camera.sticker.stamp.preload":
                                        pkg = new StickerPackage(
                                                "STICKER_CATEGORY_STAMP", packageName,
                                                isPreloaded, index, tag, contentName, cpName);
                                        break;
                                    case "com.samsung.android.app.camera.sticker.facearframe.preload":
                                        pkg = new StickerPackage(
                                                "STICKER_CATEGORY_FRAME", packageName,
                                                isPreloaded, index, tag, contentName, cpName);
                                        break;
                                    case "com.samsung.android.app.camera.sticker.watermark.preload":
                                        pkg = new StickerPackage(
                                                "STICKER_CATEGORY_WATERMARK", packageName,
                                                isPreloaded, index, tag, contentName, cpName);
                                        break;
                                    case "com.samsung.android.app.camera.sticker.facearavatar.preload":
                                        pkg = new StickerPackage(
                                                "STICKER_CATEGORY_AVATAR", packageName,
                                                isPreloaded, index, tag, contentName, cpName);
                                        break;
                                    case "com.samsung.android.app.camera.sticker.facear3d.preload":
                                        pkg = new StickerPackage(
                                                "STICKER_CATEGORY_FACE_AR_3D", packageName,
                                                isPreloaded, index, tag, contentName, cpName);
                                        break;
                                    default:
                                        validPackage = false;
                                        pkg = null;
                                        break;
                                }
                                if (validPackage)
                                    stickerPackages.put(packageName, pkg);
                            } else {
                                StickerPackage pkg = new StickerPackage(
                                        "STICKER_CATEGORY_FACE_AR_DOWNLOAD", packageName,
                                        isPreloaded, icon, thumbnail, contentName, cpName);
                                stickerPackages.put(packageName, pkg);
                            }
                        }
                    }
                } catch (NullPointerException e) {
                    SDKUtil.Log.w(TAG, "NullPointerException while processing sticker packages");
                    e.printStackTrace();
                } catch (Exception e) {
                    SDKUtil.Log.w(TAG, "processing sticker packages is cancelled");
                    e.printStackTrace();
                }
            }
        }
        @Override
        public void addFaceArFilters(ArrayList<SCameraFilterInfo> outFilterList) {
            synchronized (lock) {
                SDKUtil.Log.v(TAG, "processFaceAREffectList");
                try (Cursor dbCursor = mContext.getContentResolver().query(
                        Uri.withAppendedPath(CONTENT_URI, "path_query_installed_face_ar"),
                        null, null, null, null)) {
                    if (dbCursor == null) {
                        SDKUtil.Log.w(TAG, "Cursor null");
                    } else {
                        // Row columns are 0 package, 1 sticker name, 2 thumbnail blob, 3 thumbnail
                        // resource id, 4 scene type.
                        while (dbCursor.moveToNext()) {
                            String packageName = dbCursor.getString(0);
                            String stickerName = dbCursor.getString(1);
                            byte[] thumbnail = dbCursor.getBlob(2);
                            int thumbnailResId = dbCursor.getInt(3);
                            String sceneType = dbCursor.getString(4);
                            SDKUtil.Log.v(TAG, "Pgk: " + packageName
                                    + " Name: " + stickerName
                                    + " SceneType: " + sceneType);

                            // Rows whose scene type contains "expression" anywhere are never
                            // listed. A null scene type throws here, which ends the loop through
                            // the catch below.
                            if (sceneType.contains("expression")) {
                                continue;
                            }

                            StickerPackage pkg = stickerPackages.get(packageName);
                            if (pkg == null) {
                                // packages not registered in the sticker package list are skipped
                                continue;
                            }

                            FilterInfoImpl result;
                            // The first object only carries the package, name and sticker type
                            // into hasAvatarComponent. A positive check rebuilds the entry as
                            // FILTER_TYPE_AR_EMOJI and keeps every other argument unchanged.
                            if (pkg.mIsPreloaded) {
                                result = new FilterInfoImpl(mContext, packageName, stickerName,
                                        SCameraFilterInfo.FILTER_TYPE_FACE_AR, thumbnailResId, sceneType,
                                        pkg.mIsPreloaded, "TypeD");
                                if (hasAvatarComponent(result)) {
                                    result = new FilterInfoImpl(mContext, packageName, stickerName,
                                            SCameraFilterInfo.FILTER_TYPE_AR_EMOJI, thumbnailResId, sceneType,
                                            pkg.mIsPreloaded, "TypeD");
                                }
                            } else {
                                // Downloaded stickers carry their thumbnail blob instead of the
                                // thumbnail resource id that preloaded ones use.
                                result = new FilterInfoImpl(mContext, packageName, stickerName,
                                        SCameraFilterInfo.FILTER_TYPE_FACE_AR, thumbnail, sceneType,
                                        pkg.mIsPreloaded, "TypeD");
                                if (hasAvatarComponent(result)) {
                                    result = new FilterInfoImpl(mContext, packageName, stickerName,
                                            SCameraFilterInfo.FILTER_TYPE_AR_EMOJI, thumbnail, sceneType,
                                            pkg.mIsPreloaded, "TypeD");
                                }
                            }
                            // indexOf relies on FilterInfoImpl's equals, so a row equal to an
                            // entry already listed, including one from loadProviderFilters, is not
                            // added a second time.
                            if (outFilterList.indexOf(result) == -1)
                                outFilterList.add(result);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void addAvatarFilters(ArrayList<SCameraFilterInfo> outFilterList) {
            synchronized (lock) {
                SDKUtil.Log.v(TAG, "processAvatarEffectList");
                try (Cursor dbCursor = mContext.getContentResolver().query(
                        Uri.withAppendedPath(CONTENT_URI, "path_query_installed_avatar"),
                        null, null, null, null)) {
                    if (dbCursor == null) {
                        SDKUtil.Log.w(TAG, "Cursor null");
                    } else {
                        while (dbCursor.moveToNext()) {
                            String packageName = dbCursor.getString(0);
                            String stickerName = dbCursor.getString(1);
                            byte[] thumbnail = dbCursor.getBlob(2);
                            int thumbnailResId = dbCursor.getInt(3);
                            String sceneType = dbCursor.getString(4);
                            SDKUtil.Log.v(TAG, "Pgk: " + packageName
                                    + " Name: " + stickerName
                                    + " SceneType: " + sceneType);

                            FilterInfoImpl result;
                            // The lookup key is fixed rather than taken from the row, so this one
                            // map entry decides the branch for every row.
                            StickerPackage pkg = stickerPackages.get(
                                    "com.samsung.android.app.camera.sticker.facearavatar.preload");
                            // If the preloaded avatar package is registered, a ".preload"
                            // substring in the row's package name decides between the preloaded
                            // form (thumbnail resource id) and the downloaded form (thumbnail
                            // blob). If it is not registered, every row takes the downloaded form.
                            if (pkg != null) {
                                if (packageName.contains(".preload")) {
                                    result = new FilterInfoImpl(mContext, packageName, stickerName,
                                            SCameraFilterInfo.FILTER_TYPE_AR_EMOJI, thumbnailResId, sceneType,
                                            true, "TypeD2");
                                } else {
                                    result = new FilterInfoImpl(mContext, packageName, stickerName,
                                            SCameraFilterInfo.FILTER_TYPE_AR_EMOJI, thumbnail, sceneType,
                                            false, "TypeD2");
                                }
                            } else {
                                // the preloaded avatar sticker package is not registered
                                result = new FilterInfoImpl(mContext, packageName, stickerName,
                                        SCameraFilterInfo.FILTER_TYPE_AR_EMOJI, thumbnail, sceneType,
                                        false, "TypeD2");
                            }
                            if (outFilterList.indexOf(result) == -1)
                                outFilterList.add(result);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Reports whether the sticker's sticker.json declares a 3D avatar or 3D character
         * component. It returns false when the file cannot be opened, is absent, fails to parse or
         * holds no such component.
         */
        private boolean hasAvatarComponent(FilterInfoImpl filterInfo) {
            String stickerInfo;
            if (filterInfo.isPreloaded()) {
                try {
                    // A preloaded sticker's JSON sits in the owning app's assets under "<sticker
                    // name>/sticker.json". A missing package or asset throws, and the method
                    // returns false at once.
                    Resources res  = mContext.getPackageManager()
                            .getResourcesForApplication(filterInfo.getPackageName());
                    try (InputStream stream = res.getAssets().open(
                            filterInfo.getName() + "/sticker.json")) {
                        byte[] buffer = new byte[stream.available()];
                        stream.read(buffer);
                        stickerInfo = new String(buffer, "UTF-8");
                    }
                } catch (Exception e) {
                    SDKUtil.Log.e(TAG, "Failed to get AssetManager for " + filterInfo.getPackageName());
                    e.printStackTrace();
                    return false;
                }
            } else {
                // userId starts at 0 and stays 0 when the reflective call to
                // UserHandle.semGetMyUserId fails, so the path is then built for user 0.
                int userId = 0;
                try {
                    userId = (int) UserHandle.class
                            .getMethod("semGetMyUserId").invoke(null);
                } catch (Exception e) {
                    SDKUtil.Log.e(TAG, "fail to get user handle");
                }
                // Example: user 0, sticker type T, package p.q and sticker n give
                // "/data/overlays/sticker/0/T/p.q/assets/n/sticker.json".
                String fullPath = "/data/overlays/sticker/" + userId
                        + "/" + filterInfo.getStickerType()
                        + "/" + filterInfo.getPackageName()
                        + "/assets/" + filterInfo.getName() + "/sticker.json";
                File file = new File(fullPath);

                if (file.exists()) {
                    try (InputStream stream = new FileInputStream(file)) {
                        byte[] buffer = new byte[stream.available()];
                        stream.read(buffer);
                        stickerInfo = new String(buffer, "UTF-8");
                    } catch (Exception e) {
                        SDKUtil.Log.e(TAG, "Unknown exception while obtaining resources for " + filterInfo.getPackageName());
                        e.printStackTrace();
                        return false;
                    }
                } else
                    stickerInfo = "";
            }

            try {
                // Walks sequenceList, then scene, then component, and returns true at the first
                // category equal to "3D_avatar" or "3D_character". Example:
                // {sequenceList:[{scene:[{component:[{category:"2D"},{category:"3D_avatar"}]}]}]}
                // returns true at k = 1. getJSONArray and getString throw on a missing key, so one
                // malformed sequence ends the whole search with false even if a later sequence
                // would match.
                JSONObject rootObject = (JSONObject) new JSONTokener(stickerInfo).nextValue();
                JSONArray sequenceArray = rootObject.getJSONArray("sequenceList");

                for (int i = 0; i < sequenceArray.length(); i++) {
                    JSONObject sequence = sequenceArray.getJSONObject(i);
                    JSONArray sceneArray = sequence.getJSONArray("scene");

                    for (int j = 0; j < sceneArray.length(); j++) {
                        JSONObject scene = sceneArray.getJSONObject(j);
                        JSONArray componentArray = scene.getJSONArray("component");

                        for (int k = 0; k < componentArray.length(); k++) {
                            JSONObject component = componentArray.getJSONObject(k);
                            String category = component.getString("category");
                            if ("3D_avatar".equals(category) || "3D_character".equals(category))
                                return true;
                        }
                    }
                }
            } catch (Exception e) {
                SDKUtil.Log.e(TAG, "Exception while parsing JSON for " + filterInfo.getPackageName());
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Sticker back end for the AR emoji provider authority. It differs from
     * OldStickerProviderHelper in four ways: a null package cursor returns early, it adds a fixed
     * aremoji package entry when the avatar feature flag is on, its avatar check also reads the
     * scene type, and its avatar rows come from the my_emoji table and depend on that fixed entry.
     */
    private static class BeyondStickerProviderHelper extends StickerProviderHelper {
        private static final String TAG = "SEC_SDK/" + BeyondStickerProviderHelper.class.getSimpleName();

        private final Context mContext;

        /**
         * Base URI of the AR emoji provider; each query appends the table path segment.
         */
        private static final Uri CONTENT_URI = Uri.parse(
                "content://com.samsung.android.aremoji.provider");

        /**
         * Same role and ordering rules as in OldStickerProviderHelper, and it also holds the fixed
         * aremoji entry when loadStickerPackages adds it.
         */
        private LinkedHashMap<String, StickerPackage> stickerPackages = new LinkedHashMap<>();
        /**
         * Guards stickerPackages across the load and add methods, with each method taking the lock
         * on its own.
         */
        private final Object lock = new Object();

        public BeyondStickerProviderHelper(Context context) {
            mContext = context;
        }

        @Override
        public void loadStickerPackages() {
            synchronized (lock) {
                // Clearing first means the aremoji entry is present only if this run adds it again
                // at the end.
                stickerPackages.clear();
                try (Cursor cursor = mContext.getContentResolver().query(
                        Uri.withAppendedPath(BeyondStickerProviderHelper.CONTENT_URI,
                                "path_query_installed_sticker_package"),
                        null, null, null, "main_order")) {
                    if (cursor == null) {
                        SDKUtil.Log.w(TAG, "return. cursor of package sticker info is null");
                        // This return also skips the avatar-package registration after the try, so
                        // with no cursor addAvatarFilters lists nothing. An exception thrown
                        // partway through the loop does not skip that registration.
                        return;
                    } else {
                        while (cursor.moveToNext()) {
                            // Column layout matches the older provider: 0 package, 1 preload flag,
                            // 2 thumbnail, 3 icon, 4 tag, 5 index, 6 content name, 7 cp name.
                            String packageName = cursor.getString(0);
                            boolean isPreloaded = cursor.getString(1).equals("true");
                            byte[] icon = cursor.getBlob(3);
                            byte[] thumbnail = cursor.getBlob(2);
                            int index = cursor.getInt(5);
                            int tag = cursor.getInt(4);
                            String contentName = cursor.getString(6);
                            String cpName = cursor.getString(7);
                            SDKUtil.Log.v(TAG, "pkgName = " + packageName
                                    + " isPreloaded = " + isPreloaded
                                    + " contentName = " + contentName
                                    + " cpName = " + cpName);
                            // Same mapping as the older helper: known preloaded package names get
                            // a category, other preloaded ones are dropped, and every downloaded
                            // package goes in as STICKER_CATEGORY_FACE_AR_DOWNLOAD.
                            if (isPreloaded) {
                                boolean validPackage = true;
                                StickerPackage pkg;
                                switch (packageName) {
                                    case "com.samsung.android.app.camera.sticker.facear.preload":
                                        pkg = new StickerPackage(
                                                "STICKER_CATEGORY_FACE_AR", packageName,
                                                isPreloaded, index, tag, contentName, cpName);
                                        break;
                                    case "com.samsung.android.app.camera.sticker.stamp.preload":
                                        pkg = new StickerPackage(
                                                "STICKER_CATEGORY_STAMP", packageName,
                                                isPreloaded, index, tag, contentName, cpName);
                                        break;
                                    case "com.samsung.android.app.camera.sticker.facearframe.preload":
                                        pkg = new StickerPackage(
                                                "STICKER_CATEGORY_FRAME", packageName,
                                                isPreloaded, index, tag, contentName, cpName);
                                        break;
                                    case "com.samsung.android.app.camera.sticker.watermark.preload":
                                        pkg = new StickerPackage(
                                                "STICKER_CATEGORY_WATERMARK", packageName,
                                                isPreloaded, index, tag, contentName, cpName);
                                        break;
                                    case "com.samsung.android.app.camera.sticker.facearavatar.preload":
                                        pkg = new StickerPackage(
                                                "STICKER_CATEGORY_AVATAR", packageName,
                                                isPreloaded, index, tag, contentName, cpName);
                                        break;
                                    case "com.samsung.android.app.camera.sticker.facear3d.preload":
                                        pkg = new StickerPackage(
                                                "STICKER_CATEGORY_FACE_AR_3D", packageName,
                                                isPreloaded, index, tag, contentName, cpName);
                                        break;
                                    default:
                                        validPackage = false;
                                        pkg = null;
                                        break;
                                }
                                if (validPackage)
                                    stickerPackages.put(packageName, pkg);
                            } else {
                                StickerPackage pkg = new StickerPackage(
                                        "STICKER_CATEGORY_FACE_AR_DOWNLOAD", packageName,
                                        isPreloaded, icon, thumbnail, contentName, cpName);
                                stickerPackages.put(packageName, pkg);
                            }
                        }
                    }
                } catch (NullPointerException e) {
                    SDKUtil.Log.w(TAG, "NullPointerException while processing sticker packages");
                    e.printStackTrace();
                } catch (Exception e) {
                    SDKUtil.Log.w(TAG, "processing sticker packages is cancelled");
                    e.printStackTrace();
                }

                // Adds the fixed aremoji package entry that addAvatarFilters requires. It is put
                // after the provider rows, so it comes last in iteration order unless a provider
                // row already used that key, in which case it replaces that value in place.
                if (isAvatarFeatureEnabled()) {
                    StickerPackage pkg = new StickerPackage(
                            "STICKER_CATEGORY_FACE_AR_DOWNLOAD", "com.samsung.android.aremoji",
                            true, 0, 0, "Not_Applicable", "Not_Applicable");
                    stickerPackages.put("com.samsung.android.aremoji", pkg);
                }
            }
        }

        @Override
        public void addFaceArFilters(ArrayList<SCameraFilterInfo> outFilterList) {
            synchronized (lock) {
                SDKUtil.Log.v(TAG, "processFaceAREffectList");
                try (Cursor dbCursor = mContext.getContentResolver().query(
                        Uri.withAppendedPath(BeyondStickerProviderHelper.CONTENT_URI,
                                "path_query_installed_face_ar"),
                        null, null, null, null)) {
                    if (dbCursor == null) {
                        SDKUtil.Log.w(TAG, "Cursor null");
                    } else {
                        while (dbCursor.moveToNext()) {
                            String packageName = dbCursor.getString(0);
                            String stickerName = dbCursor.getString(1);
                            byte[] thumbnail = dbCursor.getBlob(2);
                            int thumbnailResId = dbCursor.getInt(3);
                            String sceneType = dbCursor.getString(4);
                            SDKUtil.Log.v(TAG, "Pgk: " + packageName
                                    + " Name: " + stickerName
                                    + " SceneType: " + sceneType);

                            // Any scene type containing "expression" is excluded here, before the
                            // package lookup.
                            if (sceneType.contains("expression"))
                                continue;

                            StickerPackage pkg = stickerPackages.get(packageName);
                            if (pkg == null) {
                                // packages not registered in the sticker package list are skipped
                                continue;
                            }

                            FilterInfoImpl result;
                            if (pkg.mIsPreloaded) {
                                result = new FilterInfoImpl(mContext, packageName, stickerName,
                                        SCameraFilterInfo.FILTER_TYPE_FACE_AR, thumbnailResId, sceneType,
                                        pkg.mIsPreloaded, "TypeD");
                                // hasAvatarComponent can return true from the scene type alone,
                                // without reading sticker.json.
                                if (hasAvatarComponent(result, sceneType)) {
                                    result = new FilterInfoImpl(mContext, packageName, stickerName,
                                            SCameraFilterInfo.FILTER_TYPE_AR_EMOJI, thumbnailResId, sceneType,
                                            pkg.mIsPreloaded, "TypeD");
                                }
                            } else {
                                result = new FilterInfoImpl(mContext, packageName, stickerName,
                                        SCameraFilterInfo.FILTER_TYPE_FACE_AR, thumbnail, sceneType,
                                        pkg.mIsPreloaded, "TypeD");
                                if (hasAvatarComponent(result, sceneType)) {
                                    result = new FilterInfoImpl(mContext, packageName, stickerName,
                                            SCameraFilterInfo.FILTER_TYPE_AR_EMOJI, thumbnail, sceneType,
                                            pkg.mIsPreloaded, "TypeD");
                                }
                            }
                            // Relies on FilterInfoImpl's equals to avoid listing the same entry
                            // twice.
                            if (outFilterList.indexOf(result) == -1)
                                outFilterList.add(result);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void addAvatarFilters(ArrayList<SCameraFilterInfo> outFilterList) {
            synchronized (lock) {
                SDKUtil.Log.v(TAG, "processAvatarEffectList");
                try (Cursor dbCursor = mContext.getContentResolver().query(
                        Uri.withAppendedPath(BeyondStickerProviderHelper.CONTENT_URI,
                                "path_query_installed_my_emoji"),
                        null, null, null, null)) {
                    if (dbCursor == null) {
                        SDKUtil.Log.w(TAG, "Cursor null");
                    } else {
                        while (dbCursor.moveToNext()) {
                            String packageName = dbCursor.getString(0);
                            String stickerName = dbCursor.getString(1);
                            byte[] thumbnail = dbCursor.getBlob(2);
                            // Column 3, which holds the thumbnail resource id in the other tables,
                            // is read and discarded; these entries use only the blob.
                            dbCursor.getInt(3);
                            // The marker is appended to the provider's scene type, so "face"
                            // becomes "face,head_only_tracking_mode".
                            String sceneType = dbCursor.getString(4)
                                    + ",head_only_tracking_mode"; /* avatar only */
                            SDKUtil.Log.v(TAG, "Pgk: " + packageName
                                    + " Name: " + stickerName
                                    + " SceneType: " + sceneType);

                            // This entry exists only when loadStickerPackages found the avatar
                            // feature flag on.
                            StickerPackage pkg = stickerPackages.get("com.samsung.android.aremoji");

                            if (pkg != null) {
                                FilterInfoImpl result = new FilterInfoImpl(mContext, packageName, stickerName,
                                        SCameraFilterInfo.FILTER_TYPE_AR_EMOJI, thumbnail, sceneType,
                                        false, "TypeD2");
                                if (outFilterList.indexOf(result) == -1)
                                    outFilterList.add(result);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Same as the older helper's check, with one shortcut first: a scene type containing
         * "avatar" or "Avatar" returns true with no file access. For example, "3d_avatar" matches,
         * while "AVATAR" falls through to the JSON check.
         */
        private boolean hasAvatarComponent(FilterInfoImpl filterInfo, String sceneType) {
            if (sceneType.contains("avatar") || sceneType.contains("Avatar"))
                return true;

            String stickerInfo;
            // Preloaded stickers read "<name>/sticker.json" from the owning app's assets, and any
            // failure returns false.
            if (filterInfo.isPreloaded()) {
                try {
                    Resources res = mContext.getPackageManager()
                            .getResourcesForApplication(filterInfo.getPackageName());
                    try (InputStream stream = res.getAssets().open(
                            filterInfo.getName() + "/sticker.json")) {
                        byte[] buffer = new byte[stream.available()];
                        stream.read(buffer);
                        stickerInfo = new String(buffer, "UTF-8");
                    }
                } catch (Exception e) {
                    SDKUtil.Log.e(TAG, "Failed to get AssetManager for " + filterInfo.getPackageName());
                    e.printStackTrace();
                    return false;
                }
            } else {
                // userId stays 0 if the reflective user lookup fails.
                int userId = 0;
                try {
                    userId = (int) UserHandle.class
                            .getMethod("semGetMyUserId").invoke(null);
                } catch (Exception e) {
                    SDKUtil.Log.e(TAG, "fail to get user handle");
                }
                // Builds the overlay path /data/overlays/sticker/<user>/<sticker
                // type>/<package>/assets/<name>/sticker.json.
                String fullPath = "/data/overlays/sticker/" + userId
                        + "/" + filterInfo.getStickerType()
                        + "/" + filterInfo.getPackageName()
                        + "/assets/" + filterInfo.getName() + "/sticker.json";
                File file = new File(fullPath);
                if (file.exists()) {
                    try (InputStream stream = new FileInputStream(file)) {
                        byte[] buffer = new byte[stream.available()];
                        stream.read(buffer);
                        stickerInfo = new String(buffer, "UTF-8");
                    } catch (Exception e) {
                        SDKUtil.Log.e(TAG, "Unknown exception while obtaining resources for " + filterInfo.getPackageName());
                        e.printStackTrace();
                        return false;
                    }
                } else
                    stickerInfo = "";
            }
            // Returns true at the first 3D_avatar or 3D_character component. A missing key, an
            // unparsable file or an absent file all end with false.
            try {
                JSONObject rootObject = (JSONObject) new JSONTokener(stickerInfo).nextValue();
                JSONArray sequenceArray = rootObject.getJSONArray("sequenceList");

                for (int i = 0; i < sequenceArray.length(); i++) {
                    JSONObject sequence = sequenceArray.getJSONObject(i);
                    JSONArray sceneArray = sequence.getJSONArray("scene");

                    for (int j = 0; j < sceneArray.length(); j++) {
                        JSONObject scene = sceneArray.getJSONObject(j);
                        JSONArray componentArray = scene.getJSONArray("component");

                        for (int k = 0; k < componentArray.length(); k++) {
                            JSONObject component = componentArray.getJSONObject(k);
                            String category = component.getString("category");
                            if ("3D_avatar".equals(category) || "3D_character".equals(category))
                                return true;
                        }
                    }
                }
            } catch (Exception e) {
                SDKUtil.Log.e(TAG, "Exception while parsing JSON for " + filterInfo.getPackageName());
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Looks up the feature class, its getInstance and its getBoolean methods by reflection and
         * reads the SEC_FLOATING_FEATURE_CAMERA_SUPPORT_AVATAR flag. Any exception, such as
         * Class.forName failing because the class is absent, makes the method return false.
         */
        private boolean isAvatarFeatureEnabled() {
            try {
                Class cls = Class.forName("com.samsung.android.feature.SemFloatingFeature");
                Object obj = cls.getMethod("getInstance").invoke(null);
                boolean ret = (boolean) cls.getMethod("getBoolean", String.class)
                        .invoke(obj, "SEC_FLOATING_FEATURE_CAMERA_SUPPORT_AVATAR");
                Log.d("SecFloating", "Sem floating feature : " + ret);
                return ret;
            } catch (Exception e) {
                Log.d("SecFloating", "SemFloating feature is not supported this device (non-samsung device)");
                return false;
            }
        }
    }

    /**
     * The native filter context passed to each FilterImpl and SnapCaptureFilterImpl that this
     * manager creates.
     */
    private CameraFilterContext mFilterContext = null;

    /**
     * Stays null when no installed package declares either sticker authority, and the sticker
     * wrapper methods then do nothing.
     */
    private StickerProviderHelper mStickerHelper = null;

    /**
     * Package of the built-in filter provider. The No Effect entry and the Beauty removal both use
     * this package name.
     */
    public static final String PACKAGE_FILTER_PROVIDER = "com.samsung.android.provider.filterprovider";
    private static final Uri FILTER_URI = Uri.parse(
            "content://com.samsung.android.provider.filterprovider/filters");
    /**
     * The column order here sets the cursor indices used in loadProviderFilters: 0 label, 1
     * filename, 2 type name, 3 package, 4 title string resource id.
     */
    private static final String[] QUERY_PROJECTION = {
            "name",
            "filename",
            "filter_type",
            "package_name",
            "title_id"
    };

    /**
     * Creates and initializes the shared filter context, then chooses the sticker back end from
     * the installed providers.
     */
    public CameraFilterManagerImpl28(Context context) {
        super(context);

        if (mFilterContext == null) {
            mFilterContext = new CameraFilterContextImpl28();
            mFilterContext.initialize();
        }

        // Scans the declared providers of every installed package. A package with the aremoji
        // authority selects BeyondStickerProviderHelper, one with the sticker provider authority
        // selects OldStickerProviderHelper, and finding neither leaves mStickerHelper null.
        PackageManager pm = mContext.getPackageManager();
        for (PackageInfo packageInfo : pm.getInstalledPackages(PackageManager.GET_PROVIDERS)) {
            ProviderInfo[] providers = packageInfo.providers;
            if (providers != null) {
                for (ProviderInfo provider : providers) {
                    if ("com.samsung.android.aremoji.provider".equals(provider.authority)) {
                        mStickerHelper = new BeyondStickerProviderHelper(mContext);
                        SDKUtil.Log.d(TAG, "Beyond sticker provider found!");
                        break;
                    } else if ("com.samsung.android.provider.stickerprovider".equals(provider.authority)) {
                        mStickerHelper = new OldStickerProviderHelper(mContext);
                        SDKUtil.Log.d(TAG, "Old sticker provider found!");
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            if (mFilterContext != null)
                mFilterContext.deinitialize();
        } catch (IllegalStateException e) {
        } finally {
            super.finalize();
        }
    }

    @Override
    public List<SCameraFilterInfo> getAvailableFilters() {
        return Collections.unmodifiableList(queryFilters(null, null));
    }

    @Override
    public List<SCameraFilterInfo> getAvailableFilters(String packageName) {
        // Precondition.checkNotNull rejects a null package, because queryFilters would read null
        // as "any package".
        Precondition.checkNotNull(packageName, "packageName must not null");
        return Collections.unmodifiableList(queryFilters(packageName, null));
    }

    @Override
    public List<SCameraFilterInfo> getAvailableFilters(int filterType) {
        // The type is compared as text: an entry matches when String.valueOf(getType()) equals
        // this string. Passing FILTER_TYPE_EFFECT therefore keeps the effect entries, No Effect
        // among them.
        return Collections.unmodifiableList(queryFilters(null, String.valueOf(filterType)));
    }

    @Override
    public List<SCameraFilterInfo> getAvailableFilters(String packageName, int filterType) {
        Precondition.checkNotNull(packageName, "packageName must not null");
        return Collections.unmodifiableList(queryFilters(packageName, String.valueOf(filterType)));
    }

    @Override
    public SCameraFilter createFilter(SCameraFilterInfo filterInfo) {
        // Uses only the package and name from the info. The type is resolved again from a freshly
        // loaded list, so an info whose source has since disappeared gives null.
        Precondition.checkNotNull(filterInfo, "filterInfo must not null");
        return createFilterInternal(filterInfo.getPackageName(), filterInfo.getName());
    }

    @Override
    public SCameraFilter createFilter(String packageName, String filterName) {
        Precondition.checkNotNull(packageName, "packageName must not null");
        Precondition.checkNotNull(filterName, "filterName must not null");
        return createFilterInternal(packageName, filterName);
    }

    /**
     * Only the exact, case-sensitive text "SINGLE" maps to FILTER_TYPE_EFFECT, and anything else,
     * null included, maps to FILTER_TYPE_NONE. loadInternalFilters relies on this to keep only
     * SINGLE entries.
     */
    private String toFilterTypeValue(String filterTypeName) {
        if (filterTypeName != null && filterTypeName.equals("SINGLE")) {
            return String.valueOf(SCameraFilterInfo.FILTER_TYPE_EFFECT);
        }
        return String.valueOf(SCameraFilterInfo.FILTER_TYPE_NONE);
    }

    /**
     * Must run before addFaceArFilters and addAvatarFilters, because they read the package map
     * that this call refills.
     */
    private void loadStickerPackages() {
        if (mStickerHelper != null) {
            mStickerHelper.loadStickerPackages();
        }
    }

    /**
     * Appends the preload XML entries first, then the provider rows, and last removes one Beauty
     * entry. The indexOf checks stop a provider row equal to an XML entry from being listed twice.
     */
    private void loadProviderFilters(ArrayList<SCameraFilterInfo> outFilterList) {
        try {
            // XML errors are printed, and the provider query still runs, so the XML entries
            // appended before the error stay.
            loadInternalFilters(outFilterList);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // load the filters from the provider here!
        Cursor dbCursor = null;

        try {
            SDKUtil.Log.v(TAG, "processFilterEffectList");
            dbCursor = mContext.getContentResolver().query(FILTER_URI, QUERY_PROJECTION,
                    null, null, null);

            // A null cursor returns here, which also skips the Beauty removal at the end of the
            // method.
            if (dbCursor == null) {
                return;
            }
            while (dbCursor.moveToNext()) {
                String filterLabel = dbCursor.getString(0);
                // Rows with a null or placeholder label, filename or type, or with a null or empty
                // package, are skipped.
                if (filterLabel == null || filterLabel.equals("Unnamed filter")) {
                    continue;
                }
                String filterName = dbCursor.getString(1);
                if (filterName == null || filterName.equals("Unnamed filter")) {
                    continue;
                }

                String filterTypeName = dbCursor.getString(2);
                if (filterTypeName == null || filterTypeName.equals("Unknown FilterType")) {
                    continue;
                }
                String filterType = toFilterTypeValue(filterTypeName);

                String packageName = dbCursor.getString(3);
                if (packageName == null || packageName.isEmpty()) {
                    continue;
                }
                // When the package's resources and the title_id string both exist, the localized
                // title replaces the label; otherwise the label from column 0 stays.
                try {
                    Resources res = mContext.getPackageManager().getResourcesForApplication(packageName);
                    filterLabel = res.getString(dbCursor.getInt(4));
                } catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
                }
                String resName = filterName.substring(packageName.length() + 1);
                FilterInfoImpl result = new FilterInfoImpl(mContext, packageName, filterLabel,
                        Integer.parseInt(filterType), "external://" + packageName + "," + resName);
                if (outFilterList.indexOf(result) == -1) {
                    outFilterList.add(result);
                }
            }
        } catch (Exception e) {
            SDKUtil.Log.w(TAG, "Exception - processFitlerEffectList");
            e.printStackTrace();
        } finally {
            if (dbCursor != null) dbCursor.close();
        }

        // Removes only the first entry named "Beauty" under PACKAGE_FILTER_PROVIDER, whether it
        // came from the XML file or from the provider.
        SCameraFilterInfo beautyFilter = null;
        for (SCameraFilterInfo filter : outFilterList) {
            if (filter.getPackageName().equals(PACKAGE_FILTER_PROVIDER)
                    && filter.getName().equals("Beauty")) {
                beautyFilter = filter;
                break;
            }
        }

        if (beautyFilter != null) outFilterList.remove(beautyFilter);
    }

    /**
     * Does nothing when no sticker back end was found; otherwise it expects loadStickerPackages to
     * have just run.
     */
    private void addFaceArFilters(ArrayList<SCameraFilterInfo> outFilterList) {
        if (mStickerHelper != null) {
            mStickerHelper.addFaceArFilters(outFilterList);
        }
    }

    /**
     * Does nothing without a sticker back end, and needs the same load-first order as
     * addFaceArFilters.
     */
    private void addAvatarFilters(ArrayList<SCameraFilterInfo> outFilterList) {
        if (mStickerHelper != null) {
            mStickerHelper.addAvatarFilters(outFilterList);
        }
    }

    /**
     * Builds the full list, then keeps the entries that match both arguments, where null means no
     * constraint. (null, null) returns everything, and (PACKAGE_FILTER_PROVIDER, null) returns No
     * Effect along with the provider's own entries.
     */
    private List<SCameraFilterInfo> queryFilters(String packageName, String filterType) {
        final ArrayList<SCameraFilterInfo> filters = new ArrayList<>();
        final ArrayList<SCameraFilterInfo> ret = new ArrayList<>();

        // No Effect always comes first and is not read from any source. Because it is in the list
        // before loadProviderFilters runs, an equal XML or provider entry is not added again.
        filters.add(new FilterInfoImpl(mContext, PACKAGE_FILTER_PROVIDER, "No Effect",
                SCameraFilterInfo.FILTER_TYPE_EFFECT, "internal://400"));
        loadProviderFilters(filters);

        // sticker filters
        if (NativeUtil.isFaceAlignmentSupported(mContext)
                || NativeUtil.isSupportHumanTracking(mContext)) {

            loadStickerPackages();
            addFaceArFilters(filters);
            addAvatarFilters(filters);
        }

        for (SCameraFilterInfo filter : filters) {
            if ((packageName == null || packageName.equals(filter.getPackageName()))
                    && (filterType == null || filterType.equals(String.valueOf(filter.getType())))) {
                ret.add(filter);
            }
        }

        return ret;
    }

    /**
     * Returns the first built-in, provider or sticker filter whose package and name both match, or
     * null when none does or when either argument is null.
     */
    private SCameraFilter createFilterInternal(String packageName, String filterName) {
        if (packageName == null || filterName == null) return null;

        // No Effect is served without reading any source and matches the entry that queryFilters
        // puts first.
        if (packageName.equals(PACKAGE_FILTER_PROVIDER) && filterName.equals("No Effect")) {
            FilterInfoImpl filterInfo = new FilterInfoImpl(mContext, PACKAGE_FILTER_PROVIDER, "No Effect",
                    SCameraFilterInfo.FILTER_TYPE_EFFECT, "internal://400");
            return new FilterImpl(mFilterContext, filterInfo, this);
        }

        // This list has no No Effect entry; the shortcut above covers that case.
        ArrayList<SCameraFilterInfo> filters = new ArrayList<>();

        loadProviderFilters(filters);

        // sticker filters
        if (NativeUtil.isFaceAlignmentSupported(mContext)
                || NativeUtil.isSupportHumanTracking(mContext)) {

            loadStickerPackages();
            addFaceArFilters(filters);
            addAvatarFilters(filters);
        }

        SCameraFilter filter = null;
        for (SCameraFilterInfo info : filters) {
            // The instanceof check guards the casts below. NONE and EFFECT entries give
            // FilterImpl, and FACE_AR and AR_EMOJI entries give SnapCaptureFilterImpl. A match of
            // any other type leaves filter null, and the search continues to later entries.
            if (info instanceof FilterInfoImpl
                    && packageName.equals(info.getPackageName()) && filterName.equals(info.getName())) {

                switch (info.getType()) {
                    case SCameraFilterInfo.FILTER_TYPE_NONE:
                    case SCameraFilterInfo.FILTER_TYPE_EFFECT:
                        filter = new FilterImpl(mFilterContext, (FilterInfoImpl) info, this);
                        break;

                    case SCameraFilterInfo.FILTER_TYPE_FACE_AR:
                    case SCameraFilterInfo.FILTER_TYPE_AR_EMOJI:
                        filter = new SnapCaptureFilterImpl(mFilterContext, (FilterInfoImpl) info, this);
                        break;
                    default:
                        break;
                }
            }
            if (filter != null) break;
        }

        return filter;
    }

    /**
     * Expects <internal_filter> holding <filter> elements, each with <package>, <name>, <type> and
     * <identifier> children, and appends the effect-typed entries it parses.
     */
    private void loadInternalFilters(final ArrayList<SCameraFilterInfo> outFilterList)
            throws XmlPullParserException, IOException {
        String xmlInfo = "";

        // A missing or unreadable file is printed and leaves xmlInfo empty, and the method then
        // returns without parsing.
        try (final BufferedReader reader = new BufferedReader(
                new InputStreamReader(
                        new FileInputStream("/system/cameradata/preloadfilters/internal_filter.xml"),
                        "UTF-8"))) {
            if (reader != null) {
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line).append("\n");
                }

                xmlInfo = builder.toString();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (xmlInfo.equals("")) return;

        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(xmlInfo));
        // nextTag moves to the root element, and require throws XmlPullParserException if that
        // element is not internal_filter; loadProviderFilters catches that exception.
        parser.nextTag();

        parser.require(XmlPullParser.START_TAG, null, "internal_filter");
        // The loop stops at the root's closing tag, because parseFilter and skipElement each
        // consume their element through its own end tag.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (parser.getName().equals("filter")) {
                FilterInfoImpl filter = parseFilter(parser);
                if (filter != null) {
                    // Keeps only entries of type FILTER_TYPE_EFFECT, which means those whose
                    // <type> text was exactly "SINGLE".
                    String filterType = String.valueOf(SCameraFilterInfo.FILTER_TYPE_EFFECT);
                    if (filterType.equals(String.valueOf(filter.getType()))) {
                        if (outFilterList.indexOf(filter) == -1) {
                            outFilterList.add(filter);
                        }
                    }
                }
            } else {
                skipElement(parser);
            }
        }
    }

    /**
     * Reads the children of one <filter> element and leaves the parser on its end tag. Unknown
     * children are skipped, and a repeated child keeps its last value.
     */
    private FilterInfoImpl parseFilter(XmlPullParser parser)
            throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, "filter");

        String packageName = null;
        String filterTypeName = null;
        String name = null;
        String identifier = null;

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tagName = parser.getName();

            if (tagName.equals("package")) {
                packageName = readTextElement(parser, "package");
            } else if (tagName.equals("name")) {
                name = readTextElement(parser, "name");
            } else if (tagName.equals("type")) {
                filterTypeName = readTextElement(parser, "type");
            } else if (tagName.equals("identifier")) {
                identifier = readTextElement(parser, "identifier");
            } else {
                skipElement(parser);
            }
        }

        FilterInfoImpl result = null;
        // A filter without <name> gives null. A filter named "Beauty" is kept only when
        // NativeProcessor.checkCoreBaseLoaded() returns true, and any other name is kept
        // regardless.
        if (name != null
                && (NativeProcessor.checkCoreBaseLoaded() || !name.equals("Beauty"))) {
            String filterType = toFilterTypeValue(filterTypeName);
            result = new FilterInfoImpl(mContext, packageName, name,
                    Integer.parseInt(filterType), "internal://" + identifier);
        }
        return result;
    }

    /**
     * "<name>Vivid</name>" returns "Vivid", and "<name/>" returns "" because next() reaches
     * END_TAG at once. Either way the parser ends on the end tag. A child element inside makes the
     * final require throw.
     */
    private String readTextElement(XmlPullParser parser, String tag)
            throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, tag);

        String value = "";

        if (parser.next() == XmlPullParser.TEXT) {
            value = parser.getText();
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, null, tag);

        return value;
    }

    /**
     * Consumes the current element and everything inside it by counting depth. For <a><b/></a>
     * starting on a, depth goes 1, then 2 at <b>, 1 at </b> and 0 at </a>, where the loop stops.
     * Calling it when not on a start tag throws IllegalStateException.
     */
    private void skipElement(XmlPullParser parser)
            throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
                default:
                    break;
            }
        }
    }
}
