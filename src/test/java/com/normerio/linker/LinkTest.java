package com.normerio.linker;

import static com.normerio.linker.Link.await;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/** The link: a real server and real clients on 127.0.0.1. */
class LinkTest {

    /**
     * UTF-8 on both ends, so a payload built here compares equal to the string that
     * getPayloadString returns.
     */
    private static byte[] bytes(String s) { return s.getBytes(StandardCharsets.UTF_8); }

    /** Answers every request on its route with "re:" + the payload, as a caller's listener does. */
    private static Message answer(Message msg) {
        // Changes the request in place and returns that same object. The payload "hello" becomes
        // the response "re:hello", and an empty payload becomes "re:".
        msg.setResponse(bytes("re:" + msg.getPayloadString()));
        return msg;
    }

    private static void answerControl(Link link) {
        link.server.getListenersHandlers().register(new ServerListeners.ControlMessage() {
            @Override public Message onRequest(Object caller, Timestamp ts, ClientHandler client, Message msg) {
                // Only route "echo" gets an answer. For any other route the listener returns null
                // and no reply is sent, which is what drives the timeout case in
                // controlRequestFromClientIsAnsweredOrTimesOut.
                return msg.getRoute().equals("echo") ? answer(msg) : null;
            }
        });
    }

    private static void answerData(Link link) {
        link.server.getListenersHandlers().register(new ServerListeners.DataMessage() {
            @Override public Message onRequest(Object caller, Timestamp ts, ClientHandler client, DataSocketServer channel, Message m) {
                // The payload goes back unchanged, so callers can compare the bytes they sent and
                // received with assertArrayEquals.
                m.setResponse(m.getPayload());
                return m;
            }
        });
    }

    /** Starts a client that answers the server's control and data requests. */
    private static ClientService answeringClient(Link link) throws Exception {
        // link.client() does not start the client, so both listeners below are in place before the
        // server can send anything.
        ClientService client = link.client();
        client.getListenersHandlers().register(new ClientListeners.ControlMessage() {
            @Override public Message onRequest(Object caller, Timestamp ts, Message message) { return answer(message); }
        });
        client.getListenersHandlers().register(new ClientListeners.DataMessage() {
            @Override public Message onRequest(Object caller, Timestamp ts, DataSocketClient socket, Message message) { return answer(message); }
        });
        // Started only after both listeners are registered, so a request the server sends right
        // after the handshake already finds its answer.
        client.start();
        return client;
    }

    // ---- Run a server ----

    @Test
    void serverStartsAcceptsAndStops() throws Exception {
        // Registers the lifecycle listener before start, waits for onStart, connects one client,
        // waits for the server to report it, then stops the server and waits for onStop.
        try (Link link = new Link()) {
            CompletableFuture<Timestamp> started = new CompletableFuture<>(), stopped = new CompletableFuture<>();
            link.server.getListenersHandlers().register(new ServerListeners.Lifecycle() {
                @Override public void onStart(Object caller, Timestamp ts) { started.complete(ts); }
                @Override public void onStop(Object caller, Timestamp ts) { stopped.complete(ts); }
            });
            link.server.start();
            // takenPortReportsError shows that start() reports failures through onError instead of
            // throwing, so readiness is taken from the onStart event.
            await(started);
            assertTrue(link.server.isRunning());
            link.connect();
            // Waits until the server has reported the new client through onClientConnected before
            // stopping it.
            link.handler();
            link.server.stop();
            await(stopped);
            assertFalse(link.server.isRunning());
        }
    }

    @Test
    void takenPortReportsError() throws Exception {
        // The ServerSocket keeps the ephemeral port bound during the test, so the Linker's bind on
        // it fails. The BindException arrives through onError, and the server is not running
        // afterwards.
        try (ServerSocket taken = new ServerSocket(0)) {
            ServerService server = (ServerService) new Linker(taken.getLocalPort()).getService();
            CompletableFuture<Throwable> error = new CompletableFuture<>();
            server.getListenersHandlers().register(new ServerListeners.Lifecycle() {
                @Override public void onError(Object caller, Timestamp ts, Throwable e) { error.complete(e); }
            });
            server.start();
            assertInstanceOf(BindException.class, await(error));
            assertFalse(server.isRunning());
        }
    }

