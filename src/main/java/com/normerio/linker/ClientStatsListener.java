/*
 * Counts messages and bytes per route into one TransferStats. Progress callbacks report cumulative
 * byte counts per message, so the listener keeps the last count seen for each message id and
 * records only the growth. An entry is dropped once its message reaches its total. Data-socket
 * progress goes through the same accounting as the control socket.
 */
package com.normerio.linker;

import java.sql.Timestamp;
import java.util.concurrent.ConcurrentHashMap;

public final class ClientStatsListener
        implements ClientListeners.ControlMessage,
        ClientListeners.DataMessage,
        ClientListeners.Progress {

    private final TransferStats stats = new TransferStats();

    // Mappa messageId -> last bytes (cumulativi) già riportati
    private final ConcurrentHashMap<String, Long> txMap = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Long> rxMap = new ConcurrentHashMap<>();

    /**
     * A null message maps to an empty route.
     */
    private static String routeOf(Message m) { return m != null ? m.getRoute() : ""; }

    // --- ControlMessage ---
    @Override public Message onRequest(Object c, Timestamp ts, Message m) {
        // Returning null supplies no reply message.
        stats.onMsgRx(routeOf(m)); return null;
    }
    @Override public Message onResponse(Object c, Timestamp ts, Message m) {
        stats.onMsgRx(routeOf(m)); return null;
    }

    // --- DataMessage ---
    @Override public Message onRequest(Object c, Timestamp ts, DataSocketClient ds, Message m) {
        stats.onMsgRx(routeOf(m)); return null;
    }
    @Override public Message onResponse(Object c, Timestamp ts, DataSocketClient ds, Message m) {
        stats.onMsgRx(routeOf(m)); return null;
    }

    // --- Progress (tx/rx cumulativi convertiti in delta) ---
    @Override
    public void onProgressTransmitting(Object c, Timestamp ts, Message msg, long sent, long total, int pct) {
        // Progress of 1024, 2048 and 2500 out of 2500 records 1024, 1024 and 452 bytes, then
        // removes the entry.
        long prev = txMap.getOrDefault(msg.getMessageId(), 0L);
        // A count below the stored one adds nothing, rather than a negative delta.
        long delta = Math.max(0, sent - prev);
        if (delta > 0) { stats.onBytesTx(routeOf(msg), delta, true); txMap.put(msg.getMessageId(), sent); }
        if (sent >= total) txMap.remove(msg.getMessageId());
    }

    @Override
    public void onProgressReceiving(Object c, Timestamp ts, Message msg, long recv, long total, int pct) {
        long prev = rxMap.getOrDefault(msg.getMessageId(), 0L);
        long delta = Math.max(0, recv - prev);
        if (delta > 0) { stats.onBytesRx(routeOf(msg), delta, true); rxMap.put(msg.getMessageId(), recv); }
        if (recv >= total) rxMap.remove(msg.getMessageId());
    }

    @Override
    public void onProgressDataTransmitting(Object c, Timestamp ts, DataSocketClient ds, Message m, long sent, long total, int pct) {
        onProgressTransmitting(c, ts, m, sent, total, pct);
    }
    @Override
    public void onProgressDataReceiving(Object c, Timestamp ts, DataSocketClient ds, Message m, long recv, long total, int pct) {
        onProgressReceiving(c, ts, m, recv, total, pct);
    }

    // API diretta (facoltative)
    public TransferStats snapshot() { return stats; }
    public void onMsgTx(String route) { stats.onMsgTx(route); }
    public void onMsgRx(String route) { stats.onMsgRx(route); }
}
