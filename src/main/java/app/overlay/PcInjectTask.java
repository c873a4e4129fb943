/*
 * Defers parsing of one captured payload to whichever thread runs this task. It captures the
 * connection details along with the session generation current when it was queued. run parses only
 * if the service is still running and the generation has not changed, so work queued for an
 * earlier session is silently dropped. Parse failures are logged with the connection id and the
 * exception's simple class name, and are not rethrown.
 */
package app.overlay;

import com.m1i.lli.capture.CaptureService;

public final class PcInjectTask
implements Runnable {
    public final CaptureService service;
    public final long generation;
    public final int connectionId;
    public final int port;
    public final boolean outbound;
    public final long sequence;
    /**
     * Holds the array reference passed in.
     */
    public final byte[] payload;

    public PcInjectTask(CaptureService service, long generation, int connectionId, int port, boolean outbound, long sequence, byte[] payload) {
        this.service = service;
        this.generation = generation;
        this.connectionId = connectionId;
        this.port = port;
        this.outbound = outbound;
        this.sequence = sequence;
        this.payload = payload;
    }

    @Override
    public final void run() {
        CaptureService service = this.service;
        if (service.running.get()) {
            long current = service.sessionGeneration.get();
            // Packets from an older session are dropped.
            if (this.generation == current) {
                // Catching Throwable keeps any parse failure, errors included, from escaping run.
                try {
                    service.parsePcInject(this.connectionId, this.port, this.outbound, this.sequence, this.payload);
                } catch (Throwable error) {
                    service.appendLog("pc inject parse error conn=" + this.connectionId + " " + error.getClass().getSimpleName());
                }
            }
        }
    }
}
