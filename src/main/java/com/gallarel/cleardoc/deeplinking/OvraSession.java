/*
 * Holds one session object as Gson reads it from the "ovra_session" key of a Data record, with
 * each field bound to a JSON key by @SerializedName. Its "site_user" key is read into a nested
 * SiteUser in the same parse. The class only stores values through getters and setters, with no
 * checks and no derived state.
 */
package com.gallarel.cleardoc.deeplinking;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class OvraSession
{

@SerializedName("ovra_sessions_id")
@Expose
private Integer ovraSessionsId;
@SerializedName("account_id")
@Expose
private Integer accountId;
@SerializedName("session_id")
@Expose
private Integer sessionId;
@SerializedName("status")
@Expose
private Integer status;
@SerializedName("user_id")
@Expose
private Integer userId;
@SerializedName("session_category_id")
@Expose
private Integer sessionCategoryId;
@SerializedName("estd_startDate")
@Expose
private String estdStartDate;
@SerializedName("session_objective")
@Expose
private Object sessionObjective;
@SerializedName("session_name")
@Expose
private String sessionName;
@SerializedName("appUser_name")
@Expose
private String appUserName;
@SerializedName("appUser_email")
@Expose
private String appUserEmail;
@SerializedName("appUser_phone")
@Expose
private String appUserPhone;
@SerializedName("session_otp")
@Expose
private String sessionOtp;
@SerializedName("start_time")
@Expose
private String startTime;
@SerializedName("end_time")
@Expose
private Object endTime;
@SerializedName("created_at")
@Expose
private String createdAt;
@SerializedName("session_lastUpdated_user")
@Expose
private Integer sessionLastUpdatedUser;
@SerializedName("session_updatedAt")
@Expose
private Object sessionUpdatedAt;
@SerializedName("session_isDeleted")
@Expose
private Integer sessionIsDeleted;
@SerializedName("is_demo_session")
@Expose
private Integer isDemoSession;
@SerializedName("site_user")
@Expose
private SiteUser siteUser;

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

public Integer getUserId() {
return userId;
}

public void setUserId(Integer userId) {
this.userId = userId;
}

public Integer getSessionCategoryId() {
return sessionCategoryId;
}

public void setSessionCategoryId(Integer sessionCategoryId) {
this.sessionCategoryId = sessionCategoryId;
}

public String getEstdStartDate() {
return estdStartDate;
}

public void setEstdStartDate(String estdStartDate) {
this.estdStartDate = estdStartDate;
}

public Object getSessionObjective() {
return sessionObjective;
}

public void setSessionObjective(Object sessionObjective) {
this.sessionObjective = sessionObjective;
}

public String getSessionName() {
return sessionName;
}

public void setSessionName(String sessionName) {
this.sessionName = sessionName;
}

public String getAppUserName() {
return appUserName;
}

public void setAppUserName(String appUserName) {
this.appUserName = appUserName;
}

public String getAppUserEmail() {
return appUserEmail;
}

public void setAppUserEmail(String appUserEmail) {
this.appUserEmail = appUserEmail;
}

public String getAppUserPhone() {
return appUserPhone;
}

public void setAppUserPhone(String appUserPhone) {
this.appUserPhone = appUserPhone;
}

public String getSessionOtp() {
return sessionOtp;
}

public void setSessionOtp(String sessionOtp) {
this.sessionOtp = sessionOtp;
}

public String getStartTime() {
return startTime;
}

public void setStartTime(String startTime) {
this.startTime = startTime;
}

public Object getEndTime() {
return endTime;
}

public void setEndTime(Object endTime) {
this.endTime = endTime;
}

public String getCreatedAt() {
return createdAt;
}

public void setCreatedAt(String createdAt) {
this.createdAt = createdAt;
}

public Integer getSessionLastUpdatedUser() {
return sessionLastUpdatedUser;
}

public void setSessionLastUpdatedUser(Integer sessionLastUpdatedUser) {
this.sessionLastUpdatedUser = sessionLastUpdatedUser;
}

public Object getSessionUpdatedAt() {
return sessionUpdatedAt;
}

public void setSessionUpdatedAt(Object sessionUpdatedAt) {
this.sessionUpdatedAt = sessionUpdatedAt;
}

public Integer getSessionIsDeleted() {
return sessionIsDeleted;
}

public void setSessionIsDeleted(Integer sessionIsDeleted) {
this.sessionIsDeleted = sessionIsDeleted;
}

public Integer getIsDemoSession() {
return isDemoSession;
}

public void setIsDemoSession(Integer isDemoSession) {
this.isDemoSession = isDemoSession;
}

public SiteUser getSiteUser() {
return siteUser;
}

public void setSiteUser(SiteUser siteUser) {
this.siteUser = siteUser;
}
}
