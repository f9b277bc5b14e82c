/*
 * Fans out client events to registered listeners, keeping one thread-safe list per listener kind.
 * Registering returns an AutoCloseable that removes that listener again. Each notify method takes
 * one Timestamp and hands the same value to every listener. Void notifications swallow listener
 * failures. Request, response, pong and ping-feed methods instead report listener failures to the
 * lifecycle error listeners, and the request, response and ping-feed methods return the first
 * non-null result. Data socket open and close share the openDs id set, so each id produces one
 * open event until it is closed.
 */
package com.normerio.linker;

import java.sql.Timestamp;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ClientListenersHandler {
	/**
	 * Ids of data sockets reported open. The boolean results of add and remove decide whether open
	 * and close events fire. Being a ConcurrentHashMap key set, it rejects a null id with
	 * NullPointerException.
	 */
	private final Set<String> openDs = ConcurrentHashMap.newKeySet();
	private final Set<String> openStreams = ConcurrentHashMap.newKeySet();

	/**
	 * Iteration over a CopyOnWriteArrayList works on a snapshot, so a listener that registers or
	 * unregisters during dispatch does not disturb the running loop; the change applies from the
	 * next event. Duplicates are kept, so registering one listener twice makes it run twice per
	 * event.
	 */
	private final CopyOnWriteArrayList<ClientListeners.Lifecycle> lifecycle         = new CopyOnWriteArrayList<>();
	private final CopyOnWriteArrayList<ClientListeners.Connection> connection       = new CopyOnWriteArrayList<>();
	private final CopyOnWriteArrayList<ClientListeners.DataSocket> dataSocket       = new CopyOnWriteArrayList<>();
	private final CopyOnWriteArrayList<ClientListeners.ControlMessage> controlMsg   = new CopyOnWriteArrayList<>();
	private final CopyOnWriteArrayList<ClientListeners.DataMessage> dataMsg         = new CopyOnWriteArrayList<>();
	private final CopyOnWriteArrayList<ClientListeners.Progress> progress           = new CopyOnWriteArrayList<>();
	private final CopyOnWriteArrayList<ClientListeners.Ping> ping                   = new CopyOnWriteArrayList<>();
	private final CopyOnWriteArrayList<ClientListeners.StreamSocket> streamSocket   = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<ClientListeners.StreamMessage> streamMsg     = new CopyOnWriteArrayList<>();
	private final CopyOnWriteArrayList<ClientListeners.StreamProgress> streamProgress= new CopyOnWriteArrayList<>();

	// ---- Registration APIs ----
	public AutoCloseable register(ClientListeners.Lifecycle l)         { lifecycle.add(l); return () -> lifecycle.remove(l); }
	/**
	 * The returned close calls remove(Object), which drops only the first equal entry. A listener
	 * registered twice needs two closes, and closing again after removal does nothing.
	 */
	public AutoCloseable register(ClientListeners.Connection l) { connection.add(l); return () -> connection.remove(l); }
	public AutoCloseable register(ClientListeners.DataSocket l)       { dataSocket.add(l); return () -> dataSocket.remove(l); }
	public AutoCloseable register(ClientListeners.ControlMessage l)   { controlMsg.add(l); return () -> controlMsg.remove(l); }
	public AutoCloseable register(ClientListeners.DataMessage l)      { dataMsg.add(l); return () -> dataMsg.remove(l); }
	public AutoCloseable register(ClientListeners.Progress l)         { progress.add(l); return () -> progress.remove(l); }
	public AutoCloseable register(ClientListeners.Ping l)             { ping.add(l); return () -> ping.remove(l); }
	public AutoCloseable register(ClientListeners.StreamSocket l)     { streamSocket.add(l); return () -> streamSocket.remove(l); }
	public AutoCloseable register(ClientListeners.StreamMessage l)    { streamMsg.add(l); return () -> streamMsg.remove(l); }
	public AutoCloseable register(ClientListeners.StreamProgress l)   { streamProgress.add(l); return () -> streamProgress.remove(l); }

	/**
	 * These accessors return the live lists rather than copies, so adding to or clearing them
	 * changes dispatch directly and bypasses register.
	 */
	public CopyOnWriteArrayList<ClientListeners.Lifecycle> lifecycle(){ return lifecycle; }
	public CopyOnWriteArrayList<ClientListeners.Connection> connection(){ return connection; }
	public CopyOnWriteArrayList<ClientListeners.DataSocket> dataSocket(){ return dataSocket; }
	public CopyOnWriteArrayList<ClientListeners.ControlMessage> control(){ return controlMsg; }
	public CopyOnWriteArrayList<ClientListeners.DataMessage> data(){ return dataMsg; }
	public CopyOnWriteArrayList<ClientListeners.Progress> progress(){ return progress; }
	public CopyOnWriteArrayList<ClientListeners.Ping> ping(){ return ping; }
	public CopyOnWriteArrayList<ClientListeners.StreamSocket> streamSocket(){ return streamSocket; }
	public CopyOnWriteArrayList<ClientListeners.StreamMessage> stream(){ return streamMsg; }
	public CopyOnWriteArrayList<ClientListeners.StreamProgress> streamProgress(){ return streamProgress; }

	// ---- Utility ----
	private static Timestamp now(){ return new Timestamp(System.currentTimeMillis()); }
	/**
	 * Catches every Throwable, including Errors, so one failing listener never stops the rest or
	 * reaches the caller. The failure is not reported anywhere.
	 */
	private static void safe(Runnable r){ try { r.run(); } catch (Throwable ignored) {} }

	// ---- Lifecycle ----
	public void start(Object caller){
		// A single timestamp is taken before the loop, so all listeners see the same event time
		// even if earlier ones are slow.
		Timestamp ts = now();
		lifecycle.forEach(l -> safe(() -> l.onStart(caller, ts)));
	}
	public void stop(Object caller){
		Timestamp ts = now();
		lifecycle.forEach(l -> safe(() -> l.onStop(caller, ts)));
	}
	public void error(Object caller, Throwable err){
		Timestamp ts = now();
		// The message paths below also route listener failures here. If an onError listener itself
		// throws, safe swallows it, so reporting cannot recurse.
		lifecycle.forEach(l -> safe(() -> l.onError(caller, ts, err)));
	}

	// ---- Control connection ----
	public void connected(Object caller){
		Timestamp ts = now();
		connection.forEach(l -> safe(() -> l.onConnected(caller, ts)));
	}
	public void disconnected(Object caller, Throwable th){
		Timestamp ts = now();
		connection.forEach(l -> safe(() -> l.onDisconnected(caller, ts, th)));
	}
	public void handshakeCompleted(Object caller){
		Timestamp ts = now();
		connection.forEach(l -> safe(() -> l.onHandshakeCompleted(caller, ts)));
	}
	public void handshakeFailed(Object caller, Throwable th){
		Timestamp ts = now();
		connection.forEach(l -> safe(() -> l.onHandshakeFailed(caller, ts, th)));
	}

	// ---- Data socket ----
	public void dataOpen(Object caller, DataSocketClient ds){
		// Example: dataOpen twice with id "a" fires onOpen once. After dataClose for "a", a new
		// dataOpen fires again. A null ds throws before any listener runs.
		if (openDs.add(ds.getId())) {
			Timestamp ts = now();
			for (ClientListeners.DataSocket l : dataSocket) {
				safe(() -> l.onOpen(caller, ts, ds));
			}
		}
	}

	public void dataClose(Object caller, DataSocketClient ds){
		// Close fires only for an id recorded as open, so a close without a prior open, or a
		// second close, notifies nobody.
		if (openDs.remove(ds.getId())) {
			Timestamp ts = now();
			for (ClientListeners.DataSocket l : dataSocket) 
				safe(() -> l.onClose(caller, ts, ds));
		}
	}
	/**
	 * Handshake events do not consult openDs and fire on every call.
	 */
	public void dataHandshakeCompleted(Object caller, DataSocketClient ds){
		Timestamp ts = now();
		dataSocket.forEach(l -> safe(() -> l.onHandshakeCompleted(caller, ts, ds)));
	}
	public void dataHandshakeFailed(Object caller, DataSocketClient ds, Throwable th){
		Timestamp ts = now();
		dataSocket.forEach(l -> safe(() -> l.onHandshakeFailed(caller, ts, ds, th)));
	}

	// ---- Control messages ----
	public Message controlRequest(Object caller, Message m) throws Exception {
		Timestamp ts = now();
		// The first listener returning a non-null reply wins, and later listeners are not called.
		// A throwing listener is reported through error and the loop moves on. The result is null
		// when the list is empty or nobody answers, and listener exceptions never propagate
		// despite the throws clause.
		for (ClientListeners.ControlMessage l : controlMsg) {
			try {
				Message r = l.onRequest(caller, ts, m);
				if (r != null) return r;
			} catch (Throwable th) { error(caller, th); }
		}
		return null;
	}

	/**
	 * Follows the same first-non-null rule as controlRequest, applied to incoming responses.
	 */
	public Message controlResponse(Object caller, Message m) throws Exception {
		Timestamp ts = now();
		for (ClientListeners.ControlMessage l : controlMsg) {
			try {
				Message r = l.onResponse(caller, ts, m);
				if (r != null) return r;
			} catch (Throwable th) { error(caller, th); }
		}
		return null;
	}

	public void ping(Object caller, Message m) throws Exception{
		Timestamp ts = now();
        // Every ping listener gets onPong with no short-circuit. Unlike the void events, failures
        // are reported through error instead of being silently dropped.
        for (ClientListeners.Ping l : ping) {
			try { l.onPong(caller, ts, m); }
            catch (Throwable th) { error(caller, th); }
        }
    }

	public byte[] feedPing(Object caller) throws Exception{
        // No timestamp is taken here. The first listener yielding a non-null payload supplies the
        // ping bytes, and the result is null when none does.
        for (ClientListeners.Ping l : ping) {
			try {
				byte[] r = l.feedPing();
				if (r != null) return r;
			} catch (Throwable th) { error(caller, th); }
        }
        return null;
    }

    // ---- Data messages (over data channel) ----
	public Message dataRequest(Object caller, DataSocketClient ds, Message m) throws Exception{
		Timestamp ts = now();
        for (ClientListeners.DataMessage l : dataMsg) {
			try {
				// Same first-non-null selection as the control path, with the data socket passed
				// along so listeners can tell channels apart.
				Message r = l.onRequest(caller, ts, ds, m);
				if (r != null) return r;
			} catch (Throwable th) { error(caller, th); }
        }
        return null;
    }

    public Message dataResponse(Object caller, DataSocketClient ds, Message m) throws Exception{
		Timestamp ts = now();
        for (ClientListeners.DataMessage l : dataMsg) {
			try {
				Message r = l.onResponse(caller, ts, ds, m);
				if (r != null) return r;
			} catch (Throwable th) { error(caller, th); }
        }
        return null;
    }

	// ---- Progress ----
	public void progressRx(Object caller, Message m, long recvd, long total, int pct) {
		// The counters and pct are forwarded exactly as given and are not computed or checked
		// here. For example, recvd 50 with total 200 arrives with whatever pct the caller passed.
		Timestamp ts = now();
		progress.forEach(l -> safe(() -> l.onProgressReceiving(caller, ts, m, recvd, total, pct)));
	}
	public void progressTx(Object caller, Message m, long sent, long total, int pct) {
		Timestamp ts = now();
		progress.forEach(l -> safe(() -> l.onProgressTransmitting(caller, ts, m, sent, total, pct)));  
	}

	public void progressDataRx(Object caller, DataSocketClient ds, Message m, long recvd, long total, int pct) {
		// Data-channel progress goes to the same progress list as control progress and is
		// distinguished only by which listener method is called.
		Timestamp ts = now();
		progress.forEach(l -> safe(() -> l.onProgressDataReceiving(caller, ts, ds, m, recvd, total, pct)));
	}

	public void progressDataTx(Object caller, DataSocketClient ds, Message m, long sent, long total, int pct) {
		Timestamp ts = now();
		progress.forEach(l -> safe(() -> l.onProgressDataTransmitting(caller, ts, ds, m, sent, total, pct)));
	}
	
	// ---- Stream socket ----
	public void streamOpen(Object caller, StreamSocketClient sc, String streamId) {
		// Unlike dataOpen, stream open and close keep no open-set, so repeated calls for one
		// streamId notify every time.
		Timestamp ts = now();
		streamSocket.forEach(l -> safe(() -> l.onOpen(caller, ts, sc, streamId)));
	}

	public void streamClose(Object caller, StreamSocketClient sc, String streamId) {
		Timestamp ts = now();
		streamSocket.forEach(l -> safe(() -> l.onClose(caller, ts, sc, streamId)));
	}

	public void streamHandshakeCompleted(Object caller, StreamSocketClient sc, String streamId){
		Timestamp ts = now();
		streamSocket.forEach(l -> safe(() -> l.onHandshakeCompleted(caller, ts, sc, streamId)));
	}

	public void streamHandshakeFailed(Object caller, StreamSocketClient sc, String streamId, Throwable th){
		Timestamp ts = now();
		streamSocket.forEach(l -> safe(() -> l.onHandshakeFailed(caller, ts, sc, streamId, th)));
	}
 
	// ---- Stream messages ----
	public void streamMeta(Object caller, StreamSocketClient sc, String streamId, byte[] meta) {
		Timestamp ts = now();
		// The same meta array reaches each listener in turn, so changes made by one listener are
		// visible to the later ones.
		streamMsg.forEach(l -> safe(() -> l.streamMeta(caller, ts, sc, streamId, meta)));
	}

	public void streamFrame(Object caller, StreamSocketClient sc, StreamFrame f) {
		Timestamp ts = now();
		streamMsg.forEach(l -> safe(() -> l.streamFrame(caller, ts, sc, f)));
	}
 
	// ---- Stream progress ----
	public void streamProgressRx(Object caller, StreamSocketClient sc, long frames, long bytesOnWireTotal){
		Timestamp ts = now();
	    // frames and bytesOnWireTotal are passed through untouched as running totals supplied by
	    // the caller.
	    streamProgress.forEach(l -> safe(() -> l.streamProgressRx(caller, ts, sc, frames, bytesOnWireTotal)));
	}
	public void streamProgressTx(Object caller, StreamSocketClient sc, long frames, long bytesOnWireTotal){
		Timestamp ts = now();
		streamProgress.forEach(l -> safe(() -> l.streamProgressTx(caller, ts, sc, frames, bytesOnWireTotal)));
	}

}
