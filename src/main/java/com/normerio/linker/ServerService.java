package com.normerio.linker;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * TCP server with typed control, data and stream sockets.
 * Supports multiple concurrent clients, handshakes, control messages
 * and data transfers.
 *
 * <p>Clients connect with three typed sockets:
 * <ol>
 *   <li><b>MAIN</b> — control channel</li>
 *   <li><b>DATA</b> — data socket, opened against a socket id announced by the client handler</li>
 *   <li><b>STREAM</b> — per-stream binary channel carrying {@link StreamFrame}s</li>
 * </ol>
 */
public class ServerService implements Service {
    private final Config config;
    private SystemInfo systemInfo = new SystemInfo();
    private final ExecutorService serverExecutor = Executors.newSingleThreadExecutor();
    private final ConcurrentHashMap<String, ClientHandler> activeClients = new ConcurrentHashMap<>();
    private final ServerListenersHandler listenersHandlers = new ServerListenersHandler();

    private volatile boolean running = false;
    private ServerSocket serverSocket;

    private final ConcurrentHashMap<String, String> pendingStreams = new ConcurrentHashMap<>();                 // streamId -> owner clientId
    private final ConcurrentHashMap<String, StreamSocketServer> activeStreams = new ConcurrentHashMap<>();     // streamId -> StreamSocketServer
    private final ConcurrentHashMap<String, CompletableFuture<StreamSocketServer>> streamAwaiters = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Integer> streamQueueSizes = new ConcurrentHashMap<>();            // streamId -> queue size asked in openStreamFor
    private static final ScheduledExecutorService SCHED = Utils.daemonScheduler();

    void removeActiveStream(String streamId, StreamSocketServer who) {activeStreams.compute(streamId, (k, v) -> v == who ? null : v);}

    /** Retrieves an active stream socket by identifier. */
    public StreamSocketServer getActiveStream(String streamId){return activeStreams.get(streamId);}

    /** Server configuration. */
    public Config getConfig(){return config;}

    /** Returns {@code true} while the accept loop is running. */
    public boolean isRunning() {return running;}

    /** Environment information reported by the server. */
    public SystemInfo getSystemInfo() {return systemInfo;}

    /** Event dispatcher for Linker-level events. */
    public ServerListenersHandler getListenersHandlers() {return listenersHandlers;}



    public ServerService(int port) {
        this.config = new Config(port);
    }

    /* ===========================
     * Server lifecycle
     * =========================== */

    /**
     * Binds and starts a tcp LinkerServer with the given port.
     */
    @Override
    public void start() {
        try {
            serverSocket = new ServerSocket(config.getPort());
            running = true;
            serverExecutor.submit(this::socketAcceptLoop);
            listenersHandlers.start(this);
        } catch (Exception e) {
            getListenersHandlers().error(this, e);
        }
    }

    /**
     * Stops the server, closes all client handlers and sockets, and invokes lifecycle callbacks.
     */
    @Override
    public void stop() {
        running = false;
        try {
            serverExecutor.shutdownNow();
            activeClients.forEach((clientId, handler) -> {
                handler.stop("Server stopped.");
            });
            serverSocket.close();

            listenersHandlers.stop(this);
        } catch (Exception e) {
            getListenersHandlers().error(this, e);
        }
    }
    @Override
    public Service.Type getType() {
        return Type.SERVER;
    }

    /** Removes the client identified by {@code clientId} and notifies listeners of the disconnect. */
    public void removeClient(String clientId, String cause) {
        listenersHandlers.clientDisconnected(this, activeClients.remove(clientId), new Exception(cause));
    }

    /* ===========================
     * Request API (control socket)
     * =========================== */

    /**
     * Build a failed future with the given exception.
     */
    private static <T> CompletableFuture<T> failedFuture(Throwable ex) {
        CompletableFuture<T> f = new CompletableFuture<>();
        f.completeExceptionally(ex);
        return f;
    }

    /** Sends a control (bus-like) request to a specific client. */
    public CompletableFuture<Message> sendControlRequestTo(String clientId, String route, byte[] payload, long timeoutMillis) {
        ClientHandler ch = activeClients.get(clientId);
        if (ch == null) return failedFuture(new IllegalArgumentException("Unknown clientId: " + clientId));
        return ch.sendControlRequest(route, payload, timeoutMillis);
    }

