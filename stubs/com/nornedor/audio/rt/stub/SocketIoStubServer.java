// Stand-in for the app's own socket.io server, which is out of reach here: a plain socket.io server on
// 127.0.0.1 at a free port, under the context path and `ssid` query the client config names. It answers
// "authenticate" (status 0 for the token it accepts; any other token gets status 8, the token failure the
// client knows, and the client is disconnected) and "join" (status 0), and sends events such as "msg" and
// "kickout" to every connected client. It can be stopped and started again on the same port.
package com.nornedor.audio.rt.stub;

import com.corundumstudio.socketio.AuthorizationResult;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Map;

public class SocketIoStubServer {
    private final Configuration config = new Configuration();
    private final String acceptedToken;
    private SocketIOServer server;

    public SocketIoStubServer(String path, String ssid, String acceptedToken) throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            config.setPort(socket.getLocalPort());
        }
        config.setHostname("127.0.0.1");
        config.setContext(path);
        config.getSocketConfig().setReuseAddress(true);
        config.setAuthorizationListener(data -> new AuthorizationResult(ssid.equals(data.getSingleUrlParam("ssid"))));
        this.acceptedToken = acceptedToken;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + config.getPort();
    }

    public void start() {
        server = new SocketIOServer(config);
        server.addEventListener("authenticate", Map.class, (client, data, ack) -> {
            boolean accepted = acceptedToken.equals(data.get("token"));
            client.sendEvent("authenticate", Collections.singletonMap("status", accepted ? 0 : 8));
            if (!accepted) client.disconnect();
        });
        server.addEventListener("join", Map.class, (client, data, ack) ->
                client.sendEvent("join", Collections.singletonMap("status", 0)));
        server.start();
    }

    /** Sends the event with the given JSON object to every connected client. */
    public void send(String event, String json) throws IOException {
        server.getBroadcastOperations().sendEvent(event, new ObjectMapper().readValue(json, Map.class));
    }

    public void stop() {
        server.stop();
    }
}
