package com.gallarel.cleardoc.Model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply of session-otp-login. Callers read "status" from the raw JSON; the session is the
 * "result" object.
 */
public class LoginResponce {

    /**
     * Null when "result" is absent, as in a failed login.
     */
    @SerializedName("result")
    @Expose
    private LoginDetails result;

    public LoginDetails getResult() {
        return result;
    }
}