    /** Sends a control (bus-like) request to a specific client using the default timeout. */
    public CompletableFuture<Message> sendControlRequestTo(String clientId, String route, byte[] payload) {
        return sendControlRequestTo(clientId, route, payload, 0);
    }

    /** Sends a request to a specific client. */
    public CompletableFuture<Message> sendRequestTo(String clientId, String route, byte[] data, long timeoutMillis) {
        ClientHandler ch = activeClients.get(clientId);
        if (ch == null) return failedFuture(new IllegalArgumentException("Unknown clientId: " + clientId));
        return ch.sendRequest(route, data, timeoutMillis);
    }

    /** Sends a request to a specific client using the default timeout. */
    public CompletableFuture<Message> sendRequestTo(String clientId, String route, byte[] data) {
        return sendRequestTo(clientId, route, data, 0);
    }

    /**
     * Broadcasts a control request to all connected clients.
     * Returns a map of clientId → future; per-client errors complete exceptionally.
     */
    public Map<String, CompletableFuture<Message>> broadcastControlRequest(String route, byte[] payload, long timeoutMillis) {
        ConcurrentHashMap<String, CompletableFuture<Message>> out = new ConcurrentHashMap<>();
        activeClients.forEach((id, ch) -> {
            try { out.put(id, ch.sendControlRequest(route, payload, timeoutMillis)); }
            catch (Exception e) { out.put(id, failedFuture(e)); }
        });
        return out;
    }

    /** Broadcasts a control request using the default timeout. */
    public Map<String, CompletableFuture<Message>> broadcastControlRequest(String route, byte[] payload) {
        return broadcastControlRequest(route, payload, 0);
    }

    /**
     * Broadcasts a request to all connected clients.
     * Returns a map of clientId → future; per-client errors complete exceptionally.
     */
    public Map<String, CompletableFuture<Message>> broadcastRequest(String route, byte[] data, long timeoutMillis) {
        ConcurrentHashMap<String, CompletableFuture<Message>> out = new ConcurrentHashMap<>();
        activeClients.forEach((id, ch) -> {
            try { out.put(id, ch.sendRequest(route, data, timeoutMillis)); }
            catch (Exception e) { out.put(id, failedFuture(e)); }
        });
        return out;
    }

    /** Broadcasts a request using the default timeout. */
    public Map<String, CompletableFuture<Message>> broadcastRequest(String route, byte[] data) {
        return broadcastRequest(route, data, 0);
    }


    /* ===========================
     * Accept & handshake
     * =========================== */

