/*
 * Counts messages, bytes and chunks in both directions, per route name and in one combined total.
 * Each route gets a Route of LongAdder counters, created on first use in a concurrent map. Every
 * increment updates both the route and the shared total, so many threads can record at once.
 * dump() renders the total line, then one line per route.
 */
package com.normerio.linker;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

//Stats model
public final class TransferStats {
 /**
  * Counters for one route; the total uses the name "*". Reads sum the adders, so a value read
  * during updates may miss increments made at the same moment.
  */
 public static final class Route {
     public final String name;
     private final LongAdder msgTx = new LongAdder();     // messages sent
     private final LongAdder msgRx = new LongAdder();     // messages received
     private final LongAdder bytesTx = new LongAdder();   // bytes sent
     private final LongAdder bytesRx = new LongAdder();   // bytes received
     private final LongAdder chunksTx = new LongAdder();  // chunks sent
     private final LongAdder chunksRx = new LongAdder();  // chunks received
     /**
      * Set by touch() from the on* helpers to the wall-clock time of the last event recorded for
      * this route.
      */
     volatile long lastActivity;                          // epoch ms

     Route(String name) { this.name = name; }
     void touch() { lastActivity = System.currentTimeMillis(); }
     public long msgTx() { return msgTx.sum(); }
     public long msgRx() { return msgRx.sum(); }
     public long bytesTx() { return bytesTx.sum(); }
     public long bytesRx() { return bytesRx.sum(); }
     public long chunksTx() { return chunksTx.sum(); }
     public long chunksRx() { return chunksRx.sum(); }
 }

 private final ConcurrentHashMap<String, Route> perRoute = new ConcurrentHashMap<>();
 private final Route total = new Route("*");

 private Route r(String route) {
     // A null route is counted under the empty string.
     return perRoute.computeIfAbsent(route == null ? "" : route, Route::new);
 }

 // ---- increment helpers ----
 public void onMsgTx(String route) { r(route).msgTx.increment(); total.msgTx.increment(); r(route).touch(); }
 /**
  * r(route) is looked up twice; computeIfAbsent returns the same Route both times.
  */
 public void onMsgRx(String route) { r(route).msgRx.increment(); total.msgRx.increment(); r(route).touch(); }

 public void onBytesTx(String route, long deltaBytes, boolean chunked) {
     // Zero or negative deltas are ignored, chunk count included. Example: onBytesTx("a", 100,
     // true) twice gives bytesTx 200 and chunksTx 2, both for "a" and for the total.
     if (deltaBytes <= 0) return;
     r(route).bytesTx.add(deltaBytes); total.bytesTx.add(deltaBytes);
     if (chunked) { r(route).chunksTx.increment(); total.chunksTx.increment(); }
     r(route).touch();
 }

 public void onBytesRx(String route, long deltaBytes, boolean chunked) {
     if (deltaBytes <= 0) return;
     r(route).bytesRx.add(deltaBytes); total.bytesRx.add(deltaBytes);
     if (chunked) { r(route).chunksRx.increment(); total.chunksRx.increment(); }
     r(route).touch();
 }

 // ---- read-only snapshots ----
 public Route totals() { return total; }
 /**
  * Map.copyOf gives an unmodifiable copy of the mapping, but the Route values are the live
  * objects, so their counts keep changing after the call.
  */
 public Map<String, Route> perRoute() { return Map.copyOf(perRoute); }

 // ---- formatted dump ----
 public String dump() {
     StringBuilder sb = new StringBuilder();
     Route all = totals();
     // The total line shows only message and byte counts; chunk counts appear on route lines.
     sb.append("TOTAL ").append("*").append("  ")
       .append("msgTx=").append(all.msgTx()).append(" ")
       .append("msgRx=").append(all.msgRx()).append(" ")
       .append("bytesTx=").append(all.bytesTx()).append(" ")
       .append("bytesRx=").append(all.bytesRx()).append('\n');

     // Map.copyOf leaves iteration order unspecified, so route lines may come in any order.
     perRoute().forEach((route, r) -> {
         sb.append("  ").append(route).append("  ")
           .append("msgTx=").append(r.msgTx()).append(' ')
           .append("msgRx=").append(r.msgRx()).append(' ')
           .append("bytesTx=").append(r.bytesTx()).append(' ')
           .append("bytesRx=").append(r.bytesRx()).append(' ')
           .append("chunksTx=").append(r.chunksTx()).append(' ')
           .append("chunksRx=").append(r.chunksRx()).append('\n');
     });
     return sb.toString();
 }
}
