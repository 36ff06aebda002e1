package com.gallarel.cleardoc.videolist;

/**
 * Header row that opens each session's group in the video list.
 */
public class HeaderItem extends VideoListItem {

    private String sessionId;

    public HeaderItem(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    @Override
    public int getType() {
        return TYPE_HEADER;
    }
}
