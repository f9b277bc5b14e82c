package com.normerio.linker;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

/**
 * Identity of the machine this process runs on, exchanged during the control-socket handshake.
 */
public class SystemInfo {
    private final String machineId;

    public SystemInfo() {
        this.machineId = UUID.nameUUIDFromBytes(machineKey().getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** 36-character UUID, the same for every process on this host. */
    public String getMachineId() {
        return machineId;
    }

    // The host's own id where the OS keeps one, else its name.
    private static String machineKey() {
        try {
            String id = Files.readString(Path.of("/etc/machine-id")).trim();
            if (!id.isEmpty()) return id;
        } catch (Exception ignore) {}
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return "localhost";
        }
    }
}
