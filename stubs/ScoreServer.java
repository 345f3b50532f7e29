/*
 * Stand-in for the game's score server, which can't be had here. A plain HTTP server on
 * 127.0.0.1 that takes the form the game posts (gameid, name, score), prints each submission on
 * a line and answers 200. The game keeps its own URL: the emulator's JVM reaches this server
 * through its HTTP proxy setting (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT).
 *
 * Start: java stubs/ScoreServer.java [port]   (port 8080 by default)
 */
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

public class ScoreServer {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            Map<String, String> form = new HashMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String field : body.split("&")) {
                int equals = field.indexOf('=');
                if (equals > 0) {
                    form.put(field.substring(0, equals), field.substring(equals + 1));
                }
            }
            System.out.println("gameid=" + form.get("gameid") + " name=" + form.get("name") + " score=" + form.get("score"));
            byte[] reply = "ok".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        System.out.println("score server stand-in on 127.0.0.1:" + port);
    }
}
