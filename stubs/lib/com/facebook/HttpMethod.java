// Stand-in for the Facebook Android SDK 4.x HttpMethod, used because Facebook login is a sign-in service
// that cannot be reached here.
package com.facebook;

public enum HttpMethod {
    GET,
    POST,
    DELETE,
}
