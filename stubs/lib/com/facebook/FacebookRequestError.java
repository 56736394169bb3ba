// Stand-in for the Facebook Android SDK 4.x FacebookRequestError, used because Facebook login is a
// sign-in service that cannot be reached here.
package com.facebook;

public final class FacebookRequestError {
    private final int errorCode;
    private final String errorType;
    private final String errorMessage;

    public FacebookRequestError(int errorCode, String errorType, String errorMessage) {
        this.errorCode = errorCode;
        this.errorType = errorType;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorType() {
        return errorType;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return "{HttpStatus: 400, errorCode: " + errorCode + ", errorType: " + errorType + ", errorMessage: " + errorMessage + "}";
    }
}