    @Test
    void silentConnectionDoesNotHoldUpTheNextClient() throws Exception {
        // A raw socket that connects and never sends a byte sits ahead of the real client. The
        // server's connection timeout is set to 300 before start.
        try (Link link = new Link(); Socket silent = new Socket()) {
            link.server.getConfig().setConnectionTimeout(300);
            link.server.start();
            silent.connect(new InetSocketAddress("127.0.0.1", link.port));
            ClientService client = link.client();
            // runAsync moves the blocking start() onto a pool thread, so a client stuck behind the
            // silent connection fails through await's 15-second limit instead of blocking the
            // test. The 36-character id is the length of a UUID in string form.
            await(CompletableFuture.runAsync(client::start));
            assertEquals(36, client.getClientId().length());
        }
    }

    // ---- Connect a client ----

    @Test
    void clientHandshakeSetsIdsAndStopDisconnectsBothSides() throws Exception {
        // Checks the client's event order and that the ids match on both ends, then checks that
        // stopping the client fires a disconnect event on each side for the same handler.
        try (Link link = new Link()) {
            CompletableFuture<ClientHandler> serverHandshake = new CompletableFuture<>();
            CompletableFuture<ClientHandler> serverGone = new CompletableFuture<>();
            link.server.getListenersHandlers().register(new ServerListeners.Connection() {
                @Override public void onHandshakeCompleted(Object caller, Timestamp ts, ClientHandler client) { serverHandshake.complete(client); }
                @Override public void onClientDisconnected(Object caller, Timestamp ts, ClientHandler client, Throwable cause) { serverGone.complete(client); }
            });
            link.server.start();
            ClientService client = link.client();
            // A concurrent list, because the listener may add events from a thread other than the
            // test's.
            List<String> events = new CopyOnWriteArrayList<>();
            CompletableFuture<Void> clientGone = new CompletableFuture<>();
            client.getListenersHandlers().register(new ClientListeners.Connection() {
                @Override public void onConnected(Object source, Timestamp ts) { events.add("connected"); }
                @Override public void onHandshakeCompleted(Object source, Timestamp ts) { events.add("handshake"); }
                @Override public void onDisconnected(Object source, Timestamp ts, Throwable cause) { clientGone.complete(null); }
            });
            client.start();

            // Read without waiting: start() returns only after both events have fired.
            assertEquals(List.of("connected", "handshake"), events);
            assertEquals(36, client.getClientId().length());
            assertEquals(link.server.getSystemInfo().getMachineId(), client.getServerMachineId());
            ClientHandler handler = link.handler();
            // The id the client received in the handshake is the one its server-side handler
            // carries.
            assertEquals(client.getClientId(), handler.getClientId());
            assertEquals(client.getSystemInfo().getMachineId(), handler.getClientMachineId());
            assertEquals(handler, await(serverHandshake));

            // Stopping the client fires onDisconnected on the client and onClientDisconnected on
            // the server. Both are awaited before isRunning is read.
            client.stop();
            await(clientGone);
            assertEquals(handler, await(serverGone));
            assertFalse(client.isRunning());
        }
    }

    @Test
    void clientBeyondMaxActiveClientsFailsHandshake() throws Exception {
        try (Link link = new Link()) {
            // The limit is set before start. With a limit of 1, the second client below is
            // refused.
            link.server.getConfig().setMaxActiveClients(1);
            AtomicInteger connected = new AtomicInteger();
            link.server.getListenersHandlers().register(new ServerListeners.Connection() {
                @Override public void onClientConnected(Object caller, Timestamp ts, ClientHandler client) { connected.incrementAndGet(); }
            });
            link.server.start();
            link.connect();
            // The test waits until the first client has been counted, so the limit is already
            // reached when the extra client tries to connect.
            link.handler();

            ClientService extra = link.client();
            CompletableFuture<Throwable> failed = new CompletableFuture<>();
            extra.getListenersHandlers().register(new ClientListeners.Connection() {
                @Override public void onHandshakeFailed(Object source, Timestamp ts, Throwable cause) { failed.complete(cause); }
            });
            extra.start();
            // The refused client gets onHandshakeFailed and never receives an id. Because
            // connected stays at 1, the refused connection never reaches onClientConnected.
            await(failed);
            assertNull(extra.getClientId());
            assertEquals(1, connected.get());
        }
    }

