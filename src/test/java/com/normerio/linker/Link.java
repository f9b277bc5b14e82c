package com.normerio.linker;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.net.ServerSocket;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A real server on a free port and its clients on 127.0.0.1, as a caller sets them up. */
public final class Link implements AutoCloseable {
    public final int port;
    public final ServerService server;
    private final List<ClientService> clients = new ArrayList<>();
    private final BlockingQueue<ClientHandler> connected = new LinkedBlockingQueue<>();

    /** The server answers the heartbeat when answerPings, as a caller's Ping listener does. */
    public Link(boolean answerPings) throws Exception {
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        server = (ServerService) new Linker(port).getService();
        server.getListenersHandlers().register(new ServerListeners.Connection() {
            @Override public void onClientConnected(Object caller, Timestamp ts, ClientHandler client) { connected.add(client); }
        });
        if (answerPings) server.getListenersHandlers().register(new ServerListeners.Ping() {
            @Override public Message onPing(Object caller, Timestamp ts, ClientHandler client, Message msg) {
                msg.setResponse(msg.getPayload());
                return msg;
            }
        });
    }

    public Link() throws Exception { this(true); }

    /** A client for this server, not started yet so that listeners can be registered first. */
    public ClientService client() {
        ClientService c = (ClientService) new Linker("127.0.0.1", port).getService();
        clients.add(c);
        return c;
    }

    /** Starts a new client; its handshake is done when this returns. */
    public ClientService connect() throws Exception {
        ClientService c = client();
        c.start();
        return c;
    }

    /** The next handler the server reported through onClientConnected. */
    public ClientHandler handler() throws InterruptedException {
        ClientHandler h = connected.poll(10, TimeUnit.SECONDS);
        assertNotNull(h, "no client connected");
        return h;
    }

    public static <T> T await(CompletableFuture<T> f) throws Exception {
        return f.get(15, TimeUnit.SECONDS);
    }

    @Override public void close() {
        clients.forEach(ClientService::stop);
        server.stop();
    }
}
