/*
 * Plain data holder that Gson fills from a login or session JSON object, binding each field to the
 * snake_case key named in its @SerializedName annotation. @Expose marks every field, so the class
 * still binds fully when Gson is built to skip unexposed fields. The getters and setters read and
 * write the fields directly, with no checks or conversions. Numeric fields use boxed Integer, so a
 * key missing from the JSON leaves the field null rather than 0, and callers must null-check
 * before unboxing.
 */
package com.gallarel.cleardoc.Model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LoginDetails {

    /**
     * Gson sets fields by reflection, so the JSON key in the annotation, not the Java name, must
     * match the server's key exactly. Renaming the field is harmless, but editing the annotation
     * string stops that value from binding.
     */
    @SerializedName("login_id")
    @Expose
    private Integer loginId;
    @SerializedName("account_id")
    @Expose
    private Integer accountId;
    @SerializedName("session_id")
    @Expose
    private Integer sessionId;
    @SerializedName("status")
    @Expose
    private Integer status;
    @SerializedName("created_at")
    @Expose
    private String createdAt;
    @SerializedName("session_name")
    @Expose
    private String sessionName;
    /**
     * The key is lowercase with no separators, unlike the snake_case keys around it, and the field
     * name copies it.
     */
    @SerializedName("videorecordcount")
    @Expose
    private Integer videorecordcount;
    @SerializedName("videouploadcount")
    @Expose
    private Integer videouploadcount;
    @SerializedName("ovra_sessions_id")
    @Expose
    private Integer ovraSessionsId;
    @SerializedName("invited_by")
    @Expose
    private String invitedBy;

    /**
     * This count is an Integer while totalOnlineUser below is a String, so the two counts need
     * different handling before any arithmetic.
     */
    @SerializedName("total_web_users")
    @Expose
    private Integer totalWebUsers;

    @SerializedName("app_user_name")
    @Expose
    private String appUserName;

    @SerializedName("app_user_phone")
    @Expose
    private String appUserPhone;

    @SerializedName("app_auto_join")
    @Expose
    private Integer appAutoJoin;

    @SerializedName("identity")
    @Expose
    private String identity;

    /**
     * This is kept as a String, so a numeric JSON value is read as its text; callers must parse it
     * to compare or add.
     */
    @SerializedName("total_online_user")
    @Expose
    private String totalOnlineUser;


    /**
     * Accessors return the stored reference as is; a null here means the key was absent or set to
     * null.
     */
    public Integer getOvraSessionsId() {
        return ovraSessionsId;
    }

    public void setOvraSessionsId(Integer ovraSessionsId) {
        this.ovraSessionsId = ovraSessionsId;
    }

    public Integer getAccountId() {
        return accountId;
    }

    public void setAccountId(Integer accountId) {
        this.accountId = accountId;
    }

    public Integer getSessionId() {
        return sessionId;
    }

    public void setSessionId(Integer sessionId) {
        this.sessionId = sessionId;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getSessionName() {
        return sessionName;
    }

    public void setSessionName(String sessionName) {
        this.sessionName = sessionName;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public Integer getLoginId() {
        return loginId;
    }
    public void setLoginId(Integer loginId) {
        this.loginId = loginId;
    }

    public Integer getVideorecordcount() {
        return videorecordcount;
    }

    public void setVideorecordcount(Integer videorecordcount) {
        this.videorecordcount = videorecordcount;
    }
    public Integer getVideouploadcount() {
        return videouploadcount;
    }

    public void setVideouploadcount(Integer videouploadcount) {
        this.videouploadcount = videouploadcount;
    }

    public String getInvitedBy() {
        return invitedBy;
    }

    public void setInvitedBy(String invitedBy) {
        this.invitedBy = invitedBy;
    }

    public Integer getTotalWebUsers() {
        return totalWebUsers;
    }

    public void setTotalWebUsers(Integer totalWebUsers) {
        this.totalWebUsers = totalWebUsers;
    }

    public String getAppUserName() {
        return appUserName;
    }

    public void setAppUserName(String appUserName) {
        this.appUserName = appUserName;
    }

    public String getAppUserPhone() {
        return appUserPhone;
    }

    public void setAppUserPhone(String appUserPhone) {
        this.appUserPhone = appUserPhone;
    }

    public Integer getAppAutoJoin() {
        return appAutoJoin;
    }

    public void setAppAutoJoin(Integer appAutoJoin) {
        this.appAutoJoin = appAutoJoin;
    }

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public String getTotalOnlineUser() {
        return totalOnlineUser;
    }

    public void setTotalOnlineUser(String totalOnlineUser) {
        this.totalOnlineUser = totalOnlineUser;
    }


}
