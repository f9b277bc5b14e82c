/*
 * Runs the client side of an encrypted link to one server. A control socket carries
 * request/response messages, and extra TCP connections to the same host and port are opened on
 * demand as data sockets or streams. start() creates RSA and AES keys, connects and runs the
 * handshake, then starts a receive loop thread and a ping loop thread; stop() tears all of this
 * down. Outgoing control messages are written on a single-thread executor through the synchronized
 * writeMessage. Their futures wait in the pending map until the receive loop matches a reply by
 * message id.
 */
package com.normerio.linker;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiConsumer;

public class ClientService implements Service {
    private final Config config;
    private SystemInfo systemInfo = new SystemInfo();

    private final ExecutorService socketExecutor = Executors.newSingleThreadExecutor();
    private volatile boolean running = false;

    private RSA rsa;
    private AES aes;

    private Socket socket;
    private String clientId;
    private String serverMachineId;
    private OutputStream out;
    private InputStream in;

    /**
     * Futures of control requests still awaiting a reply, keyed by message id. Entries leave the
     * map on reply, timeout, write failure or stop().
     */
    private final ConcurrentHashMap<String, CompletableFuture<Message>> pending = new ConcurrentHashMap<>();
    /**
     * Static, so one scheduler fires the request timeouts of every instance.
     */
    private static final ScheduledExecutorService SCHED = Utils.daemonScheduler();

    /**
     * One thread, so control requests are written in submission order without blocking the caller.
     */
    private final ExecutorService sendExecutor = Executors.newSingleThreadExecutor();

    /**
     * Open data sockets, keyed by the socket id that is also sent to the server. stop() uses this
     * map to shut every one of them down.
     */
    private final ConcurrentHashMap<String, DataSocketClient> dataSockets = new ConcurrentHashMap<>();

    private final ClientListenersHandler listenersHandlers = new ClientListenersHandler();
    private final ClientStatsListener stats = new ClientStatsListener();

    private final ExecutorService pingExecutor = Executors.newSingleThreadExecutor();
    /**
     * Consecutive failed pings. Any successful ping reply resets it to 0, and reaching
     * Config.getMaxPingMisses() stops the client.
     */
    private volatile int pingMisses = 0;
    /**
     * Round trip of the last ping in ms, measured from the request time echoed in the reply; -1
     * until such a reply arrives.
     */
    private volatile long lastRttMs = -1;
    private final StreamStatsListener streamStats = new StreamStatsListener();
    private final ConcurrentHashMap<String, StreamSocketClient> streams = new ConcurrentHashMap<>();


    public Config getConfig(){return config;}
    public boolean isRunning(){return running;}
    public SystemInfo getSystemInfo(){return systemInfo;}
    public RSA getRsa(){return rsa;}
    public AES getAes(){return aes;}
    public String getClientId(){return clientId;}
    public ClientListenersHandler getListenersHandlers() { return listenersHandlers; }
    public String getServerMachineId(){return serverMachineId;}

    public ClientStatsListener getStats() { return stats; }
    public StreamStatsListener getStreamStats(){return streamStats;}
    public StreamSocketClient getStream(String streamId){return streams.get(streamId);}
    void removeStream(String streamId){streams.remove(streamId);}


    // ---------- Ctor/stop/start --------
    public ClientService(String hostname, int port){
        this.config = new Config(hostname, port);
        // Each cast picks the register overload for one listener interface, so the same stats
        // object is hooked in for control messages, data messages and progress.
        listenersHandlers.register((ClientListeners.ControlMessage) stats);
        listenersHandlers.register((ClientListeners.DataMessage) stats);
        listenersHandlers.register((ClientListeners.Progress) stats);
        listenersHandlers.register((ClientListeners.StreamSocket) streamStats);
        listenersHandlers.register((ClientListeners.StreamMessage) streamStats);
        listenersHandlers.register((ClientListeners.StreamProgress) streamStats);
    }
    @Override
    public void start(){
        // Set before connecting so the loops started after the handshake see it true.
        running = true;
        try {
            rsa = new RSA();
            aes = new AES();
            socket = new Socket(config.getHostname(), config.getPort());
            out = socket.getOutputStream();
            in = socket.getInputStream();
            // tuning opzionale
            socket.setReceiveBufferSize(1024 * 1024);
            // 1 MiB buffers in both directions of the control socket.
            socket.setSendBufferSize(1024 * 1024);

            // Listeners hear connected before the handshake runs, so handshakeFailed or
            // handshakeCompleted follows it.
            getListenersHandlers().start(this);
            getListenersHandlers().connected(this);
            // Both loops start only after a successful handshake, since they rely on the
            // negotiated AES key and the ids it sets.
            if (handshake()) {
                socketExecutor.submit(this::socketReceiveLoop);
                pingExecutor.submit(this::pingLoop);
            } else stop("Handshake failed.");
        } catch (Exception e) {
            // Connection failures go to the error listener instead of being thrown to the caller.
            getListenersHandlers().error(this, e);
        }
    }

