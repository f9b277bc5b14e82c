/*
 * Server-side mixer that, every 25 ms, takes at most one PCM16 frame from each sender's queue and
 * sends every member a mix of the other senders' frames on one route. join registers a member and
 * creates its sender's 8-frame queue, producers fill that queue through getInput, and leave drops
 * both. The thread started by start runs until close clears the flag. It holds the members lock
 * while sending, so join and leave wait for a tick's sends to finish.
 */
package com.normerio.linker.audio;

import com.normerio.linker.ClientHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public final class RoomMixer implements AutoCloseable, Runnable {
    private static final int FRAME_MS = 25; // server tick

    private final String route;
    private final int frameBytes;
    private final int frameSamples;

    private final AtomicBoolean running = new AtomicBoolean(false);
    private Thread thread;

    // senderId -> bounded queue of PCM16 frames
    private final Map<UUID, BlockingQueue<byte[]>> inputs = new ConcurrentHashMap<>();

    // membership: (ClientHandler -> senderId)
    private static final class Member {
        final ClientHandler ch; final UUID senderId;
        Member(ClientHandler ch, UUID senderId){ this.ch=ch; this.senderId=senderId; }
    }
    private final List<Member> members = Collections.synchronizedList(new ArrayList<>());

    public RoomMixer(String route, int frameBytes) {
        this.route = route;
        this.frameBytes = frameBytes;
        // Two bytes per mono sample, so 2400 bytes give 1200 samples.
        this.frameSamples = frameBytes / 2; // PCM16 mono
    }

    /** Attach a client to the mixer with its senderId. */
    public void join(ClientHandler ch, UUID senderId) {
        members.add(new Member(ch, senderId));
        // computeIfAbsent keeps an existing queue, so members that join with the same senderId
        // share one input.
        inputs.computeIfAbsent(senderId, k -> new LinkedBlockingQueue<>(8));
    }

    /** Remove and free. */
    public void leave(ClientHandler ch) {
        Member toRemove = null;
        synchronized (members) {
            // Matches by identity and removes only the first member found for that handler.
            for (Member m : members) if (m.ch == ch) { toRemove = m; break; }
            if (toRemove != null) members.remove(toRemove);
        }
        if (toRemove != null) {
            // Removing the input takes the sender out of later ticks' frame maps; a producer still
            // holding the queue feeds frames that are never read.
            inputs.remove(toRemove.senderId);
        }
    }

    /** Producer API: the queue that takes PCM16 frames from a given sender. */
    public BlockingQueue<byte[]> getInput(UUID senderId) { return inputs.get(senderId); }

    public void start() {
        if (!running.compareAndSet(false, true)) return;
        thread = new Thread(this, "RoomMixer");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Only clears the flag; the loop ends once the current tick's sends and sleep are done.
     */
    @Override public void close() { running.set(false); }

    @Override public void run() {
        final byte[] silence = new byte[frameBytes];
        final long tickNanos = 1_000_000L * FRAME_MS;

        while (running.get()) {
            long t0 = System.nanoTime();

            // Snapshot frames for this tick
            Map<UUID, byte[]> frames = new HashMap<>();
            for (Map.Entry<UUID, BlockingQueue<byte[]>> e : inputs.entrySet()) {
                byte[] f = e.getValue().poll();
                // A missing or wrong-length frame counts as silence, so each queued sender adds an
                // entry of exactly frameBytes for mixMinus to index.
                frames.put(e.getKey(), (f != null && f.length == frameBytes) ? f : silence);
            }

            // Only mix if we have any input
            if (!frames.isEmpty()) {
                // For each receiver, send mix-minus-self
                synchronized (members) {
                    for (Member m : members) {
                        byte[] out = mixMinus(frames, m.senderId);
                        try {
                            m.ch.sendRequest(route, out);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }

            long dt = System.nanoTime() - t0;
            // Subtracting the tick's work keeps the period near 25 ms: 3.5 ms of work gives
            // sleep(21, 500000), and an overrun skips the sleep.
            long sleepNs = tickNanos - dt;
            if (sleepNs > 0) {
                try {
                    Thread.sleep(sleepNs / 1_000_000L, (int)(sleepNs % 1_000_000L));
                } catch (InterruptedException ignored) {}
            }
        }
    }

    /** Build PCM16 mix of all frames except receiver’s own. Simple N-1 averaging to avoid clipping. */
    private byte[] mixMinus(Map<UUID, byte[]> frames, UUID excludeSender) {
        // Everything is summed once, then the receiver is taken out. With samples A=1000, B=2000,
        // C=-600, receiver A gets (2400 - 1000) / 2 = 700. With one frame or none, N is 0 or less
        // and the result is all zeros.
        int N = frames.size() - 1; // others
        byte[] out = new byte[frameBytes];
        if (N <= 0) return out; // silence

        int[] sum = new int[frameSamples];

        // sum all frames
        for (Map.Entry<UUID, byte[]> e : frames.entrySet()) {
            byte[] f = e.getValue();
            for (int i = 0, s = 0; i < frameBytes; i += 2, s++) {
                // Little-endian decode: the low byte is masked to unsigned and the high byte stays
                // signed, so 0x00 0x80 reads as -32768.
                int sample = (f[i] & 0xFF) | (f[i+1] << 8);
                sum[s] += sample;
            }
        }

        // subtract self
        byte[] self = frames.get(excludeSender);
        for (int i = 0, s = 0; i < frameBytes; i += 2, s++) {
            int v = sum[s];
            if (self != null) {
                int me = (self[i] & 0xFF) | (self[i+1] << 8);
                v -= me;
            }
            // average
            v /= N;
            // clip to 16-bit
            if (v > Short.MAX_VALUE) v = Short.MAX_VALUE;
            if (v < Short.MIN_VALUE) v = Short.MIN_VALUE;
            // pack LE
            out[i]   = (byte)(v & 0xFF);
            out[i+1] = (byte)((v >> 8) & 0xFF);
        }
        return out;
    }
}
