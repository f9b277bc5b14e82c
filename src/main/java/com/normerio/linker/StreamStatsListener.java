/*
 * Keeps per-stream frame and byte counts, fed by both server and client stream callbacks. Each
 * stream id maps to atomic counters, created on first use in a concurrent map, so callbacks from
 * different stream threads can update it at once. Server frame events add one frame and its byte
 * size at a time. Client progress events overwrite the counters with the totals the client
 * reports, and the query methods read them back.
 */
package com.normerio.linker;

import java.sql.Timestamp;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class StreamStatsListener
		implements ServerListeners.StreamSocket, ServerListeners.StreamMessage, ServerListeners.StreamProgress,
		ClientListeners.StreamSocket, ClientListeners.StreamMessage, ClientListeners.StreamProgress {
	private static final class Cnt {
		final AtomicLong rxFrames = new AtomicLong();
		final AtomicLong rxBytes = new AtomicLong();
		final AtomicLong txFrames = new AtomicLong();
		final AtomicLong txBytes = new AtomicLong();
	}

	private final ConcurrentHashMap<String, Cnt> byStream = new ConcurrentHashMap<>();

	private Cnt cnt(String id) {
		// computeIfAbsent creates counters on first use, so a query for an unknown id adds an
		// entry and returns 0.
		return byStream.computeIfAbsent(id, k -> new Cnt());
	}

	/* Server-side events (per-frame counts) */
	@Override
	public void streamFrameIn(Object c, Timestamp ts, ClientHandler ch, StreamSocketServer ss, StreamFrame f,
			long bytes) {
		Cnt x = cnt(f.streamId);
		x.rxFrames.incrementAndGet();
		// bytes is the wire size of this one frame, so the total grows frame by frame.
		x.rxBytes.addAndGet(bytes);
	}

	@Override
	public void streamFrameOut(Object c, Timestamp ts, ClientHandler ch, StreamSocketServer ss, StreamFrame f,
			long bytes) {
		Cnt x = cnt(f.streamId);
		x.txFrames.incrementAndGet();
		x.txBytes.addAndGet(bytes);
	}

	@Override
	public void streamProgressRx(Object c, Timestamp ts, ClientHandler ch, StreamSocketServer ss, long frames,
			long bytes) {
	}

	@Override
	public void streamProgressTx(Object c, Timestamp ts, ClientHandler ch, StreamSocketServer ss, long frames,
			long bytes) {
	}

	/* Client-side events (wire-level progress) */
	@Override
	public void streamFrame(Object c, Timestamp ts, StreamSocketClient sc, StreamFrame f) {
		Cnt x = cnt(f.streamId);
		x.rxFrames.incrementAndGet();
	}

	@Override
	public void streamProgressRx(Object c, Timestamp ts, StreamSocketClient sc, long frames, long bytes) {
		Cnt x = cnt(sc.getStreamId());
		// The client passes running totals, so set, not add, keeps these equal to the client's own
		// counts.
		x.rxBytes.set(bytes);
		x.rxFrames.set(frames);
	} // wire bytes

	@Override
	public void streamProgressTx(Object c, Timestamp ts, StreamSocketClient sc, long frames, long bytes) {
		Cnt x = cnt(sc.getStreamId());
		x.txBytes.set(bytes);
		x.txFrames.set(frames);
	} // wire bytes

	// Queries
	public long getRxFrames(String id) {
		return cnt(id).rxFrames.get();
	}

	public long getRxBytes(String id) {
		return cnt(id).rxBytes.get();
	}

	public long getTxFrames(String id) {
		return cnt(id).txFrames.get();
	}

	public long getTxBytes(String id) {
		return cnt(id).txBytes.get();
	}

}
