/*
 * Declares the callback contracts for server events, grouped into nested interfaces by concern:
 * server lifecycle, client connections, data sockets, control and data messages, ping, progress,
 * and stream sockets. Every method has an empty or null-returning default, so a listener
 * implements only the events it cares about. Each callback receives the object that raised the
 * event and the time it was raised, followed by the client and channel involved.
 * ServerListenersHandler keeps one listener list per interface and calls these methods. For the
 * methods returning Message, a null result tells the handler to try the next listener.
 */
package com.normerio.linker;

import java.sql.Timestamp;

public class ServerListeners {
	public interface Lifecycle {
		default void onStart(Object caller, Timestamp ts) {
		}

		default void onStop(Object caller, Timestamp ts) {
		}

		default void onError(Object caller, Timestamp ts, Throwable error) {
		}
	}

	public interface Connection {

		default void onClientConnected(Object caller, Timestamp ts, ClientHandler client) {
		}

		default void onClientDisconnected(Object caller, Timestamp ts, ClientHandler client, Throwable cause) {
		}

		default void onHandshakeCompleted(Object caller, Timestamp ts, ClientHandler client) {
		}

		default void onHandshakeFailed(Object caller, Timestamp ts, ClientHandler client, Throwable cause) {
		}
	}

	public interface DataSocket {
		default void onOpen(Object caller, Timestamp ts, ClientHandler client, DataSocketServer channel) {
		}

		default void onClose(Object caller, Timestamp ts, ClientHandler client, DataSocketServer channel) {
		}

		default void onHandshakeCompleted(Object caller, Timestamp ts, ClientHandler client,
				DataSocketServer channel) {
		}

		default void onHandshakeFailed(Object caller, Timestamp ts, ClientHandler client, DataSocketServer channel,
				Throwable cause) {
		}
	}

	public interface ControlMessage {
		/**
		 * Returning null means this listener does not answer the request, and the handler then
		 * asks the next registered ControlMessage listener; the first non-null reply ends the
		 * search. A thrown exception is reported through Lifecycle.onError and the search
		 * continues with the next listener.
		 */
		default Message onRequest(Object caller, Timestamp ts, ClientHandler client, Message msg) throws Exception {
			return null;
		}

		default Message onResponse(Object caller, Timestamp ts, ClientHandler client, Message msg) throws Exception {
			return null;
		}
	}

	// ===== Data-socket messages =====
	public interface DataMessage {
		default Message onRequest(Object caller, Timestamp ts, ClientHandler client, DataSocketServer channel, Message m) throws Exception {
			return null;
		}
		default Message onResponse(Object caller, Timestamp ts, ClientHandler client, DataSocketServer channel, Message m) throws Exception {
			return null;
		}
	}
	
	public interface Ping {
		/**
		 * Same first-non-null rule as ControlMessage; when no listener answers, the handler's
		 * controlPing returns null to its caller.
		 */
		default Message onPing(Object caller, Timestamp ts, ClientHandler client, Message msg) throws Exception {
			return null;
		}
	}
	
	/**
	 * bytes, total and percent are forwarded unchanged from the handler's progress notifiers, so
	 * whether they agree with each other depends on whoever reports them.
	 */
	public interface Progress {
		// Progress (control)
		default void onProgressReceiving(Object caller, Timestamp ts, ClientHandler client, Message msg, long bytes, long total,
				int percent) {
		}

		default void onProgressTransmitting(Object caller, Timestamp ts, ClientHandler client, Message msg, long bytes, long total,
				int percent) {
		}

		// Progress (data-socket)
		default void onProgressDataReceiving(Object caller, Timestamp ts, ClientHandler client, DataSocketServer channel, Message msg,
				long bytes, long total, int percent) {
		}

		default void onProgressDataTransmitting(Object caller, Timestamp ts, ClientHandler client, DataSocketServer channel, Message msg,
				long bytes, long total, int percent) {
		}
	}

	public interface StreamSocket {
		// Open/close of a stream channel
		default void onOpen(Object caller, Timestamp ts, ClientHandler ch, StreamSocketServer ss) {
		}
		default void onClose(Object caller, Timestamp ts, ClientHandler ch, StreamSocketServer ss) {
		}

		/**
		 * Unlike onOpen and onClose, the handshake callbacks also receive the stream id string.
		 */
		default void onHandshakeCompleted(Object caller, Timestamp ts, ClientHandler ch, StreamSocketServer ss, String sid) {
		}
		default void onHandshakeFailed(Object caller, Timestamp ts, ClientHandler ch, StreamSocketServer ss, String sid, Throwable cause) {
		}
	}

	/**
	 * The per-frame callbacks receive bytesOnWire for that single frame, while StreamProgress
	 * receives separate frame and byte counts.
	 */
	public interface StreamMessage {
		// Data plane events
		default void streamFrameIn(Object caller, Timestamp ts, ClientHandler ch, StreamSocketServer ss, StreamFrame f,
				long bytesOnWire) {
		}
		default void streamFrameOut(Object caller, Timestamp ts, ClientHandler ch, StreamSocketServer ss, StreamFrame f,
				long bytesOnWire) {
		}

		// Stream metadata
		default void streamMeta(Object caller, Timestamp ts, ClientHandler ch, StreamSocketServer ss, String sid,
				byte[] meta) {
		}
	}

	public interface StreamProgress {
		// Progress updates
		default void streamProgressRx(Object caller, Timestamp ts, ClientHandler ch, StreamSocketServer ss,
				long frames, long bytesCount) {
		}
		default void streamProgressTx(Object caller, Timestamp ts, ClientHandler ch, StreamSocketServer ss,
				long frames, long bytesCount) {
		}
	}

}
