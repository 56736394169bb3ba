// Stand-in for the Facebook Android SDK 4.x AccessTokenSource, used because Facebook login is a sign-in
// service that cannot be reached here.
package com.facebook;

public enum AccessTokenSource {
    NONE,
    FACEBOOK_APPLICATION_WEB,
    FACEBOOK_APPLICATION_NATIVE,
    WEB_VIEW,
    TEST_USER,
}