    // ---- Control request, client -> server ----

    @Test
    void controlRequestFromClientIsAnsweredOrTimesOut() throws Exception {
        try (Link link = new Link()) {
            answerControl(link);
            link.server.start();
            ClientService client = link.connect();
            // "hello" comes back as "re:hello", and an empty payload sent through the overload
            // without a timeout comes back as "re:".
            assertEquals("re:hello", await(client.sendControlRequest("echo", bytes("hello"), 3000)).getPayloadString());
            assertEquals("re:", await(client.sendControlRequest("echo", new byte[0])).getPayloadString());

            // no listener answers: no reply is sent
            ExecutionException e = assertThrows(ExecutionException.class,
                    () -> await(client.sendControlRequest("nobody", bytes("x"), 500)));
            // No listener answers route "nobody", so the future fails with an ExecutionException
            // whose cause message starts with "Timeout". The client keeps running afterwards.
            assertTrue(e.getCause().getMessage().startsWith("Timeout"));
            assertTrue(client.isRunning());
        }
    }

    // ---- Control request, server -> client ----

    @Test
    void controlRequestFromServerIsAnsweredAndBroadcast() throws Exception {
        try (Link link = new Link()) {
            link.server.start();
            ClientService a = answeringClient(link), b = answeringClient(link);
            // Both handlers are awaited, so the broadcast below sees both clients.
            link.handler();
            link.handler();

            // Addresses one client by its id. Each client's listener answers any route, so "any"
            // works as a route here.
            assertEquals("re:one", await(link.server.sendControlRequestTo(a.getClientId(), "any", bytes("one"), 3000)).getPayloadString());
            // The broadcast returns one future per connected client, keyed by client id: two
            // entries here, each answered "re:all".
            Map<String, CompletableFuture<Message>> all = link.server.broadcastControlRequest("any", bytes("all"), 3000);
            assertEquals(2, all.size());
            for (String id : List.of(a.getClientId(), b.getClientId()))
                assertEquals("re:all", await(all.get(id)).getPayloadString());

            ExecutionException e = assertThrows(ExecutionException.class,
                    () -> await(link.server.sendControlRequestTo("no-such-client", "any", bytes("x"))));
            // An unknown client id does not throw at the call. It completes the future
            // exceptionally with IllegalArgumentException.
            assertInstanceOf(IllegalArgumentException.class, e.getCause());
        }
    }

    // ---- Data request, client -> server ----

    @Test
    void dataRequestFromClientCarriesLargePayloadWithProgress() throws Exception {
        try (Link link = new Link()) {
            answerData(link);
            link.server.start();
            // Uses client() and not connect(), so the progress listener is registered before the
            // handshake.
            ClientService client = link.client();
            List<Integer> sentPercents = new CopyOnWriteArrayList<>(), receivedPercents = new CopyOnWriteArrayList<>();
            client.getListenersHandlers().register(new ClientListeners.Progress() {
                @Override public void onProgressDataTransmitting(Object caller, Timestamp ts, DataSocketClient socket, Message message, long current, long total, int percent) { sentPercents.add(percent); }
                @Override public void onProgressDataReceiving(Object caller, Timestamp ts, DataSocketClient socket, Message message, long current, long total, int percent) { receivedPercents.add(percent); }
            });
            client.start();

            // 3 * 1024 * 1024 + 7 = 3,145,735 bytes. The fixed seed of 1 makes the contents the
            // same on every run.
            byte[] big = new byte[3 * 1024 * 1024 + 7];
            new Random(1).nextBytes(big);
            Message reply = await(client.sendRequest("blob", big, 10000));
            assertArrayEquals(big, reply.getPayload());
            // The last progress event in each direction reports 100 percent. More than 50 sending
            // events show that progress is reported in many steps, not once at the end.
            assertEquals(100, sentPercents.get(sentPercents.size() - 1));
            assertEquals(100, receivedPercents.get(receivedPercents.size() - 1));
            assertTrue(sentPercents.size() > 50);
        }
    }

