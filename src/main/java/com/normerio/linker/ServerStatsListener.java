/*
 * Accumulates message counts and byte counts into one overall TransferStats and one per client id,
 * fed by control and data-socket listener callbacks. Incoming requests and responses both count as
 * received messages, while sent messages are counted only when a caller uses the public onMsgTx
 * hook. Progress callbacks report cumulative byte counts per message, so the class remembers the
 * last count seen for each message id, adds only the increase, and forgets the id once the count
 * reaches the total.
 */
package com.normerio.linker;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Collects total and per-client transfer statistics from server listener callbacks.
 */
public final class ServerStatsListener implements ServerListeners.ControlMessage, ServerListeners.DataMessage,
        ServerListeners.Progress {

    private final TransferStats total = new TransferStats();
    /**
     * Keyed by client id; an entry is created on the first event for that client and this class
     * never removes one.
     */
    private final ConcurrentHashMap<String, TransferStats> perClient = new ConcurrentHashMap<>();
    // de-dupe snapshot callbacks by messageId
    private final ConcurrentHashMap<String, Long> txMap = new ConcurrentHashMap<>();
    /**
     * Both maps hold message id to the last cumulative byte count seen, rxMap for incoming
     * progress and txMap for outgoing.
     */
    private final ConcurrentHashMap<String, Long> rxMap = new ConcurrentHashMap<>();

    /**
     * A null message is counted under the empty route instead of failing.
     */
    private static String routeOf(Message m) { return (m != null) ? m.getRoute() : ""; }

    private TransferStats statsOf(ClientHandler ch) {
        return perClient.computeIfAbsent(ch.getClientId(), k -> new TransferStats());
    }

    /* ===========================
       Control messages (requests/responses count as messages)
       =========================== */

    @Override public Message onRequest(Object ctx, Timestamp ts, ClientHandler ch, Message req) {
        // Requests and responses from a client are both recorded as received messages, in the
        // overall and per-client stats alike.
        total.onMsgRx(routeOf(req));
        statsOf(ch).onMsgRx(routeOf(req));
        return null;
    }

    @Override public Message onResponse(Object ctx, Timestamp ts, ClientHandler ch, Message res) {
        total.onMsgRx(routeOf(res));
        statsOf(ch).onMsgRx(routeOf(res));
        return null;
    }

    /* ===========================
       Data socket messages (count messages)
       =========================== */

    @Override public Message onRequest(Object ctx, Timestamp ts, ClientHandler ch,
                                       DataSocketServer ds, Message req) {
        total.onMsgRx(routeOf(req));
        statsOf(ch).onMsgRx(routeOf(req));
        return null;
    }

    @Override public Message onResponse(Object ctx, Timestamp ts, ClientHandler ch,
                                        DataSocketServer ds, Message res) {
        total.onMsgRx(routeOf(res));
        statsOf(ch).onMsgRx(routeOf(res));
        return null;
    }

    /* ===========================
       Outgoing transmission progress
       =========================== */

    @Override public void onProgressTransmitting(Object ctx, Timestamp ts, ClientHandler ch,
                                                 Message tx, long transmitted, long total, int percent) {
        // Example: snapshots of 100, 250, 250 and 400 out of 400 add 100, 150, nothing, then 150,
        // so the message totals 400 exactly once; a count below the stored one is clamped to a
        // zero delta.
        long prev = txMap.getOrDefault(tx.getMessageId(), 0L);
        long delta = Math.max(0, transmitted - prev);
        if (delta > 0) {
            // this.total names the field because the parameter total shadows it here.
            this.total.onBytesTx(routeOf(tx), delta, true);
            statsOf(ch).onBytesTx(routeOf(tx), delta, true);
            txMap.put(tx.getMessageId(), transmitted);
        }
        // Once the transfer is complete the entry is dropped, so a later message reusing the id
        // starts again from zero.
        if (transmitted >= total) {
            txMap.remove(tx.getMessageId());
        }
    }

    /* ===========================
       Incoming receive progress
       =========================== */

    @Override public void onProgressReceiving(Object ctx, Timestamp ts, ClientHandler ch,
                                              Message rx, long received, long total, int percent) {
        long prev = rxMap.getOrDefault(rx.getMessageId(), 0L);
        long delta = Math.max(0, received - prev);
        if (delta > 0) {
            this.total.onBytesRx(routeOf(rx), delta, true);
            statsOf(ch).onBytesRx(routeOf(rx), delta, true);
            rxMap.put(rx.getMessageId(), received);
        }
        if (received >= total) {
            rxMap.remove(rx.getMessageId());
        }
    }

    /* ===========================
       Data-socket progress (reuse the same logic)
       =========================== */

    @Override public void onProgressDataTransmitting(Object ctx, Timestamp ts, ClientHandler ch,
                                                     DataSocketServer ds, Message tx,
                                                     long transmitted, long total, int percent) {
        // Data-socket progress shares txMap and rxMap with control progress, so entries are keyed
        // by message id alone.
        onProgressTransmitting(ctx, ts, ch, tx, transmitted, total, percent);
    }

    @Override public void onProgressDataReceiving(Object ctx, Timestamp ts, ClientHandler ch,
                                                  DataSocketServer ds, Message rx,
                                                  long received, long total, int percent) {
        onProgressReceiving(ctx, ts, ch, rx, received, total, percent);
    }

    public TransferStats totals() { return total; }
    /**
     * Read-only view over the live map, so clients added later still appear in it.
     */
    public Map<String, TransferStats> perClient() { return Collections.unmodifiableMap(perClient); }

    /**
     * Callers must invoke this to count sent messages; the listener callbacks in this class only
     * record received ones.
     */
    public void onMsgTx(ClientHandler ch, String route) {
        total.onMsgTx(route);
        statsOf(ch).onMsgTx(route);
    }
    public void onMsgRx(ClientHandler ch, String route) {
        total.onMsgRx(route);
        statsOf(ch).onMsgRx(route);
    }

}
