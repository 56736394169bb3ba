// Stand-in for the Facebook Android SDK 4.x FacebookSdk, used because Facebook login is a sign-in
// service that cannot be reached here. It keeps the application context and the app id from the manifest.
package com.facebook;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class FacebookSdk {
    public static final String APPLICATION_ID_PROPERTY = "com.facebook.sdk.ApplicationId";
    private static Context applicationContext;
    private static String applicationId;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
        try {
            ApplicationInfo ai = applicationContext.getPackageManager().getApplicationInfo(
                    applicationContext.getPackageName(), PackageManager.GET_META_DATA);
            applicationId = ai.metaData == null ? null : ai.metaData.getString(APPLICATION_ID_PROPERTY);
        } catch (PackageManager.NameNotFoundException e) {
            applicationId = null;
        }
    }

    public static synchronized boolean isInitialized() {
        return applicationContext != null;
    }

    public static Context getApplicationContext() {
        if (applicationContext == null) {
            throw new FacebookSdkNotInitializedException();
        }
        return applicationContext;
    }

    public static String getApplicationId() {
        return applicationId;
    }

    /** The SDK's own exception for use before sdkInitialize. */
    public static class FacebookSdkNotInitializedException extends FacebookException {
        FacebookSdkNotInitializedException() {
            super("The SDK has not been initialized, make sure to call FacebookSdk.sdkInitialize() first.");
        }
    }
}
