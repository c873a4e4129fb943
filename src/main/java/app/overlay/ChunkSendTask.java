/*
 * Deferred append of one received chunk to the service's stream data. It is meant to run later on
 * another thread, so run first checks that the service is still running and that sessionId still
 * equals the connection this task was made for. Stale chunks are dropped silently. Append failures
 * are logged with the exception's simple class name and not rethrown, so the thread running the
 * task keeps going.
 */
package app.overlay;

import com.m1i.lli.capture.CaptureService;
import com.m1i.lli.capture.model.PayloadChunk;

public final class ChunkSendTask implements Runnable {
    public final CaptureService service;
    public final long connectionId;
    public final int type;
    public final PayloadChunk chunk;
    public final boolean fin;
    public final long sequence;
    public final byte[] data;

    public ChunkSendTask(CaptureService service, long connectionId, int type, PayloadChunk chunk, boolean fin, long sequence, byte[] data) {
        this.service = service;
        this.connectionId = connectionId;
        this.type = type;
        this.chunk = chunk;
        this.fin = fin;
        this.sequence = sequence;
        this.data = data;
    }

    @Override
    public void run() {
        if (!service.running.get() || connectionId != service.sessionId.get()) {
            return;
        }
        try {
            // The chunk must be non-null, since its stream_id is read here; a null chunk would end
            // in the catch below.
            service.appendStreamData(type, chunk.stream_id, fin, sequence, data);
        } catch (Throwable err) {
            service.appendLog("?? ?? conn=" + type + " " + err.getClass().getSimpleName());
        }
    }
}
