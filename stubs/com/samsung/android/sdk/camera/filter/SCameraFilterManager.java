// Stands in for the vendor camera SDK's SCameraFilterManager: lists filters and builds them.
package com.samsung.android.sdk.camera.filter;

import android.content.Context;

import java.util.List;

public abstract class SCameraFilterManager {
    protected final Context mContext;

    protected SCameraFilterManager(Context context) {
        mContext = context;
    }

    public abstract List<SCameraFilterInfo> getAvailableFilters();

    public abstract List<SCameraFilterInfo> getAvailableFilters(String packageName);

    public abstract List<SCameraFilterInfo> getAvailableFilters(int type);

    public abstract List<SCameraFilterInfo> getAvailableFilters(String packageName, int type);

    public abstract SCameraFilter createFilter(SCameraFilterInfo filterInfo);

    public abstract SCameraFilter createFilter(String packageName, String filterName);
}
