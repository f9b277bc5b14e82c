/*
 * Exercises the voice path end to end against a file-backed sound device and a real local link.
 * The capture file is written once before any test touches audio. Microphone and speaker tests
 * compare raw PCM bytes with that file or with the playback file. Sender and room tests start a
 * Link server and clients whose data listeners decode or collect each payload and answer with an
 * empty response. The demux and codec tests need neither device nor link and check queue bounds
 * and header validation directly.
 */
package com.normerio.linker.audio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Mixer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.normerio.linker.ClientHandler;
import com.normerio.linker.ClientListeners;
import com.normerio.linker.ClientService;
import com.normerio.linker.DataSocketClient;
import com.normerio.linker.DataSocketServer;
import com.normerio.linker.Link;
import com.normerio.linker.Message;
import com.normerio.linker.ServerListeners;

/**
 * The voice helpers. The sound device is the stand-in of stubs/asound.conf, which surefire loads:
 * capture reads target/alsa-capture.raw, playback writes target/alsa-playback.raw.
 */
class VoiceTest {
    private static final Path CAPTURE = Path.of("target/alsa-capture.raw");
    private static final Path PLAYBACK = Path.of("target/alsa-playback.raw");
    /**
     * 48 kHz, 16-bit signed, mono, little-endian: 96000 bytes a second, so 4800 bytes is one 50 ms
     * frame.
     */
    private static final AudioFormat FORMAT = new AudioFormat(48000f, 16, 1, true, false);
    /**
     * Three 50 ms frames of the capture file's content, kept so the microphone test can compare
     * slices byte for byte.
     */
    private static byte[] captured;

    /** The capture file must be there before Java first lists the devices. */
    @BeforeAll
    static void writeCaptureFile() throws Exception {
        captured = new byte[3 * 4800];
        // i * 7 alone repeats every 256 bytes; adding i / 256 shifts each 256-byte block, so a
        // frame taken at the wrong offset does not match by accident.
        for (int i = 0; i < captured.length; i++) captured[i] = (byte) (i * 7 + i / 256);
        Files.createDirectories(CAPTURE.getParent());
        Files.write(CAPTURE, captured);
    }

    /**
     * Builds one frame holding the same little-endian 16-bit sample throughout; frameBytes must be
     * even, or the last putShort overflows the buffer and throws.
     */
    private static byte[] pcm(int frameBytes, int sample) {
        ByteBuffer bb = ByteBuffer.allocate(frameBytes).order(ByteOrder.LITTLE_ENDIAN);
        while (bb.hasRemaining()) bb.putShort((short) sample);
        return bb.array();
    }

    // ---- Capture the microphone ----

    @Test
    void micDeliversFiftyMillisecondFrames() throws Exception {
        // The microphone fills this queue; capacity 4 leaves room for more frames than the test
        // reads.
        BlockingQueue<byte[]> frames = new ArrayBlockingQueue<>(4);
        try (MicCollector mic = new MicCollector(frames)) {
            mic.start();
            for (int i = 0; i < 2; i++) {
                byte[] frame = frames.poll(5, TimeUnit.SECONDS);
                assertNotNull(frame);
                // Frame i must be exactly bytes i*4800 to (i+1)*4800 of the capture file, so
                // frames arrive whole and in order.
                assertArrayEquals(Arrays.copyOfRange(captured, i * 4800, (i + 1) * 4800), frame);
            }
        }
    }

    // ---- Play to a speaker ----

    @Test
    void speakerPlaysQueuedFramesOnFoundDevice() throws Exception {
        Mixer.Info device = AudioMixers.findPlaybackMixer(FORMAT);
        assertNotNull(device);
        PrintStream stdout = System.out;
        ByteArrayOutputStream listed = new ByteArrayOutputStream();
        // Swaps stdout so the listing printed by dumpMixers can be searched; the finally below
        // restores it even if the dump throws.
        System.setOut(new PrintStream(listed, true));
        try { AudioMixers.dumpMixers(); } finally { System.setOut(stdout); }
        // The device chosen by findPlaybackMixer must appear in the listing as "- name (".
        assertTrue(listed.toString().contains("- " + device.getName() + " ("), listed.toString());

        // The playback file is removed first so its size counts only what this speaker writes.
        Files.deleteIfExists(PLAYBACK);
        // Two distinct constant frames, so their order in the output can be told apart.
        byte[] a = pcm(4800, 1234), b = pcm(4800, -4321);
        BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>(List.of(a, b));
        try (SpeakerPlayer speaker = new SpeakerPlayer(frames, device, FORMAT)) {
            speaker.start();
            // both frames, then silence once the queue is empty
            for (int i = 0; i < 100 && Files.size(PLAYBACK) < 4 * 4800; i++) Thread.sleep(50);
        }
        // The loop above waits at most 100 × 50 ms = 5 s for 19200 bytes, two frames of data plus
        // at least two frames more.
        byte[] played = Files.readAllBytes(PLAYBACK);
        assertTrue(played.length >= 4 * 4800, "played " + played.length);
        assertArrayEquals(a, Arrays.copyOfRange(played, 0, 4800));
        assertArrayEquals(b, Arrays.copyOfRange(played, 4800, 9600));
        // Everything past the two queued frames must be zeros, since the speaker keeps writing
        // silence once the queue is empty.
        assertArrayEquals(new byte[played.length - 9600], Arrays.copyOfRange(played, 9600, played.length));
    }

