// Stand-in for ANError of the Fast Android Networking library (com.androidnetworking.error): why a
// request failed. The detail is "requestCancelledError" for a request cancelled by its tag,
// "connectionError" when no answer came, "responseFromServerError" for an HTTP error status (with
// its code and body) and "parseError" for an answer that is not a JSON object.
package com.androidnetworking.error;

public class ANError extends Exception {

    private final String errorDetail;
    private final int errorCode;
    private final String errorBody;

    public ANError(String errorDetail, int errorCode, String errorBody, Throwable cause) {
        super(errorDetail, cause);
        this.errorDetail = errorDetail;
        this.errorCode = errorCode;
        this.errorBody = errorBody;
    }

    public String getErrorDetail() {
        return errorDetail;
    }

    /** The HTTP status of the answer, 0 when there was none. */
    public int getErrorCode() {
        return errorCode;
    }

    /** The body of the answer, null when there was none. */
    public String getErrorBody() {
        return errorBody;
    }
}
