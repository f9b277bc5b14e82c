/*
 * Holds the server host and port plus tuning values with defaults; times are in milliseconds.
 * ClientService reads the ping settings and raises pingDelay to at least 250 and pingTimeout to at
 * least 1000.
 */
package com.normerio.linker;

public class Config {
    private int port;
    private String hostname;

    private int maxActiveClients = 100;
    private int connectionTimeout = 3000; //ms
    private int pingDelay = 1000; //ms
    private int pingTimeout = 1000; //ms
    /**
     * Number of consecutive failed pings after which ClientService stops.
     */
    private int maxPingMisses = 3;


    public int getPort() { return port; }
    public String getHostname() { return hostname; }
    public int getMaxActiveClients(){ return maxActiveClients; }
    public int getConnectionTimeout(){ return connectionTimeout; }
    public int getPingDelay(){ return pingDelay; }
    public int getPingTimeout(){ return pingTimeout; }
    public int getMaxPingMisses() { return maxPingMisses; }

    public void setMaxActiveClients(int max) { this.maxActiveClients = max; }
    public void setConnectionTimeout(int timeout) { this.connectionTimeout = timeout; }
    public void setPingDelay(int pingDelay){ this.pingDelay = pingDelay; }
    public void setPingTimeout(int pingTimeout){ this.pingTimeout = pingTimeout; }
    public void setMaxPingMisses(int maxPingMisses){ this.maxPingMisses = maxPingMisses; }

    /**
     * The hostname stays null with this constructor.
     */
    public Config(int port) {
        this.port = port;
    }
    public Config(String hostname, int port) {
        this.hostname = hostname;
        this.port = port;
    }
}
