/*
 * Plain holder for one recorded video's metadata, all stored as Strings and filled either through
 * the ten-argument constructor or through the setters. The upload percentage is tracked apart from
 * that data and starts at "0". Identity is defined only by the session id and the video id
 * together, so equals and hashCode treat two objects with those same ids as one video even if
 * their names, paths or statuses differ.
 */
package com.gallarel.cleardoc.Model;

import java.util.Objects;

public class Video {
    private String datetime;
    private String employeeid;
    private String filename;
    private String sessionid;
    private String status;
    private String videoid;
    private String videolength;
    private String videoname;
    private String videosize;
    private String videopath;
    /**
     * Starts at "0" so a new video reads as not yet uploaded; neither constructor sets it.
     */
    private String uploadPercentage="0";

    /**
     * No-argument constructor leaves every field null except uploadPercentage.
     */
    public Video() {
    }

    /**
     * Copies each argument as given, with no validation; uploadPercentage keeps its "0" default.
     */
    public Video(String datetime, String employeeid, String filename, String sessionid, String status, String videoid, String videolength, String videoname, String videosize, String videopath) {
        this.datetime = datetime;
        this.employeeid = employeeid;
        this.filename = filename;
        this.sessionid = sessionid;
        this.status = status;
        this.videoid = videoid;
        this.videolength = videolength;
        this.videoname = videoname;
        this.videosize = videosize;
        this.videopath = videopath;
    }


    public String getDatetime() {
        return datetime;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }



    public String getEmployeeid() {
        return employeeid;
    }

    public void setEmployeeid(String employeeid) {
        this.employeeid = employeeid;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getSessionid() {
        return sessionid;
    }

    public void setSessionid(String sessionid) {
        this.sessionid = sessionid;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getVideoid() {
        return videoid;
    }

    public void setVideoid(String videoid) {
        this.videoid = videoid;
    }

    public String getVideolength() {
        return videolength;
    }

    public void setVideolength(String videolength) {
        this.videolength = videolength;
    }

    public String getVideoname() {
        return videoname;
    }

    public void setVideoname(String videoname) {
        this.videoname = videoname;
    }

    public String getVideosize() {
        return videosize;
    }

    public void setVideosize(String videosize) {
        this.videosize = videosize;
    }

    public String getVideopath() {
        return videopath;
    }

    public void setVideopath(String videopath) {
        this.videopath = videopath;
    }


    public String getUploadPercentage() {
        return uploadPercentage;
    }

    public void setUploadPercentage(String uploadPercentage) {
        this.uploadPercentage = uploadPercentage;
    }

    /**
     * Compares only sessionid and videoid. For example, two Videos with sessionid "5" and videoid
     * "12" but different status are equal, so a HashSet keeps just one and List.indexOf finds
     * either. The getClass check makes a subclass instance unequal to a Video, and Objects.equals
     * treats two null ids as matching.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Video video = (Video) o;
        return Objects.equals(sessionid, video.sessionid) &&
                Objects.equals(videoid, video.videoid);
    }

    /**
     * Hashes the same two fields equals compares, so equal videos always share a hash code as
     * hash-based collections require.
     */
    @Override
    public int hashCode() {
        return Objects.hash(sessionid, videoid);
    }
}
