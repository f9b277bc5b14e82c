package com.normerio.linker;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Compact immutable data frame for a stream.
 * Wire layout: [flags:1][seq:8][ts:8][payload...], where bit 0 of flags marks a key frame.
 */
public final class StreamFrame {
    public final String streamId;   // logical stream id
    public final long seq;          // sequence number
    public final long tsNanos;      // timestamp in nanoseconds, sender-assigned
    public final boolean key;       // key frame flag
    public final byte[] payload;    // raw frame bytes

    public StreamFrame(String streamId, long seq, long tsNanos, boolean keyFrame, byte[] payload) {
        this.streamId = streamId;
        this.seq = seq;
        this.tsNanos = tsNanos;
        this.key = keyFrame;
        this.payload = (payload != null) ? payload : new byte[0];
    }

    public static byte[] encode(StreamFrame f) {
        // [flags:1][seq:8][ts:8][payload...]
        byte flags = (byte) (f.key ? 1 : 0);
        byte[] buf = new byte[1 + 8 + 8 + f.payload.length];
        buf[0] = flags;
        ByteBuffer.wrap(buf, 1, 16).putLong(f.seq).putLong(f.tsNanos);
        System.arraycopy(f.payload, 0, buf, 17, f.payload.length);
        return buf;
    }

    public static StreamFrame decode(String streamId, byte[] buf) {
        if (buf == null || buf.length < 17) throw new IllegalArgumentException("Invalid stream frame payload");
        boolean key = (buf[0] & 0x01) == 1;
        long seq = ByteBuffer.wrap(buf, 1, 8).getLong();
        long ts  = ByteBuffer.wrap(buf, 9, 8).getLong();
        byte[] data = Arrays.copyOfRange(buf, 17, buf.length);
        return new StreamFrame(streamId, seq, ts, key, data);
    }


}