    @Override
    public void stop(){
        stop("User stop.");
    }

    public void stop(String cause){
        // Clearing the flag first ends the while loops in socketReceiveLoop and pingLoop at their
        // next check.
        running = false;
        try {
            IllegalStateException ex = new IllegalStateException("Connection closed");
            // Each waiting caller is failed with "Connection closed" rather than left waiting for
            // a reply that can no longer arrive.
            pending.forEach((id, fut) -> fut.completeExceptionally(ex));
            pending.clear();
            // shutdownNow interrupts the loop threads, which breaks a blocked sleep in pingLoop.
            pingExecutor.shutdownNow();
            socketExecutor.shutdownNow();
            sendExecutor.shutdownNow();
            dataSockets.values().forEach(DataSocketClient::stop);
            streams.values().forEach(StreamSocketClient::stop);
            // The null checks cover a stop that happens before start() got this far.
            if (out != null) out.close();
            if (in != null) in.close();
            if (socket != null) socket.close();
            getListenersHandlers().stop(this);
            getListenersHandlers().disconnected(this, new Exception(cause));
        } catch (Exception e) {
            getListenersHandlers().error(this, e);
        }
    }

    // ---------- Service API --------
    @Override
    public Type getType(){ return Type.CLIENT; }

    // Data session async: apri DataSocket dedicato, manda messaggio, attendi response, chiudi
    public CompletableFuture<Message> sendRequest(String route, byte[] data) {
        return sendRequest(route, data, 0);
    }
    /**
     * A timeoutMillis of 0 or less means no overall timeout. The same value also goes to both
     * stages, so each stage can time out on its own.
     */
    public CompletableFuture<Message> sendRequest(String route, byte[] data, long timeoutMillis) {
        // Random id sent to the server in the open request and given to the DataSocketClient, so
        // both sides can pair the new connection.
        String socketId = UUID.randomUUID().toString();

        // 1) Manda una control request per aprire il DataSocket
        CompletableFuture<Message> openFut = sendControlRequest(
                "#_SYS++DS/OPEN", socketId.getBytes(StandardCharsets.UTF_8), timeoutMillis
        );

        // 2) Alla risposta creo il DataSocketClient e spedisco il vero messaggio su quel socket
        CompletableFuture<Message> result = openFut.thenComposeAsync(ack -> {
            try {
                // A separate TCP connection to the control socket's host and port carries only
                // this transfer.
                Socket s = new Socket(getConfig().getHostname(), getConfig().getPort());
                s.setReceiveBufferSize(1024 * 1024);
                s.setSendBufferSize(1024 * 1024);

                DataSocketClient dsc = new DataSocketClient(this, s, socketId);
                dsc.start();
                // Registered so that stop() shuts it down if the client stops mid-transfer.
                dataSockets.put(socketId, dsc);

                // Manda il vero messaggio sul DataSocket
                CompletableFuture<Message> xfer = dsc.sendRequest(route, data, timeoutMillis);

                // 3) Chiudi non appena il trasferimento è completato/fallito
                return xfer.whenComplete((msg, err) -> {
                    // Runs on success and on failure alike, so the data socket never outlives its
                    // single request.
                    dataSockets.remove(socketId);
                    try { s.close(); } catch (Exception ignore) {}
                });

            } catch (Exception openErr) {
                // Turns a connection error into a failed future, so the composed result fails
                // instead of throwing.
                CompletableFuture<Message> failed = new CompletableFuture<>();
                failed.completeExceptionally(openErr);
                return failed;
            }
        });

        // 4) Timeout di “apertura + trasferimento” SOLO se richiesto (>0)
        if (timeoutMillis > 0) {
            // The timer fails result itself. A transfer still running is not cancelled, but its
            // late outcome no longer changes result.
            SCHED.schedule(() -> {
                if (!result.isDone())
                    result.completeExceptionally(new TimeoutException("Timeout in sendDataRequest (overall): " + socketId));
            }, timeoutMillis, TimeUnit.MILLISECONDS);
        }

        return result;
    }

