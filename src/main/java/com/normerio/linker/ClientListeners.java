/*
 * Defines the client-side callback contracts as nested interfaces, one per concern: lifecycle,
 * control connection, data sockets, control and data messages, transfer progress, heartbeat and
 * streams. Every method has a default body that does nothing or returns null, so an implementer
 * overrides only the events it needs and the others stay silent. Each callback gets the source or
 * caller and a Timestamp, and the socket-scoped callbacks also get the DataSocketClient or
 * StreamSocketClient involved.
 */
package com.normerio.linker;

import java.sql.Timestamp;

public class ClientListeners {

    /** Lifecycle events for the client. */
    public interface Lifecycle {
        default void onStart(Object source, Timestamp timestamp) {
        }

        default void onStop(Object source, Timestamp timestamp) {
        }

        /**
         * The empty default means an error reported here is ignored unless an implementer
         * overrides this method.
         */
        default void onError(Object source, Timestamp timestamp, Throwable error) {
        }
    }

    /** Connection and handshake lifecycle for control socket. */
    public interface Connection {
        default void onConnected(Object source, Timestamp timestamp) {
        }

        /**
         * cause is a Throwable parameter, so an implementer can tell a failure-driven disconnect
         * from one reported with no cause.
         */
        default void onDisconnected(Object source, Timestamp timestamp, Throwable cause) {
        }

        default void onHandshakeCompleted(Object source, Timestamp timestamp) {
        }

        /**
         * A handshake failure on the control socket is reported here, separately from the
         * per-socket handshake callbacks in DataSocket and StreamSocket.
         */
        default void onHandshakeFailed(Object source, Timestamp timestamp, Throwable cause) {
        }
    }

    /** DataSocket lifecycle callbacks. */
    public interface DataSocket {

        default void onOpen(Object source, Timestamp timestamp, DataSocketClient socket) {
        }

        default void onClose(Object source, Timestamp timestamp, DataSocketClient socket) {
        }

        default void onHandshakeCompleted(Object source, Timestamp timestamp, DataSocketClient socket) {
        }

        default void onHandshakeFailed(Object source, Timestamp timestamp, DataSocketClient socket, Throwable cause) {
        }
    }

    /** RPC-style request/response over the control socket. */
    public interface ControlMessage {
        /**
         * Returns null by default, so an implementer that does not override this method supplies
         * no reply Message.
         */
        default Message onRequest(Object caller, Timestamp timestamp, Message message) throws Exception {
            return null;
        }

        /**
         * onResponse also returns a Message, and its default is null like onRequest.
         */
        default Message onResponse(Object caller, Timestamp timestamp, Message message) throws Exception {
            return null;
        }
    }

    /** RPC-style request/response on a DataSocket. */
    public interface DataMessage {
        /**
         * Same shape as the ControlMessage callbacks, plus the DataSocketClient that carried the
         * message, so handlers can tell data-socket traffic from control traffic.
         */
        default Message onRequest(Object caller, Timestamp timestamp, DataSocketClient socket, Message message)
                throws Exception {
            return null;
        }

        default Message onResponse(Object caller, Timestamp timestamp, DataSocketClient socket, Message message)
                throws Exception {
            return null;
        }
    }

    /** Progress notifications for large transfers. */
    public interface Progress {
        /**
         * currentLength and totalLength are longs and percent is an int, so one callback can carry
         * both a byte count and a whole-percent value.
         */
        default void onProgressReceiving(Object caller, Timestamp timestamp, Message message, long currentLength,
                long totalLength, int percent) {
        }

        default void onProgressTransmitting(Object caller, Timestamp timestamp, Message message, long currentLength,
                long totalLength, int percent) {
        }

        /**
         * The Data variants add the DataSocketClient, which keeps data-socket transfers apart from
         * control-socket transfers.
         */
        default void onProgressDataReceiving(Object caller, Timestamp timestamp, DataSocketClient socket,
                Message message, long currentLength, long totalLength, int percent) {
        }

        default void onProgressDataTransmitting(Object caller, Timestamp timestamp, DataSocketClient socket,
                Message message, long currentLength, long totalLength, int percent) {
        }
    }

    /** Heartbeat callbacks. */
    public interface Ping {

        default void onPong(Object caller, Timestamp timestamp, Message message) {
        }

        /**
         * The default returns null, so the hook offers no bytes unless an implementer overrides
         * it.
         */
        default byte[] feedPing() {
            return null;
        }
    }

    /**
     * Unlike DataSocket, each stream callback also receives the streamId next to the socket.
     */
    public interface StreamSocket {

        /** Fired after a stream socket is opened on this side. */
        default void onOpen(Object caller, Timestamp timestamp,
                            StreamSocketClient socket, String streamId) {}

        /** Fired when the stream socket is closed. */
        default void onClose(Object caller, Timestamp timestamp,
                            StreamSocketClient socket, String streamId) {}

        /** Per-socket handshake completed (stream-level). */
        default void onHandshakeCompleted(Object caller, Timestamp timestamp,
                                        StreamSocketClient socket, String streamId) {}

        /** Handshake failed. */
        default void onHandshakeFailed(Object caller, Timestamp timestamp,
                                    StreamSocketClient socket, String streamId, Throwable cause) {}
    }

    public interface StreamMessage {
        
        /** A frame was received from the peer. */
        default void streamFrame(Object caller, Timestamp timestamp,
                                StreamSocketClient socket, StreamFrame frame) {}

        /**
         * Delivers raw metaPayload bytes with the streamId, whereas streamFrame receives a parsed
         * StreamFrame.
         */
        default void streamMeta(Object caller, Timestamp timestamp, StreamSocketClient socket, String streamId, byte[] metaPayload) {}
        
    }

    /**
     * These callbacks report frame counts and on-wire byte totals rather than a percent.
     */
    public interface StreamProgress {
        /** Aggregated progress you can render like file transfers. */
        default void streamProgressRx(Object caller, Timestamp timestamp,
                                    StreamSocketClient socket, long frames, long bytesOnWireTotal) {}

        /**
         * Transmit-side counterpart of streamProgressRx, with the same parameters.
         */
        default void streamProgressTx(Object caller, Timestamp timestamp,
                                    StreamSocketClient socket, long frames, long bytesOnWireTotal) {}
    
    }
}
