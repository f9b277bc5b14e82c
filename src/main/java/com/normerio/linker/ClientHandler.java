package com.normerio.linker;

import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Handles a single authenticated client connection. One instance per client socket.
 * Threading model:
 *  - Single reader loop (control-only socket)
 *  - Requests queued on sendExecutor; writeMessage is synchronized, so replies written by the
 *    reader loop never interleave with them
 *  - SCHED used only for timeouts and small timers
 */
public class ClientHandler {

    private final ServerService serverService;
    private final Socket socket;
    private final String clientId;
    /**
     * Runs only the receive loop; shutdownNow in stop interrupts it.
     */
    private final ExecutorService socketExecutor = Executors.newSingleThreadExecutor();

    private volatile boolean running = false;
    private RSA rsa;
    private AES aes;
    private String clientMachineId;
    private OutputStream out; // control socket only
    private InputStream in; // control socket only

    /**
     * every outbound control request gets a CompletableFuture<Message>
     * stored under its messageId in pending. The reader loop finds the future by messageId and completes it with the Message you received. */
    private final ConcurrentHashMap<String, CompletableFuture<Message>> pending = new ConcurrentHashMap<>();
    /**
     * used to schedule timeout watchers for control requests */
    private static final ScheduledExecutorService SCHED = Utils.daemonScheduler();
    /**
     * One thread, so writes queued through sendControlRequest never interleave with each other.
     * Timeout timers run on SCHED, which is static and single-threaded across all handlers, so its
     * tasks must stay short.
     */
    private final ExecutorService sendExecutor = Executors.newSingleThreadExecutor();

    private final ConcurrentHashMap<String, DataSocketServer> dataSockets = new ConcurrentHashMap<>();
    /**
     * Plain ArrayList: every access here is synchronized on the list itself, and callers of
     * getPendingDataSockets must do the same.
     */
    private final List<String> pendingDataSockets = new ArrayList<>();

    /**
     * used to park an RPC until its DataSocket (by socketId) is registered, then resume.                  
     */
    private final ConcurrentHashMap<String, CompletableFuture<DSRef>> dsAwaiters = new ConcurrentHashMap<>();

    private final ServerStatsListener stats  = new ServerStatsListener();

    private final ConcurrentHashMap<String, Object> meta = new ConcurrentHashMap<>();

    private final StreamStatsListener streamStats = new StreamStatsListener();

    /**
     * Registers the stats listeners and tunes the socket.
     */
    public ClientHandler(ServerService serverService, Socket socket, String clientId) {
        // Each handler registers its own stats objects; the casts pick the register overload for
        // each listener interface they implement.
        this.serverService = serverService;
        this.socket = socket;
        this.clientId = clientId;

        // always register STATS listeners for every ClientHandler
        serverService.getListenersHandlers().register((ServerListeners.ControlMessage) stats);
        serverService.getListenersHandlers().register((ServerListeners.DataMessage)    stats);
        serverService.getListenersHandlers().register((ServerListeners.Progress)       stats);
        
         // Stream-level stats listeners
        serverService.getListenersHandlers().register((ServerListeners.StreamSocket)   streamStats);
        serverService.getListenersHandlers().register((ServerListeners.StreamMessage)  streamStats);
        serverService.getListenersHandlers().register((ServerListeners.StreamProgress) streamStats);

        // minimal socket tuning for throughput/latency
        try {
            // Tuning failures are reported through error but do not stop the handler from being
            // used.
            socket.setTcpNoDelay(true);
            socket.setKeepAlive(true);
            // bigger socket buffers improve throughput on large messages
            socket.setReceiveBufferSize(64 * 1024);
            socket.setSendBufferSize(64 * 1024);
        } catch (Exception e) {
            serverService.getListenersHandlers().error(this, e);
        }

    }

    public ServerService getServerService() {
        return serverService;
    }

    public RSA getRsa() {
        return rsa;
    }

