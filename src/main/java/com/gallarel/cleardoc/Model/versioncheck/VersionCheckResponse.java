/*
 * Top-level Gson model for the version-check reply, holding a numeric status, the nested Data
 * block and two flags kept as Strings. Callers read getData().getAndroid() to reach the platform
 * details, and both steps can be null when the JSON omits those keys.
 */
package com.gallarel.cleardoc.Model.versioncheck;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class VersionCheckResponse {

    @SerializedName("status")
    @Expose
    private Integer status;
    @SerializedName("data")
    @Expose
    private Data data;
    /**
     * Bound to "update_available", a different key from the "update_avilable" key read in the
     * Android object, so the two flags are filled separately.
     */
    @SerializedName("update_available")
    @Expose
    private String updateAvailable;
    @SerializedName("changelogavailable")
    @Expose
    private String changelogavailable;

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public String getUpdateAvailable() {
        return updateAvailable;
    }

    public void setUpdateAvailable(String updateAvailable) {
        this.updateAvailable = updateAvailable;
    }

    public String getChangelogavailable() {
        return changelogavailable;
    }

    public void setChangelogavailable(String changelogavailable) {
        this.changelogavailable = changelogavailable;
    }

}