    // ---- Data request, server -> client ----

    @Test
    void dataRequestFromServerIsAnswered() throws Exception {
        try (Link link = new Link()) {
            link.server.start();
            ClientService a = answeringClient(link);
            // Taking the first handler before the second client starts ties handlerA to client a,
            // because handlers queue in connection order.
            ClientHandler handlerA = link.handler();
            answeringClient(link);
            link.handler();

            // The same route "r" is sent three ways: through the server by client id, directly
            // through a's handler, and as a broadcast to both clients.
            assertEquals("re:to-a", await(link.server.sendRequestTo(a.getClientId(), "r", bytes("to-a"), 5000)).getPayloadString());
            assertEquals("re:direct", await(handlerA.sendRequest("r", bytes("direct"), 5000)).getPayloadString());
            Map<String, CompletableFuture<Message>> all = link.server.broadcastRequest("r", bytes("all"), 5000);
            assertEquals(2, all.size());
            for (CompletableFuture<Message> f : all.values())
                assertEquals("re:all", await(f).getPayloadString());
        }
    }

    // ---- Data socket on demand ----

    @Test
    void openedDataSocketCarriesRequestsBothWaysUntilClientStops() throws Exception {
        // Opens an extra data socket on demand, sends requests over it in both directions at once,
        // and checks that stopping the client closes that socket.
        try (Link link = new Link()) {
            answerData(link);
            link.server.start();
            ClientService client = answeringClient(link);
            ClientHandler handler = link.handler();
            CompletableFuture<DataSocketClient> closed = new CompletableFuture<>();
            client.getListenersHandlers().register(new ClientListeners.DataSocket() {
                @Override public void onClose(Object source, Timestamp ts, DataSocketClient socket) { closed.complete(socket); }
            });
            // The socket opens asynchronously, and its id is the key under which the server's
            // handler lists the matching DataSocketServer.
            DataSocketClient socket = await(client.openDataSocketAsync(3000));
            assertArrayEquals(bytes("on demand"), await(socket.sendRequest("r", bytes("on demand"), 3000)).getPayload());

            // it stays open: more requests, with the server's own over it at the same time
            DataSocketServer atServer = handler.getDataSockets().get(socket.getId());
            List<CompletableFuture<Message>> all = new ArrayList<>();
            for (int i = 0; i < 25; i++) {
                // Each of the 25 rounds adds one client request with 2048 zero bytes and one
                // server request with a short string: 50 requests in flight together. answerData
                // answers on the server, and answeringClient's listener answers on the client.
                all.add(socket.sendRequest("r", new byte[2048], 10000));
                all.add(atServer.sendRequest("r", bytes("s" + i), 10000));
            }
            for (CompletableFuture<Message> f : all) await(f);

            client.stop();
            // onClose hands back the same socket object that openDataSocketAsync returned.
            assertEquals(socket, await(closed));
        }
    }

    // ---- Traffic both ways at once on one control socket ----

    @Test
    void requestsBothWaysAtOnceAreAllAnswered() throws Exception {
        // Floods one control socket from both ends at once and expects every request to be
        // answered with the client still running.
        try (Link link = new Link()) {
            answerControl(link);
            answerData(link);
            link.server.start();
            ClientService client = answeringClient(link);
            ClientHandler handler = link.handler();

            List<CompletableFuture<Message>> all = new ArrayList<>();
            // 150 rounds give 300 control requests. The client uses "echo" because answerControl
            // answers only that route, while the client's own listener answers "any". Rounds 0, 5,
            // ..., 145 also add 30 data requests each way, for 360 futures in all.
            for (int i = 0; i < 150; i++) {
                all.add(client.sendControlRequest("echo", bytes("c" + i), 10000));
                all.add(handler.sendControlRequest("any", bytes("s" + i), 10000));
                if (i % 5 == 0) {
                    all.add(client.sendRequest("d", bytes("d" + i), 10000));
                    all.add(handler.sendRequest("d", bytes("d" + i), 10000));
                }
            }
            for (CompletableFuture<Message> f : all) await(f);
            assertTrue(client.isRunning());
        }
    }