    // ---------- Control socket (request/response) --------
    public CompletableFuture<Message> sendControlRequest(String route, byte[] payload){
        return sendControlRequest(route, payload, 0);
    }
    /**
     * With timeoutMillis 5000, the future fails after five seconds if no reply with the same
     * message id has arrived; 0 waits without limit.
     */
    public CompletableFuture<Message> sendControlRequest(String route, byte[] payload, long timeoutMillis){
        Message req = new Message(route, payload);
        CompletableFuture<Message> fut = new CompletableFuture<>();
        // The future is stored before the write is queued, so a reply that arrives right after
        // sending always finds it.
        pending.put(req.getMessageId(), fut);

        sendExecutor.submit(() -> {
            try {
                writeMessage(req);
            } catch (Exception e) {
                // remove returns null once a timeout or reply has taken the entry, so the future
                // is completed only once.
                CompletableFuture<Message> p = pending.remove(req.getMessageId());
                if (p != null && !p.isDone()) p.completeExceptionally(e);
            }
        });

        if (timeoutMillis > 0) {
            SCHED.schedule(() -> {
                // Because the entry is removed, a reply arriving after the timeout finds nothing
                // in pending and is not matched.
                CompletableFuture<Message> p = pending.remove(req.getMessageId());
                if (p != null && !p.isDone())
                    p.completeExceptionally(new Exception("Timeout waiting for response: " + req.getMessageId()));
            }, timeoutMillis, TimeUnit.MILLISECONDS);
        }
        return fut;
    }

    // ---------- Handshake --------
    private boolean handshake(){
        // The steps are blocking line exchanges run strictly in sequence; any exception in any
        // step marks the handshake as failed.
        try {
            // 1) START-MAIN-SOCKET++
            StatiCom.writeLine(out, "#_START-MAIN-SOCKET++");

            // 2) Pubkey client -> server
            StatiCom.writeLine(out, rsa.getPublicKeyBase64());

            // 3) Pubkey server <- server
            rsa.setPublicKeyBase64(StatiCom.readLineString(in));

            // 4) AESKey enc -> server
            StatiCom.writeLine(out, rsa.encrypt(aes.getKeyBase64()));

            // 5) AESKey del server enc <- server
            aes.setCounterKeyBase64(rsa.decrypt(StatiCom.readLineString(in)));

            // 6) MachineID enc -> server
            StatiCom.writeLine(out, aes.encrypt(systemInfo.getMachineId()));

            // 7) MachineID enc <- server (mainId + clientId concatenati e cifrati lato server)
            String data = aes.decrypt(StatiCom.readLineString(in));
            // The decrypted reply holds two fixed 36-character fields: characters 0–35 are the
            // server machine id and 36–71 the client id. A shorter reply throws and fails the
            // handshake.
            serverMachineId = data.substring(0,36);
            clientId = data.substring(36,72);
        } catch (Exception e) {
            getListenersHandlers().handshakeFailed(this, e);
            return false;
        }
        getListenersHandlers().handshakeCompleted(this);
        return true;
    }

