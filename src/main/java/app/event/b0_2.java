/*
 * Receiver target of DpsBroadcastReceiver kind 0: g runs each time the broadcast it was
 * registered for arrives.
 */
package app.event;

public interface b0_2 {
    /** Handles one arrival of the broadcast. */
    void g();
}
