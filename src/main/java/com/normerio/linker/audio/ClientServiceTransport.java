/*
 * Adapts a ClientService to Transport, sending each payload on the given route with a timeout
 * fixed at construction.
 */
package com.normerio.linker.audio;

import com.normerio.linker.ClientService;

import java.util.concurrent.CompletableFuture;

public final class ClientServiceTransport implements Transport {
    private final ClientService clientService;
    private final long timeoutMillis;

    public ClientServiceTransport(ClientService cs, long timeoutMillis) {
        this.clientService = cs;
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public CompletableFuture<Void> sendRequest(String route, byte[] payload) {
        // handle turns both a reply and a failure into null, so callers get neither the reply nor
        // an exception.
        return clientService.sendRequest(route, payload, timeoutMillis)
                            .handle((m, t) -> null);
    }
}
