/*
 * Dispatches server events to registered listeners, keeping one copy-on-write list per
 * ServerListeners interface. A register call appends a listener and returns an AutoCloseable whose
 * close removes it again. Each notifier takes one timestamp and walks the matching list in
 * registration order. Void notifications run every listener and silently drop anything a listener
 * throws, while message notifiers stop at the first listener that returns a non-null Message and
 * report listener failures through error. The openDs set of channel ids, shared across calls,
 * makes data-socket open and close fire at most once per open channel.
 */
package com.normerio.linker;

import java.sql.Timestamp;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServerListenersHandler {
	// --- open channel ids and listener buckets
	private final Set<String> openDs = ConcurrentHashMap.newKeySet();
	private final Set<String> openStreams = ConcurrentHashMap.newKeySet();

	/**
	 * Copy-on-write lists let notifiers iterate a snapshot without locking, so a listener
	 * registered or removed during dispatch takes effect from the next notification on.
	 */
	private final CopyOnWriteArrayList<ServerListeners.Lifecycle> lifecycle = new CopyOnWriteArrayList<>();
	private final CopyOnWriteArrayList<ServerListeners.Connection> connection = new CopyOnWriteArrayList<>();
	private final CopyOnWriteArrayList<ServerListeners.DataSocket> dataSocket = new CopyOnWriteArrayList<>();
	private final CopyOnWriteArrayList<ServerListeners.ControlMessage> controlMsg = new CopyOnWriteArrayList<>();
	private final CopyOnWriteArrayList<ServerListeners.DataMessage> dataMsg = new CopyOnWriteArrayList<>();
	private final CopyOnWriteArrayList<ServerListeners.Progress> progress = new CopyOnWriteArrayList<>();
	private final CopyOnWriteArrayList<ServerListeners.Ping> ping = new CopyOnWriteArrayList<>();
	private final CopyOnWriteArrayList<ServerListeners.StreamSocket> streamSocket = new CopyOnWriteArrayList<>();
	private final CopyOnWriteArrayList<ServerListeners.StreamMessage> streamMsg = new CopyOnWriteArrayList<>();
	private final CopyOnWriteArrayList<ServerListeners.StreamProgress> streamProgress = new CopyOnWriteArrayList<>();


	// --- register/unregister (returns unsubscribe handle)
	public AutoCloseable register(ServerListeners.Lifecycle l) {
		// Duplicates are kept: registering the same listener twice makes it run twice per event,
		// and each handle removes only one occurrence, so both handles must be closed. For a
		// listener registered once, closing its handle again does nothing because remove finds no
		// match.
		lifecycle.add(l);
		return () -> lifecycle.remove(l);
	}

	public AutoCloseable register(ServerListeners.Connection l) {
		connection.add(l);
		return () -> connection.remove(l);
	}

	public AutoCloseable register(ServerListeners.DataSocket l) {
		dataSocket.add(l);
		return () -> dataSocket.remove(l);
	}

	public AutoCloseable register(ServerListeners.ControlMessage l) {
		controlMsg.add(l);
		return () -> controlMsg.remove(l);
	}

	public AutoCloseable register(ServerListeners.DataMessage l) {
		dataMsg.add(l);
		return () -> dataMsg.remove(l);
	}

	public AutoCloseable register(ServerListeners.Progress l) {
		progress.add(l);
		return () -> progress.remove(l);
	}
	
	public AutoCloseable register(ServerListeners.Ping l) {
		ping.add(l);
		return () -> ping.remove(l);
	}
	
	public AutoCloseable register(ServerListeners.StreamSocket l) {
		streamSocket.add(l);
		return () -> streamSocket.remove(l);
	}

	public AutoCloseable register(ServerListeners.StreamMessage l) {
		streamMsg.add(l);
		return () -> streamMsg.remove(l);
	}

	public AutoCloseable register(ServerListeners.StreamProgress l) {
		streamProgress.add(l);
		return () -> streamProgress.remove(l);
	}

	/**
	 * The accessors return the live lists, not copies, so adding or removing through them changes
	 * which listeners the notifiers call, without any register handle.
	 */
	public CopyOnWriteArrayList<ServerListeners.Lifecycle> lifecycle() {
		return lifecycle;
	}

	public CopyOnWriteArrayList<ServerListeners.Connection> connection() {
		return connection;
	}

	public CopyOnWriteArrayList<ServerListeners.DataSocket> dataSocket() {
		return dataSocket;
	}

	public CopyOnWriteArrayList<ServerListeners.ControlMessage> control() {
		return controlMsg;
	}

	public CopyOnWriteArrayList<ServerListeners.DataMessage> data() {
		return dataMsg;
	}

	public CopyOnWriteArrayList<ServerListeners.Progress> progress() {
		return progress;
	}

	public CopyOnWriteArrayList<ServerListeners.Ping> ping() {
		return ping;
	}
	
	public CopyOnWriteArrayList<ServerListeners.StreamSocket> streamSocket() { return streamSocket; }
	public CopyOnWriteArrayList<ServerListeners.StreamMessage> stream() { return streamMsg; }
	public CopyOnWriteArrayList<ServerListeners.StreamProgress> streamProgress() { return streamProgress; }

	// ================== convenience notifiers ==================

	public void start(Object caller) {
		// One timestamp is taken before the loop so that every listener sees the same time for
		// this event.
		Timestamp ts = now();
		// safe swallows anything a listener throws, so a failing listener neither stops the others
		// nor reaches the caller.
		lifecycle.forEach(l -> safe(() -> l.onStart(caller, ts)));
	}

	public void stop(Object caller) {
		Timestamp ts = now();
		lifecycle.forEach(l -> safe(() -> l.onStop(caller, ts)));
	}

	/**
	 * The message notifiers also use this method to report listener failures. Each onError call
	 * runs inside safe, so an error listener that throws does not trigger further reporting.
	 */
	public void error(Object caller, Throwable err) {
		Timestamp ts = now();
		lifecycle.forEach(l -> safe(() -> l.onError(caller, ts, err)));
	}

	public void clientConnected(Object caller, ClientHandler ch) {
		Timestamp ts = now();
		connection.forEach(l -> safe(() -> l.onClientConnected(caller, ts, ch)));
	}

	public void clientDisconnected(Object caller, ClientHandler ch, Throwable cause) {
		Timestamp ts = now();
		connection.forEach(l -> safe(() -> l.onClientDisconnected(caller, ts, ch, cause)));
	}

	public void handshakeCompleted(Object caller, ClientHandler ch) {
		Timestamp ts = now();
		connection.forEach(l -> safe(() -> l.onHandshakeCompleted(caller, ts, ch)));
	}

	public void handshakeFailed(Object caller, ClientHandler ch, Throwable cause) {
		Timestamp ts = now();
		connection.forEach(l -> safe(() -> l.onHandshakeFailed(caller, ts, ch, cause)));
	}

	// DataSocket lifecycle
	public void dataOpen(Object caller, ClientHandler ch, DataSocketServer ds) {
		// add returns false when the id is already present, so repeated opens of one channel
		// notify only once. For example, the sequence open a, open a, close a, close a gives one
		// onOpen and one onClose, and opening a again afterwards fires anew. A null id makes the
		// concurrent set throw NullPointerException before any listener runs.
		if (openDs.add(ds.getId())) { // only once
			Timestamp ts = now();
			for (ServerListeners.DataSocket l : dataSocket)
				safe(() -> l.onOpen(caller, ts, ch, ds));
		}
	}

	public void dataClose(Object caller, ClientHandler ch, DataSocketServer ds) {
		// Only an id recorded by dataOpen passes this check, so a close without a prior open, or a
		// second close, notifies no one.
		if (openDs.remove(ds.getId())) { // only once
			Timestamp ts = now();
			for (ServerListeners.DataSocket l : dataSocket)
				safe(() -> l.onClose(caller, ts, ch, ds));
		}
	}

	public void dataHandshakeCompleted(Object caller, ClientHandler ch, DataSocketServer ds) {
		// Handshake events are not gated by openDs, so they fire on every call whatever the
		// channel's open state.
		Timestamp ts = now();
		dataSocket.forEach(l -> safe(() -> l.onHandshakeCompleted(caller, ts, ch, ds)));
	}

	public void dataHandshakeFailed(Object caller, ClientHandler ch, DataSocketServer ds, Throwable cause) {
		Timestamp ts = now();
		dataSocket.forEach(l -> safe(() -> l.onHandshakeFailed(caller, ts, ch, ds, cause)));
	}

	// Control messages
	public Message controlRequest(Object caller, ClientHandler ch, Message msg) throws Exception {
		Timestamp ts = now();
		// Listeners are asked in registration order until one returns a non-null reply, which ends
		// the loop. For example, with A returning null, B throwing and C replying, B's throwable
		// goes to error, C's reply is returned, and later listeners are not asked. A result of
		// null means that no listener answered.
		for (ServerListeners.ControlMessage l : controlMsg) {
			try {
				Message resp = l.onRequest(caller, ts, ch, msg);
				if (resp != null)
					return resp;
			} catch (Throwable t) {
				// Catching Throwable keeps one bad listener from ending dispatch; the failure
				// reaches lifecycle listeners through onError, with a timestamp of its own.
				error(caller, t);
			} // report and continue
		}
		return null;
	}

	public Message controlResponse(Object caller, ClientHandler ch, Message msg) throws Exception {
		Timestamp ts = now();
		for (ServerListeners.ControlMessage l : controlMsg) {
			try {
				Message resp = l.onResponse(caller, ts, ch, msg);
				if (resp != null)
					return resp;
			} catch (Throwable t) {
				error(caller, t);
			}
		}
		return null;
	}
	
	public Message controlPing(Object caller, ClientHandler ch, Message msg) throws Exception {
		Timestamp ts = now();
		// Ping has its own listener list but follows the same first-non-null rule as control
		// requests.
		for (ServerListeners.Ping l : ping) {
			try {
				Message resp = l.onPing(caller, ts, ch, msg);
				if (resp != null)
					return resp;
			} catch (Throwable t) {
				error(caller, t);
			}
		}
		return null;
	}


	// Data messages
	public Message dataRequest(Object caller, ClientHandler ch, DataSocketServer ds, Message msg) throws Exception {
		Timestamp ts = now();
		// Same rule as controlRequest, applied to data-socket message listeners, which also
		// receive the channel.
		for (ServerListeners.DataMessage l : dataMsg) {
			try {
				Message resp = l.onRequest(caller, ts, ch, ds, msg);
				if (resp != null)
					return resp;
			} catch (Throwable t) {
				error(caller, t);
			}
		}
		return null;
	}

	public Message dataResponse(Object caller, ClientHandler ch, DataSocketServer ds, Message msg) throws Exception {
		Timestamp ts = now();
		for (ServerListeners.DataMessage l : dataMsg) {
			try {
				Message resp = l.onResponse(caller, ts, ch, ds, msg);
				if (resp != null)
					return resp;
			} catch (Throwable t) {
				error(caller, t);
			}
		}
		return null;
	}

	// Progress (control)
	public void progressRx(Object caller, ClientHandler ch, Message m, long recvd, long total, int pct) {
		// recvd, total and pct are forwarded as given, and nothing checks that pct matches recvd
		// and total.
		Timestamp ts = now();
		progress.forEach(l -> safe(() -> l.onProgressReceiving(caller, ts, ch, m, recvd, total, pct)));
	}

	public void progressTx(Object caller, ClientHandler ch, Message m, long sent, long total, int pct) {
		Timestamp ts = now();
		progress.forEach(l -> safe(() -> l.onProgressTransmitting(caller, ts, ch, m, sent, total, pct)));
	}

	// Progress (data-socket)
	public void progressDataRx(Object caller, ClientHandler ch, DataSocketServer ds, Message m, long recvd, long total, int pct) {
		Timestamp ts = now();
		progress.forEach(l -> safe(() -> l.onProgressDataReceiving(caller, ts, ch, ds, m, recvd, total, pct)));
	}

	public void progressDataTx(Object caller, ClientHandler ch, DataSocketServer ds, Message m, long sent, long total, int pct) {
		Timestamp ts = now();
		progress.forEach(l -> safe(() -> l.onProgressDataTransmitting(caller, ts, ch, ds, m, sent, total, pct)));
	}

	// Stream sockets
	public void streamOpen(Object caller, ClientHandler ch, StreamSocketServer ss, String sid) {
		// The sid argument is not forwarded here, because StreamSocket.onOpen takes no id; only
		// the handshake callbacks receive it.
		Timestamp ts = now();
		streamSocket.forEach(l -> safe(() -> l.onOpen(caller, ts, ch, ss)));
	}

	public void streamClose(Object caller, ClientHandler ch, StreamSocketServer ss, String sid) {
		Timestamp ts = now();
		streamSocket.forEach(l -> safe(() -> l.onClose(caller, ts, ch, ss)));
	}

	public void streamHandshakeCompleted(Object caller, ClientHandler ch, StreamSocketServer ss, String sid) {
		Timestamp ts = now();
		streamSocket.forEach(l -> safe(() -> l.onHandshakeCompleted(caller, ts, ch, ss, sid)));
	}

	public void streamHandshakeFailed(Object caller, ClientHandler ch, StreamSocketServer ss, String sid, Throwable cause) {
		Timestamp ts = now();
		streamSocket.forEach(l -> safe(() -> l.onHandshakeFailed(caller, ts, ch, ss, sid, cause)));
	}
	
	public void streamMeta(Object caller, ClientHandler ch, StreamSocketServer ss, String sid, byte[] meta) {
		Timestamp ts = now();
		// Every listener receives the same meta array, so a listener that changes it changes what
		// later listeners see.
		streamMsg.forEach(l -> safe(() -> l.streamMeta(caller, ts, ch, ss, sid, meta)));
	}

	public void streamFrameIn(Object caller, ClientHandler ch, StreamSocketServer ss, StreamFrame f, long bytesOnWire) {
		Timestamp ts = now();
		streamMsg.forEach(l -> safe(() -> l.streamFrameIn(caller, ts, ch, ss, f, bytesOnWire)));
	}

	public void streamFrameOut(Object caller, ClientHandler ch, StreamSocketServer ss, StreamFrame f, long bytesOnWire) {
		Timestamp ts = now();
		streamMsg.forEach(l -> safe(() -> l.streamFrameOut(caller, ts, ch, ss, f, bytesOnWire)));
	}

	public void streamProgressRx(Object caller, ClientHandler ch, StreamSocketServer ss, long frames, long totalBytesOnWire) {
		Timestamp ts = now();
		streamProgress.forEach(l -> safe(() -> l.streamProgressRx(caller, ts, ch, ss, frames, totalBytesOnWire)));
	}

	public void streamProgressTx(Object caller, ClientHandler ch, StreamSocketServer ss, long frames, long totalBytesOnWire) {
		Timestamp ts = now();
		streamProgress.forEach(l -> safe(() -> l.streamProgressTx(caller, ts, ch, ss, frames, totalBytesOnWire)));
	}


	private static Timestamp now() {
		// This is millisecond wall-clock time, so events in the same millisecond share a value,
		// and the order of events cannot be read from their timestamps alone.
		return new Timestamp(System.currentTimeMillis());
	}

	private static void safe(Runnable r) {
		// Catches Throwable, Errors included, and discards it without reporting it. The message
		// notifiers catch for themselves instead, so that they can pass failures to error.
		try {
			r.run();
		} catch (Throwable ignore) {
		}
	}
}
