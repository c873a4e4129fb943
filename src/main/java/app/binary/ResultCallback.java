/*
 * Single-method callback that receives one string result.
 */
package app.binary;

public interface ResultCallback {
    void onResult(String str);
}
