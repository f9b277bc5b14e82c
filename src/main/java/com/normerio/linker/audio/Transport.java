/*
 * Sends a byte payload on a named route, returning a completion future.
 */
package com.normerio.linker.audio;

import java.util.concurrent.CompletableFuture;

public interface Transport {
    CompletableFuture<Void> sendRequest(String route, byte[] payload);
}
