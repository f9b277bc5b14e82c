/*
 * Packs a payload behind a FrameHeader into one array, and splits such an array back into header
 * and payload.
 */
package com.normerio.linker.audio;

import java.nio.ByteBuffer;
import java.util.UUID;

public final class FrameCodec {

    public static byte[] pack(UUID streamId, int seq, byte[] payload, boolean encrypted) {
        FrameHeader hdr = new FrameHeader();
        hdr.streamId      = streamId;
        hdr.frameSeq      = seq;
        hdr.payloadLength = payload.length;
        if (encrypted) hdr.flags |= FrameHeader.FLAG_ENCRYPTED;

        // The buffer is sized exactly, so array() returns the whole message: a 4800-byte payload
        // gives 4832 bytes.
        ByteBuffer bb = ByteBuffer.allocate(FrameHeader.BYTES + payload.length);
        FrameHeader.write(bb, hdr);
        bb.put(payload);
        return bb.array();
    }

    public static Decoded unpack(byte[] msg) {
        ByteBuffer bb = ByteBuffer.wrap(msg);
        FrameHeader h = FrameHeader.read(bb);
        // This runs after the header is read, so remaining counts only the bytes past the 32-byte
        // header; bytes beyond payloadLength are ignored.
        if (h.payloadLength < 0 || h.payloadLength > bb.remaining()) {
            throw new IllegalStateException("Bad payload length: " + h.payloadLength);
        }
        byte[] payload = new byte[h.payloadLength];
        bb.get(payload);
        return new Decoded(h, payload);
    }

    public record Decoded(FrameHeader header, byte[] payload) {}
}