    // ---------- Control receive loop --------
    private void socketReceiveLoop(){
        // Each pass reads one whole message: the header line, then exactly as many ciphertext
        // bytes as the header declares.
        while (running){
            try {
                // 1) Leggi header cifrato (riga Base64)
                String encHeaderStr = StatiCom.readLineString(in);
                byte[] encHeader = Base64.getDecoder().decode(encHeaderStr);

                // 2) Decifra header per prendere length
                byte[] headerPlain = aes.decrypt(encHeader, null);
                String header = new String(headerPlain, StandardCharsets.UTF_8);
                Message msg = Message.fromHeader(header);

                // 3) Payload cifrato in chunk (AAD = header cifrato)
                int total = msg.getLength().intValueExact();
                byte[] encPayload = (total > 0) ? readPayloadWithProgress(in, total, msg) : new byte[0];
                // The encrypted header bytes act as AAD, which binds the payload to the header it
                // came with. An empty payload skips decryption.
                byte[] plain = (total > 0) ? aes.decrypt(encPayload, encHeader) : new byte[0];
                msg.setPayload(plain);
                this.stats.onMsgRx(msg.getRoute());

                // 4) Dispatch ('1' = risposta)
                if (msg.getType() == '1'){
                    // A reply with no pending entry (timed out or unknown) is still handed to the
                    // listeners below.
                    CompletableFuture<Message> fut = pending.remove(msg.getMessageId());
                    if (fut != null) fut.complete(msg);
                    if (msg.getRoute().equals("#_SYS++PING")) getListenersHandlers().ping(this, msg);
                    else getListenersHandlers().controlResponse(this, msg);
                } else {
                    // Server requests are handled on this same thread, so a slow handler delays
                    // reading the next message.
                    handleRequest(msg);
                }
            } catch (SocketTimeoutException ignore) {
            } catch (Exception e) {
                // Any other read or decrypt error stops the whole client with the error text as
                // cause, which also ends this loop.
                stop(e.getLocalizedMessage());
            }
        }
    }

    /**
     * Answers requests started by the server. The request object is reused as its own reply
     * through setResponse or setError, so the reply keeps the request's message id.
     */
    private void handleRequest(Message req){
        try {
            switch (req.getRoute()) {
                case "#_SYS++DS/OPEN-REQ" -> {
                    // The payload is the socket id chosen by the server.
                    String socketId = new String(req.getPayload(), StandardCharsets.UTF_8);
                    try {
                        Socket s = new Socket(getConfig().getHostname(), getConfig().getPort());
                        DataSocketClient dsc = new DataSocketClient(this, s, socketId);
                        dsc.start();
                        dataSockets.put(socketId, dsc);

                        // "OK" goes out only after the data socket has started and been
                        // registered.
                        req.setResponse("OK".getBytes(StandardCharsets.UTF_8));
                        writeMessage(req);
                    } catch (Exception e) {
                        // On failure the server still gets an error reply; a failure to send even
                        // that is dropped.
                        req.setError("DS-OPEN-FAILED".getBytes(StandardCharsets.UTF_8));
                        try { writeMessage(req); } catch (Exception ignore) {}
                    }
                }
                case "#_SYS++STREAM/OPEN-REQ" -> {
                    String streamId = new String(req.getPayload(), StandardCharsets.UTF_8);
                    try {
                        Socket s = new Socket(getConfig().getHostname(), getConfig().getPort());
                        // Server-opened streams get a fixed queue size of 256, while
                        // openStreamAsync lets the caller choose.
                        StreamSocketClient sc = new StreamSocketClient(this, s, streamId, 256);
                        sc.start();
                        streams.put(streamId, sc);
                        req.setResponse("OK".getBytes(StandardCharsets.UTF_8));
                        writeMessage(req);
                    } catch (Exception e) {
                        req.setError("STREAM-OPEN-FAILED".getBytes(StandardCharsets.UTF_8));
                        try { writeMessage(req); } catch (Exception ignore) {}
                    }
                }
                case "#_SYS++STREAM/CLOSE" -> {
                    String streamId = new String(req.getPayload(), StandardCharsets.UTF_8);
                    StreamSocketClient sc = streams.remove(streamId);
                    // Acknowledged with "CLOSE-ACK" even when no stream with that id exists.
                    if (sc != null) sc.stop();
                    req.setResponse("CLOSE-ACK".getBytes(StandardCharsets.UTF_8));
                    writeMessage(req);
                }
                // Other routes go to the controlRequest listener. A null reply makes writeMessage
                // return without writing anything.
                default -> writeMessage(getListenersHandlers().controlRequest(this, req));
            }
        } catch (Exception e) {
            getListenersHandlers().error(this, e);
        }
    }

