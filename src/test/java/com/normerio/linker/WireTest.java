/*
 * Unit tests without sockets for the building blocks of the link. They cover RSA key exchange and
 * signing, AES encryption bound to associated data, the Message header round trip, StatiCom line
 * framing and exact reads, StreamFrame encoding, and the Utils timestamp and fixed-width number
 * conversions.
 */
package com.normerio.linker;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;

import javax.crypto.AEADBadTagException;

import org.junit.jupiter.api.Test;

/** The crypto and wire rules the link rests on. */
class WireTest {

    private static byte[] bytes(String s) { return s.getBytes(StandardCharsets.UTF_8); }

    @Test
    void rsaEncryptsAndSignsForTheCounterpart() throws Exception {
        // Each RSA object makes its own key pair and receives the other side's public key in
        // Base64. encrypt uses that counterpart key and decrypt uses the object's own key. sign
        // uses the own key and verify uses the counterpart key. An RSA object with no counterpart
        // key throws IllegalStateException on encrypt.
        RSA client = new RSA(), server = new RSA();
        client.setPublicKeyBase64(server.getPublicKeyBase64());
        server.setPublicKeyBase64(client.getPublicKeyBase64());

        assertEquals("aes key", server.decrypt(client.encrypt("aes key")));
        String signature = client.sign("client+socket");
        assertTrue(server.verify("client+socket", signature));
        assertFalse(server.verify("client+other", signature));
        assertThrows(IllegalStateException.class, () -> new RSA().encrypt("no counter key"));
    }

    @Test
    void aesDecryptsOnlyWithOwnersKeyAndSameAad() throws Exception {
        AES a = new AES(), b = new AES();
        // Only b learns a's key, so b can decrypt what a seals, while a, with no counter key,
        // cannot decrypt anything (the last assertion).
        b.setCounterKeyBase64(a.getKeyBase64());

        byte[] plain = bytes("payload"), aad = bytes("header");
        byte[] sealed = a.encrypt(plain, aad);
        // encryptedLength predicts the size of the sealed output for a given plaintext length.
        assertEquals(a.encryptedLength(plain.length), sealed.length);
        assertArrayEquals(plain, b.decrypt(sealed, aad));
        // The associated data must match. Data sealed with "header" fails for other data and for
        // null, while data sealed with empty associated data opens with null.
        assertThrows(AEADBadTagException.class, () -> b.decrypt(sealed, bytes("other header")));
        assertThrows(AEADBadTagException.class, () -> b.decrypt(sealed, null));
        assertArrayEquals(plain, b.decrypt(a.encrypt(plain, new byte[0]), null));
        assertEquals("text", b.decrypt(a.encrypt("text")));

        // Flipping the low bit of the last byte makes authentication fail.
        sealed[sealed.length - 1] ^= 1;
        assertThrows(AEADBadTagException.class, () -> b.decrypt(sealed, aad));
        // A 27-byte input is rejected with IllegalArgumentException instead of failing the tag
        // check.
        assertThrows(IllegalArgumentException.class, () -> b.decrypt(new byte[27]));
        assertThrows(IllegalStateException.class, () -> a.decrypt(b.encrypt(plain)));
    }

    @Test
    void messageHeaderRoundTrips() {
        // A route with slashes and a leading "#_" survives the header round trip. A new request
        // parses as type '0' with no responded time and a length of 3, the payload size.
        Message request = new Message("#_ROUTE/with/slashes", bytes("abc"));
        Message parsed = Message.fromHeader(request.getHeader());
        assertEquals('0', parsed.getType());
        assertEquals(request.getMessageId(), parsed.getMessageId());
        assertEquals(request.getRequested().getTime(), parsed.getRequested().getTime());
        assertNull(parsed.getResponded());
        assertEquals(BigInteger.valueOf(3), parsed.getLength());
        assertEquals("#_ROUTE/with/slashes", parsed.getRoute());

        // setError turns the message into type '1' with status '1' and sets the responded time.
        // The length becomes 6, the size of "failed".
        request.setError(bytes("failed"));
        parsed = Message.fromHeader(request.getHeader());
        assertEquals('1', parsed.getType());
        assertEquals('1', parsed.getStatus());
        assertEquals(request.getResponded().getTime(), parsed.getResponded().getTime());
        assertEquals(BigInteger.valueOf(6), parsed.getLength());
    }

