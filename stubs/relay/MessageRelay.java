// Stands in for the app's message server: registers devices, keeps messages per token, hands each out once.
package relay;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageRelay {
    private final Map<String, List<JSONObject>> queues = new HashMap<String, List<JSONObject>>();
    private final Random random = new Random();
    private HttpServer server;

    public static MessageRelay start(int port) throws IOException {
        MessageRelay relay = new MessageRelay();
        relay.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        relay.server.createContext("/", relay::handle);
        relay.server.start();
        return relay;
    }

    public String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JSONObject answer = new JSONObject();
        try {
            if (path.startsWith("/device/")) {
                queues.remove(path.substring("/device/".length()));
            } else {
                JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                if (path.equals("/device")) {
                    String token = newToken();
                    queues.put(token, new ArrayList<JSONObject>());
                    answer.put("token", token);
                } else if (path.equals("/sendMessage")) {
                    List<JSONObject> queue = queues.get(request.getString("toToken"));
                    if (queue != null) {
                        queue.add(new JSONObject().put("messageType", request.getString("type"))
                                .put("message", String.valueOf(request.get("message"))).put("toToken", request.getString("toToken")));
                    }
                } else if (path.equals("/getMessages")) {
                    List<JSONObject> queue = queues.get(request.getString("token"));
                    answer.put("tokenValid", queue != null).put("messages", new JSONArray(queue));
                    if (queue != null) {
                        queue.clear();
                    }
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private String newToken() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            token.append(chars.charAt(random.nextInt(chars.length())));
        }
        return token.toString();
    }

    public static void main(String[] args) throws IOException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).url());
    }
}