    // ---- Streams ----

    private static StreamFrame frame(long seq, String payload) {
        // The stream id is left empty because it is not part of the encoded frame. WireTest shows
        // the encoded length is 17 bytes plus the payload and that decode takes the id as an
        // argument, so the receiver fills the id in from the stream. Only sequence 0 is flagged as
        // a key frame.
        return new StreamFrame("", seq, System.nanoTime(), seq == 0, bytes(payload));
    }

    @Test
    void streamOpenedByClientCarriesFramesBothWays() throws Exception {
        try (Link link = new Link()) {
            LinkedBlockingQueue<StreamFrame> atServer = new LinkedBlockingQueue<>();
            List<String> clientEvents = new CopyOnWriteArrayList<>();
            CompletableFuture<String> serverOpened = new CompletableFuture<>();
            CompletableFuture<Void> serverClosed = new CompletableFuture<>();
            link.server.getListenersHandlers().register(new ServerListeners.StreamMessage() {
                @Override public void streamFrameIn(Object caller, Timestamp ts, ClientHandler ch, StreamSocketServer ss, StreamFrame f, long bytesOnWire) { atServer.add(f); }
            });
            link.server.getListenersHandlers().register(new ServerListeners.StreamSocket() {
                @Override public void onOpen(Object caller, Timestamp ts, ClientHandler ch, StreamSocketServer ss) { serverOpened.complete(ss.getStreamId()); }
                @Override public void onClose(Object caller, Timestamp ts, ClientHandler ch, StreamSocketServer ss) { serverClosed.complete(null); }
            });
            link.server.start();
            ClientService client = link.client();
            client.getListenersHandlers().register(new ClientListeners.StreamSocket() {
                @Override public void onOpen(Object caller, Timestamp ts, StreamSocketClient socket, String streamId) { clientEvents.add("open " + streamId); }
                @Override public void onHandshakeCompleted(Object caller, Timestamp ts, StreamSocketClient socket, String streamId) { clientEvents.add("handshake " + streamId); }
            });
            LinkedBlockingQueue<StreamFrame> atClient = new LinkedBlockingQueue<>();
            // The frame callback is installed before start, like the listeners.
            client.listenStream((id, f) -> atClient.add(f));
            client.start();
            ClientHandler handler = link.handler();

            String id = "11111111-2222-3333-4444-555555555555";
            // The caller chooses the stream id, and the opened socket reports that same id.
            assertEquals(id, await(client.openStreamAsync(id, 16, 3000)).getStreamId());
            // On the client, onHandshakeCompleted fires before onOpen.
            assertEquals(List.of("handshake " + id, "open " + id), clientEvents);
            assertEquals(id, await(serverOpened));

            assertTrue(client.sendThroughStream(id, frame(0, "up0")));
            assertTrue(client.sendThroughStream(id, frame(1, "up1")));
            // The received frame carries the stream's id even though it was sent with an empty
            // one. Its sequence 0 arrives as a key frame.
            StreamFrame up = atServer.poll(5, TimeUnit.SECONDS);
            assertEquals(id, up.streamId);
            assertEquals(0, up.seq);
            assertTrue(up.key);
            assertEquals("up0", new String(up.payload, StandardCharsets.UTF_8));
            assertEquals("up1", new String(atServer.poll(5, TimeUnit.SECONDS).payload, StandardCharsets.UTF_8));

            // The server sends by stream id alone, without naming the client.
            assertTrue(link.server.sendThroughStream(id, frame(7, "down")));
            StreamFrame down = atClient.poll(5, TimeUnit.SECONDS);
            assertEquals(7, down.seq);
            assertEquals("down", new String(down.payload, StandardCharsets.UTF_8));

            // Per-stream counts on both sides; the sender counts a frame after writing it
            for (int i = 0; i < 100 && client.getStreamStats().getTxFrames(id) < 2; i++) Thread.sleep(50);
            // The loop above waits at most 100 × 50 ms = 5 s for the client's count to reach 2.
            // The server-side handler counts the same two frames as received, with a nonzero byte
            // total.
            assertEquals(2, client.getStreamStats().getTxFrames(id));
            assertEquals(2, handler.getStreamStats().getRxFrames(id));
            assertTrue(handler.getStreamStats().getRxBytes(id) > 0);

            await(client.closeStreamAsync(id, 3000));
            await(serverClosed);
            // After closeStreamAsync and the server's onClose, the client no longer lists the
            // stream, and sending from the server returns false.
            assertNull(client.getStream(id));
            assertFalse(link.server.sendThroughStream(id, frame(8, "late")));
        }
    }

