// Stand-in for the backend's MQTT call signalling: a Moquette broker on a free loopback address (the app dials port 1883) that relays the app's call messages.
package server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

final class Broker extends AbstractInterceptHandler {
    static final int PORT = 1883;
    static final String TOPIC = "finechat", SERVER_TOPIC = "finechat/server";
    final String host;
    /** MQTT token handed out at login → uid; client id → uid once the client uploaded its token. */
    final Map<String, String> tokens = new ConcurrentHashMap<>(), clients = new ConcurrentHashMap<>();
    private final Server server = new Server();
    private Api api;

    Broker() throws IOException { host = freeHost(); }

    /** A loopback address whose port 1883 is free (the app's MQTTControl always dials 1883). */
    private static String freeHost() throws IOException {
        Random random = new Random();
        for (int i = 0; ; i++) {
            String candidate = "127." + random.nextInt(256) + "." + random.nextInt(256) + "." + (2 + random.nextInt(250));
            try (ServerSocket probe = new ServerSocket(PORT, 1, InetAddress.getByName(candidate))) {
                return candidate;
            } catch (IOException e) {
                if (i > 50) throw e;
            }
        }
    }

    static String client(String uid) { return "GID_finechat@@@" + uid; }

    static String inbox(String uid) { return TOPIC + "/p2p/" + client(uid); }

    void start(Api api) throws IOException {
        this.api = api;
        Properties p = new Properties();
        p.setProperty("host", host);
        p.setProperty("port", String.valueOf(PORT));
        p.setProperty("websocket_port", "disabled");
        p.setProperty("allow_anonymous", "true");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("telemetry_enabled", "false");
        server.startServer(new MemoryConfig(p), List.of(this));
    }

    void stop() { server.stopServer(); }

    void send(String uid, Object data) {
        byte[] bytes = BackendServer.GSON.toJson(Store.obj("code", 0, "data", data)).getBytes(StandardCharsets.UTF_8);
        server.internalPublish(MqttMessageBuilders.publish().topicName(inbox(uid)).qos(MqttQoS.AT_LEAST_ONCE)
                .retained(false).payload(Unpooled.copiedBuffer(bytes)).build(), "backend");
    }

    @Override
    public String getID() { return "backend"; }

    @Override
    public void onSessionLoopError(Throwable error) { BackendServer.log("MQTT: " + error); }

    @Override
    public void onSubscribe(InterceptSubscribeMessage msg) { BackendServer.log("MQTT " + msg.getClientID() + " subscribed " + msg.getTopicFilter()); }

    @Override
    public void onPublish(InterceptPublishMessage msg) {
        try {
            JsonObject json = JsonParser.parseString(msg.getPayload().toString(StandardCharsets.UTF_8)).getAsJsonObject();
            if (msg.getTopicName().equals("$SYS/uploadToken")) {
                String uid = tokens.get(json.get("token").getAsString());
                if (uid != null) clients.put(msg.getClientID(), uid);
            } else if (msg.getTopicName().equals(SERVER_TOPIC) && clients.containsKey(msg.getClientID())) {
                api.signal(clients.get(msg.getClientID()), json);
            }
        } catch (RuntimeException e) {
            BackendServer.log("MQTT message refused: " + e);
        }
    }
}
