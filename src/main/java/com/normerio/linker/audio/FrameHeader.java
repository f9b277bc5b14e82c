/*
 * Fixed 32-byte big-endian header placed before each audio payload, with its write to and read
 * from a ByteBuffer: magic, version, flags, a reserved short, the stream UUID as two longs, the
 * sequence number and the payload length.
 */
package com.normerio.linker.audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

public final class FrameHeader {
    public static final int BYTES   = 32;
    public static final int MAGIC   = 0x54415544;
    public static final byte VERSION = 1;
    public static final byte FLAG_ENCRYPTED = 0x01;

    public byte   version = VERSION;
    public byte   flags   = 0;
    public UUID   streamId;
    public int    frameSeq;
    public int    payloadLength;

    public static void write(ByteBuffer bb, FrameHeader h) {
        // Sets the byte order on the caller's own buffer, which stays big-endian after the call.
        bb.order(ByteOrder.BIG_ENDIAN);
        bb.putInt(MAGIC);
        bb.put(h.version);
        bb.put(h.flags);
        bb.putShort((short) 0); // reserved
        bb.putLong(h.streamId.getMostSignificantBits());
        bb.putLong(h.streamId.getLeastSignificantBits());
        bb.putInt(h.frameSeq);
        bb.putInt(h.payloadLength);
    }

    public static FrameHeader read(ByteBuffer bb) {
        bb.order(ByteOrder.BIG_ENDIAN);
        int magic = bb.getInt();
        // Magic and version are checked before any other field is read, so a buffer of other data
        // fails early.
        if (magic != MAGIC) throw new IllegalStateException("Bad magic: " + Integer.toHexString(magic));
        FrameHeader h = new FrameHeader();
        h.version       = bb.get();
        if (h.version != VERSION) throw new IllegalStateException("Unsupported version: " + h.version);
        h.flags         = bb.get();
        // Read and discarded so that the UUID is taken from offset 8, where write puts it.
        bb.getShort(); // reserved
        long msb = bb.getLong(), lsb = bb.getLong();
        h.streamId      = new UUID(msb, lsb);
        h.frameSeq      = bb.getInt();
        h.payloadLength = bb.getInt();
        return h;
    }
}