    /**
     * Mirrors the previous test from the server side. The server opens and closes the stream for a
     * client id, and the client must report no stream errors.
     */
    @Test
    void streamOpenedByServerCarriesFramesAndClosesCleanly() throws Exception {
        try (Link link = new Link()) {
            LinkedBlockingQueue<StreamFrame> atServer = new LinkedBlockingQueue<>();
            link.server.getListenersHandlers().register(new ServerListeners.StreamMessage() {
                @Override public void streamFrameIn(Object caller, Timestamp ts, ClientHandler ch, StreamSocketServer ss, StreamFrame f, long bytesOnWire) { atServer.add(f); }
            });
            link.server.start();
            ClientService client = link.client();
            LinkedBlockingQueue<StreamFrame> atClient = new LinkedBlockingQueue<>();
            client.listenStream((id, f) -> atClient.add(f));
            CompletableFuture<String> clientHandshake = new CompletableFuture<>(), clientClosed = new CompletableFuture<>();
            List<Throwable> streamErrors = new CopyOnWriteArrayList<>();
            client.getListenersHandlers().register(new ClientListeners.StreamSocket() {
                @Override public void onHandshakeCompleted(Object caller, Timestamp ts, StreamSocketClient socket, String streamId) { clientHandshake.complete(streamId); }
                @Override public void onClose(Object caller, Timestamp ts, StreamSocketClient socket, String streamId) { clientClosed.complete(streamId); }
            });
            client.getListenersHandlers().register(new ClientListeners.Lifecycle() {
                // Only errors whose source is a StreamSocketClient are kept, so that any other
                // client error does not affect the check below.
                @Override public void onError(Object source, Timestamp ts, Throwable error) { if (source instanceof StreamSocketClient) streamErrors.add(error); }
            });
            client.start();
            link.handler();

            String id = "66666666-2222-3333-4444-555555555555";
            assertEquals(id, await(link.server.openStreamFor(client.getClientId(), id, 16, 3000)).getStreamId());
            assertEquals(id, await(clientHandshake));

            assertTrue(link.server.sendThroughStream(id, frame(3, "down")));
            assertEquals("down", new String(atClient.poll(5, TimeUnit.SECONDS).payload, StandardCharsets.UTF_8));
            assertTrue(client.sendThroughStream(id, frame(4, "up")));
            assertEquals(4, atServer.poll(5, TimeUnit.SECONDS).seq);

            // Closing from the server side fires onClose on the client with the same stream id.
            await(link.server.closeStreamFor(client.getClientId(), id, 3000));
            assertEquals(id, await(clientClosed));
            assertEquals(List.of(), streamErrors);
            // sendThroughStream returns false once the stream is closed, instead of throwing.
            assertFalse(client.sendThroughStream(id, frame(5, "late")));
        }
    }

    // ---- Heartbeat ----

