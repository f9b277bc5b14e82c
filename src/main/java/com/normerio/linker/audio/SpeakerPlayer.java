/*
 * Plays queued PCM16 frames on an output mixer. The constructor opens a SourceDataLine in the
 * first format the mixer supports from a fixed list. start launches a daemon thread that polls the
 * queue, converts each frame to the opened format by nearest-frame resampling and mono-to-stereo
 * duplication as needed, and writes it to the line. close stops the loop, then drains and closes
 * the line.
 */
package com.normerio.linker.audio;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

public final class SpeakerPlayer implements AutoCloseable {
    private final BlockingQueue<byte[]> in;
    private final SourceDataLine spk;
    private final AtomicBoolean running = new AtomicBoolean(false);
    private Thread thread;
    private final AudioFormat inFmt;
    private AudioFormat playFmt;
    private boolean upmixToStereo = false;
    private int frameBytes; // input frame bytes for silence if needed

    public SpeakerPlayer(BlockingQueue<byte[]> in, Mixer.Info outputDevice, AudioFormat inFmt) throws LineUnavailableException {
        this.in = in;
        this.inFmt = inFmt;

        // Try formats: exact, upmixed stereo, then safe 44.1k fallbacks
        AudioFormat[] candidates = new AudioFormat[] {
            inFmt,
            new AudioFormat(inFmt.getSampleRate(), 16, 2, true, false), // exact rate, stereo
            new AudioFormat(44100f, 16, inFmt.getChannels(), true, false), // 44.1k same channels
            new AudioFormat(44100f, 16, 2, true, false) // 44.1k stereo
        };

        SourceDataLine line = null;
        AudioFormat chosen = null;
        LineUnavailableException last = null;

        Mixer mx = AudioSystem.getMixer(outputDevice);
        // Candidates are tried in order, and a LineUnavailableException on open moves on to the
        // next one; the last such exception is rethrown if none opens.
        for (AudioFormat cand : candidates) {
            try {
                DataLine.Info info = new DataLine.Info(SourceDataLine.class, cand);
                if (mx.isLineSupported(info)) {
                    line = (SourceDataLine) mx.getLine(info);
                    // About four 25 ms periods of the candidate format, with 8192 bytes as the
                    // floor: 48 kHz mono gives 1200 × 2 × 4 = 9600 bytes, and 48 kHz stereo gives
                    // 19200.
                    int openBuf = Math.max((int)(cand.getSampleRate() * 0.025f) * cand.getFrameSize() * 4, 8192);
                    line.open(cand, openBuf);
                    chosen = cand;
                    break;
                }
            } catch (LineUnavailableException e) {
                last = e; // try next
            }
        }
        if (line == null || chosen == null) {
            throw (last != null) ? last : new LineUnavailableException("No supported playback format");
        }
        this.spk = line;
        this.playFmt = chosen;
        // Only mono input on a stereo line is upmixed; input at another rate is resampled in
        // runPlayback.
        this.upmixToStereo = (inFmt.getChannels() == 1 && chosen.getChannels() == 2);
        // 48 kHz mono input gives 2400 × 2 = 4800 bytes.
        this.frameBytes = (int)(inFmt.getSampleRate() * (MicCollector.FRAME_MS / 1000f)) * inFmt.getFrameSize();
    }

    public void start() {
        if (!running.compareAndSet(false, true)) return;
        spk.start();
        thread = new Thread(this::runPlayback, "SpeakerPlayer");
        thread.setDaemon(true);
        thread.start();
    }

    private void runPlayback() {
        // One 50 ms period in the play format, for example 2205 frames × 4 bytes = 8820 at 44.1
        // kHz stereo.
        byte[] silence = new byte[(int)(playFmt.getSampleRate() * (MicCollector.FRAME_MS / 1000f)) * playFmt.getFrameSize()];
        while (running.get()) {
            try {
                // A short poll, with a silence write on timeout, keeps the line fed when no frames
                // arrive; write blocks until the line has room, so the loop does not spin.
                byte[] frame = in.poll(5, TimeUnit.MILLISECONDS);
                if (frame == null) {
                    spk.write(silence, 0, silence.length);
                    continue;
                }
                // Resampling runs first, on the input layout, and the upmix below then widens the
                // resampled mono frame.
                if (inFmt.getSampleRate() != playFmt.getSampleRate()) {
                    // the nearest input frame for each frame at the play rate: 2400 at 48 kHz give
                    // 2205 at 44.1 kHz
                    int size = inFmt.getFrameSize(), n = frame.length / size;
                    int m = (int) (n * (double) playFmt.getSampleRate() / inFmt.getSampleRate());
                    byte[] resampled = new byte[m * size];
                    // Output frame i copies input frame i × n / m, with the product computed as a
                    // long.
                    for (int i = 0; i < m; i++) System.arraycopy(frame, (int) ((long) i * n / m) * size, resampled, i * size, size);
                    frame = resampled;
                }
                if (upmixToStereo) {
                    // frame is mono PCM16; duplicate to stereo
                    int samples = frame.length / 2;
                    // Each 2-byte sample becomes 4 bytes, the same little-endian pair for left and
                    // right, so 4800 mono bytes make 9600.
                    byte[] stereo = new byte[samples * 4];
                    for (int i = 0, j = 0; i < frame.length; i += 2, j += 4) {
                        byte lo = frame[i], hi = frame[i + 1];
                        // L
                        stereo[j]     = lo;
                        stereo[j + 1] = hi;
                        // R
                        stereo[j + 2] = lo;
                        stereo[j + 3] = hi;
                    }
                    spk.write(stereo, 0, stereo.length);
                } else {
                    spk.write(frame, 0, frame.length);
                }
            } catch (InterruptedException ie) {
                // Restoring the flag does not end the loop; only close, by clearing running, stops
                // it.
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override public void close() {
        running.set(false);
        // drain waits for buffered audio to play out before stop and close; any exception here is
        // swallowed.
        try { spk.drain(); spk.stop(); spk.close(); } catch (Exception ignored) {}
    }
}