    @Test
    void statiComFramesLinesAndExactReads() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StatiCom.writeLine(out, "first");
        StatiCom.writeLine(out, bytes("second\r"));
        out.write(bytes("\nlast"));
        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
        // readLineString drops a trailing \r from "second\r", returns "" for the bare line end
        // that follows, and returns the unterminated "last" at end of input. After that, readLine
        // returns null.
        assertEquals("first", StatiCom.readLineString(in));
        assertEquals("second", StatiCom.readLineString(in));
        assertEquals("", StatiCom.readLineString(in));
        assertEquals("last", StatiCom.readLineString(in));
        assertNull(StatiCom.readLine(in));

        ByteArrayInputStream three = new ByteArrayInputStream(new byte[] {1, 2, 3});
        // readBytes returns exactly the count asked for. It throws once only 1 of 2 bytes remains,
        // and it rejects a negative count with IllegalArgumentException.
        assertArrayEquals(new byte[] {1, 2}, StatiCom.readBytes(three, 2));
        assertThrows(Exception.class, () -> StatiCom.readBytes(three, 2));
        assertThrows(IllegalArgumentException.class, () -> StatiCom.readBytes(three, -1));
    }

    @Test
    void streamFrameEncodesAndDecodes() {
        byte[] wire = StreamFrame.encode(new StreamFrame("s", 42, 123456789L, true, bytes("pcm")));
        // The encoded frame has 17 header bytes plus 3 payload bytes and does not contain the
        // stream id, which decode takes as an argument. A null payload still encodes, and a
        // 16-byte input is too short to decode.
        assertEquals(17 + 3, wire.length);
        StreamFrame f = StreamFrame.decode("s", wire);
        assertEquals(42, f.seq);
        assertEquals(123456789L, f.tsNanos);
        assertTrue(f.key);
        assertArrayEquals(bytes("pcm"), f.payload);
        assertFalse(StreamFrame.decode("s", StreamFrame.encode(new StreamFrame("s", 1, 0, false, null))).key);
        assertThrows(IllegalArgumentException.class, () -> StreamFrame.decode("s", new byte[16]));
    }

    @Test
    void utilsConvertTimestampsAndFixedNumbers() {
        Timestamp ts = Timestamp.valueOf("2026-12-17 18:34:23.456");
        // Timestamps render with millisecond precision. null maps to the all-zero string and back
        // to null.
        assertEquals("2026-12-17 18:34:23.456", Utils.timestampToString(ts));
        assertEquals(ts, Utils.stringToTimestamp("2026-12-17 18:34:23.456"));
        assertEquals("0000-00-00 00:00:00.000", Utils.timestampToString(null));
        assertNull(Utils.stringToTimestamp("0000-00-00 00:00:00.000"));

        // Numbers become 16-digit zero-padded decimal strings. A 17-digit value is rejected, as is
        // a string of the wrong width or one with a non-digit.
        assertEquals("0000000000001024", Utils.bigIntegerToFixedString(BigInteger.valueOf(1024)));
        assertEquals(BigInteger.valueOf(1024), Utils.fixedStringToBigInteger("0000000000001024"));
        assertThrows(IllegalArgumentException.class, () -> Utils.bigIntegerToFixedString(new BigInteger("12345678901234567")));
        assertThrows(IllegalArgumentException.class, () -> Utils.fixedStringToBigInteger("12345"));
        assertThrows(IllegalArgumentException.class, () -> Utils.fixedStringToBigInteger("00000000000010x4"));
    }
}