    public AES getAes() {
        return aes;
    }

    public List<String> getPendingDataSockets() {
        return pendingDataSockets;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientMachineId() {
        return clientMachineId;
    }

    public ServerStatsListener getStats() {
        return stats;
    }

    public Socket getSocket() {
        return socket;
    }

    public ConcurrentHashMap<String, DataSocketServer> getDataSockets() {
        return dataSockets;
    }

    public ConcurrentHashMap<String, Object> getMeta() {
        return meta;
    }

    public StreamStatsListener getStreamStats() {
        return streamStats;
    }

    /**
     * Start the control loop. Performs client RSA/AES handshake and registers.
     */
    public void start() {
        running = true;
        try {
            out = socket.getOutputStream();
            in = socket.getInputStream();

            // Create dedicated crypto engines for this client
            this.rsa = new RSA();  // each side has its own private/public keys
            // A new RSA key pair and AES key per connection; if creating them fails, the error is
            // reported and neither handshake nor receive loop starts.
            this.aes = new AES(); // each side has its own AES for outbound

        } catch (Exception e) {
            serverService.getListenersHandlers().error(this, e);
            return;
        }
        // 1) Key exchange (client sends its RSA pubkey first, then its AES key, then its machine id)
        if (!handshake())
            return;

        // 2) Start receiving loop
        socketExecutor.submit(this::socketReceiveLoop);
    }

    /**
     * Stops everything and cleans up.
     */
    public void stop(String errorMessage) {
        running = false;
        try {
            // fail outstanding RPCs so callers don’t hang
            IllegalStateException ex = new IllegalStateException("Connection closed");
            // Pending futures are failed before tear-down so callers waiting on sendControlRequest
            // get "Connection closed" instead of hanging.
            pending.forEach((id, fut) -> fut.completeExceptionally(ex));
            pending.clear();

            serverService.removeClient(clientId, errorMessage);

            // shutdownNow interrupts the reader and drops queued writes; closing the socket
            // afterwards unblocks any read still in progress.
            socketExecutor.shutdownNow();
            sendExecutor.shutdownNow();

            if (out != null)
                out.close();
            if (in != null)
                in.close();
            if (socket != null)
                socket.close();
        } catch (Exception e) {
            serverService.getListenersHandlers().error(this, e);
        }
    }

    /**
     * Async API: send a request `route` with `payload` over a freshly opened DataSocket and return
     * a CompletableFuture that will be completed when the matching response arrives.
     * No waiting happens here (true async).
     */
    public CompletableFuture<Message> sendRequest(String route, byte[] payload) {
        return sendRequest(route, payload, 0L);
    }

    /**
     * Async API with timeout: if timeout > 0 the future will be completed exceptionally 
     * if no response arrives within timeoutMillis.
     */
    public CompletableFuture<Message> sendRequest(String route, byte[] data,
            long timeoutMillis) {
        // The DataSocket is stopped and removed from dataSockets once the request completes, with a
        // response or an error. timeoutMillis is passed both to the open and to the DataSocket request.
        return openDataSocketFromServerAsync(timeoutMillis)
                .thenCompose(dsRef -> dsRef.ds.sendRequest(route, data, timeoutMillis)
                        .whenComplete((m, err) -> dsRef.ds.stop())
                );
    }

    /** Async API for small, control-only requests (no DataSocket, sent over the control socket). */
    public CompletableFuture<Message> sendControlRequest(String route, byte[] payload) {
        return sendControlRequest(route, payload, 0L);
    }

    /** Async API with timeout for small control-only requests. */
    public CompletableFuture<Message>
    sendControlRequest(String route, byte[] payload, long timeoutMillis) {
        // Build the request message
        Message req =
                new Message(route, payload);

        CompletableFuture<Message> fut = new CompletableFuture<>();
        // The future is registered before the write is queued, so a response that arrives quickly
        // still finds it by messageId.
        pending.put(req.getMessageId(), fut);

        // send via single-writer queue (respects write lock)
        sendExecutor.submit(() -> {
            try {
                writeMessage(req);
            } catch (Exception e) {
                // if send fails, complete the future exceptionally and drop it
                var p = pending.remove(req.getMessageId());
                if (p != null && !p.isDone())
                    p.completeExceptionally(e);
            }
        });

        // A timeout of 0 or less means the future waits until a response arrives or stop fails it.
        // On timeout the entry is removed, so a late response finds no future and only reaches
        // controlResponse listeners.
        if (timeoutMillis > 0) {
            SCHED.schedule(() -> {
                // if still pending after timeout, remove and fail
                var p = pending.remove(req.getMessageId());
                if (p != null && !p.isDone()) {
                    p.completeExceptionally(
                        new Exception("Timeout waiting for response: " + req.getMessageId()));
                }
            }, timeoutMillis, TimeUnit.MILLISECONDS);
        }

        return fut;
    }

    /**
     * Exchange RSA public keys (client sends first), then AES keys, then machine ids.
     */
    private boolean handshake() {
        // The order of reads and writes must match the client step for step, one line each. Any
        // exception reports handshakeFailed and returns false, so the receive loop is never
        // started.
        try {
            // 1) Read CLIENT RSA public key
            String clientPubB64 = StatiCom.readLineString(in);
            rsa.setPublicKeyBase64(clientPubB64); // counterpart for encrypting data to the client

            // 2) Send OUR RSA public key
            StatiCom.writeLine(out, rsa.getPublicKeyBase64());
            // 3) Receive CLIENT AES key (encrypted with SERVER public key)
            String encAesB64 = StatiCom.readLineString(in);
            // The client encrypted its AES key with our RSA public key, so only this side's
            // private key opens it.
            String clientAesB64 = rsa.decrypt(encAesB64); // decrypt with OUR private key
            aes.setCounterKeyBase64(clientAesB64); // counterpart for decrypting client data

            // 4) Send OUR AES key (encrypted with CLIENT public key)
            String encOurAes = rsa.encrypt(aes.getKeyBase64());
            StatiCom.writeLine(out, encOurAes);

            // 5) Receive client machine id
            String encClientMid = StatiCom.readLineString(in);
            // From here on, inbound data is decrypted with the client's AES key and outbound data
            // is encrypted with ours.
            clientMachineId = aes.decrypt(encClientMid);

            // 6) Send our confirmation: machineId + clientId
            StatiCom.writeLine(out, aes.encrypt(serverService.getSystemInfo().getMachineId() + clientId));
        } catch (Exception e) {
            serverService.getListenersHandlers().handshakeFailed(this, this, e);
            return false;
        }
        serverService.getListenersHandlers().handshakeCompleted(this, this);
        return true;
    }

    // ===== Framing & I/O =====
    /**
     * Reads frames: [Base64(EncHeader)] [ENCRYPTED payload bytes (on wire)] where the header length
     * is the encrypted payload length = AES.encryptedLength(plaintext payload length).
     */
    private void socketReceiveLoop() {
        // running goes false in stop, which any exception other than a read timeout triggers,
        // ending the loop.
        while (running) {
        try {
            String encHeaderStr = StatiCom.readLineString(in);

            byte[] encHeader = Base64.getDecoder().decode(encHeaderStr);
            
            // The header is AES-GCM encrypted with no AAD; its decoded bytes then serve as AAD for
            // the payload.
            byte[] headerPlain = aes.decrypt(encHeader, null);
            String header = new String(headerPlain, StandardCharsets.UTF_8);
            
            Message msg = Message.fromHeader(header);
 
            // The header length is the encrypted payload length; intValueExact throws
            // ArithmeticException above Integer.MAX_VALUE, which tears the connection down.
            int total = msg.getLength().intValueExact(); // BigInteger -> int
            byte[] encPayload = (total > 0) ? readPayloadWithProgress(in, total, msg) : new byte[0];
            // A zero length means no payload bytes follow, so nothing is read or decrypted. Using
            // the encrypted header as AAD makes a payload paired with any other header fail its
            // tag check.
            byte[] plain = (total > 0) ? aes.decrypt(encPayload, encHeader) : new byte[0];
            msg.setPayload(plain);

                this.stats.onMsgRx(this, msg.getRoute());


            // '1' marks a response; every other type is handled as an incoming request.
            if (msg.getType() == '1') {
                // Response: notify generic controlResponse FIRST,
                // then complete matching pending future
                serverService.getListenersHandlers().controlResponse(this, this, msg);
                // A null future means the request already timed out or did not come from this
                // handler; the response is then seen only by controlResponse.
                CompletableFuture<Message> fut = pending.remove(msg.getMessageId());
            if (fut != null) 
                fut.complete(msg);
            } else {
                handleRequest(msg);
            }
        } catch (SocketTimeoutException ste) {
        } catch (Exception e) {
            stop(e.getLocalizedMessage()); // tear down on errors
        }
        }
    }

    /**
     * Handles the system routes; every other route is delegated to the control request listeners.
     */
    private void handleRequest(Message req) {
        try {
            switch (req.getRoute()) {
                case "#_SYS++DS/OPEN": {
                    // Client announces a DS socket connection
                    String socketId = new String(req.getPayload(), StandardCharsets.UTF_8);
                    // A malformed id throws IllegalArgumentException, which is reported through
                    // error, and no response is written.
                    UUID.fromString(socketId); // validate format
                    // Repeated OPEN or START for the same id leaves a single entry.
                    synchronized(pendingDataSockets) {
                    if (!pendingDataSockets.contains(socketId)) 
                        pendingDataSockets.add(socketId);
                    } 
                    req.setResponse("OK".getBytes(StandardCharsets.UTF_8));
                    writeMessage(req);
                    break;
                }
                case "#_SYS++DS/START": { 
                    String socketId = new String(req.getPayload(), StandardCharsets.UTF_8);
                    UUID.fromString(socketId); // validate
                    synchronized(pendingDataSockets) {
                    if (!pendingDataSockets.contains(socketId))
                        pendingDataSockets.add(socketId); 
                    }
                    req.setResponse(socketId.getBytes(StandardCharsets.UTF_8));
                    writeMessage(req);                   // send ack back to client
                    break;
                }
                case "#_SYS++STREAM/OPEN-REQ": { // client requested a stream
                    String streamId = new String(req.getPayload(), StandardCharsets.UTF_8);
                    // pre-authorize the stream for this client
                    serverService.authorizeStream(clientId, streamId); 
                    req.setResponse("OK".getBytes(StandardCharsets.UTF_8));
                    writeMessage(req);
                    break;
                }
                case "#_SYS++STREAM/CLOSE": { // peer closes a stream
                    String streamId = new String(req.getPayload(), StandardCharsets.UTF_8);
                    StreamSocketServer ss = serverService.getActiveStream(streamId);
                    // The ack is written even if no active stream matches the id.
                    if (ss != null) ss.stop();
                    req.setResponse("CLOSE-ACK".getBytes(StandardCharsets.UTF_8));
                    writeMessage(req);
                    break;
                }
                case "#_SYS++PING": {
                    // A null result from controlPing or controlRequest is skipped by writeMessage,
                    // so the client gets no reply.
                    writeMessage(serverService.getListenersHandlers().controlPing(this, this, req));
                    break;
                }
                default: {
                    // Delegate to listeners
                    writeMessage(serverService.getListenersHandlers().controlRequest(this, this, req));
                    break;
                }
            }
        } catch (Exception e) {
            serverService.getListenersHandlers().error(this, e);
        }
    }

    /**
     * Starts with at most 64 KiB and doubles up to total, so memory follows bytes actually
     * received: total 200000 grows 65536, 131072, 200000. Reads at most 1024 bytes at a time; EOF
     * before total bytes throws EOFException.
     */
    private byte[] readPayloadWithProgress(InputStream in, int total, Message msg) throws Exception {
        // buffer grows with the bytes actually received, up to the announced total
        byte[] buf = new byte[Math.min(total, 64 * 1024)];
        int off = 0;
        long recvd = 0;
        int lastPercent = -1;

        // smaller chunks → more frequent, smoother progress
        final int CHUNK = 1024;

        while (off < total) {
            if (off == buf.length) {
                buf = Arrays.copyOf(buf, (int) Math.min(total, (long) buf.length * 2));
            }
            int want = Math.min(CHUNK, Math.min(total, buf.length) - off);
            int got = in.read(buf, off, want);
            if (got == -1) throw new EOFException("EOF during payload read");
            off += got;
            recvd += got;

            // Progress fires once per integer percent change; with total 2048 and two full
            // 1024-byte reads it reports 50 and 100.
            int percent = (int) (recvd * 100 / total);
            if (percent != lastPercent) {
                onReceiveProgress(msg, recvd, total,percent);
                lastPercent = percent;
            }
        }
        return buf;
    }

    /** Hook for progress */
    private void onReceiveProgress(Message msg, long received, long total, int percent) {
        serverService.getListenersHandlers().progressRx(this, this, msg, received, total, percent);
    }

    private void onSendProgress(Message msg, long sent, long total, int percent) {
        serverService.getListenersHandlers().progressTx(this, this, msg, sent, total, percent);
    }

    /**
     * Writes a single message: encrypt header; encrypt payload with AD=encHeader; write
     * header line; then stream the encrypted payload; report progress.
     */
    private synchronized void writeMessage(Message msg) throws Exception {
        
        // The header must carry the encrypted length, not the plaintext length, because the
        // receiver reads exactly that many bytes before decrypting.
        if (msg == null)
            return; // nothing to write

        try { stats.onMsgTx(this, msg.getRoute()); } catch (Throwable ignored) {}

        // 1) Figure out the EXACT on-wire payload length up front
        //    (IMPORTANT: AES-GCM expansion is independent of the bytes, so we can
        //    compute the encrypted size without knowing the actual payload content.)
        int plainLen = msg.getPayload().length;                          // plaintext payload size
        // 100 plaintext bytes give 128 on the wire; an empty payload still gives 28.
        int encLen   = aes.encryptedLength(plainLen);                    // exact enc size

        // 2) Temporarily put a DUMMY payload of the correct encrypted length so that
        //    the header carries the encrypted length
        
        byte[] saved = msg.getPayload();                                 // keep original plaintext
        // Only the dummy's length matters, since the header is built from it; the plaintext is put
        // back right after.
        msg.setPayload(new byte[encLen]);                                 // dummy payload for header build
        String headerStr = msg.getHeader();

        msg.setPayload(saved);  
                                         // restore plaintext payload

        // 3) Encrypt and send the header (single line, newline-terminated)
        String encHeaderStr = aes.encrypt(headerStr);                      // Base64(iv||ct||tag)
        // The header is sent before the payload is encrypted, and the payload must use these exact
        // header bytes as AAD, since the receiver decrypts with them.
        StatiCom.writeLine(out, encHeaderStr);                             // sends encHeader + '\n'

        // 4) Encrypt the REAL payload using the encrypted header as AAD,
        //    then assert that the size equals the header's claimed length.
        byte[] encHeader = Base64.getDecoder().decode(encHeaderStr);
        byte[] encPayload = aes.encrypt(saved, encHeader);                 // bind payload to header
        assert encPayload.length == encLen;                                // self-check

        // 5) Update payload to the encrypted bytes and stream them in chunks.
        msg.setPayload(encPayload);                                        // streaming uses this buffer

        BigInteger lenBI = msg.getLength();
        if (lenBI.signum() > 0) {
            int total = msg.getPayload().length;                                // == encLen

            // Optional guard: make sure header.length matches the actual buffer we send.
            if (lenBI.compareTo(BigInteger.valueOf(total)) != 0) {
                throw new IllegalStateException("Header length mismatch: header=" + lenBI + " bytes, actual=" + total);
            }

            final int CHUNK = 1024;
            long sent = 0;
            int lastPercent = -1;

            // Flushing after every 1024-byte chunk keeps progress callbacks close to what has
            // actually been written; a 128-byte total goes in one chunk and reports 100 once.
            for (int offset = 0; offset < total; offset += CHUNK) {
                int chunk = Math.min(CHUNK, total - offset);
                out.write(msg.getPayload(), offset, chunk);   // socket write (blocking)
                out.flush();                                  // push bytes to network
                sent += chunk;

                // emit one progress per integer percent step
                int percent = (int) (sent * 100 / total);
                
                if (percent != lastPercent) {
                    onSendProgress(msg, sent, total, percent);
                    
                    lastPercent = percent;
                }
            }
        }
    }

    public void removeDataSocket(String socketId) {
        dataSockets.remove(socketId);
    }

    /**
     * Minimal reference to a registered DataSocket. */

    public static final class DSRef {
        /**
         * Immutable pair handed to the caller once the DataSocket with this id has connected.
         */
        public final String socketId;
        public final DataSocketServer ds;
        public DSRef(String socketId, DataSocketServer ds) {
            this.socketId = socketId;
            this.ds = ds;
       }
    }

    /**
     * Called when a DS connects and sends its handshake with the socketId.
     * It registers the DS and completes any waiter parked on this ID. */

    public void addDataSocket(String socketId, DataSocketServer dataSocket) {
        // The waiter is removed when completed, so a second registration under the same id updates
        // dataSockets but completes nothing.
        dataSockets.put(socketId, dataSocket);
        CompletableFuture<DSRef> w = dsAwaiters.remove(socketId); // complete the waiter, if any
        if (w != null && !w.isDone()) {
            
            w.complete(new DSRef(socketId, dataSocket));
        }
    }

    /**
     * Open a DS from the SERVER side (#_SYS++DS/OPEN-REQ). Flow: 1) Register waiter for
     * socketId 2) Tell client to start DS (ACK required) 3) Wait for the DS TCP handshake
     * to complete (via waiter) OR timeout
     */
    public CompletableFuture<DSRef> openDataSocketFromServerAsync(long timeoutMillis) {
        // A random UUID so the client's DataSocket handshake can be matched to this request.
        String socketId = UUID.randomUUID().toString();
        synchronized(pendingDataSockets) {
        pendingDataSockets.add(socketId);
        }
        CompletableFuture<DSRef> waiter = new CompletableFuture<>();
        // The waiter is stored before OPEN-REQ is sent, so a DataSocket that connects before the
        // ack arrives still completes it.
        dsAwaiters.put(socketId, waiter);
        CompletableFuture<Message> ackFut =
            sendControlRequest("#_SYS++DS/OPEN-REQ",
                    socketId.getBytes(StandardCharsets.UTF_8), timeoutMillis);
    
        // The result finishes only after both the client's ack and the DataSocket registration; a
        // failed ack fails it without waiting.
        CompletableFuture<DSRef> result = ackFut.thenCompose(ok -> waiter);
        if (timeoutMillis > 0) {
            // Bounds the whole open, ack plus connection, to timeoutMillis from this call.
            SCHED.schedule(() -> {
                if (!result.isDone()) {
                    dsAwaiters.remove(socketId);
                    result.completeExceptionally(new TimeoutException("DS open timeout: " + socketId));
                }
            }, timeoutMillis, TimeUnit.MILLISECONDS);
        }   
            return result;
     }
    
}
