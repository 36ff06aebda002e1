/*
 * Holds a camera filter's integer parameters and sends images through a filter context with those
 * parameters. Subclasses fill mFilterParameterInfoList with each allowed parameter's name, range
 * and default, and assign mFilterContext. setParameter checks a value against that list before
 * storing it in mFilterParameterMap. Each processImage call turns the stored values into a
 * "key=value,..." string, passes it with the filter info to the context, and then runs the image
 * through.
 */
package com.samsung.android.sdk.camera.filter;

import android.graphics.Bitmap;
import android.media.Image;
import android.util.Range;

import com.samsung.android.sdk.camera.impl.filter.CameraFilterContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class SCameraFilter {

    /**
     * Describes one allowed parameter. Only an Integer whose value falls inside mParameterRange is
     * accepted by setParameter.
     */
    public static class FilterParameterInfo {
        public final String mParameterName;
        public final Range<Integer> mParameterRange; // Currently, value type of the filter parameter is integer
        public final Integer mParameterDefault; // Currently, value type of the filter parameter is integer

        public FilterParameterInfo(String parameterName, Range<Integer> range, Integer paramterDefault) {
            mParameterName = parameterName;
            mParameterRange = range;
            mParameterDefault = paramterDefault;
        }

    }

    private SCameraFilterInfo info = null;
    /**
     * Holds only values that passed setParameter's checks. A declared name has no entry here until
     * it is set.
     */
    protected Hashtable<String, Number> mFilterParameterMap = new Hashtable<String, Number>();
    protected ArrayList<FilterParameterInfo> mFilterParameterInfoList = new ArrayList<FilterParameterInfo>();

    protected CameraFilterContext mFilterContext = null;

    protected SCameraFilter(SCameraFilterInfo scameraFilterInfo) {
        info = scameraFilterInfo;
    }

    public SCameraFilterInfo getInfo() {
        return info;
    }

    /**
     * Accepts only Integer values for a declared name. For a range of [0,100], 50 is stored, 150
     * throws "invalid range" and a Long 50 throws "invalid data type". If two entries share a
     * name, only the first is checked.
     */
    public void setParameter(String key, Number value) {
        boolean keyExist = false;

        if (key == null) {
            throw new NullPointerException("key must not be null");
        }

        if (value == null) {
            throw new NullPointerException("value must not be null");
        }

        if (value instanceof Integer) {
            if (mFilterParameterInfoList.size() > 0) {
                for (FilterParameterInfo filterParameterInfo : mFilterParameterInfoList) {
                    if (filterParameterInfo.mParameterName.equals(key)) {
                        if (filterParameterInfo.mParameterRange.contains(value.intValue())) {
                            this.mFilterParameterMap.put(key, value);
                            keyExist = true;
                            break;
                        } else {
                            throw new IllegalArgumentException("invalid range of value ");
                        }
                    }
                }
            }
            // Also reached when the list is empty, so a filter with no declared parameters rejects
            // every key.
            if (!keyExist) {
                throw new IllegalArgumentException("invalid key");
            }
        } else {
            throw new IllegalArgumentException("invalid data type of value ");
        }
    }

    public List<String> getAvailableParameters() {
        List<String> keyList = new ArrayList();
        for(FilterParameterInfo paramInfo : mFilterParameterInfoList){
            keyList.add(paramInfo.mParameterName);
        }

        // The list is rebuilt on each call, so later changes to the parameter list do not show in
        // a list already returned.
        return Collections.unmodifiableList(keyList);
    }

    /**
     * Returns null for a declared name that has never been set, because Hashtable.get returns null
     * for a missing key. An undeclared name throws instead.
     */
    public Number getParameter(String key) {
        if (key == null) {
            throw new NullPointerException("key must not be null");
        }
        if (mFilterParameterInfoList.size() > 0) {
            for (FilterParameterInfo filterParameterInfo : mFilterParameterInfoList) {
                if (filterParameterInfo.mParameterName.equals(key)) {
                    return mFilterParameterMap.get(key);
                }
            }
        }
        throw new IllegalArgumentException("invalid key");
    }

    /**
     * Joins the entries with commas in the Hashtable's iteration order, which is unspecified. For
     * example, {a=1, b=2} may become "a=1,b=2" or "b=2,a=1". It returns null rather than "" when
     * nothing has been set.
     */
    public String getParameters() {
        if (mFilterParameterMap.size() > 0) {
            StringBuilder sbBuilder = new StringBuilder();
            Iterator<Map.Entry<String, Number>> it = mFilterParameterMap.entrySet().iterator();
            boolean hasNext = it.hasNext();
            while (hasNext) {
                Map.Entry<String, Number> entry = it.next();
                sbBuilder.append(entry.getKey()).append("=").append(entry.getValue().toString());
                hasNext = it.hasNext();
                // The comma is added only when another entry follows, so the string never ends
                // with one.
                if (hasNext) {
                    sbBuilder.append(",");
                }
            }
            return sbBuilder.toString();
        } else {
            return null;
        }
    }

    /**
     * Synchronized so that another thread cannot change the shared context's filter between
     * setFilter and processImage. Returns null when no context has been assigned.
     */
    public synchronized Bitmap processImage(Bitmap sourceImage) {
        if (mFilterContext != null) {
            mFilterContext.setFilter(info, getParameters());
            return mFilterContext.processImage(sourceImage);
        }
        return null;
    }

    /**
     * Does nothing when no context has been assigned, so the output file is not written.
     */
    public synchronized void processImage(String inputFile, String outputFile) {
        if (mFilterContext != null) {
            mFilterContext.setFilter(info, getParameters());
            mFilterContext.processImage(inputFile, outputFile);
        }
    }

    public synchronized Image processImage(Image sourceImage) {
        if (mFilterContext != null) {
            mFilterContext.setFilter(info, getParameters());
            return mFilterContext.processImage(sourceImage);
        }
        return null;
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // Empties both collections before the superclass finalizer runs, and the finally block
            // calls super.finalize even if clearing throws.
            mFilterParameterMap.clear();
            mFilterParameterInfoList.clear();
        } finally {
            super.finalize();
        }
    }
}
