// Stand-in for the Facebook Android SDK 4.x CallbackManager, used because Facebook login is a sign-in
// service that cannot be reached here. The stand-in login starts no activity, so no result is ever its own.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
