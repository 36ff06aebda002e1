package com.gallarel.cleardoc.videolist;

import com.gallarel.cleardoc.Model.Video;

/**
 * Row for one video in the video list.
 */
public class VideoItems extends VideoListItem {

    private Video video;

    public VideoItems(Video video) {
        this.video = video;
    }

    public Video getVideo() {
        return video;
    }

    @Override
    public int getType() {
        return TYPE_ITEM;
    }
}
