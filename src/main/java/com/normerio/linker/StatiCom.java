package com.normerio.linker;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stateless helpers for reading/writing newline-terminated frames on raw streams.
 * Line payloads must not contain '\n' bytes.
 */
public final class StatiCom {
    private StatiCom(){}

    /**
     * Reads a single '\n'-terminated line as bytes.
     * Treats CR as ignorable to be tolerant of CRLF; accumulates raw bytes otherwise.
     *
     * @return byte content excluding '\n' and ignoring '\r'; {@code null} on clean EOF
     */
    public static byte[] readLine(InputStream in) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b == '\r') continue;
            baos.write(b);
        }
        if (b == -1 && baos.size() == 0) return null;
        return baos.toByteArray();
    }

    /**
     * Reads a single '\n'-terminated line and decodes it as UTF-8.
     * Use for control-plane frames (headers, small strings) only.
     */
    public static String readLineString(InputStream in) throws Exception {
        byte[] rl = readLine(in);
        if (rl == null) return null;
        return new String(rl, StandardCharsets.UTF_8);
    }

    /** Writes a byte payload followed by '\n' and flushes. */
    public static void writeLine(OutputStream out, byte[] payload) throws Exception {
        out.write(payload);
        out.write('\n');
        out.flush();
    }

    /** Writes a UTF-8 string followed by '\n' and flushes. */
    public static void writeLine(OutputStream out, String payload) throws Exception {
        writeLine(out, payload.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads exactly {@code length} bytes from the stream (blocking until all are read).
     * @throws Exception if EOF occurs before {@code length} bytes are read
     */
    public static byte[] readBytes(InputStream in, int length) throws Exception {
        if(length < 0){throw new IllegalArgumentException("Negative length");}
        final byte[] buffer = new byte[length];
        int totalRead = 0;
        while (totalRead < length) {
            int read = in.read(buffer, totalRead, length - totalRead);
            if (read == -1) {throw new Exception("Stream closed before reading all bytes");}
            totalRead += read;
        }
        return buffer;
    }
}
