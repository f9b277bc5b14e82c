/*
 * Drains a queue of PCM16 frames on a daemon thread. Each frame is wrapped in an unencrypted frame
 * with the stream id and a running sequence number, then sent on one route. close clears the flag
 * and interrupts the thread.
 */
package com.normerio.linker.audio;

import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public final class OutboundSender implements AutoCloseable, Runnable {
    private final Transport transport;
    private final String route;
    private final UUID streamId;
    private final BlockingQueue<byte[]> src;   // PCM16 frames
    private final AtomicBoolean running = new AtomicBoolean(false);
    private Thread thread;
    /**
     * Used only by the worker thread; it starts at 0 and, being an int, wraps to negative after
     * Integer.MAX_VALUE.
     */
    private int seq = 0;

    public OutboundSender(Transport transport, String route, UUID streamId, BlockingQueue<byte[]> src) {
        this.transport = transport;
        this.route = route;
        this.streamId = streamId;
        this.src = src;
    }

    public void start() {
        if (!running.compareAndSet(false, true)) return;
        thread = new Thread(this, "OutboundSender");
        thread.setDaemon(true);
        thread.start();
    }

    @Override public void run() {
        try {
            while (running.get()) {
                byte[] frame = src.take(); // raw PCM16
                byte[] msg = FrameCodec.pack(streamId, seq++, frame, /*encrypted*/ false);
                // The returned future is not awaited, so the next frame is taken at once without
                // waiting for a reply.
                transport.sendRequest(route, msg);
            }
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
    }

    @Override public void close() {
        running.set(false);
        if (thread != null) thread.interrupt(); // ends a take() that waits on an empty queue
    }
}
