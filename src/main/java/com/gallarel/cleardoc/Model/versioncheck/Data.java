/*
 * Gson model for the "data" object of a version-check response, holding the app name, timestamps
 * as raw strings, and the nested Android platform block.
 */
package com.gallarel.cleardoc.Model.versioncheck;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Data {

    @SerializedName("app_name")
    @Expose
    private String appName;
    /**
     * Gson builds this nested Android object from the "android" key; if that key is absent it
     * stays null, so check it before calling getAndroid().getVersion().
     */
    @SerializedName("android")
    @Expose
    private Android android;
    @SerializedName("created_at")
    @Expose
    private String createdAt;
    @SerializedName("updated_at")
    @Expose
    private String updatedAt;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public Android getAndroid() {
        return android;
    }

    public void setAndroid(Android android) {
        this.android = android;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

}
