/*
 * Holds one JSON record for Gson to read or write, with each private field bound to a snake_case
 * key by @SerializedName and reached through plain getters and setters. The nested "ovra_session"
 * object is read into an OvraSession in the same pass, so one parse fills both classes. No method
 * checks or changes values, and there is no state beyond the fields.
 */
package com.gallarel.cleardoc.deeplinking;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Data
{

@SerializedName("ovra_sessionUser_mapping_id")
@Expose
private Integer ovraSessionUserMappingId;
@SerializedName("ovra_sessions_id")
@Expose
private Integer ovraSessionsId;
@SerializedName("account_users_id")
@Expose
private Object accountUsersId;
@SerializedName("sum_role")
@Expose
private String sumRole;
@SerializedName("sum_nature")
@Expose
private String sumNature;
@SerializedName("camera_control_access")
@Expose
private Integer cameraControlAccess;
@SerializedName("sum_addedBy_user")
@Expose
private Integer sumAddedByUser;
@SerializedName("sum_createdAt")
@Expose
private String sumCreatedAt;
@SerializedName("sum_updatedAt")
@Expose
private String sumUpdatedAt;
@SerializedName("user_email")
@Expose
private String userEmail;
@SerializedName("email_password")
@Expose
private String emailPassword;
@SerializedName("email_token")
@Expose
private String emailToken;
@SerializedName("app_user_name")
@Expose
private String appUserName;
@SerializedName("app_user_phone")
@Expose
private String appUserPhone;
@SerializedName("app_auto_join")
@Expose
private Integer appAutoJoin;
@SerializedName("user_type")
@Expose
private Integer userType;
@SerializedName("is_online")
@Expose
private Integer isOnline;
@SerializedName("client_socket_id")
@Expose
private String clientSocketId;
@SerializedName("ovra_session")
@Expose
private OvraSession ovraSession;

public Integer getOvraSessionUserMappingId() {
return ovraSessionUserMappingId;
}

public void setOvraSessionUserMappingId(Integer ovraSessionUserMappingId) {
this.ovraSessionUserMappingId = ovraSessionUserMappingId;
}

public Integer getOvraSessionsId() {
return ovraSessionsId;
}

public void setOvraSessionsId(Integer ovraSessionsId) {
this.ovraSessionsId = ovraSessionsId;
}

/**
 * Callers must check the runtime type before casting, since the JSON decides it.
 */
public Object getAccountUsersId() {
return accountUsersId;
}

public void setAccountUsersId(Object accountUsersId) {
this.accountUsersId = accountUsersId;
}

public String getSumRole() {
return sumRole;
}

public void setSumRole(String sumRole) {
this.sumRole = sumRole;
}

public String getSumNature() {
return sumNature;
}

public void setSumNature(String sumNature) {
this.sumNature = sumNature;
}

public Integer getCameraControlAccess() {
return cameraControlAccess;
}

public void setCameraControlAccess(Integer cameraControlAccess) {
this.cameraControlAccess = cameraControlAccess;
}

public Integer getSumAddedByUser() {
return sumAddedByUser;
}

public void setSumAddedByUser(Integer sumAddedByUser) {
this.sumAddedByUser = sumAddedByUser;
}

public String getSumCreatedAt() {
return sumCreatedAt;
}

public void setSumCreatedAt(String sumCreatedAt) {
this.sumCreatedAt = sumCreatedAt;
}

public String getSumUpdatedAt() {
return sumUpdatedAt;
}

public void setSumUpdatedAt(String sumUpdatedAt) {
this.sumUpdatedAt = sumUpdatedAt;
}

public String getUserEmail() {
return userEmail;
}

public void setUserEmail(String userEmail) {
this.userEmail = userEmail;
}

public String getEmailPassword() {
return emailPassword;
}

public void setEmailPassword(String emailPassword) {
this.emailPassword = emailPassword;
}

public String getEmailToken() {
return emailToken;
}

public void setEmailToken(String emailToken) {
this.emailToken = emailToken;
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

public Integer getUserType() {
return userType;
}

public void setUserType(Integer userType) {
this.userType = userType;
}

public Integer getIsOnline() {
return isOnline;
}

public void setIsOnline(Integer isOnline) {
this.isOnline = isOnline;
}

public String getClientSocketId() {
return clientSocketId;
}

public void setClientSocketId(String clientSocketId) {
this.clientSocketId = clientSocketId;
}

public OvraSession getOvraSession() {
return ovraSession;
}

public void setOvraSession(OvraSession ovraSession) {
this.ovraSession = ovraSession;
}
}
