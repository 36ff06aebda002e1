/*
 * Base type whose getType value selects the adapter's row layout.
 */
package com.gallarel.cleardoc.videolist;

public abstract class VideoListItem {
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_ITEM = 1;

    public abstract int getType();
}
