/*
 * Identifies one camera filter by its package name, name and type, and leaves creating the
 * thumbnail to subclasses. equals and hashCode use only those three fields and ignore mContext.
 * Two instances that match on all three are treated as the same filter, even when they are
 * different subclasses.
 */
package com.samsung.android.sdk.camera.filter;

import android.content.Context;
import android.graphics.Bitmap;

public abstract class SCameraFilterInfo {

    /**
     * Values returned by getType. The constructor does not check that a type is one of these.
     */
    public static final int FILTER_TYPE_NONE = 0;
    public static final int FILTER_TYPE_EFFECT = 1;
    public static final int FILTER_TYPE_FACE_AR = 2;
    public static final int FILTER_TYPE_AR_EMOJI = 3;

    protected Context mContext;
    private String packageName = "";
    private String name = "";
    private int type = FILTER_TYPE_NONE;

    /**
     * Nothing is checked here, so packageName and name may be null. equals and hashCode handle
     * null values.
     */
    protected SCameraFilterInfo(Context context, String packageName, String name, int type) {
        mContext = context;
        this.packageName = packageName;
        this.name = name;
        this.type = type;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public abstract Bitmap getThumbnailImage();

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null string adds 0, so a null name and an empty name can produce the same hash while
        // equals still tells them apart.
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + type;
        result = prime * result + ((packageName == null) ? 0 : packageName.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Uses instanceof rather than getClass, so instances of different subclasses can be equal.
        if (!(obj instanceof SCameraFilterInfo))
            return false;
        SCameraFilterInfo other = (SCameraFilterInfo) obj;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        if (type != other.type)
            return false;
        if (packageName == null) {
            if (other.packageName != null)
                return false;
        } else if (!packageName.equals(other.packageName))
            return false;
        return true;
    }
}
