/*
 * Server side of one stream: it owns one accepted socket for one stream id and moves DATA frames
 * both ways in the same layout, an encrypted header line then an encrypted payload. start() gets
 * the socket streams and sends the encrypted ready line as its handshake. It then sets running and
 * submits rxLoop and txLoop to their own single-thread executors. txLoop writes frames queued
 * through offerFrame, encoded by StreamFrame; rxLoop decrypts incoming messages and dispatches
 * them by route. Every callback goes through the ClientHandler's server service, and stop()
 * removes the stream from that service once.
 */
package com.normerio.linker;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class StreamSocketServer {

    private final ClientHandler ch;
    private final Socket socket;
    private final String streamId;
    private final ExecutorService rxExec = Executors.newSingleThreadExecutor();
    private final ExecutorService txExec = Executors.newSingleThreadExecutor();
    /**
     * Makes stop() run its teardown and the removal from the server service a single time.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);
    private volatile boolean running = false;
    private RSA rsa;
    private AES aes;
	private OutputStream out;
	private InputStream in;

    private final BlockingQueue<StreamFrame> txQueue;
    /**
     * The rx counters are changed only on the rx thread and the tx counters only on the tx thread.
     */
    private long rxFrames=0, rxBytes=0, txFrames=0, txBytes=0;

    public String getStreamId() {return streamId;}

    /**
     * A failure while setting socket options is reported, and construction goes on. txQueueSize
     * must be positive for ArrayBlockingQueue.
     */
    public StreamSocketServer(ClientHandler ch, Socket socket, String streamId, int txQueueSize) {
        this.ch = ch;
        this.socket = socket;
        this.streamId = streamId;
        this.rsa = ch.getRsa();
        this.aes = ch.getAes();
        this.txQueue = new ArrayBlockingQueue<>(txQueueSize);
        // Apply socket tuning
        try {
            socket.setTcpNoDelay(true);           // reduce latency
            socket.setKeepAlive(true);
            socket.setReceiveBufferSize(1 << 20); // 1MB receive
            socket.setSendBufferSize(1 << 20);    // 1MB send
        } catch (Exception e) {
            ch.getServerService().getListenersHandlers().error(this, e);
        }
    }

    /**
     * running is set only after the handshake, so the loops submitted next see it true.
     */
    public void start() {
        try {
        	this.out = socket.getOutputStream();
        	this.in = socket.getInputStream();

            if (!handshake()) {
                stop();
                return;
            }
            running = true;
            ch.getServerService().getListenersHandlers().streamOpen(ch.getServerService(), ch, this, streamId);
            
            rxExec.submit(this::rxLoop);
            txExec.submit(this::txLoop);
        } catch (Exception e) {
        	ch.getServerService().getListenersHandlers().error(this, e);
            stop();
        }
    }

    public void stop() {
        // Only the first caller gets through; rxLoop's finally and txLoop's error path both call
        // stop().
        if (!closed.compareAndSet(false, true)) return;
        running = false;
        try {
            txQueue.clear();
            // Interrupting the executors ends a tx thread blocked in take(); closing the socket
            // ends a read blocked in rxLoop.
            rxExec.shutdownNow();
            txExec.shutdownNow();
            if (out != null) out.close();
            if (in != null) in.close();
            if (socket != null) socket.close();
            ch.getServerService().removeActiveStream(streamId,this);
            ch.getServerService().getListenersHandlers().streamClose(ch.getServerService(), ch, this, streamId);
        } catch (Exception e) {
        	ch.getServerService().getListenersHandlers().error(this, e);
        }
    }
    
	/**
	 * When the queue is full, the oldest frame is removed and the new one is offered again. It
	 * returns false only if another thread takes the freed slot first.
	 */
	public boolean offerFrame(StreamFrame f) {
        if (txQueue.offer(f)) return true;
        txQueue.poll(); // drop exactly one oldest
        return txQueue.offer(f);
    }

    private boolean handshake() {
        try {
        	// The server's handshake is one line: the ready text encrypted with the shared AES
        	// key, which the client decrypts and compares.
        	StatiCom.writeLine(out, aes.encrypt("#_STREAM-SOCKET-READY++"));
        	ch.getServerService().getListenersHandlers().streamHandshakeCompleted(ch.getServerService(), ch, this, streamId);
            return true;
        } catch (Exception e) {
        	ch.getServerService().getListenersHandlers().streamHandshakeFailed(ch.getServerService(), ch, this, streamId, e);
            return false;
        }
    }
    
    private void rxLoop() {
        try {
            while (running) {
                String encHeaderStr = StatiCom.readLineString(in);
                // A null line ends the loop, and finally stops the stream.
                if(encHeaderStr == null) {return;}
                byte[] encHeader = Base64.getDecoder().decode(encHeaderStr);
                byte[] headerPlain = aes.decrypt(encHeader, null);
                Message msg = Message.fromHeader(new String(headerPlain, StandardCharsets.UTF_8));

                // The length is the encrypted payload size; a value outside int range throws
                // ArithmeticException and ends the loop through the catch.
                int total = msg.getLength().intValueExact();
                byte[] encPayload = (total > 0) ? readPayload(in, total) : new byte[0];
                byte[] plain = (total > 0) ? aes.decrypt(encPayload, encHeader) : new byte[0];
                msg.setPayload(plain);

                // Wire bytes are the Base64 header characters, one line ending and the encrypted
                // payload, counted as in writeMessageCountOnWire.
                rxFrames++; rxBytes += (encHeaderStr.length()+1L+encPayload.length);
                ch.getServerService().getListenersHandlers().streamProgressRx(ch.getServerService(), ch, this, rxFrames, rxBytes);

                String route = msg.getRoute();
                // On a close route the method returns, and the finally block runs stop().
                if (route.equals("#_STREAM++/CLOSE") || route.equals("#_STREAM++/CLOSE-ACK")) {
                    return;
                }
                if (route.equals("#_STREAM++/META/" + streamId)) {
                	ch.getServerService().getListenersHandlers().streamMeta(ch.getServerService(), ch, this, streamId, plain);
                    continue;
                }
                if (route.equals("#_STREAM++/DATA/" + streamId)) {
                    StreamFrame f = StreamFrame.decode(streamId, plain);
                    // Each decoded frame goes out with the same wire byte count used for progress,
                    // so per-frame listeners can sum bytes.
                    ch.getServerService().getListenersHandlers().streamFrameIn(ch.getServerService(), ch, this, f, encHeaderStr.length()+1L+encPayload.length);
                    continue;
                }
                // Routes for other stream ids and unknown routes are reported, and reading goes
                // on.
                ch.getServerService().getListenersHandlers().error(this, new IllegalStateException("Unexpected route: " + route));
            }
        } catch (Exception e) {
        	// The error is reported even when the exception came from stop() closing the socket.
        	ch.getServerService().getListenersHandlers().error(this, e);
        } finally {
            stop();
        }
    }

    private void txLoop() {
        try {
            while (running) {
                // stop() interrupts this wait; the interrupt branch restores the flag, and the
                // loop ends without an error report.
                StreamFrame f = txQueue.take();
                Message m = new Message("#_STREAM++/DATA/" + streamId, StreamFrame.encode(f));
                long bytes = writeMessageCountOnWire(m);
                txFrames++ ; txBytes += bytes;
                // For each written frame, streamFrameOut fires first with that frame's wire size,
                // then streamProgressTx with the running totals.
                ch.getServerService().getListenersHandlers().streamFrameOut(ch.getServerService(), ch, this, f, bytes);
                ch.getServerService().getListenersHandlers().streamProgressTx(ch.getServerService(), ch, this, txFrames, txBytes);
            }
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
        	ch.getServerService().getListenersHandlers().error(this, e);
        	stop(); // a stream that can no longer send is closed, not left to drop frames
        }
    }

    private static byte[] readPayload(InputStream in, int total) throws Exception {
        // Reads exactly total bytes in chunks of up to 4096; end of stream before that throws
        // EOFException.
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

    private long writeMessageCountOnWire(Message msg) throws Exception {
        byte[] plain = msg.getPayload();
        // The header must carry the encrypted length, so an empty array of that size is set while
        // getHeader runs, and the plain payload is then put back for encryption.
        int encLen = aes.encryptedLength(plain.length);
        msg.setPayload(new byte[encLen]);
        String headerStr = msg.getHeader();
        msg.setPayload(plain);

        String encHeaderStr = aes.encrypt(headerStr);
        StatiCom.writeLine(out, encHeaderStr);

        // The payload is encrypted with the decoded header bytes, and rxLoop passes the same bytes
        // to decrypt it.
        byte[] encHeader = Base64.getDecoder().decode(encHeaderStr);
        byte[] encPayload = aes.encrypt(plain, encHeader);
        msg.setPayload(encPayload);
        out.write(encPayload);
        out.flush();
        return encHeaderStr.length() + 1L + encPayload.length;
    }
}
