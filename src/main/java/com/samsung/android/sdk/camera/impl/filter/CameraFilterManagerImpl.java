/*
 * Lists the camera filters available on the device and builds filter objects for them. Each
 * listing or build rebuilds the catalogue from scratch. It starts with a "No Effect" entry
 * (listings only), then effect filters parsed from a system XML file, then effect filters from the
 * filter content provider. When face alignment is supported and the effect processor version is at
 * least 2, face AR and avatar stickers from the sticker content provider follow. Sticker package
 * rows are loaded into a shared map before the face AR and avatar queries, which look packages up
 * in it, and all three steps hold one lock while they run. Entries are FilterInfoImpl values
 * de-duplicated by equals, and buildFilter wraps the matching entry in FilterImpl or, for sticker
 * types, SnapCaptureFilterImpl, both on the manager's single filter context.
 */
package com.samsung.android.sdk.camera.impl.filter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Image;
import android.net.Uri;
import android.os.UserHandle;
import android.util.Range;
import android.util.Xml;

import com.samsung.android.sdk.camera.filter.SCameraFilter;
import com.samsung.android.sdk.camera.filter.SCameraFilterInfo;
import com.samsung.android.sdk.camera.filter.SCameraFilterManager;
import com.samsung.android.sdk.camera.impl.internal.NativeProcessor;
import com.samsung.android.sdk.camera.impl.internal.NativeUtil;
import com.samsung.android.sdk.camera.impl.internal.Precondition;
import com.samsung.android.sdk.camera.impl.processor.EffectProcessorImpl;
import com.samsung.android.sdk.camera.internal.SDKUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CameraFilterManagerImpl extends SCameraFilterManager {
    private static final String logTag;
    
    /**
     * Filter provider table that lists effect filters; its rows are read through filterProjection,
     * whose columns loadFilterEffectList reads by index 0 to 3, so the projection's order and
     * those indexes must change together.
     */
    private static final Uri filterListUri = Uri.parse("content://com.samsung.android.provider.filterprovider/filters/include_deleted");
    /**
     * Serves both as the filter provider's authority and as the package name of built-in entries
     * such as "No Effect"; buildFilter, loadFilterEffectList and setupParameters key their special
     * cases on it.
     */
    public static final String PACKAGE_FILTER_PROVIDER = "com.samsung.android.provider.filterprovider";
    /**
     * Base URI of the sticker provider; each query appends a path segment for sticker packages,
     * face AR stickers or avatars.
     */
    private static final Uri stickerUri = Uri.parse("content://com.samsung.android.provider.stickerprovider");

    // don't change order
    private static final String filterProjection[] = {"name", "filename", "filter_type", "package_name"};

    /**
     * Category ids assigned in loadStickerPackages: the six preloaded packages it recognises each
     * map to their own category, and every downloaded package gets the FACE_AR_DOWNLOAD category.
     */
    private static final String STICKER_CATEGORY_FACE_AR = "STICKER_CATEGORY_FACE_AR";
    private static final String STICKER_CATEGORY_FACE_AR_3D = "STICKER_CATEGORY_FACE_AR_3D";
    private static final String STICKER_CATEGORY_FACE_AR_DOWNLOAD = "STICKER_CATEGORY_FACE_AR_DOWNLOAD";
    private static final String STICKER_CATEGORY_FRAME = "STICKER_CATEGORY_FRAME";
    private static final String STICKER_CATEGORY_AVATAR = "STICKER_CATEGORY_AVATAR";
    private static final String STICKER_CATEGORY_STAMP = "STICKER_CATEGORY_STAMP";
    private static final String STICKER_CATEGORY_WATERMARK = "STICKER_CATEGORY_WATERMARK";

    public static FilterImpl NO_EFFECT_FILTER = new FilterImpl(null, new FilterInfoImpl(null
            , PACKAGE_FILTER_PROVIDER, "No Effect", SCameraFilterInfo.FILTER_TYPE_EFFECT, "internal://400"), null);

    static {
        logTag = "SEC_SDK/" + CameraFilterManagerImpl.class.getSimpleName();
    }
    private CameraFilterContext filterContext = null;

    /**
     * Each manager owns one filter context, which every filter it builds shares. Each filter holds
     * its manager, so the manager is not finalized while one of its filters is in use.
     */
    public CameraFilterManagerImpl(Context context) {
        super(context);
        if (filterContext == null) {
            filterContext = new CameraFilterContextImpl();
            filterContext.initialize();
        }
    }

    /**
     * Snapshot of one row from the sticker provider's package query. Preloaded packages carry
     * resource ids for their normal and pressed icons and leave the byte fields null, while
     * downloaded packages carry the icon bytes and leave the ids at -1.
     */
    public static class StickerPackage {
        public final String mCategoryId;
        public final String mPackageName;
        public final boolean mIsPreloaded;
        public byte[] mRepresentativeNormalResource = null;
        public byte[] mRepresentativePressedResource = null;
        public int mRepresentativeNormalResourceId = -1;
        public int mRepresentativePressedResourceId = -1;
        public final String mContentName;
        public final String mCpName;

        public StickerPackage(String categoryId, String pkgName, boolean isPreloaded
                , int representativeNormalResourceId, int representativePressedResourceId, String contentName, String cpName) {
            mCategoryId = categoryId;
            mPackageName = pkgName;
            mIsPreloaded = isPreloaded;
            mRepresentativeNormalResourceId = representativeNormalResourceId;
            mRepresentativePressedResourceId = representativePressedResourceId;
            mContentName = contentName;
            mCpName = cpName;
        }

        public StickerPackage(String categoryId, String pkgName, boolean isPreloaded
                , byte[] representativeNormalResource, byte[] representativePressedResource, String contentName, String cpName) {
        	mCategoryId = categoryId;
            mPackageName = pkgName;
            mIsPreloaded = isPreloaded;
            mRepresentativeNormalResource = representativeNormalResource;
        	mRepresentativePressedResource = representativePressedResource;
            mContentName = contentName;
            mCpName = cpName;
        }
    }

    /**
     * Sticker packages keyed by package name, refilled by loadStickerPackages on every listing or
     * build; LinkedHashMap keeps the provider's main_order sort, and a repeated package name
     * replaces the earlier value without moving it.
     */
    private LinkedHashMap<String, StickerPackage> stickerPackages = new LinkedHashMap<>();
    
    /**
     * Held for the whole of loadStickerPackages, addFaceArFilters and addAvatarFilters, so a
     * reload cannot clear the map while one of the readers is looking packages up.
     */
    private final Object lock = new Object();

   /**
    * The shared filter context is deinitialized when the manager is finalized, which is after the
    * last of its filters is dropped.
    */
   @Override
   protected void finalize() throws Throwable {
       try {
           if (filterContext != null) {
               filterContext.deinitialize();
           }
       } catch (IllegalStateException ex) {
           // already de-initialized context.
       } finally {
           super.finalize();
       }
   }

    @Override
    public List<SCameraFilterInfo> getAvailableFilters()  {
        // Nothing is cached: each call re-reads the XML file and queries the providers, and
        // callers get a read-only view of the freshly built list.
        return Collections.unmodifiableList(queryFilters(null, null));
    }

    @Override
    public List<SCameraFilterInfo> getAvailableFilters(String packageName) {
        // A null package name is rejected here rather than being treated as "any package", which
        // is what queryFilters does with null.
        Precondition.checkNotNull(packageName, "packageName must not null");
        return Collections.unmodifiableList(queryFilters(packageName, null));
    }

    @Override
    public List<SCameraFilterInfo> getAvailableFilters(int type) {
        // The type goes in as its decimal string, and queryFilters compares it with String.valueOf
        // of each entry's type, so exactly the entries whose int type equals the argument are
        // kept.
        return Collections.unmodifiableList(queryFilters(null, String.valueOf(type)));
    }

    @Override
    public List<SCameraFilterInfo> getAvailableFilters(String packageName, int type) {
        Precondition.checkNotNull(packageName, "packageName must not null");
        return Collections.unmodifiableList(queryFilters(packageName, String.valueOf(type)));
    }

    @Override
    public SCameraFilter createFilter(SCameraFilterInfo filterInfo) {
        Precondition.checkNotNull(filterInfo, "filterInfo must not null");
        // Only the package and name of the passed info are used, so the filter is rebuilt from a
        // fresh catalogue, and null comes back if that pair is no longer listed.
        return buildFilter(filterInfo.getPackageName(), filterInfo.getName());
    }

    @Override
    public SCameraFilter createFilter(String packageName, String filterName) {
        Precondition.checkNotNull(packageName, "packageName must not null");
        Precondition.checkNotNull(filterName, "filterName must not null");
        return buildFilter(packageName, filterName);
    }

    /**
     * Maps the provider's or XML file's type text to a type code string: only the exact text
     * "SINGLE" becomes FILTER_TYPE_EFFECT, while null or any other text, for example "single" in
     * lower case, becomes FILTER_TYPE_NONE.
     */
    private String toFilterTypeCode(String typeString) {
        if (typeString != null && typeString.equals("SINGLE")) {
            return String.valueOf(SCameraFilterInfo.FILTER_TYPE_EFFECT);
        } else {
            return String.valueOf(SCameraFilterInfo.FILTER_TYPE_NONE);
        }
    }

    private void loadStickerPackages() {
        // The map is cleared first, so after an early return on a null cursor or an exception it
        // holds only the rows read so far, possibly none.
        synchronized (this.lock) {
            stickerPackages.clear();

            boolean isPreloaded = false;
            // Rows come sorted by main_order and are read by position: 0 package name, 1 preloaded
            // flag as text, 2 and 3 pressed and normal icon bytes, 4 and 5 pressed and normal icon
            // resource ids, 6 the content name and 7 the cpName value.
            try (Cursor cursor = mContext.getContentResolver().query(Uri.withAppendedPath(stickerUri, "path_query_installed_sticker_package"), null, null, null, "main_order")) {
                if (cursor == null) {
                    SDKUtil.Log.w(logTag, "return. cursor of package sticker info is null");
                    return;
                }
                while (cursor.moveToNext()) {
                    byte[] normalFile;
                    byte[] pressedFile;
                    String pkgName = cursor.getString(0);
                    // Only the exact text "true" marks a package as preloaded; a null value throws
                    // and lands in the NullPointerException handler, which ends the scan.
                    isPreloaded = cursor.getString(1).equals("true");

                    normalFile = cursor.getBlob(3);
                    pressedFile = cursor.getBlob(2);

                    int normalFileId = cursor.getInt(5);
                    int pressedFileId = cursor.getInt(4);

                    String contentName = cursor.getString(6);
                    String cpName = cursor.getString(7);

                    SDKUtil.Log.v(logTag, "pkgName = " + pkgName + "isPreloaded = " + isPreloaded + "contentName = " + contentName + "cpName = " + cpName);

                    // Preloaded packages keep their icon resource ids and are categorised by exact
                    // package name; a preloaded package outside the six known names hits the
                    // continue and is not stored.
                    if (isPreloaded) {
                        String categoryId;
                        switch (pkgName) {
                            case "com.samsung.android.app.camera.sticker.facear3d.preload":
                                categoryId = STICKER_CATEGORY_FACE_AR_3D;
                                break;
                            case "com.samsung.android.app.camera.sticker.facear.preload":
                                categoryId = STICKER_CATEGORY_FACE_AR;
                                break;
                            case "com.samsung.android.app.camera.sticker.facearframe.preload":
                                categoryId = STICKER_CATEGORY_FRAME;
                                break;
                            case "com.samsung.android.app.camera.sticker.facearavatar.preload":
                                categoryId = STICKER_CATEGORY_AVATAR;
                                break;
                            case "com.samsung.android.app.camera.sticker.watermark.preload":
                                categoryId = STICKER_CATEGORY_WATERMARK;
                                break;
                            case "com.samsung.android.app.camera.sticker.stamp.preload":
                                categoryId = STICKER_CATEGORY_STAMP;
                                break;
                            default:
                                continue;
                        }
                        stickerPackages.put(pkgName, new StickerPackage(categoryId, pkgName, isPreloaded,
                                normalFileId, pressedFileId, contentName, cpName));
                    } else {
                        // Downloaded packages keep the icon bytes instead, and all of them share
                        // the download category.
                        stickerPackages.put(pkgName, new StickerPackage(STICKER_CATEGORY_FACE_AR_DOWNLOAD, pkgName, isPreloaded,
                                normalFile, pressedFile, contentName, cpName));
                    }
                }
            } catch (NullPointerException e) {
                // Either handler ends the scan but keeps the packages already stored, and the
                // caller still goes on to the face AR and avatar queries.
                SDKUtil.Log.w(logTag, "NullPointerException while processing sticker packages");
                e.printStackTrace();
            } catch (Exception e) {
                SDKUtil.Log.w(logTag, "processing sticker packages is cancelled");
                e.printStackTrace();
            }
        }
    }

    /**
     * Fills filterList with effect filters. Entries from the internal XML file come first, then
     * provider entries not already equal to one in the list, and finally the filter provider's
     * Beauty entry is taken out.
     */
    private void loadFilterEffectList(ArrayList<SCameraFilterInfo> filterList) {
        try {
            // An unreadable or malformed XML file is only logged, and the provider filters are
            // still loaded.
            loadInternalFilters(filterList);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        String filterTypeStr;
        String filterTypeCode;
        String providerPackageName;
        String filename;
        String name;
        String identifier;

        SDKUtil.Log.v(logTag, "processFitlerEffectList");
        // A null cursor means no provider rows; because return leaves the method, the Beauty
        // removal below is skipped as well.
        try (Cursor cursor = mContext.getContentResolver().query(filterListUri, filterProjection, null, null, null)) {
            if (cursor == null) {
                return;
            }

            while (cursor.moveToNext()) {
                // name must not 'Unnamed filter'
                name = cursor.getString(0);
                // A row is skipped when its name, file name or type is null or still holds the
                // placeholder text, or when its package name is null or empty.
                if (name == null || name.equals("Unnamed filter")) {
                    continue;
                }
                // file name must not 'Unnamed filter'
                filename = cursor.getString(1);
                if (filename == null || filename.equals("Unnamed filter")) {
                    continue;
                }
                // filter_type must not 'Unknown FilterType'
                filterTypeStr = cursor.getString(2);
                if (filterTypeStr == null || filterTypeStr.equals("Unknown FilterType")) {
                    continue;
                }
                // Any accepted type text other than "SINGLE" yields FILTER_TYPE_NONE, which
                // buildFilter still wraps as a plain FilterImpl.
                filterTypeCode = toFilterTypeCode(filterTypeStr);
                // package name must not be null or empty
                providerPackageName = cursor.getString(3);
                if (providerPackageName == null || providerPackageName.isEmpty()) {
                    continue;
                }

                identifier = filename.substring(providerPackageName.length() + 1);
                FilterInfoImpl filterInfo = new FilterInfoImpl(mContext, providerPackageName, name, Integer.parseInt(filterTypeCode),
                        "external://" + providerPackageName + "," + identifier);
                if (filterList.indexOf(filterInfo) == -1) {
                    filterList.add(filterInfo);
                }
            }
        } catch (Exception e) {
            SDKUtil.Log.w(logTag, "Exception - processFitlerEffectList");
            e.printStackTrace();
        }

        // remove the filter provider's beauty filter
        SCameraFilterInfo beautyFilter = null;
        // Looks for the first entry in the filter provider package named Beauty, whether it came
        // from the XML file or a provider row; remove then drops the first element equal to it.
        for (SCameraFilterInfo filterInfo : filterList) {
            if (filterInfo.getPackageName().equals(PACKAGE_FILTER_PROVIDER)
                    && filterInfo.getName().equals("Beauty")) {
                beautyFilter = filterInfo;
                break;
            }
        }
        if (beautyFilter != null) {
            filterList.remove(beautyFilter);
        }
    }

    /**
     * Appends face AR stickers from the sticker provider. It relies on loadStickerPackages having
     * filled stickerPackages just before: rows whose package is not in the map are skipped, so on
     * an empty map nothing is added.
     */
    private void addFaceArFilters(ArrayList<SCameraFilterInfo> faceArList) {
        synchronized (this.lock) {
            String pkgName = null;
            String name = null;
            int thumbnailResId = -1;
            byte[] thumbnail = null;
            String sceneType;

            SDKUtil.Log.v(logTag, "processFaceAREffectList");
            // Columns are read by position: 0 package name, 1 sticker name, 2 thumbnail bytes, 3
            // thumbnail resource id and 4 scene type, which becomes the entry's features string.
            try (Cursor cursor = this.mContext.getContentResolver().query(Uri.withAppendedPath(stickerUri, "path_query_installed_face_ar"), null, null, null, null)) {
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        pkgName = cursor.getString(0);
                        name = cursor.getString(1);
                        thumbnail = cursor.getBlob(2);
                        thumbnailResId = cursor.getInt(3);
                        sceneType = cursor.getString(4);
                        SDKUtil.Log.v(logTag, "Pgk: " + pkgName + " Name: " + name + " SceneType: " + sceneType);
                        // Skip expression sticker filters
                        if (sceneType.contains("expression")) {
                            continue;
                        }

                        StickerPackage stickerPkg = stickerPackages.get(pkgName);
                        if (stickerPkg == null) {
                            continue;
                        }
                        FilterInfoImpl filterInfo;
                        // Preloaded stickers use the resource-id thumbnail and downloaded ones the
                        // byte thumbnail, both with sticker type "TypeD", which
                        // has3DAvatarCategory puts into a downloaded sticker's path.
                        if (stickerPkg.mIsPreloaded) {
                            // processing preloaded filter info
                            filterInfo = new FilterInfoImpl(this.mContext, pkgName, name, SCameraFilterInfo.FILTER_TYPE_FACE_AR, thumbnailResId, sceneType, stickerPkg.mIsPreloaded, "TypeD");

                            // The type is fixed at construction, so a sticker whose JSON names a
                            // 3D avatar or character component is rebuilt with
                            // FILTER_TYPE_AR_EMOJI; the first object serves only to locate the
                            // JSON.
                            if (has3DAvatarCategory(filterInfo)) {
                                filterInfo = new FilterInfoImpl(this.mContext, pkgName, name, SCameraFilterInfo.FILTER_TYPE_AR_EMOJI, thumbnailResId, sceneType, stickerPkg.mIsPreloaded, "TypeD");
                            }
                        } else {
                            // processing download filter info
                            filterInfo = new FilterInfoImpl(this.mContext, pkgName, name, SCameraFilterInfo.FILTER_TYPE_FACE_AR, thumbnail, sceneType, stickerPkg.mIsPreloaded, "TypeD");

                            if (has3DAvatarCategory(filterInfo)) {
                                filterInfo = new FilterInfoImpl(this.mContext, pkgName, name, SCameraFilterInfo.FILTER_TYPE_AR_EMOJI, thumbnail, sceneType, stickerPkg.mIsPreloaded, "TypeD");
                            }
                        }

                        // add sticker filter info
                        if (faceArList.indexOf(filterInfo) == -1) {
                            // Equality ignores type, so a sticker equal to one already listed is
                            // dropped even when one is FACE_AR and the other AR_EMOJI.
                            faceArList.add(filterInfo);
                        }
                    }
                } else {
                    SDKUtil.Log.w(logTag, "Cursor null");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reports whether the sticker's sticker.json has any component whose category is "3D_avatar"
     * or "3D_character". Preloaded stickers read it from the sticker package's assets under
     * "<name>/sticker.json", and downloaded ones read it from a per-user overlay directory.
     * Failing to open or read the JSON returns false at once.
     */
    private boolean has3DAvatarCategory(FilterInfoImpl filterInfo) {
        String json = "";
        if (filterInfo.isPreloaded()) {
            Resources resources;
            try {
                resources = this.mContext.getPackageManager().getResourcesForApplication(filterInfo.getPackageName());
                try (InputStream inputStream = resources.getAssets().open(filterInfo.getName() + "/sticker.json")) {
                    byte[] buffer = new byte[inputStream.available()];
                    inputStream.read(buffer);
                    json = new String(buffer, "UTF-8");
                }
            } catch (Exception e) {
                SDKUtil.Log.e(logTag, "Failed to get AssetManager for " + filterInfo.getPackageName());
                e.printStackTrace();
                return false;
            }
        } else {
            // The current user id comes from a UserHandle method looked up by reflection; when
            // that method cannot be found or called, the id stays 0 and the path below uses user
            // 0.
            int userId = 0;
            try {
                Method method = UserHandle.class.getMethod("semGetMyUserId", (Class<?>[])null);
                userId = (int)method.invoke(null);
            } catch (Exception ex) {
                SDKUtil.Log.e(logTag, "fail to get user handle");
            }
            // For user 10, sticker type "TypeD", package "p" and name "n", the file read is
            // "/data/overlays/sticker/10/TypeD/p/assets/n/sticker.json"; when it does not exist,
            // json stays empty.
            String path = "/data/overlays/sticker/" + userId + "/" + filterInfo.getStickerType() + "/";
            String filename = filterInfo.getPackageName() + "/assets/" + filterInfo.getName() + "/sticker.json";
            File characterlyFile = new File(path + filename);
            if (characterlyFile.exists()) {
                try (InputStream inputStream = new FileInputStream(characterlyFile)) {
                    byte[] buffer = new byte[inputStream.available()];
                    inputStream.read(buffer);
                    json = new String(buffer, "UTF-8");
                }
                catch (Exception e) {
                    SDKUtil.Log.e(logTag, "Unknown exception while obtaining resources for " + filterInfo.getPackageName());
                    e.printStackTrace();
                    return false;
                }
            }
        }
        // Walks sequenceList, then each sequence's scene array, then each scene's component array,
        // and returns true at the first matching category. Empty JSON, a missing key or a
        // component without a category throws and gives false, even if a later component would
        // have matched.
        try {
            JSONTokener tokener = new JSONTokener(json);
            JSONObject object = (JSONObject)tokener.nextValue();
            JSONArray sequences = object.getJSONArray("sequenceList");
            for (int s = 0; s < sequences.length(); ++s) {
                JSONObject sequence = sequences.getJSONObject(s);
                JSONArray scenes = sequence.getJSONArray("scene");
                for (int sc = 0; sc < scenes.length(); ++sc) {
                    JSONObject scene = scenes.getJSONObject(sc);
                    JSONArray components = scene.getJSONArray("component");
                    for (int c = 0; c < components.length(); ++c) {
                        JSONObject component = components.getJSONObject(c);
                        String category = component.getString("category");
                        if ("3D_avatar".equals(category) || "3D_character".equals(category)) {
                            return true;
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            SDKUtil.Log.e(logTag, "Exception while parsing JSON for " + filterInfo.getPackageName());
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Appends avatar entries, all of type FILTER_TYPE_AR_EMOJI with sticker type "TypeD2". Like
     * addFaceArFilters it expects loadStickerPackages to have run, but it only checks whether the
     * preloaded avatar package is in the map.
     */
    private void addAvatarFilters(ArrayList<SCameraFilterInfo> avatarList) {
        synchronized (this.lock) {
            String pkgName = null;
            String name = null;
            int thumbnailResId = -1;
            byte[] thumbnail = null;
            String sceneType;
            SCameraFilterInfo filterInfo = null;

            SDKUtil.Log.v(logTag, "processAvatarEffectList");
            // Columns use the same positions as the face AR query: package, name, thumbnail bytes,
            // thumbnail resource id and scene type.
            try (Cursor cursor = mContext.getContentResolver().query(Uri.withAppendedPath(stickerUri, "path_query_installed_avatar"), null, null, null, null)) {
                if (cursor == null) {
                    SDKUtil.Log.w(logTag, "Cursor null");
                    return;
                }

                while (cursor.moveToNext()) {
                    pkgName = cursor.getString(0);
                    name = cursor.getString(1);
                    thumbnail = cursor.getBlob(2);
                    thumbnailResId = cursor.getInt(3);
                    sceneType = cursor.getString(4);
                    SDKUtil.Log.v(logTag, "Pgk: " + pkgName + " Name: " + name + " SceneType: " + sceneType);

                    // With the preloaded avatar package present, rows whose package name contains
                    // ".preload" are marked preloaded and use the resource-id thumbnail. Every
                    // other row, and every row when that package is absent, is marked downloaded
                    // and uses the byte thumbnail.
                    if (stickerPackages.get("com.samsung.android.app.camera.sticker.facearavatar.preload") != null) {
                        if (pkgName.contains(".preload")) {
                            filterInfo = new FilterInfoImpl(mContext, pkgName, name, SCameraFilterInfo.FILTER_TYPE_AR_EMOJI, thumbnailResId, sceneType, true, "TypeD2");
                        }
                        else {
                            filterInfo = new FilterInfoImpl(mContext, pkgName, name, SCameraFilterInfo.FILTER_TYPE_AR_EMOJI, thumbnail, sceneType, false, "TypeD2");
                        }
                    } else {
                        filterInfo = new FilterInfoImpl(mContext, pkgName, name, SCameraFilterInfo.FILTER_TYPE_AR_EMOJI, thumbnail, sceneType, false, "TypeD2");
                    }

                    // add sticker filter info
                    if (avatarList.indexOf(filterInfo) == -1) {
                        avatarList.add(filterInfo);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the whole catalogue, then keeps the entries that match both criteria, where a null
     * packageName or typeStr matches anything. The "No Effect" entry always comes first; asking
     * only for the face AR type, for example, drops it, since its type is FILTER_TYPE_EFFECT.
     */
    private List<SCameraFilterInfo> queryFilters(String packageName, String typeStr) {
        ArrayList<SCameraFilterInfo> filterList = new ArrayList<>();
        ArrayList<SCameraFilterInfo> resultList = new ArrayList<>();

        filterList.add(new FilterInfoImpl(mContext, PACKAGE_FILTER_PROVIDER, "No Effect", SCameraFilterInfo.FILTER_TYPE_EFFECT, "internal://400"));
        loadFilterEffectList(filterList);

        // Sticker entries need face alignment support and effect processor version 2 or later;
        // otherwise only effect filters are listed. The package load must precede the two sticker
        // queries, which read the map it fills.
        if (NativeUtil.isFaceAlignmentSupported(this.mContext) && EffectProcessorImpl.getEffectProcessorVersion() >= 2) {
            loadStickerPackages();
            addFaceArFilters(filterList);
            addAvatarFilters(filterList);
        }

        for (SCameraFilterInfo filterInfo : filterList) {
            if (packageName != null && !packageName.equals(filterInfo.getPackageName())) {
                continue;
            }
            if (typeStr != null && !typeStr.equals(String.valueOf(filterInfo.getType()))) {
                continue;
            }
            resultList.add(filterInfo);
        }
        return resultList;
    }

    /**
     * Resolves a package and name to a filter by rebuilding the same catalogue queryFilters uses
     * and taking the first entry with that package and name.
     */
    private SCameraFilter buildFilter(String packageName, String filterName) {
        if (packageName == null || filterName == null) {
            return null;
        }

        // "No Effect" is handled before any query because the list rebuilt below never contains
        // it; it gets a fresh info object and a filter on the shared context.
        if (packageName.equals(PACKAGE_FILTER_PROVIDER) && filterName.equals("No Effect")) {
            FilterInfoImpl filterInfo = new FilterInfoImpl(mContext, PACKAGE_FILTER_PROVIDER, "No Effect", SCameraFilterInfo.FILTER_TYPE_EFFECT, "internal://400");
            return new FilterImpl(filterContext, filterInfo, this);
        }

        ArrayList<SCameraFilterInfo> filterList = new ArrayList<>();
        loadFilterEffectList(filterList);

        if (NativeUtil.isFaceAlignmentSupported(mContext) && EffectProcessorImpl.getEffectProcessorVersion() >= 2) {
            loadStickerPackages();
            addFaceArFilters(filterList);
            addAvatarFilters(filterList);
        }

        for (SCameraFilterInfo filterInfo : filterList) {
            // Every entry the loaders add is a FilterInfoImpl, and the casts below depend on that.
            if (!(filterInfo instanceof FilterInfoImpl)) {
                continue;
            }
            if (packageName.equals(filterInfo.getPackageName()) && filterName.equals(filterInfo.getName())) {
                // Effect and none types get a plain FilterImpl, and face AR and AR emoji types get
                // SnapCaptureFilterImpl. An entry of any other type falls through, the search goes
                // on, and null is returned if nothing else matches.
                switch (filterInfo.getType()) {
                    case SCameraFilterInfo.FILTER_TYPE_NONE:
                    case SCameraFilterInfo.FILTER_TYPE_EFFECT:
                        return new FilterImpl(filterContext, (FilterInfoImpl)filterInfo, this);
                    case SCameraFilterInfo.FILTER_TYPE_FACE_AR:
                    case SCameraFilterInfo.FILTER_TYPE_AR_EMOJI:
                        return new SnapCaptureFilterImpl(filterContext, (FilterInfoImpl)filterInfo, this);
                }
            }
        }
        return null;
    }

    /**
     * Catalogue entry with the extra data the loaders attach: an identifier for effect filters, or
     * a thumbnail, feature string, preloaded flag and sticker type for stickers. The identifier
     * constructor leaves it with no thumbnail, empty features and sticker type, and preloaded
     * true.
     */
    public static class FilterInfoImpl extends SCameraFilterInfo {
        private String identifier = "";
        private byte[] thumbnailBytes = null;
        private int thumbnailResId = -1;
        private String features = "";
        private boolean preloaded = true;
        private String stickerType = "";

        FilterInfoImpl(Context context, String packageName, String name, int type, String identifier) {
            super(context, packageName, name, type);
            this.identifier = identifier;
        }

        FilterInfoImpl(Context context, String packageName, String name, int type, int thumbnailResId, String features, boolean preloaded, String stickerType) {
            super(context, packageName, name, type);
            this.thumbnailResId = thumbnailResId;
            this.features = features;
            this.preloaded = preloaded;
            this.stickerType = stickerType;
        }

        FilterInfoImpl(Context context, String packageName, String name, int type, byte[] thumbnailBytes, String features, boolean preloaded, String stickerType) {
            super(context, packageName, name, type);
            this.thumbnailBytes = thumbnailBytes;
            this.features = features;
            this.preloaded = preloaded;
            this.stickerType = stickerType;
        }

        public String getFilterIdentifier() {
            return this.identifier;
        }

        /**
         * Feature checks are plain substring tests on the provider's scene type. A features value
         * of "3D_sound" makes both is3DARSticker and isSoundFaceARSticker true, and an empty value
         * makes every check false.
         */
        public boolean isSoundFaceARSticker() {
            return this.features.contains("sound");
        }

        public boolean is3DARSticker() {
            return this.features.contains("3D");
        }

        public boolean isAvatarSticker() {
            return this.features.contains("avatar");
        }

        public boolean isHeadOnlyTrackingSupported() {
            return this.features.contains("head_only_tracking_mode");
        }

        public boolean isPreloaded() {
            return this.preloaded;
        }

        public String getStickerType() {
            return this.stickerType;
        }

        /**
         * A resource id other than -1 takes precedence over thumbnail bytes and is decoded from
         * the sticker package's resources. An entry without a context or with neither thumbnail
         * returns null, and so does any decoding failure.
         */
        @Override
        public Bitmap getThumbnailImage() {
            if (this.mContext != null) {
                if (this.thumbnailResId != -1) {
                    try {
                        Resources resources = this.mContext.getPackageManager().getResourcesForApplication(this.getPackageName());
                        return BitmapFactory.decodeResource(resources, this.thumbnailResId);
                    } catch (PackageManager.NameNotFoundException e) {
                        SDKUtil.Log.e(logTag, "Failed to obtain resources for " + this.getPackageName());
                        return null;
                    } catch (Exception e) {
                        SDKUtil.Log.e(logTag, "Unknown exception while obtaining resources for " + this.getPackageName());
                        return null;
                    }
                }
                else if (this.thumbnailBytes != null) {
                    try {
                        return BitmapFactory.decodeByteArray(this.thumbnailBytes, 0, this.thumbnailBytes.length);
                    } catch (Exception e) {
                        SDKUtil.Log.e(logTag, "Unknown exception while obtaining resources for " + this.getPackageName());
                        return null;
                    }
                }
            }
            return null;
        }

        /**
         * Hashes a subset of the fields equals compares, leaving out the package name, so equal
         * entries hash alike; at the preloaded step, a preloaded entry adds 1231 and any other
         * entry 1237.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((identifier == null) ? 0 : identifier.hashCode());
            result = prime * result + (preloaded ? 1231 : 1237);
            result = prime * result + ((features == null) ? 0 : features.hashCode());
            result = prime * result + ((stickerType != null) ? stickerType.hashCode() : 0);
            result = prime * result + Arrays.hashCode(thumbnailBytes);
            result = prime * result + thumbnailResId;
            return result;
        }

        /**
         * Equality ignores name and type and compares only package name, identifier, preloaded
         * flag, features, sticker type and thumbnail. The indexOf de-duplication in every loader
         * relies on this, so two entries that differ only by name count as duplicates.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (!(obj instanceof FilterInfoImpl))
                return false;
            FilterInfoImpl other = (FilterInfoImpl) obj;
            if (getPackageName() == null) {
                if (other.getPackageName() != null)
                    return false;
            } else if (!getPackageName().equals(other.getPackageName()))
                return false;
            if (identifier == null) {
                if (other.identifier != null)
                    return false;
            } else if (!identifier.equals(other.identifier))
                return false;
            if (preloaded != other.preloaded)
                return false;
            if (features == null) {
                if (other.features != null)
                    return false;
            } else if (!features.equals(other.features))
                return false;
            if (stickerType == null) {
                if (other.stickerType != null)
                    return false;
            } else if (!stickerType.equals(other.stickerType))
                return false;           
            if (!Arrays.equals(thumbnailBytes, other.thumbnailBytes))
                return false;
            if (thumbnailResId != other.thumbnailResId)
                return false;
            return true;
        }        
    }

    /**
     * Filter bound to the manager's shared filter context. The constructor assigns the context and
     * the manager, then sets up the parameters that the filter's info calls for.
     */
    public static class FilterImpl extends SCameraFilter implements Cloneable {
        /** The manager that built this filter and deinitializes its context when finalized. */
        private final SCameraFilterManager mManager;

        FilterImpl(CameraFilterContext context, FilterInfoImpl filterInfo, SCameraFilterManager manager) {
            super(filterInfo);
            mFilterContext = context;
            mManager = manager;
            setupParameters(filterInfo);
        }

        /**
         * Named parameter specs apply only to the filter provider's own package: Beauty takes
         * intensity 0 to 4, Brightness through Tint Control take intensity -100 to 100, and
         * Highlights and Shadows take two such parameters. Sound stickers and head-only-tracking
         * emoji filters add a 0 to 1 switch. Every parameter defaults to 0.
         */
        private void setupParameters(FilterInfoImpl filterInfoImpl) {

            if(filterInfoImpl.getPackageName().equals(PACKAGE_FILTER_PROVIDER)) {
                if(filterInfoImpl.getName().equals("Beauty")) {
                    mFilterParameterInfoList.add(new FilterParameterInfo("intensity", new Range<>(0, 4), 0));
                } else if(filterInfoImpl.getName().equals("Brightness")) {
                    mFilterParameterInfoList.add(new FilterParameterInfo("intensity", new Range<>(-100, 100), 0));
                } else if(filterInfoImpl.getName().equals("Contrast")) {
                    mFilterParameterInfoList.add(new FilterParameterInfo("intensity", new Range<>(-100, 100), 0));
                } else if(filterInfoImpl.getName().equals("Saturate")) {
                    mFilterParameterInfoList.add(new FilterParameterInfo("intensity", new Range<>(-100, 100), 0));
                } else if(filterInfoImpl.getName().equals("Temperature")) {
                    mFilterParameterInfoList.add(new FilterParameterInfo("intensity", new Range<>(-100, 100), 0));
                } else if(filterInfoImpl.getName().equals("Tint Control")) {
                    mFilterParameterInfoList.add(new FilterParameterInfo("intensity", new Range<>(-100, 100), 0));
                } else if(filterInfoImpl.getName().equals("Highlights and Shadows")) {
                    mFilterParameterInfoList.add(new FilterParameterInfo("highlight", new Range<>(-100, 100), 0));
                    mFilterParameterInfoList.add(new FilterParameterInfo("shadow", new Range<>(-100, 100), 0));
                }
            }
            if (filterInfoImpl.getType() == SCameraFilterInfo.FILTER_TYPE_FACE_AR
                    && filterInfoImpl.isSoundFaceARSticker()) {
                mFilterParameterInfoList.add(new FilterParameterInfo("sound", new Range<>(0, 1), 0));
            }

            if (filterInfoImpl.getType() == SCameraFilterInfo.FILTER_TYPE_AR_EMOJI
                    && filterInfoImpl.isHeadOnlyTrackingSupported()) {
                mFilterParameterInfoList.add(new FilterParameterInfo("tracking_mode", new Range<>(0, 1), 0));
            }

            // Applying each default right away means a new filter starts with every declared
            // parameter already set; a filter with none, such as "No Effect", sets nothing.
            if(mFilterParameterInfoList.size() > 0) {
                for(FilterParameterInfo paramInfo : mFilterParameterInfoList) {
                    setParameter(paramInfo.mParameterName, paramInfo.mParameterDefault);
                }
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        public FilterImpl clone() {
            try {
                FilterImpl filterImpl = (FilterImpl)super.clone();
                mFilterParameterMap = (Hashtable) filterImpl.mFilterParameterMap.clone();
                mFilterParameterInfoList = (ArrayList) filterImpl.mFilterParameterInfoList.clone();
                return filterImpl;
            } catch (CloneNotSupportedException e) {
                throw new AssertionError();
            }
        }
    }

    /**
     * Filter type buildFilter returns for face AR and AR emoji entries. It keeps FilterImpl's
     * parameter setup, but each of the three processImage overloads throws
     * UnsupportedOperationException, so these filters cannot process bitmaps, files or images.
     */
    public static class SnapCaptureFilterImpl extends FilterImpl {
        SnapCaptureFilterImpl(CameraFilterContext context, FilterInfoImpl filterInfo, SCameraFilterManager manager) {
            super(context, filterInfo, manager);
        }

        @Override
        public synchronized Bitmap processImage(Bitmap bitmap) {
            throw new UnsupportedOperationException("processImage is not compatible with the FILTER_TYPE_FACE_AR/FILTER_TYPE_AR_EMOJI type filter");
        }

        @Override
        public synchronized void processImage(String inputFile, String outputFile) {
            throw new UnsupportedOperationException("processImage is not compatible with the FILTER_TYPE_FACE_AR/FILTER_TYPE_AR_EMOJI type filter");
        }

        @Override
        public synchronized Image processImage(Image image) {
            throw new UnsupportedOperationException("processImage is not compatible with the FILTER_TYPE_FACE_AR/FILTER_TYPE_AR_EMOJI type filter");
        }
    }

    /**
     * Reads the internal filter list from a fixed system XML file into a string, then adds each
     * effect-type filter element not already in filterList. A missing, unreadable or empty file
     * leaves the list unchanged.
     */
    private void loadInternalFilters(ArrayList<SCameraFilterInfo> filterList) throws XmlPullParserException, IOException {
        String xmlStr = "";
        String filePath = "/system/cameradata/preloadfilters/internal_filter.xml";

        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), "UTF-8"));
	        String line;
	        if (br != null) {
	            StringBuilder sb = new StringBuilder();
	            while ((line = br.readLine()) != null) {
	                sb.append(line);
	                sb.append("\n");
	            }
	            br.close();
	            xmlStr = sb.toString();
	        }
	    } catch (IOException e) {
            if (br != null) {
                br.close();
            }
            e.printStackTrace();
        }
        
        // Each line read is followed by a newline, so any file with at least one line gives a
        // non-empty string; only a failed read or an empty file returns here.
        if(xmlStr.equals("")) {
	        return;
	    }

        // The root must be internal_filter, or require throws, which loadFilterEffectList only
        // logs. The loop then visits only the root's direct children and stops at the root's end
        // tag, because skipElement and parseFilter each consume a whole child.
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(xmlStr));
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, "internal_filter");

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();

            if (name.equals("filter")) {
                FilterInfoImpl filterInfo = this.parseFilter(parser);
                // Only filters whose type text was "SINGLE" survive, since toFilterTypeCode maps
                // everything else to FILTER_TYPE_NONE; comparing the two decimal strings is the
                // same as comparing the ints.
                if (filterInfo != null && String.valueOf(SCameraFilterInfo.FILTER_TYPE_EFFECT).equals(String.valueOf(filterInfo.getType()))) {
                    if (filterList.indexOf(filterInfo) == -1) {
                        filterList.add(filterInfo);
                    }
                }
            } else {
                this.skipElement(parser);
            }
        }
    }

    /**
     * Reads one filter element's package, name, type and identifier children in any order and
     * skips other children; a repeated child overwrites the earlier value, and the parser ends on
     * the filter's end tag.
     */
    private FilterInfoImpl parseFilter(XmlPullParser parser) throws XmlPullParserException, IOException {
        String identifier = null;
        String name = null;
        String type = null;
        String packageName = null;

        parser.require(XmlPullParser.START_TAG, null, "filter");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String tag = parser.getName();
            if (tag.equals("package")) {
                packageName = readTextElement(parser, "package");
            } else if (tag.equals("name")) {
                name = readTextElement(parser, "name");
            } else if (tag.equals("type")) {
                type = readTextElement(parser, "type");
            } else if (tag.equals("identifier")) {
                identifier = readTextElement(parser, "identifier");
            } else {
                this.skipElement(parser);
            }
        }

        // the name must be non-null, and the beauty filter is added only
        // when the core base library is loaded.
        if (name == null || (!NativeProcessor.checkCoreBaseLoaded() && name.equals("Beauty"))) {
            return null;
        }

        return new FilterInfoImpl(mContext, packageName, name, Integer.parseInt(toFilterTypeCode(type)),
                "internal://" + identifier);
    }

    /**
     * Returns the text between the element's tags, for example "x" for <name>x</name>, or an empty
     * string when the element has no text, as in <name/>. The parser ends on the element's end
     * tag, and require throws if the element holds a child element.
     */
    private String readTextElement(XmlPullParser parser, String elementName) throws XmlPullParserException, IOException {
        String text = "";
        parser.require(XmlPullParser.START_TAG, null, elementName);
        if (parser.next() == XmlPullParser.TEXT) {
            text = parser.getText();
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, null, elementName);
        return text;
    }

    /**
     * Consumes the current element and everything inside it by counting nesting. For <a><b/></a>,
     * the depth starts at 1, goes to 2 at <b> and back to 1 at its end, then reaches 0 at </a>.
     * The loop stops there with the parser on that end tag, ready for the caller's next().
     */
    private void skipElement(XmlPullParser parser) throws XmlPullParserException, IOException {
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
            }
        }
    }
}
