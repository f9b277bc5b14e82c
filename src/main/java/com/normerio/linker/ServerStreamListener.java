/*
 * Receives stream events: the handshake outcome, open and close, each frame in or out with its
 * size on the wire, metadata, running frame and byte totals, and errors. Every method has an empty
 * default body, so an implementer overrides only the events it needs.
 */
package com.normerio.linker;

/**
 * Stream-specific event sink.
 */
public interface ServerStreamListener {
    // Stream lifecycle
    default void streamHandshakeCompleted(ServerService srv, ClientHandler ch, StreamSocketServer ss, String streamId) {}
    /**
     * No StreamSocketServer is passed, since no stream exists when the handshake fails.
     */
    default void streamHandshakeFailed(ServerService srv, ClientHandler ch, String streamId, Exception e) {}
    default void streamOpen(ServerService srv, ClientHandler ch, StreamSocketServer ss, String streamId) {}
    default void streamClose(ServerService srv, ClientHandler ch, StreamSocketServer ss, String streamId) {}

    // Data progress
    default void streamFrameIn(ServerService srv, ClientHandler ch, StreamSocketServer ss, StreamFrame frame, long bytesOnWire) {}
    default void streamFrameOut(ServerService srv, ClientHandler ch, StreamSocketServer ss, StreamFrame frame, long bytesOnWire) {}
    default void streamMeta(ServerService srv, ClientHandler ch, StreamSocketServer ss, String streamId, byte[] meta) {}

    // Progress snapshots
    default void streamProgressRx(ServerService srv, ClientHandler ch, StreamSocketServer ss, long totalFrames, long totalBytes) {}
    default void streamProgressTx(ServerService srv, ClientHandler ch, StreamSocketServer ss, long totalFrames, long totalBytes) {}

    /** Generic error callback for stream subsystem. */
    default void error(Object src, Exception e) {}
}
