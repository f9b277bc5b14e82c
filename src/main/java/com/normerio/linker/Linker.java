/*
 * Chooses the side of the link by constructor: a port alone builds a ServerService, a host and
 * port build a ClientService.
 */
package com.normerio.linker;

public class Linker {
    private final Service service;

    public Service getService() {
        return service;
    }

    public Service.Type getServiceType() {
        return service.getType();
    }

    public Linker(int port) {
        this.service = new ServerService(port);
    }

    public Linker(String hostname, int port) {
        this.service = new ClientService(hostname, port);
    }
    
}
