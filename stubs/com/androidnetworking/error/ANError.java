// Replacement, in stubs/, for the Fast Android Networking client's error: the server's answer
// body (null when no answer came) and what went wrong.
package com.androidnetworking.error;

public class ANError extends Exception {
    private final String errorBody;

    public ANError(String errorBody, String errorDetail) {
        super(errorDetail);
        this.errorBody = errorBody;
    }

    public String getErrorBody() {
        return errorBody;
    }

    public String getErrorDetail() {
        return getMessage();
    }
}
