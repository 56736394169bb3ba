/*
 * Receives a string result, which JsonPostTask passes as null when offline or after all attempts
 * fail.
 */
package io.renlatra.tag;

public interface StringCallback {
    public void onResult(String result);
}
