/*
 * Runs one job against a RelayClient, chosen by mode: mode 0 tries to connect, and any other mode
 * sends one heartbeat carrying the session and client identity. Both paths swallow every
 * Throwable, so a failed connect or send never propagates out of run().
 */
package app.binary;

import org.json.JSONObject;

public final class HeartbeatTask implements Runnable {
    public final int mode;
    public final RelayClient client;

    public HeartbeatTask(RelayClient client, int mode) {
        this.mode = mode;
        this.client = client;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                try {
                    client.connect();
                } catch (Throwable e) {
                }
                return;
            default:
                try {
                    // Only send a heartbeat while the client is running and connected
                    if (client.running.get() && client.isConnected()) {
                        JSONObject object = new JSONObject();
                        object.put("type", "heartbeat");
                        object.put("session", client.session);
                        object.put("client_kind", client.clientKind);
                        object.put("client_app", client.clientApp);
                        // ts is in seconds as a double, and the milliseconds are kept in the
                        // fraction: 12345 ms becomes 12.345.
                        object.put("ts", System.currentTimeMillis() / 1000.0);
                        client.sendMessage(object);
                    }
                } catch (Throwable e) {
                }
        }
    }
}
