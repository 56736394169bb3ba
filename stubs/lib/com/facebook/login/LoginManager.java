// Stand-in for the Facebook Android SDK 4.x LoginManager, used because Facebook login is a sign-in service
// that cannot be reached here. The signed-in user is the device's "com.facebook.auth.login" account in
// AccountManager (its name is the e-mail): a login reports success with a token for it, or onCancel when
// there is no such account, on the main looper.
package com.facebook.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.UUID;

public class LoginManager {
    private static LoginManager instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private FacebookCallback<LoginResult> callback;

    LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void unregisterCallback(CallbackManager callbackManager) {
        this.callback = null;
    }

    public void logInWithReadPermissions(final Activity activity, final Collection<String> permissions) {
        handler.post(() -> {
            Account[] accounts = AccountManager.get(activity).getAccountsByType("com.facebook.auth.login");
            if (accounts.length == 0) {
                AccessToken.setCurrentAccessToken(null);
                if (callback != null) {
                    callback.onCancel();
                }
                return;
            }
            String userId = String.valueOf(100000000000000L + (accounts[0].name.hashCode() & 0xffffffffL));
            AccessToken token = new AccessToken("EAA" + UUID.randomUUID().toString().replace("-", ""), FacebookSdk.getApplicationId(),
                    userId, permissions, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB,
                    new Date(System.currentTimeMillis() + 60L * 24 * 3600 * 1000), new Date());
            AccessToken.setCurrentAccessToken(token);
            if (callback != null) {
                callback.onSuccess(new LoginResult(token, new HashSet<>(permissions), Collections.<String>emptySet()));
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
