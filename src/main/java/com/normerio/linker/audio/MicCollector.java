/*
 * Captures audio from a TargetDataLine and passes it on as fixed 50 ms frames. The constructor
 * opens the line, start starts the line and a daemon thread, and run reads full frames and puts a
 * copy of each into the output queue until close clears the running flag and shuts the line. If a
 * bounded queue is full, put blocks, which stalls capture.
 */
package com.normerio.linker.audio;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

public final class MicCollector implements AutoCloseable, Runnable {
    private AudioFormat fmt = new AudioFormat(48000f, 16, 1, true, false); // 48k mono
    public static final int FRAME_MS = 50;

    private final TargetDataLine mic;
    private final BlockingQueue<byte[]> out;
    private final AtomicBoolean running = new AtomicBoolean(false);
    private Thread thread;
    private int frameBytes;

    public MicCollector(BlockingQueue<byte[]> out, Mixer.Info inputDevice, AudioFormat fmt) throws LineUnavailableException {
        this.out = out;
        this.fmt = fmt;
        // Bytes per frame: at 48 kHz, 16-bit mono, 48000 × 0.05 = 2400 samples × 2 bytes = 4800.
        frameBytes = (int)(fmt.getSampleRate() * (FRAME_MS / 1000f)) * fmt.getFrameSize();
        TargetDataLine line = (TargetDataLine) AudioSystem.getMixer(inputDevice)
            .getLine(new DataLine.Info(TargetDataLine.class, null));
        // The line buffer holds at least one frame, with 4096 bytes as the floor.
        int openBuf = Math.max(frameBytes, 4096);
        line.open(fmt, openBuf);
        this.mic = line;
    }

    public MicCollector(BlockingQueue<byte[]> out, Mixer.Info inputDevice) throws LineUnavailableException {
        this(out, inputDevice, new AudioFormat(48000f, 16, 1, true, false));
    }
    public MicCollector(BlockingQueue<byte[]> out) throws LineUnavailableException {
        this(out, AudioSystem.getMixerInfo()[0], new AudioFormat(48000f, 16, 1, true, false));
    }

    public void start() {
        if (!running.compareAndSet(false, true)) return;
        mic.start();
        thread = new Thread(this, "MicCollector");
        thread.setDaemon(true);
        thread.start();
    }

    @Override public void run() {
        byte[] frame = new byte[frameBytes];
        while (running.get()) {
            int off = 0;
            // read may return fewer bytes than asked for, so this loops until the frame is full or
            // the collector stops.
            while (off < frameBytes && running.get()) {
                int n = mic.read(frame, off, frameBytes - off);
                if (n < 0) break;
                off += n;
            }
            if (!running.get()) break;
            // The frame array is reused on the next pass, so a copy is queued; an interrupt
            // restores the flag and ends the thread.
            try { out.put(Arrays.copyOf(frame, frame.length)); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); break; }
        }
    }

    @Override public void close() {
        running.set(false);
        try { mic.stop(); mic.close(); } catch (Exception ignored) {}
    }
}
