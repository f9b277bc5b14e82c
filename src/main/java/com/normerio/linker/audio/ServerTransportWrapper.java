/*
 * Adapts a server-side ClientHandler to Transport, sending each payload on the given route with a
 * timeout fixed at construction.
 */
package com.normerio.linker.audio;

import com.normerio.linker.ClientHandler;

import java.util.concurrent.CompletableFuture;

public final class ServerTransportWrapper implements Transport {
    private final ClientHandler clientHandler;
    private final long timeoutMillis;

    public ServerTransportWrapper(ClientHandler ch, long timeoutMillis) {
        this.clientHandler = ch;
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public CompletableFuture<Void> sendRequest(String route, byte[] payload) {
        // The returned future completes normally with null whether the request succeeds or fails.
        return clientHandler.sendRequest(route, payload, timeoutMillis)
                            .handle((m, t) -> null); // discard ack for streaming
    }
}
