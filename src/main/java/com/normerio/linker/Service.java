/*
 * Lifecycle contract shared by client and server: start, stop, and report which kind.
 */
package com.normerio.linker;

public interface Service {
    enum Type {CLIENT, SERVER}
    void start();
    void stop();
    Type getType();
}
