/*
 * Names the TCP stream one received chunk belongs to. CaptureService's packet reader makes one for
 * each segment it hands on through ChunkSendTask, and appendStreamData keys its per-stream
 * reassembly by stream_id.
 */
package com.m1i.lli.capture.model;

public final class PayloadChunk {
    /**
     * The stream key CaptureService.streamKey builds: connection number, server port and
     * direction, the lowest bit being 1 for client to server.
     */
    public final long stream_id;

    public PayloadChunk(long stream_id) {
        this.stream_id = stream_id;
    }
}
