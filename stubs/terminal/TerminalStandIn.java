/*
 * Stand-in for the door access terminal (a device, not rebuilt here). It keeps the card slots
 * that the service uploads in memory, answers as the terminal's HTTP form does, and prints each
 * change. Start: java stubs/terminal/TerminalStandIn.java <port> <username> <password>
 */
package terminal;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TerminalStandIn {

    // slot ri -> "uname;cardnr;act"
    public final Map<String, String> slots = new ConcurrentHashMap<>();
    public final int port;
    private final HttpServer server;

    public TerminalStandIn(int port, String username, String password) throws IOException {
        String expected = "Basic " + Base64.getEncoder()
                .encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            // The service sends the form URL-encoded.
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            int status = 200;
            String ri = form.get("ri");
            if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
            } else if (ri == null) {
                status = 400;
            } else if ("1".equals(form.get("del"))) {
                slots.remove(ri);
                System.out.println("slot " + ri + " deleted");
            } else if ("1".equals(form.get("save"))) {
                String card = form.get("uname") + ";" + form.get("cardnr") + ";" + form.get("act");
                slots.put(ri, card);
                System.out.println("slot " + ri + " saved: " + card);
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        this.port = server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        TerminalStandIn standIn = new TerminalStandIn(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Terminal stand-in listening on 127.0.0.1:" + standIn.port);
    }
}
