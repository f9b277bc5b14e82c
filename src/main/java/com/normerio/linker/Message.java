/*
 * Holds one request or response and turns its metadata into the fixed-width header text that the
 * data sockets encrypt and send as a line, and back. The constructor makes a request with a random
 * UUID and the current time; setResponse or setError turn the same object into a response while
 * keeping its id, so the sender can match it. setPayload keeps length equal to the payload size,
 * and fromHeader reads the fields back at the offsets getHeader writes.
 */
package com.normerio.linker;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.UUID;

public class Message {// --- Fields ---
    private char type;
    private char status;
    private String messageId;
    private Timestamp requested;
    private Timestamp responded;
    private BigInteger length = BigInteger.ZERO;
    private String route;
    private byte[] payload;

    /**
     * Type and status '0' mark a new request; a null route becomes empty so the header never gets
     * the text null.
     */
    public Message(String route, byte[] payload) {
        this.type = '0';
        this.status = '0';
        this.messageId = UUID.randomUUID().toString();
        this.requested = Timestamp.from(Instant.now());
        this.responded = null;
        this.route = route != null ? route : "";
        setPayload(payload);
    }

    // --- Getters ---
    public char getType() {
        return type;
    }

    public char getStatus() {
        return status;
    }

    public String getMessageId() {
        return messageId;
    }

    public Timestamp getRequested() {
        return requested;
    }

    public Timestamp getResponded() {
        return responded;
    }

    public BigInteger getLength() {
        return length;
    }

    public String getRoute() {
        return route;
    }

    public byte[] getPayload() {
        return payload;
    }

    public String getPayloadString() {
        return new String(payload, StandardCharsets.UTF_8);
    }

    // --- Setters / Mutators ---
    public void setError(byte[] payload) {
        // Status '1' separates an error from a normal response; both use type '1'.
        type = '1';
        status = '1';
        responded = Timestamp.from(Instant.now());
        setPayload(payload);
    }

    public void setResponse(byte[] payload) {
        type = '1';
        status = '0';
        responded = Timestamp.from(Instant.now());
        setPayload(payload);
    }

    public void setPayload(byte[] payload) {
        // Null becomes an empty array, so length and getPayloadString always have an array to work
        // with.
        this.payload = payload != null ? payload : new byte[0];
        this.length = BigInteger.valueOf(this.payload.length);
    }

    public void setPayload(String payload) {
        setPayload(payload.getBytes(StandardCharsets.UTF_8));
    }

    // --- Header serialization ---
    public String getHeader() {
        StringBuilder sb = new StringBuilder(128);
        sb.append(type);
        sb.append(status);
        sb.append(messageId);
        sb.append(Utils.timestampToString(requested));
        sb.append(Utils.timestampToString(responded));
        // Length is the payload size at the moment getHeader runs, which is why the sockets swap
        // in a placeholder of the encrypted size first.
        sb.append(Utils.bigIntegerToFixedString(length));
        sb.append(route);
        // Header layout: [type(1), status(1), messageId(36), requested(23), responded(23), length(16),
        // route(n)]
        return sb.toString();
    }

    // --- Static factory ---
    static Message fromHeader(String headerString) {
        // With these fixed widths the route starts at index 100; a header shorter than 100
        // characters throws StringIndexOutOfBoundsException. The payload stays empty until the
        // caller sets it after reading length bytes.
        Message message = new Message("", new byte[0]);
        message.type = headerString.charAt(0);
        message.status = headerString.charAt(1);
        message.messageId = headerString.substring(2, 38);
        message.requested = Utils.stringToTimestamp(headerString.substring(38, 61));
        message.responded = Utils.stringToTimestamp(headerString.substring(61, 84));
        message.length = Utils.fixedStringToBigInteger(headerString.substring(84, 100));
        message.route = headerString.substring(100);
        return message;
    }
}
