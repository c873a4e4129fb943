/*
 * Receiver target of DpsBroadcastReceiver kind 0: onBroadcast runs each time the broadcast it was
 * registered for arrives.
 */
package app.event;

public interface BroadcastCallback {
    /** Handles one arrival of the broadcast. */
    void onBroadcast();
}