    /**
     * Accept loop.
     * It performs a structured handshake with the client:
     * <ol>
     *   <li>Reads {@code #_START-MAIN-SOCKET++}, {@code #_START-DATA-SOCKET++} or {@code #_START-STREAM-SOCKET++}</li>
     *   <li>Validates clientId and allocated socket/stream id (for data and stream sockets)</li>
     *   <li>Verifies the {@code clientId+socketId} signature against the client’s public key</li>
     *   <li>Promotes the pending socket to active and starts lifecycle events</li>
     * </ol>
     * For control sockets, most negotiation is deferred to {@link ClientHandler}.
     */
    private void socketAcceptLoop() {
        while (running) {
            Socket clientSocket = null;
            try {
                clientSocket = serverSocket.accept();                  // blocks until a client connects
                clientSocket.setTcpNoDelay(true);                      // disable Nagle for low-latency small frames
                clientSocket.setKeepAlive(true);                       // detect half-open TCP
                clientSocket.setReceiveBufferSize(1024 * 1024);        // 1 MiB OS receive buffer
                clientSocket.setSendBufferSize(1024 * 1024);           // 1 MiB OS send buffer

                clientSocket.setSoTimeout(config.getConnectionTimeout()); // a silent peer must not hold the accept loop
                String initLine = StatiCom.readLineString(clientSocket.getInputStream());
                clientSocket.setSoTimeout(0);

                if (initLine.equals("#_START-MAIN-SOCKET++")) {
                    if (activeClients.size() >= config.getMaxActiveClients()) {
                        StatiCom.writeLine(clientSocket.getOutputStream(), "ERROR: Max amount of clients is already connected to server (" + config.getMaxActiveClients() + "). Please wait for free slot and try again.");
                        clientSocket.close();
                        continue;
                    }

                    final String clientId = UUID.randomUUID().toString();
                    final ClientHandler clientHandler = new ClientHandler(this, clientSocket, clientId);

                    activeClients.put(clientId, clientHandler);
                    clientHandler.start();
                    listenersHandlers.clientConnected(this, clientHandler);
                } else if (initLine.startsWith("#_START-DATA-SOCKET++")) {
                    if (initLine.length() < 93) {
                        StatiCom.writeLine(clientSocket.getOutputStream(), "ERROR: Bad init line length");
                        clientSocket.close();
                        continue;
                    }
                    final String clientId = initLine.substring(21, 57);
                    final String socketId = initLine.substring(57, 93);
                    final String signature = initLine.substring(93);

                    ClientHandler clientHandler = activeClients.get(clientId);
                    if (clientHandler == null) {
                        StatiCom.writeLine(clientSocket.getOutputStream(), "ERROR: Unknown clientId");
                        clientSocket.close();
                        continue;
                    }
                    if (!clientHandler.getPendingDataSockets().contains(socketId)) {
                        StatiCom.writeLine(clientSocket.getOutputStream(), "ERROR: Entered incorrect socket ID: " + socketId);
                        clientSocket.close();
                        continue;
                    }
                    if (!clientHandler.getRsa().verify(clientId + socketId, signature)) {
                        StatiCom.writeLine(clientSocket.getOutputStream(), "ERROR: Signature verification has failed: " + signature);
                        clientSocket.close();
                        continue;
                    }

                    // Make sure data connection comes from same client.
                    {
                        boolean samePeer = clientSocket.getInetAddress().equals(clientHandler.getSocket().getInetAddress());
                        boolean sameLocal = clientSocket.getLocalAddress().equals(clientHandler.getSocket().getLocalAddress());
                        if (!samePeer || !sameLocal) {
                            String msg = String.format("ERROR: Data socket host mismatch. peer=%s(local=%s) vs control peer=%s(local=%s)", clientSocket.getInetAddress().getHostAddress(), clientSocket.getLocalAddress().getHostAddress(), clientHandler.getSocket().getInetAddress().getHostAddress(), clientHandler.getSocket().getLocalAddress().getHostAddress());
                            StatiCom.writeLine(clientSocket.getOutputStream(), msg);
                            clientSocket.close();
                            getListenersHandlers().error(this, new Exception(msg));
                            continue;
                        }
                    }

                    DataSocketServer dataSocket = new DataSocketServer(clientHandler, clientSocket, socketId);
                    clientHandler.getPendingDataSockets().remove(socketId);
                    clientHandler.addDataSocket(socketId, dataSocket);
                    dataSocket.start();

                    listenersHandlers.dataOpen(this, clientHandler, dataSocket);
                } else if (initLine.startsWith("#_START-STREAM-SOCKET++")) {
                    final String PREFIX = "#_START-STREAM-SOCKET++";
                    // Minimal structural checks
                    int prefixLen = PREFIX.length();
                    int UUID_LEN = 36;
                    if (initLine.length() < prefixLen + UUID_LEN + UUID_LEN) {
                        StatiCom.writeLine(clientSocket.getOutputStream(), "ERROR: Bad init line length");
                        clientSocket.close();
                        continue;
                    }
                    final String clientId = initLine.substring(prefixLen, prefixLen + UUID_LEN);
                    final String streamId = initLine.substring(prefixLen + UUID_LEN, prefixLen + UUID_LEN + UUID_LEN);
                    final String signature = initLine.substring(prefixLen + UUID_LEN + UUID_LEN);

                    ClientHandler ch = activeClients.get(clientId);
                    if (ch == null) {
                        StatiCom.writeLine(clientSocket.getOutputStream(), "ERROR: Unknown clientId");
                        clientSocket.close();
                        continue;
                    }
                    // Must be pre-authorized for this client
                    String expected = pendingStreams.get(streamId);
                    if (expected == null || !expected.equals(clientId)) {
                        StatiCom.writeLine(clientSocket.getOutputStream(), "ERROR: Stream not authorized: " + streamId);
                        clientSocket.close();
                        continue;
                    }
                    // Verify signature(clientId + streamId)
                    if (!ch.getRsa().verify(clientId + streamId, signature)) {
                        StatiCom.writeLine(clientSocket.getOutputStream(), "ERROR: Signature verification failed");
                        clientSocket.close();
                        continue;
                    }
                    // Ensure same peer/local as control socket
                    {
                        boolean samePeer = clientSocket.getInetAddress().equals(ch.getSocket().getInetAddress());
                        boolean sameLocal = clientSocket.getLocalAddress().equals(ch.getSocket().getLocalAddress());
                        if (!samePeer || !sameLocal) {
                            String msg = String.format("ERROR: Stream socket host mismatch peer=%s(local=%s) vs control peer=%s(local=%s)", clientSocket.getInetAddress().getHostAddress(), clientSocket.getLocalAddress().getHostAddress(), ch.getSocket().getInetAddress().getHostAddress(), ch.getSocket().getLocalAddress().getHostAddress());
                            StatiCom.writeLine(clientSocket.getOutputStream(), msg);
                            clientSocket.close();
                            getListenersHandlers().error(this, new Exception(msg));
                            continue;
                        }
                    }
                    // Promote to active
                    int inQueue = streamQueueSizes.getOrDefault(streamId, 64);
                    streamQueueSizes.remove(streamId);
                    StreamSocketServer ss = new StreamSocketServer(ch, clientSocket, streamId, inQueue);
                    pendingStreams.remove(streamId);
                    activeStreams.put(streamId, ss);
                    ss.start();
                    // Complete any awaiters
                    CompletableFuture<StreamSocketServer> waiter = streamAwaiters.remove(streamId);
                    if (waiter != null && !waiter.isDone()) waiter.complete(ss);
                } else {
                    // Handle a weird initiation string
                    String err = "ERROR: Unknown initiation message: " + initLine;
                    StatiCom.writeLine(clientSocket.getOutputStream(), err);
                    clientSocket.close();

                    listenersHandlers.error(this, new Exception(err));
                }
            } catch (Exception e) {
                if (running) getListenersHandlers().error(this, e); // not when stop() closed the server socket
                if (clientSocket != null) try { clientSocket.close(); } catch (Exception ignore) {}
            }
        }
    }