    // ---- Send frames over the link ----

    @Test
    void outboundSenderPacksFramesBothWays() throws Exception {
        try (Link link = new Link()) {
            BlockingQueue<FrameCodec.Decoded> atServer = new LinkedBlockingQueue<>();
            link.server.getListenersHandlers().register(new ServerListeners.DataMessage() {
                @Override public Message onRequest(Object caller, Timestamp ts, ClientHandler client, DataSocketServer channel, Message m) {
                    atServer.add(FrameCodec.unpack(m.getPayload()));
                    m.setResponse(new byte[0]);
                    return m;
                }
            });
            // The server starts before link.client() is called, so the client has something to
            // connect to.
            link.server.start();
            ClientService client = link.client();
            BlockingQueue<FrameCodec.Decoded> atClient = new LinkedBlockingQueue<>();
            client.getListenersHandlers().register(new ClientListeners.DataMessage() {
                @Override public Message onRequest(Object caller, Timestamp ts, DataSocketClient socket, Message m) {
                    atClient.add(FrameCodec.unpack(m.getPayload()));
                    m.setResponse(new byte[0]);
                    return m;
                }
            });
            client.start();
            // The handler is fetched after client.start(), as the server side of that connection
            // exists only then.
            ClientHandler handler = link.handler();

            // Client to server first, then server to client, each direction through its own
            // Transport wrapper.
            sendThree(new ClientServiceTransport(client, 5000), atServer);
            sendThree(new ServerTransportWrapper(handler, 5000), atClient);
        }
    }

    private static void sendThree(Transport transport, BlockingQueue<FrameCodec.Decoded> received) throws Exception {
        UUID stream = UUID.randomUUID();
        List<byte[]> pcm = List.of(pcm(4800, 1), pcm(4800, 2), pcm(4800, 3));
        // The sender drains the three-frame queue and packs each frame under the given stream id.
        try (OutboundSender sender = new OutboundSender(transport, "voice", stream, new LinkedBlockingQueue<>(pcm))) {
            sender.start();
            List<FrameCodec.Decoded> got = new ArrayList<>();
            for (int i = 0; i < 3; i++) got.add(received.poll(10, TimeUnit.SECONDS));
            // Frames may arrive out of order, so they are sorted by sequence number before the
            // check, which expects numbers 0, 1, 2 matching the queue order.
            got.sort(Comparator.comparingInt(d -> d.header().frameSeq));
            for (int i = 0; i < 3; i++) {
                assertEquals(i, got.get(i).header().frameSeq);
                assertEquals(stream, got.get(i).header().streamId);
                assertArrayEquals(pcm.get(i), got.get(i).payload());
            }
        }
    }

    // ---- Mix a room ----

