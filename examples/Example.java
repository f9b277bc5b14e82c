import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.concurrent.TimeUnit;

import com.normerio.linker.ClientHandler;
import com.normerio.linker.ClientService;
import com.normerio.linker.DataSocketServer;
import com.normerio.linker.Linker;
import com.normerio.linker.Message;
import com.normerio.linker.ServerListeners;
import com.normerio.linker.ServerService;

/** A Linker server and one client on this machine: one control request, one data request. */
public class Example {
    public static void main(String[] args) throws Exception {
        // Integer.parseInt throws NumberFormatException when the argument is not a decimal number,
        // so a bad argument ends the program before anything starts.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5050;

        ServerService server = (ServerService) new Linker(port).getService();
        // Without a Ping listener the client stops after Config.getMaxPingMisses() unanswered pings.
        server.getListenersHandlers().register(new ServerListeners.Ping() {
            @Override public Message onPing(Object caller, Timestamp ts, ClientHandler client, Message msg) {
                // The ping's own payload goes back as the response, so whatever the client put
                // into the ping returns to it unchanged.
                msg.setResponse(msg.getPayload());
                return msg;
            }
        });
        server.getListenersHandlers().register(new ServerListeners.ControlMessage() {
            @Override public Message onRequest(Object caller, Timestamp ts, ClientHandler client, Message msg) {
                // For the payload "client" sent below, the reply payload reads "hello, client".
                msg.setResponse(("hello, " + msg.getPayloadString()).getBytes(StandardCharsets.UTF_8));
                return msg;
            }
        });
        server.getListenersHandlers().register(new ServerListeners.DataMessage() {
            @Override public Message onRequest(Object caller, Timestamp ts, ClientHandler client, DataSocketServer channel, Message msg) {
                // Data requests come in through this listener, which also receives the
                // DataSocketServer that carried them. For the 100_000-byte upload on route
                // "upload", the reply reads "received 100000 bytes on upload".
                msg.setResponse(("received " + msg.getPayload().length + " bytes on " + msg.getRoute()).getBytes(StandardCharsets.UTF_8));
                return msg;
            }
        });
        server.start();

        ClientService client = (ClientService) new Linker("127.0.0.1", port).getService();
        // LinkTest checks the handshake events right after start() returns, so a request can be
        // sent immediately after this call.
        client.start();
        // Sends route "greet" with its own request timeout of 3000. The outer get bounds how long
        // this thread waits for the future.
        Message control = client.sendControlRequest("greet", "client".getBytes(StandardCharsets.UTF_8), 3000).get(5, TimeUnit.SECONDS);
        System.out.println("control reply: " + control.getPayloadString());
        // Unlike sendControlRequest, sendRequest is handled by the server's DataMessage listener.
        // A zero-filled 100_000-byte payload exercises that path.
        Message data = client.sendRequest("upload", new byte[100_000], 5000).get(10, TimeUnit.SECONDS);
        System.out.println("data reply: " + data.getPayloadString());

        // The client stops first, so the server only sees a disconnect and does not have to drop a
        // live client.
        client.stop();
        server.stop();
    }
}
