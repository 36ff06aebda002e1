/*
 * Gson model for the "android" object inside a version-check response, holding a version string
 * and two update flags. The flags are kept as Strings, so callers compare their text rather than
 * reading booleans.
 */
package com.gallarel.cleardoc.Model.versioncheck;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Android {

    @SerializedName("version")
    @Expose
    private String version;
    /**
     * The JSON key is spelled "update_avilable" and must stay exactly as written, or Gson will
     * leave this field null.
     */
    @SerializedName("update_avilable")
    @Expose
    private String updateAvilable;
    @SerializedName("update_mandatory")
    @Expose
    private String updateMandatory;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getUpdateAvilable() {
        return updateAvilable;
    }

    public void setUpdateAvilable(String updateAvilable) {
        this.updateAvilable = updateAvilable;
    }

    public String getUpdateMandatory() {
        return updateMandatory;
    }

    public void setUpdateMandatory(String updateMandatory) {
        this.updateMandatory = updateMandatory;
    }

}
