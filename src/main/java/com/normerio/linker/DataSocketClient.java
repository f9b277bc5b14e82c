/*
 * Carries encrypted requests and responses over one already connected socket for the client side,
 * after a signed handshake. start opens the streams and runs handshake, then gives the socket to
 * one thread running socketReceiveLoop. That loop decrypts each incoming header and payload, then
 * either completes a pending future for a response or asks the listeners for an answer to a
 * request and writes it back. sendRequest stores a future in pending, queues the write on
 * sendExecutor and can arm a timeout on the shared scheduler. writeMessage is synchronized because
 * both threads call it, and stop runs its body only once.
 */
package com.normerio.linker;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class DataSocketClient {
    private final ClientService clientService;
    private final Socket socket;
    private final String socketId;
    private final ExecutorService socketExecutor = Executors.newSingleThreadExecutor();
    /**
     * Set by the first stop call, so later calls from the receive loop's finally block or from
     * outside return at once.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);
    /**
     * Checked before each receive iteration; volatile so a write made by stop on another thread is
     * seen.
     */
    private volatile boolean running = false;
    private RSA rsa;
    private AES aes;
    private OutputStream out;
    private InputStream in;
    /**
     * Futures of requests still waiting for a response, keyed by message id; an entry leaves on
     * response, write failure, timeout or stop, whichever comes first.
     */
    private final ConcurrentHashMap<String, CompletableFuture<Message>> pending = new ConcurrentHashMap<>();
    /**
     * One scheduler for every instance of this class, used here only for request timeouts.
     */
    private static final ScheduledExecutorService SCHED = Utils.daemonScheduler();

    /**
     * A single thread, so queued requests are written one at a time in submission order.
     */
    private final ExecutorService sendExecutor = Executors.newSingleThreadExecutor();

    public String getId() {
        return socketId;
    }

    public DataSocketClient(ClientService clientService, Socket socket, String socketId) {
        this.clientService = clientService;
        this.socket = socket;
        this.socketId = socketId;
        rsa = clientService.getRsa();
        aes = clientService.getAes();
        try {
            // No-delay sends the short header line without waiting to merge it with later bytes; a
            // failure in these settings is reported to the listeners, but the object is still
            // built.
            socket.setTcpNoDelay(true);
            socket.setKeepAlive(true);
            socket.setReceiveBufferSize(65536);
            socket.setSendBufferSize(65536);
        } 
        catch (Exception e) {
            clientService.getListenersHandlers().error(this, e);
        }
    }

    public void start() {
        running = true;
        try {
            out = socket.getOutputStream();
            in  = socket.getInputStream();
            // The receive loop is submitted only after a successful handshake, so no message bytes
            // are read before the confirmation line has been consumed.
            if (handshake()) {
                clientService.getListenersHandlers().dataOpen(this, this);
                socketExecutor.submit(this::socketReceiveLoop);
            } 
            else {
                stop();
            }
        } catch (Exception e) {
            clientService.getListenersHandlers().error(this, e);
            stop();
        }
    }

    public void stop() {
        // compareAndSet lets exactly one caller go on when stop is reached from the receive
        // thread, a user thread and start's failure path at the same time.
        if (!closed.compareAndSet(false, true)) {
            return;
         }
        running = false;
        try {
            IllegalStateException ex = new IllegalStateException("Connection closed");
            // Callers waiting on sendRequest futures get an IllegalStateException instead of
            // waiting forever once the connection is gone.
            pending.forEach((id, fut) -> fut.completeExceptionally(ex));
            pending.clear();
            this.clientService.removeDataSocket(socketId);
            // When stop runs from the receive loop's finally block, this interrupts the current
            // thread; the remaining close steps still run.
            socketExecutor.shutdownNow();
            sendExecutor.shutdownNow();
            if (out != null) {
                out.close();
            }
            if (in != null) {
                in.close();
            }
            // Closing the socket unblocks a receive thread stuck in a read; its catch block then
            // sees isClosed and skips the error callback.
            if (socket != null) {
                socket.close();
            }
            this.clientService.getListenersHandlers().dataClose(this, this);
        } catch (Exception e) {
            clientService.getListenersHandlers().error(this, e);
        }
    }

    /** Send a request message to the counterpart available on specified route
     * @param route - The route previously announced by counterpart to receive requests
     * @param payload - The request payload
     */
    public CompletableFuture<Message> sendRequest(String route, byte[] payload) { return sendRequest(route, payload, 0L); }

    /** Send a request message to the counterpart available on specified route with optional response timeout
     * @param route - The route previously announced by counterpart to receive requests
     * @param payload - The request payload
     * @param timeoutMillis - How long to wait for the response, in milliseconds (0 = no timeout)
     */
    public CompletableFuture<Message> sendRequest(String route, byte[] payload, long timeoutMillis) {
        Message req = new Message(route, payload);
        CompletableFuture<Message> fut = new CompletableFuture<>();
        // The future is stored before the write is queued, so a response that arrives quickly
        // still finds it.
        pending.put(req.getMessageId(), fut);
        sendExecutor.submit(() -> {
            try {
                writeMessage(req);
            } catch (Exception e) {
                // remove returns null when a timeout or stop already took the entry, so the future
                // is completed only once.
                CompletableFuture<Message> p = pending.remove(req.getMessageId());
                if (p != null && !p.isDone()) {
                    p.completeExceptionally(e);
                }
            }
        });
        // Zero or a negative value arms nothing, so the future stays open until a response or
        // stop. With 5000, the entry is removed and failed after 5 s unless a response removed it
        // first.
        if (timeoutMillis > 0) {
            SCHED.schedule(() -> {
                // A response that comes after this removal finds no future, but socketReceiveLoop
                // still hands it to dataResponse.
                CompletableFuture<Message> p = pending.remove(req.getMessageId());
                if (p != null && !p.isDone()) {
                    p.completeExceptionally(new Exception("Timeout waiting for response: " + req.getMessageId()));
                }
            }, timeoutMillis, TimeUnit.MILLISECONDS);
        }
        return fut;
    }

    private boolean handshake() {
        try {
            // The start line is sent in plain text: the prefix, then client id and socket id
            // joined with no separator, then the Base64 signature of that same id pair made with
            // this side's private key.
            StatiCom.writeLine(out, "#_START-DATA-SOCKET++" + this.clientService.getClientId() + socketId + rsa.sign(this.clientService.getClientId() + socketId));
            // The reply must decrypt with the shared AES key to the exact ready marker; any other
            // text, a decryption error or a closed stream fails the handshake.
            String confirmation = aes.decrypt(StatiCom.readLineString(in));
            if (!"#_DATA-SOCKET-READY++".equals(confirmation)) {
                throw new Exception("Socket confirmation failed: " + confirmation);
            }
            clientService.getListenersHandlers().dataHandshakeCompleted(this, this);
            return true;
        } 
        catch (Exception e) {
            clientService.getListenersHandlers().dataHandshakeFailed(this, this, e);
            return false;
        }
    }

     private void socketReceiveLoop() {
        try {
            while (running) {
                // Each message is one Base64 line holding the encrypted header, followed by
                // exactly length raw encrypted payload bytes.
                String encHeaderStr = StatiCom.readLineString(in);
                if (encHeaderStr == null) break; // the peer closed the socket
                final byte[] encHeader = Base64.getDecoder().decode(encHeaderStr);
                // The header is decrypted with null as the second argument, while the payload
                // below uses the encrypted header bytes, matching what writeMessage does when
                // sending.
                byte[] headerPlain = aes.decrypt(encHeader, null);
                String header = new String(headerPlain, StandardCharsets.UTF_8);
                final Message msg = Message.fromHeader(header);
                // intValueExact throws if the announced length is out of int range, which ends the
                // loop through the catch block and stop.
                int total = msg.getLength().intValueExact();
                final byte[] encPayload = total > 0 ? readPayloadWithProgress(in, total, msg) : new byte[0];
                final byte[] plain = total > 0 ? aes.decrypt(encPayload, encHeader) : new byte[0];
                msg.setPayload(plain);
                this.clientService.getStats().onMsgRx(msg.getRoute());
                // Type '1' is set by setResponse and setError; any other type is handled as an
                // incoming request.
                if (msg.getType() == '1') {
                    CompletableFuture<Message> fut = pending.remove(msg.getMessageId());
                    if (fut != null) {
                        fut.complete(msg);
                    }
                    clientService.getListenersHandlers().dataResponse(this, this, msg);
                } 
                else {
                    // A null answer writes nothing. To match the peer's pending entry the answer
                    // must keep the request's message id, which setResponse and setError leave
                    // unchanged.
                    Message resp = clientService.getListenersHandlers().dataRequest(this, this, msg);
                    writeMessage(resp);
                }
            }
        } catch (Exception e) {
            if (!socket.isClosed()) clientService.getListenersHandlers().error(this, e); // not when this side closed it
        } finally {
            stop();
        }
    }

    private byte[] readPayloadWithProgress(InputStream in, int total, Message msg) throws Exception {
        // Starting capacity is capped at 64 KiB, so a large announced length does not allocate
        // everything up front.
        ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.min(total, 65536));
        byte[] chunk = new byte[1024];
        int off = 0;
        long recvd = 0;
        int lastPercent = -1;
        while (off < total) {
            int want = Math.min(chunk.length, total - off);
            // read may return fewer bytes than asked, so the offset moves by got, not by want.
            int got = in.read(chunk, 0, want);
            if (got == -1) {
                throw new EOFException("EOF during payload read");
            }
            buf.write(chunk, 0, got);
            off += got;
            recvd += got;
            // A callback fires only when the whole percent changes. If each read returns 1024
            // bytes of a 5000-byte payload, it reports 20, 40, 61, 81 and 100.
            int percent = (int) ((recvd * 100L) / total);
            if (percent != lastPercent) {
                onReceiveProgress(msg, recvd, total, percent);
                lastPercent = percent;
            }
        }
        return buf.toByteArray();
    }

    private void onReceiveProgress(Message msg, long recvd, long total, int percent) {
        this.clientService.getListenersHandlers().progressDataRx(this, this, msg, recvd, total, percent);
    }

    private void onSendProgress(Message msg, long sent, long total, int percent) {
        this.clientService.getListenersHandlers().progressDataTx(this, this, msg, sent, total, percent);
    }

    /** Encrypts the message and writes header and payload to this socket; synchronized, since
     * sendExecutor and the receive loop both write. */
    private synchronized void writeMessage(Message msg) throws Exception {
        if (msg == null) {
            return;
        }
        // Errors from the stats counter are swallowed so counting cannot stop a write.
        try { this.clientService.getStats().onMsgTx(msg.getRoute()); } catch (Throwable ignore) {}

        final byte[] plainPayload = msg.getPayload();
        // The header must state the encrypted length, so the payload is briefly swapped for a zero
        // array of encLen bytes while getHeader runs, then restored.
        final int encLen = aes.encryptedLength(plainPayload.length);
        msg.setPayload(new byte[encLen]);
        String headerStr = msg.getHeader();
        msg.setPayload(plainPayload);
        String encHeaderStr = aes.encrypt(headerStr);
        StatiCom.writeLine(out, encHeaderStr);
        // The raw bytes of the encrypted header go into the payload encryption; the receiver
        // decrypts the payload with the same header bytes.
        final byte[] encHeader = Base64.getDecoder().decode(encHeaderStr);
        final byte[] encPayload = aes.encrypt(plainPayload, encHeader);
        assert encPayload.length == encLen;
        msg.setPayload(encPayload);
        BigInteger lenBI = msg.getLength();
        // An empty payload sends only the header line, and the receiver then skips the payload
        // read.
        if (lenBI.signum() > 0) {
            int total = msg.getPayload().length;
            if (lenBI.compareTo(BigInteger.valueOf(total)) != 0) {
                throw new IllegalStateException("Header length mismatch: header=" + lenBI + " bytes, actual=" + total);
            }
            long sent = 0L;
            int lastPercent = -1;

            int offset = 0;
            // Sent in 1024-byte chunks with a flush after each so progress follows what reached
            // the socket. For 2500 bytes: chunks of 1024, 1024 and 452, reporting 40, 81 and 100
            // percent.
            while (offset < total) {
                int chunk = Math.min(1024, total - offset);
                out.write(msg.getPayload(), offset, chunk);
                out.flush();
                sent += chunk;
                int percent = (int) ((sent * 100L) / total);
                if (percent != lastPercent) {
                    onSendProgress(msg, sent, total, percent);
                    lastPercent = percent;
                }
                offset += chunk;
            }
        }
    }
}
