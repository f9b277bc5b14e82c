/*
 * Keeps one bounded FIFO of PCM16 frames per sender UUID, created on first use. Each sender's
 * frames queue separately, and a full queue sheds its oldest frame instead of blocking the
 * producer.
 */
package com.normerio.linker.audio;

import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public final class InboundDemux {
    private final ConcurrentHashMap<UUID, BlockingQueue<byte[]>> qs = new ConcurrentHashMap<>();
    private final int capacity;

    /**
     * The capacity is at least 1, so a count of 0 or less still gives a one-frame queue.
     */
    public InboundDemux(int capacityFrames) { this.capacity = Math.max(1, capacityFrames); }
    public InboundDemux() { this(12); }

    /** Get or create a queue for a sender stream. */
    public BlockingQueue<byte[]> getQueue(UUID senderId) {
        return qs.computeIfAbsent(senderId, k -> new LinkedBlockingQueue<>(capacity));
    }

    /** Offer a frame to the sender's queue; drop-oldest on overflow. */
    public void accept(UUID senderId, byte[] pcm16) {
        BlockingQueue<byte[]> q = getQueue(senderId);
        if (!q.offer(pcm16)) {
            q.poll(); // drop oldest
            q.offer(pcm16);
        }
    }

    public void clear(UUID senderId) {
        BlockingQueue<byte[]> q = qs.get(senderId);
        if (q != null) q.clear();
    }

    public void close(UUID senderId) {
        // Removing the entry makes a later accept or getQueue create a fresh queue; a consumer
        // still holding the old one sees no new frames.
        BlockingQueue<byte[]> q = qs.remove(senderId);
        if (q != null) q.clear();
    }
}