    @Test
    void roomMixerSendsEachMemberTheOthersOnly() throws Exception {
        // 480 bytes is 240 samples, or 5 ms at the test format.
        final int frameBytes = 480;
        try (Link link = new Link()) {
            link.server.start();
            Map<Integer, BlockingQueue<byte[]>> heard = new ConcurrentHashMap<>();
            ClientService[] clients = new ClientService[3];
            ClientHandler[] handlers = new ClientHandler[3];
            for (int i = 0; i < 3; i++) {
                BlockingQueue<byte[]> mine = new LinkedBlockingQueue<>();
                heard.put(i, mine);
                clients[i] = link.client();
                clients[i].getListenersHandlers().register(new ClientListeners.DataMessage() {
                    @Override public Message onRequest(Object caller, Timestamp ts, DataSocketClient socket, Message m) {
                        mine.add(m.getPayload());
                        m.setResponse(new byte[0]);
                        return m;
                    }
                });
                clients[i].start();
                handlers[i] = link.handler();
            }
            RoomMixer room = new RoomMixer("room", frameBytes);
            int[] voices = {1000, 2000, 4000};
            UUID[] senders = new UUID[3];
            for (int i = 0; i < 3; i++) {
                senders[i] = UUID.randomUUID();
                // Each member is joined and its input queue filled with four frames before the
                // mixer starts, so the first mixes have data from all three.
                room.join(handlers[i], senders[i]);
                for (int f = 0; f < 4; f++) room.getInput(senders[i]).add(pcm(frameBytes, voices[i]));
            }
            try (room) {
                room.start();
                // Each member hears the mean of the other two: (2000 + 4000) / 2 = 3000, (1000 +
                // 4000) / 2 = 2500, (1000 + 2000) / 2 = 1500.
                int[] expected = {3000, 2500, 1500};
                for (int i = 0; i < 3; i++) {
                    int mix;
                    do {
                        byte[] p = heard.get(i).poll(10, TimeUnit.SECONDS);
                        assertNotNull(p, "no mix for member " + i);
                        // Reads the first sample as a little-endian short; the next assertion then
                        // requires the whole frame to carry that one value.
                        mix = (short) ((p[0] & 0xFF) | (p[1] << 8));
                        assertArrayEquals(pcm(frameBytes, mix), p);
                        // Silent frames can arrive before the first full mix, so zero is skipped
                        // until a real mix arrives.
                        assertTrue(mix == expected[i] || mix == 0, "member " + i + " heard " + mix);
                    } while (mix == 0);
                }

                room.leave(handlers[0]);
                // After leave, the sender's input queue is no longer known to the room.
                assertNull(room.getInput(senders[0]));
                // The first pause lets frames already on their way arrive before the queues are
                // cleared; only frames after that count.
                Thread.sleep(500);
                heard.get(0).clear();
                heard.get(1).clear();
                Thread.sleep(500);
                assertTrue(heard.get(0).isEmpty(), "left member still sent " + heard.get(0).size());
                // Member 1 must still be receiving, so the room keeps running after one member
                // leaves.
                assertFalse(heard.get(1).isEmpty());
            }
        }
    }

    // ---- Sort incoming voices ----

    @Test
    void inboundDemuxKeepsNewestPerSender() {
        // Each sender's queue holds at most 2 frames; when full, the oldest is dropped.
        InboundDemux demux = new InboundDemux(2);
        UUID a = UUID.randomUUID(), b = UUID.randomUUID();
        byte[] f1 = {1}, f2 = {2}, f3 = {3};
        demux.accept(a, f1);
        demux.accept(a, f2);
        demux.accept(a, f3);
        demux.accept(b, f1);
        // Three frames into a capacity of 2 leave the newest two, f2 then f3.
        assertArrayEquals(new Object[] {f2, f3}, demux.getQueue(a).toArray());
        assertEquals(1, demux.getQueue(b).size());

        demux.clear(b);
        assertTrue(demux.getQueue(b).isEmpty());
        BlockingQueue<byte[]> before = demux.getQueue(a);
        // close empties the sender's queue and drops it, so the next getQueue hands back a fresh
        // one.
        demux.close(a);
        assertTrue(before.isEmpty());
        assertNotSame(before, demux.getQueue(a));
    }

    // ---- The frame rules the voice helpers rest on ----

    @Test
    void frameCodecRejectsBadHeadersAndLengths() {
        UUID stream = UUID.randomUUID();
        // Packing appends the payload to a fixed-size header, and the encrypt flag becomes
        // FLAG_ENCRYPTED in the header flags.
        byte[] packed = FrameCodec.pack(stream, 9, new byte[] {5, 6}, true);
        assertEquals(FrameHeader.BYTES + 2, packed.length);
        FrameCodec.Decoded d = FrameCodec.unpack(packed);
        assertEquals(9, d.header().frameSeq);
        assertEquals(FrameHeader.FLAG_ENCRYPTED, d.header().flags);

        byte[] badMagic = packed.clone();
        // Each corrupted copy changes one thing, so each rejection comes from one check: byte 0
        // breaks the magic, byte 4 sets version 2.
        badMagic[0] ^= 1;
        assertThrows(IllegalStateException.class, () -> FrameCodec.unpack(badMagic));
        byte[] badVersion = packed.clone();
        badVersion[4] = 2;
        assertThrows(IllegalStateException.class, () -> FrameCodec.unpack(badVersion));
        // A packet one byte short of its declared length is refused.
        assertThrows(IllegalStateException.class, () -> FrameCodec.unpack(Arrays.copyOf(packed, packed.length - 1)));
        byte[] negative = packed.clone();
        // Sets the top bit of the first of the header's last four bytes, so a big-endian int there
        // turns negative.
        negative[FrameHeader.BYTES - 4] = (byte) 0x80;
        assertThrows(IllegalStateException.class, () -> FrameCodec.unpack(negative));
    }
}
