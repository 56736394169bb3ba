// Stand-in for the Facebook Android SDK 4.x FacebookCallback, used because Facebook login is a sign-in
// service that cannot be reached here.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