    // ---------- IO helpers del control socket --------
    private byte[] readPayloadWithProgress(InputStream in, int total, Message msg) throws Exception {
        // Reads exactly total ciphertext bytes, at most 1024 per read, and loops on short reads.
        // With total 3000 and full reads it reports 34%, 68% and 100%, each percentage once.
        ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.min(total, 64 * 1024));
        byte[] chunk = new byte[1024];
        int off = 0;
        long recvd = 0;
        int lastPercent = -1;
        while (off < total) {
            int want = Math.min(chunk.length, total - off);
            int got = in.read(chunk, 0, want);
            // The stream ended before the declared length arrived.
            if (got == -1) throw new EOFException("EOF during payload read");
            buf.write(chunk, 0, got);
            off += got;
            recvd += got;

            // recvd is a long, so recvd * 100 cannot overflow for any int total.
            int percent = (int) ((recvd * 100) / total);
            if (percent != lastPercent) {
                onReceiveProgress(msg, recvd, total, percent);
                lastPercent = percent;
            }
        }
        return buf.toByteArray(); // ciphertext
    }

    private void onReceiveProgress(Message msg, long recvd, long total, int percent) {
        getListenersHandlers().progressRx(this, msg, recvd, total, percent);
    }

    private void onSendProgress(Message msg, long sent, long total, int percent) {
        getListenersHandlers().progressTx(this, msg, sent, total, percent);
    }

    // synchronized: sendExecutor and the receive loop both write, one message at a time
    private synchronized void writeMessage(Message msg) throws Exception {
        if (msg == null) return;

        try { stats.onMsgTx(msg.getRoute()); } catch (Throwable ignore) {}

        // 1) length in DEC (bytes cifrati)
        byte[] plainPayload = msg.getPayload();
        // The header has to carry the ciphertext length, because the receiver reads exactly that
        // many bytes before decrypting.
        int encLen = aes.encryptedLength(plainPayload.length);

        // 2) header cifrato
        msg.setPayload(new byte[encLen]);     // solo per generare header con lunghezza giusta
        String headerStr = msg.getHeader();
        msg.setPayload(plainPayload);

        String encHeaderStr = aes.encrypt(headerStr);
        StatiCom.writeLine(out, encHeaderStr);
        // The exact encrypted header bytes become the payload's AAD, matching
        // aes.decrypt(encPayload, encHeader) in the receive loop.
        byte[] encHeader = Base64.getDecoder().decode(encHeaderStr);

        // 3) payload cifrato + chunk
        byte[] encPayload = aes.encrypt(plainPayload, encHeader);
        assert encPayload.length == encLen;
        msg.setPayload(encPayload);

        BigInteger lenBI = msg.getLength();
        // An empty payload sends only the header line.
        if (lenBI.signum() > 0) {
            int total = msg.getPayload().length;
            // Checks that the bytes about to be written match the length the header announced,
            // since the receiver frames the next message by that length.
            if (lenBI.compareTo(BigInteger.valueOf(total)) != 0)
                throw new IllegalStateException("Header length mismatch: header=" + lenBI + " bytes, actual=" + total);

            long sent = 0; int lastPercent = -1;
            // For example, 2500 encrypted bytes go out as chunks of 1024, 1024 and 452, reporting
            // 40%, 81% and 100%.
            for (int offset = 0; offset < total; offset += 1024) {
                int chunk = Math.min(1024, total - offset);
                out.write(msg.getPayload(), offset, chunk);
                out.flush();
                sent += chunk;
                int percent = (int) ((sent * 100) / total);
                if (percent != lastPercent) {
                    onSendProgress(msg, sent, total, percent);
                    lastPercent = percent;
                }
            }
        }
    }

    /**
     * Drops the id from the registry without stopping the socket.
     */
    public void removeDataSocket(String socketId) {
        dataSockets.remove(socketId);
    }

    // ---- Data socket on-demand (non chiuso automaticamente) ----
    public CompletableFuture<DataSocketClient> openDataSocketAsync(long timeoutMillis) {
        // The returned socket stays open and registered until the caller stops it or stop() runs.
        // A connection failure completes the future exceptionally, wrapped in a RuntimeException.
        String socketId = UUID.randomUUID().toString();
        CompletableFuture<Message> req = sendControlRequest("#_SYS++DS/START", socketId.getBytes(StandardCharsets.UTF_8), timeoutMillis);
        return req.thenApplyAsync(response -> {
            try {
                Socket s = new Socket(getConfig().getHostname(), getConfig().getPort());
                DataSocketClient dsc = new DataSocketClient(this, s, socketId);
                dsc.start();
                dataSockets.put(socketId, dsc);
                return dsc;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Sends a ping every max(250, pingDelay) ms without waiting for the previous reply. With
     * defaults that is one ping a second, each failing after 1000 ms, and three failures in a row
     * stop the client.
     */
    private void pingLoop() {
        while (running) {
            try {
                byte[] payload = getListenersHandlers().feedPing(this);
                if (payload == null) payload = new byte[0];

                // Configured values below 1000 ms and 250 ms are raised to these floors; for
                // example, a pingTimeout of 500 becomes 1000.
                long timeoutMs = Math.max(1000, getConfig().getPingTimeout());
                CompletableFuture<Message> f = sendControlRequest("#_SYS++PING", payload, timeoutMs);
                f.thenAccept(resp -> {
                            // Uses the request time carried back in the reply. A reply without it
                            // still resets the miss count.
                            Timestamp echoed = resp.getRequested();
                            if (echoed != null) lastRttMs = System.currentTimeMillis() - echoed.getTime();
                            pingMisses = 0;
                        })
                        .exceptionally(ex -> {
                            int m = ++pingMisses;
                            getListenersHandlers().error(this, ex);
                            // With maxPingMisses 3, the third consecutive failure stops the
                            // client.
                            if (m >= getConfig().getMaxPingMisses()) stop("Ping timeout (" + m + "/" + getConfig().getMaxPingMisses() + ")");
                            return null;
                        });
                Thread.sleep(Math.max(250, getConfig().getPingDelay()));
            } catch (InterruptedException ie) {
                // Restores the interrupt flag, which shutdownNow in stop() sets, and leaves the
                // loop.
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                getListenersHandlers().error(this, e);
            }
        }
    }

    /**
     * Asks the server over the control socket to open the stream, then connects a new TCP socket
     * for it. If connecting fails after the reply, the future completes exceptionally.
     */
    public CompletableFuture<StreamSocketClient> openStreamAsync(String streamId, int queueSize, long timeoutMs) {
        CompletableFuture<Message> ctrl = sendControlRequest("#_SYS++STREAM/OPEN-REQ",
                streamId.getBytes(StandardCharsets.UTF_8), timeoutMs);
        return ctrl.thenApplyAsync(ok -> {
            try {
                Socket s = new Socket(getConfig().getHostname(), getConfig().getPort());
                StreamSocketClient sc = new StreamSocketClient(this, s, streamId, queueSize);
                sc.start();
                streams.put(streamId, sc);
                return sc;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /** Callback su frame in arrivo */
    public AutoCloseable listenStream(BiConsumer<String, StreamFrame> onFrame) {
        // Receives frames of every stream, passing each frame's streamId along; a null onFrame
        // registers a listener that ignores frames. The AutoCloseable returned is the one register
        // gives back.
        return getListenersHandlers().register(new ClientListeners.StreamMessage() {
            @Override
            public void streamFrame(Object caller, Timestamp ts, StreamSocketClient sc, StreamFrame f) {
                if (onFrame != null) onFrame.accept(f.streamId, f);
            }
        });
    }

    /** Invia un frame (non bloccante) sullo stream indicato */
    public boolean sendThroughStream(String streamId, StreamFrame frame) {
        // Returns false when no stream has that id or when offerFrame refuses the frame.
        StreamSocketClient sc = streams.get(streamId);
        return sc != null && sc.offerFrame(frame);
    }

    /** Chiude lo stream con ACK (timeout solo se > 0) */
    public CompletableFuture<Void> closeStreamAsync(String streamId, long timeoutMs) {
        // The local stream is stopped and removed before the close request is sent, so it is gone
        // even if the server never acknowledges; a timeoutMs of 0 waits without limit.
        var sc = streams.remove(streamId);
        if (sc != null) sc.stop();
        return sendControlRequest("#_SYS++STREAM/CLOSE", streamId.getBytes(StandardCharsets.UTF_8), timeoutMs)
                .thenAccept(x -> { });
    }

}
