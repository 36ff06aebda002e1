/*
 * Client-side list model for one session row, filled by hand through setters rather than by Gson.
 * Besides the session's display data, it carries UI state: type selects between a normal item row
 * and a progress row, and isSliderOpen records whether the row's slider is expanded. Counts are
 * stored as Strings, and videoUploadCountToShow parses two of them to build an "uploaded/total"
 * label.
 */
package com.gallarel.cleardoc.Model;

public class Session {
    private String sessionName;
    private String sessionID;
    private String participantCount;
    private String videoCount;
    private String totalVideoCount;
    private int roomStatus;
    private String invitedBy;
    private int isCurrent;
    private String createAt;
    /**
     * Defaults to an empty string rather than null, so status can be compared or shown before it
     * is set.
     */
    private String status="";
    private long videoUploadProgress;
    /**
     * View-type codes for a list adapter; VIEW_PROGRESS (0) marks a loading placeholder row and
     * VIEW_ITEM (99) a real session row.
     */
    public static final int VIEW_PROGRESS=0;
    public static final  int VIEW_ITEM=99;

    /**
     * New instances are item rows unless setType switches them to VIEW_PROGRESS.
     */
    private int type=VIEW_ITEM;


    public String getSessionName() {
        return sessionName;
    }



    public void setSessionName(String sessionName) {
        this.sessionName = sessionName;
    }

    public String getSessionID() {
        return sessionID;
    }

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    public String getParticipantCount() {
        return participantCount;
    }

    public void setParticipantCount(String participantCount) {
        this.participantCount = participantCount;
    }

    public String getVideoCount() {
        return videoCount;
    }

    public void setVideoCount(String videoCount) {
        this.videoCount = videoCount;
    }

    public String getTotalVideoCount() {
        return totalVideoCount;
    }

    public void setTotalVideoCount(String totalVideoCount) {
        this.totalVideoCount = totalVideoCount;
    }

    public int getRoomStatus() {
        return roomStatus;
    }

    public void setRoomStatus(int roomStatus) {
        this.roomStatus = roomStatus;
    }

    public String getInvitedBy() {
        return invitedBy;
    }

    public void setInvitedBy(String invitedBy) {
        this.invitedBy = invitedBy;
    }

    public int getIsCurrent() {
        return isCurrent;
    }

    public void setIsCurrent(int isCurrent) {
        this.isCurrent = isCurrent;
    }

    public String getCreateAt() {
        return createAt;
    }

    public void setCreateAt(String createAt) {
        this.createAt = createAt;
    }

    public long getVideoUploadProgress() {
        return videoUploadProgress;
    }

    public void setVideoUploadProgress(long videoUploadProgress) {
        this.videoUploadProgress = videoUploadProgress;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
    /**
     * Computes uploaded = total minus pending. For example, videoCount "3" and totalVideoCount
     * "10" give 10 - 3 = 7, returned as "7/10". Both counts must hold integer text, since
     * Integer.parseInt throws NumberFormatException on null, empty or non-numeric input.
     */
    public String videoUploadCountToShow(){
        int mPendingUploadCount=Integer.parseInt(getVideoCount());
        int mToalUploadCount=Integer.parseInt(getTotalVideoCount());
        return mToalUploadCount-mPendingUploadCount+"/"+mToalUploadCount;
    }

   /**
    * Per-row UI flag kept on the model so the expanded state survives view recycling in a list.
    */
   private boolean isSliderOpen;

    public boolean isSliderOpen() {
        return isSliderOpen;
    }

    public void setSliderOpen(boolean sliderOpen) {
        isSliderOpen = sliderOpen;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Static accessors return the same constants as the fields above.
     */
    public static int getViewProgress() {
        return VIEW_PROGRESS;
    }

    public static int getViewItem() {
        return VIEW_ITEM;
    }
}
