/*
 * The replay file CaptureService reads where the tunnel would be (its header): per record a delay
 * and a length (big-endian) and one IPv4 packet, here mostly one TCP segment of a connection
 * between a game server and the tunnel's address; and the game packets the segments carry, framed
 * as the published table's frame gives them (GameDataLoader.frameStart, id, body length, body,
 * frameEnd; numbers little-endian) in the body layouts dispatchPacket's comment gives; and the
 * battle record's total a replayed user reaches. Not a test itself.
 */
package com.m1i.lli.capture;

import app.binary.GameDataLoader;
import app.binary.Records.Bytes;
import app.binary.Tables;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONException;

public final class Replay {
    // The tunnel's own address, 10.0.0.2.
    private static final int TUNNEL = (10 << 24) | 2;

    private final ByteArrayOutputStream records = new ByteArrayOutputStream();
    private final int server;
    private final int serverPort;
    private final int tunnelPort;
    private final boolean dontFragment;
    private long serverSeq = 1000L;
    private long tunnelSeq = 9000L;
    private byte[] last;

    /**
     * An empty file of the connection between the server's address and port and the tunnel's
     * port; its IPv4 headers carry identification 1 and don't-fragment when dontFragment, else 0.
     */
    public Replay(int server, int serverPort, int tunnelPort, boolean dontFragment) {
        this.server = server;
        this.serverPort = serverPort;
        this.tunnelPort = tunnelPort;
        this.dontFragment = dontFragment;
    }

    /** A record of the packet, read the delay after the record before. */
    public Replay packet(int delayMs, byte[] packet) {
        ByteBuffer record = ByteBuffer.allocate(8 + packet.length).putInt(delayMs).putInt(packet.length).put(packet);
        records.write(record.array(), 0, record.capacity());
        last = packet;
        return this;
    }

    /** The last record's packet again, as a retransmission. */
    public Replay resend(int delayMs) {
        return packet(delayMs, last);
    }

    /** One TCP segment with these flags from the address and port to the tunnel's port. */
    public Replay tcp(int delayMs, int from, int fromPort, long seq, int flags, byte[] payload) {
        return packet(delayMs, segment(from, fromPort, TUNNEL, tunnelPort, seq, flags, payload));
    }

    /** The payload as the server's next segment (PSH, ACK); its stream starts at 1000. */
    public Replay received(int delayMs, byte[] payload) {
        tcp(delayMs, server, serverPort, serverSeq, 0x18, payload);
        serverSeq += payload.length;
        return this;
    }

    /** The framed packet as the server's next segment. */
    public Replay received(int delayMs, long id, byte[] body) {
        return received(delayMs, frame(id, body));
    }

    /** The framed packet as the tunnel's next segment to the server; its stream starts at 9000. */
    public Replay sent(int delayMs, long id, byte[] body) {
        byte[] payload = frame(id, body);
        packet(delayMs, segment(TUNNEL, tunnelPort, server, serverPort, tunnelSeq, 0x18, payload));
        tunnelSeq += payload.length;
        return this;
    }

    private byte[] segment(int from, int fromPort, int to, int toPort, long seq, int flags, byte[] payload) {
        ByteBuffer ip = ByteBuffer.allocate(40 + payload.length);
        ip.put((byte) 0x45).put((byte) 0).putShort((short) (40 + payload.length)).putInt(dontFragment ? 0x00014000 : 0)
                .put((byte) 64).put((byte) 6).putShort((short) 0).putInt(from).putInt(to);
        ip.putShort((short) fromPort).putShort((short) toPort).putInt((int) seq).putInt(0)
                .put((byte) 0x50).put((byte) flags).putShort((short) 65535).putInt(0).put(payload);
        return ip.array();
    }

    /** Writes the file to this path. */
    public void write(File file) throws IOException {
        Files.write(file.toPath(), records.toByteArray());
    }

    /** Writes the file to a new temporary file, deleted on exit. */
    public File file() throws IOException {
        File file = File.createTempFile("replay", ".bin");
        file.deleteOnExit();
        write(file);
        return file;
    }

    /** The packet framed between these markers. */
    public static byte[] frame(byte[] start, long id, byte[] body, byte[] end) {
        return new Bytes().raw(start).i32((int) id).i32(body.length).raw(body).raw(end).bytes();
    }

    /** The packet framed as the published table's frame gives it. */
    public static byte[] frame(long id, byte[] body) {
        return frame(GameDataLoader.frameStart, id, body, GameDataLoader.frameEnd);
    }

    /** A damage packet: attacker, target, amount and the hit's flags. */
    public static byte[] damage(long attacker, long target, long amount, int flags) {
        return frame(Tables.DAMAGE_FLOATER, new Bytes().i64(attacker).i64(target).i64(amount).i32(flags).bytes());
    }

    /** A skill action packet: the actor and the skill. */
    public static byte[] skill(long actor, int skillId) {
        return frame(Tables.SKILL_ACTION, new Bytes().i64(actor).i32(skillId).bytes());
    }

    /** An appearing character packet: the actor and its name. */
    public static byte[] character(long actor, String name) {
        return frame(Tables.APPEARING_CHARACTER, new Bytes().i64(actor).str(name).bytes());
    }

    /** The packets joined, as one segment's payload. */
    public static byte[] concat(byte[]... parts) {
        Bytes b = new Bytes();
        for (byte[] part : parts) {
            b.raw(part);
        }
        return b.bytes();
    }

    /** The user's total damage in the service's battle record, 0 when it has none. */
    public static long totalDamage(CaptureService service, long user) {
        try {
            JSONArray rows = service.buildSnapshot().getJSONArray("UserRows");
            for (int i = 0; i < rows.length(); i++) {
                if (rows.getJSONObject(i).getLong("UserId") == user) {
                    return rows.getJSONObject(i).getLong("TotalDamage");
                }
            }
            return 0L;
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }
}
