/*
 * Runs one encrypted, framed stream over its own socket on the client side. start() gets the
 * socket streams and runs the handshake. Only then does it set running and submit rxLoop and
 * txLoop to two single-thread executors, one thread per direction. Frames given to offerFrame go
 * into a bounded queue; txLoop drains it and writes each frame as a DATA message: an encrypted
 * header line, then an encrypted payload. rxLoop reads the same layout and dispatches each message
 * by route to the listener handlers. stop() can be reached from either loop, from start or from
 * outside, and tears down at most once.
 */
package com.normerio.linker;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class StreamSocketClient {

    private final ClientService client;
    private final Socket socket;
    private final String streamId;
    private final ExecutorService rxExec = Executors.newSingleThreadExecutor();
    private final ExecutorService txExec = Executors.newSingleThreadExecutor();
    /**
     * Set only after the handshake succeeds and cleared by stop(), so both loops leave at their
     * next check; rxLoop also uses it to tell a read failure from its own shutdown.
     */
    private volatile boolean running = false;
    /**
     * Makes the teardown in stop() and the streamClose callback happen once, even when several
     * threads call stop().
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);
	private OutputStream out;
	private InputStream in;
    private RSA rsa;
    private AES aes;

    /**
     * The rx pair is written only by rxLoop and the tx pair only by txLoop; both hold cumulative
     * values that go to the progress callbacks.
     */
    private long rxFrames = 0, rxBytes = 0, txFrames = 0, txBytes = 0;
    
    public String getStreamId() {return streamId;}

    // Bounded TX queue
    private final BlockingQueue<StreamFrame> txQueue;

    /**
     * Takes the client's RSA and AES objects, which the handshake and both loops share.
     * txQueueSize must be positive, since ArrayBlockingQueue rejects zero or less. A failure while
     * tuning the socket is reported to the error listener, and the object is still built.
     */
    public StreamSocketClient(ClientService client, Socket socket, String streamId, int txQueueSize) {
        this.client = client;
        this.socket = socket;
        this.streamId = streamId;
        this.rsa = client.getRsa();
        this.aes = client.getAes();
        this.txQueue = new ArrayBlockingQueue<>(txQueueSize);
        
        // Apply socket tuning
        try {
            socket.setTcpNoDelay(true);           // reduce latency
            socket.setKeepAlive(true);
            socket.setReceiveBufferSize(1 << 20); // 1MB receive
            socket.setSendBufferSize(1 << 20);    // 1MB send
        } catch (Exception e) {
            client.getListenersHandlers().error(this, e);
        }
    }

    /**
     * The streams are taken before handshake() because it reads and writes on them. running is set
     * before the loops are submitted; a loop that started while it was false would exit at once.
     * Any exception is reported and stops the stream.
     */
    public void start() {
        try {
        	this.out = socket.getOutputStream();
        	this.in = socket.getInputStream();

            // Complete handshake
            if (!handshake()) {
                stop();
                return;
            }

            running = true;
            client.getListenersHandlers().streamOpen(this, this, streamId);

            rxExec.submit(this::rxLoop);
            txExec.submit(this::txLoop);
        } catch (Exception e) {
            client.getListenersHandlers().error(this, e);
            stop();
        }
    }

    public void stop() {
        // Only the first caller gets past compareAndSet; later calls return here, including the
        // one from rxLoop's finally after a CLOSE.
        if (!closed.compareAndSet(false, true)) return;
        running = false;
        try {
            txQueue.clear();
            // shutdownNow interrupts the loop threads, which ends a txLoop blocked in take(); a
            // read blocked in rxLoop ends when the socket is closed below.
            rxExec.shutdownNow();
            txExec.shutdownNow();
            if (out != null) out.close();
            if (in != null) in.close();
            if (socket != null) socket.close();
            client.removeStream(streamId);
            client.getListenersHandlers().streamClose(this, this, streamId);
        } catch (Exception e) {
            client.getListenersHandlers().error(this, e);
        }
    }

    /** Non-blocking enqueue. If the queue is full, the oldest frame is dropped. **/
    public boolean offerFrame(StreamFrame f) {
        // Example, capacity 2 holding A and B: offering C fails, poll removes A, and C goes in
        // behind B. If another thread fills the freed slot first, the second offer returns false.
        if (txQueue.offer(f)) return true;
        txQueue.poll();                 // drop exactly one oldest frame
        return txQueue.offer(f);        // try once more
    }

    /** Client sends the signed START line, then waits for the server's encrypted "READY" */
    private boolean handshake() {
        try {
            // The start line is the fixed prefix, the client id, the stream id and the RSA
            // signature of client id plus stream id, joined and sent as one line.
            String init = "#_START-STREAM-SOCKET++"+client.getClientId()+streamId+rsa.sign(client.getClientId()+streamId);
            StatiCom.writeLine(out, init);
            // The reply is one line decrypted with the shared AES key. Any other text fails the
            // handshake without a failure callback; an exception reports streamHandshakeFailed.
            String msg = aes.decrypt(StatiCom.readLineString(in));
            if(!"#_STREAM-SOCKET-READY++".equals(msg)){
            	return false;
            }
            client.getListenersHandlers().streamHandshakeCompleted(this, this, streamId);
            return true;
        } catch (Exception e) {
            client.getListenersHandlers().streamHandshakeFailed(this, this, streamId, e);
            return false;
        }
    }

    private void rxLoop() {
        try {
            while (running) {

                // 1) Read encrypted header line
                String encHeaderStr = StatiCom.readLineString(in);
                if (encHeaderStr == null) return;
                byte[] encHeader = Base64.getDecoder().decode(encHeaderStr);
                // The header is decrypted with a null second argument, while the payload below is
                // decrypted with the encrypted header bytes, matching how writeMessage encrypts
                // both.
                byte[] headerPlain = aes.decrypt(encHeader, null);
                Message msg = Message.fromHeader(new String(headerPlain, StandardCharsets.UTF_8));

                // 2) Read encrypted payload of the length given in the header
                int total = msg.getLength().intValueExact();
                byte[] encPayload = (total > 0) ? readPayloadWithProgress(in, total, msg) : new byte[0];
                byte[] plain = (total > 0) ? aes.decrypt(encPayload, encHeader) : new byte[0];

                // progress counters (approx wire bytes)
                rxFrames++;
                // Example: a 44-character Base64 header with a 1040-byte payload counts 44 + 1 +
                // 1040 = 1085 bytes.
                long onWire = encHeaderStr.length() + 1L + encPayload.length;// Base64 header, the newline and the payload
                rxBytes += onWire;
                client.getListenersHandlers().streamProgressRx(this, this, rxFrames, rxBytes);

                msg.setPayload(plain);
                String route = msg.getRoute();

                // Either close route ends the stream; stop() runs here and again in finally, where
                // the guard turns the second call into a no-op.
                if (route.equals("#_STREAM++/CLOSE") || route.equals("#_STREAM++/CLOSE-ACK")) {
                    // graceful close
                    stop();
                    return;
                }

                if (route.equals("#_STREAM++/META/" + streamId)) {
                    client.getListenersHandlers().streamMeta(this, this, streamId, plain);
                    continue;
                }

                if (route.equals("#_STREAM++/DATA/" + streamId)) {
                    StreamFrame f = decodeFrame(streamId, plain);
                    client.getListenersHandlers().streamFrame(this, this, f);
                    continue;
                }

                // Unknown routes are reported and reading goes on; so are META or DATA routes for
                // another stream id.
                client.getListenersHandlers().error(this, new IllegalStateException("Unexpected route: " + route));
            }
        } catch (Exception e) {
            if (running) client.getListenersHandlers().error(this, e); // not when stop() closed the socket
        } finally {
            stop();
        }
    }

    private void txLoop() {
        try {
            while (running) {
                // Blocks until a frame is queued; stop() interrupts this wait, which ends in the
                // InterruptedException branch.
                StreamFrame f = txQueue.take();

                // Build message for DATA/<streamId> with encoded binary frame
                Message m = new Message("#_STREAM++/DATA/" + streamId, encodeFrame(f));
                long bytes = writeMessage(m); // returns approx wire bytes

                txFrames++;
                txBytes += bytes;
                client.getListenersHandlers().streamProgressTx(this, this, txFrames, txBytes);
            }
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            client.getListenersHandlers().error(this, e);
            stop(); // a stream that can no longer send is closed, not left to drop frames
        }
    }

    /** Frame envelope: [flags:1][seq:8][tsNanos:8][payload...] */
    private static byte[] encodeFrame(StreamFrame f) {
        byte flags = (byte) (f.key ? 1 : 0);
        byte[] buf = new byte[1 + 8 + 8 + f.payload.length];
        buf[0] = flags;
        // ByteBuffer is big-endian by default, so seq fills bytes 1 to 8 and tsNanos bytes 9 to
        // 16. Example: a 100-byte payload gives a 117-byte buffer, with the payload copied from
        // index 17.
        ByteBuffer.wrap(buf, 1, 16).putLong(f.seq).putLong(f.tsNanos);
        System.arraycopy(f.payload, 0, buf, 17, f.payload.length);
        return buf;
    }

    private static StreamFrame decodeFrame(String id, byte[] b) {
        // Expects the 17-byte prefix that encodeFrame writes; shorter input throws. Only bit 0 of
        // the flag byte is read.
        byte flags = b[0];
        long seq = ByteBuffer.wrap(b, 1, 8).getLong();
        long ts  = ByteBuffer.wrap(b, 9, 8).getLong();
        byte[] pl = Arrays.copyOfRange(b, 17, b.length);
        return new StreamFrame(id, seq, ts, (flags & 1) == 1, pl);
    }

    private byte[] readPayloadWithProgress(InputStream in, int total, Message msg) throws Exception {
        // Each read asks for at most 4096 bytes and may get fewer, so the loop runs until exactly
        // total bytes are in; end of stream before that throws EOFException. Example: total 10000
        // reads as 4096, 4096 and 1808 when every request is filled.
        byte[] chunk = new byte[Math.min(4096, total)];
        ByteArrayOutputStream buf = new ByteArrayOutputStream(chunk.length);
        int off = 0;
        while (off < total) {
            int got = in.read(chunk, 0, Math.min(chunk.length, total - off));
            if (got == -1) throw new EOFException();
            buf.write(chunk, 0, got);
            off += got;
        }
        return buf.toByteArray();
    }

    private long writeMessage(Message msg) throws Exception {
        byte[] plain = msg.getPayload();
        // The header must announce the encrypted payload length, so an empty array of that length
        // is set just while getHeader runs, and the plain payload is put back right after.
        int encLen = aes.encryptedLength(plain.length);
        msg.setPayload(new byte[encLen]);
        String headerStr = msg.getHeader();
        msg.setPayload(plain);

        String encHeaderStr = aes.encrypt(headerStr);
        StatiCom.writeLine(out, encHeaderStr);

        // rxLoop decrypts the payload with these same decoded header bytes, so they are passed
        // here too.
        byte[] encHeader = Base64.getDecoder().decode(encHeaderStr);
        byte[] encPayload = aes.encrypt(plain, encHeader);
        msg.setPayload(encPayload);

        out.write(encPayload);
        out.flush();

        return encHeaderStr.length() + 1L + encPayload.length;
    }
}
