package com.normerio.linker;

/**
 * Eventi locali per StreamSocketClient.
 * I metodi sono default per essere “opt-in”.
 */
public interface ClientStreamListener {

    /* ================= Handshake ================= */

    /** Handshake stream completato. */
    default void streamHandshakeCompleted(ClientService cli, StreamSocketClient sc, String streamId) {}

    /** Handshake stream fallito. */
    default void streamHandshakeFailed(ClientService cli, String streamId, Exception ex) {}

    /* ================= Transport lifecycle ================= */

    /** Stream aperto. */
    default void streamOpen(ClientService cli, StreamSocketClient sc, String streamId) {}

    /** Stream chiuso. */
    default void streamClose(ClientService cli, StreamSocketClient sc, String streamId) {}

    /* ================= Data plane ================= */

    /** Frame ricevuto. */
    default void streamFrameIn(ClientService cli, StreamSocketClient sc, StreamFrame frame, long wireBytes) {}

    /** Frame inviato. */
    default void streamFrameOut(ClientService cli, StreamSocketClient sc, StreamFrame frame, long wireBytes) {}

    /** Metadati dello stream. */
    default void streamMeta(ClientService cli, StreamSocketClient sc, String streamId, byte[] metadata) {}

    /* ================= Progress / stats ================= */

    /** Progress di lettura dal socket di stream. */
    default void streamProgressRx(ClientService cli, StreamSocketClient sc, long framesRead, long bytesReadOnWire) {}

    /** Progress di scrittura verso il socket di stream. */
    default void streamProgressTx(ClientService cli, StreamSocketClient sc, long framesWritten, long bytesWrittenOnWire) {}

    /* ================= Errors ================= */

    /** Errore lato stream. */
    default void error(Object src, Exception e) {}
}