    /* ===========================
     * Stream API (server → client)
     * =========================== */

    /**
     * Ask client to open a stream; returns a future that completes when the stream is ACTIVE.
     * <ol>
     *   <li>Marks the {@code streamId} as pending and reserves an awaiter</li>
     *   <li>Sends {@code #_SYS++STREAM/OPEN-REQ} with the {@code streamId}</li>
     *   <li>Waits for the client to dial {@code #_START-STREAM-SOCKET++...}</li>
     * </ol>
     */
    public CompletableFuture<StreamSocketServer> openStreamFor(String clientId, String streamId, int queueSize, long timeoutMs) {
        // mark pending
        pendingStreams.put(streamId, clientId);
        streamQueueSizes.put(streamId, queueSize);

        // the awaiter is in place before the client is asked, so a quick dial still completes it
        CompletableFuture<StreamSocketServer> waiter = new CompletableFuture<>();
        streamAwaiters.put(streamId, waiter);

        // send control request to client
        CompletableFuture<Message> ctrl = sendControlRequestTo(clientId, "#_SYS++STREAM/OPEN-REQ", streamId.getBytes(StandardCharsets.UTF_8), timeoutMs);

        // optional timeout for client to dial
        if (timeoutMs > 0) {
            SCHED.schedule(() -> {
                CompletableFuture<StreamSocketServer> w = streamAwaiters.remove(streamId);
                if (w != null && !w.isDone()) w.completeExceptionally(new TimeoutException("Stream open timeout: " + streamId));
                pendingStreams.remove(streamId);
                streamQueueSizes.remove(streamId);
            }, timeoutMs, TimeUnit.MILLISECONDS);
        }

        // Once the control request succeeds, wait for the client to dial
        return ctrl.thenCompose(resp -> waiter);
    }

    /** Sends one frame over an active stream; returns false if there is no such stream or the frame was not accepted. */
    public boolean sendThroughStream(String streamId, StreamFrame frame) {
        StreamSocketServer ss = activeStreams.get(streamId);
        return ss != null && ss.offerFrame(frame);
    }

    public CompletableFuture<Void> closeStreamFor(String clientId, String streamId, long timeoutMs) {
        // Tear down locally first
        StreamSocketServer ss = activeStreams.remove(streamId);
        if (ss != null) ss.stop();
        // Notify client via control
        return sendControlRequestTo(clientId, "#_SYS++STREAM/CLOSE", streamId.getBytes(StandardCharsets.UTF_8), timeoutMs).thenAccept(resp -> {
        });
    }

    // Pre-authorizes a stream id for the given client.
    void authorizeStream(String clientId, String streamId) {
        pendingStreams.put(streamId, clientId);
    }

}
