package dcs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the statistics collection server (the SDK's cloud URL): an HTTP endpoint on this
 * machine, on a free port, that keeps each body posted to it and answers 200 OK.
 */
public class CollectionServer {
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public CollectionServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    /** The URL to hand to ZTEStatistics.setCloudUrl. */
    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/dcs/";
    }

    public void stop() {
        server.stop(0);
    }
}