    @Test
    void heartbeatIsAnsweredThroughPingListener() throws Exception {
        // Link(false) leaves pings unanswered, so this test installs its own Ping listener and can
        // record each payload.
        try (Link link = new Link(false)) {
            LinkedBlockingQueue<String> pings = new LinkedBlockingQueue<>();
            link.server.getListenersHandlers().register(new ServerListeners.Ping() {
                @Override public Message onPing(Object caller, Timestamp ts, ClientHandler client, Message msg) {
                    pings.add(msg.getPayloadString());
                    msg.setResponse(bytes("pong"));
                    return msg;
                }
            });
            link.server.start();
            ClientService client = link.client();
            // The ping delay is shortened before start so that two pings arrive well within the
            // 5-second polls.
            client.getConfig().setPingDelay(250);
            CompletableFuture<Message> pong = new CompletableFuture<>();
            client.getListenersHandlers().register(new ClientListeners.Ping() {
                @Override public void onPong(Object caller, Timestamp ts, Message message) { pong.complete(message); }
                @Override public byte[] feedPing() { return bytes("beat"); }
            });
            client.start();

            // feedPing supplies each ping's payload, "beat". The server's "pong" reply reaches
            // onPong, and a second "beat" shows the heartbeat repeats.
            assertEquals("beat", pings.poll(5, TimeUnit.SECONDS));
            assertEquals("pong", await(pong).getPayloadString());
            assertEquals("beat", pings.poll(5, TimeUnit.SECONDS));
            assertTrue(client.isRunning());
        }
    }

    @Test
    void unansweredHeartbeatStopsClient() throws Exception {
        // Without a Ping listener and with maxPingMisses set to 2, the client gives up on its own.
        try (Link link = new Link(false)) {
            link.server.start();
            ClientService client = link.client();
            client.getConfig().setMaxPingMisses(2);
            CompletableFuture<Throwable> gone = new CompletableFuture<>();
            client.getListenersHandlers().register(new ClientListeners.Connection() {
                @Override public void onDisconnected(Object source, Timestamp ts, Throwable cause) { gone.complete(cause); }
            });
            client.start();
            // Right after start the client is still running, since the misses take time to build
            // up. onDisconnected is awaited before the final check.
            assertTrue(client.isRunning());
            await(gone);
            assertFalse(client.isRunning());
        }
    }

    // ---- Transfer statistics ----

    @Test
    void statisticsCountMessagesAndBytesPerRouteAndClient() throws Exception {
        try (Link link = new Link()) {
            answerControl(link);
            answerData(link);
            link.server.start();
            ClientService client = link.connect();
            ClientHandler handler = link.handler();

            // Sends one control request on "echo" and one 5000-byte data request on "blob", and
            // both are awaited before the counters are read.
            await(client.sendControlRequest("echo", bytes("x"), 3000));
            await(client.sendRequest("blob", new byte[5000], 5000));

            // The client's counters are read through snapshot(). Byte counts are only bounded from
            // below by the payload size. The blob is echoed back, so the client also receives at
            // least 5000 bytes.
            TransferStats cs = client.getStats().snapshot();
            assertEquals(1, cs.perRoute().get("echo").msgTx());
            assertEquals(1, cs.perRoute().get("blob").msgTx());
            assertTrue(cs.perRoute().get("blob").bytesTx() >= 5000);
            assertTrue(cs.totals().bytesRx() >= 5000);

            // On the server, totals() sums over clients, and perClient() is keyed by client id.
            TransferStats total = handler.getStats().totals();
            assertTrue(total.perRoute().get("blob").bytesRx() >= 5000);
            assertTrue(total.perRoute().get("echo").msgTx() >= 1);
            assertTrue(handler.getStats().perClient().get(client.getClientId()).perRoute().containsKey("blob"));
            String dump = cs.dump();
            // dump() starts with a "TOTAL *" row, followed by one row per route in the form "
            // blob  msgTx=1 ".
            assertTrue(dump.startsWith("TOTAL *  msgTx="), dump);
            assertTrue(dump.contains("  blob  msgTx=1 "), dump);
        }
    }
}
