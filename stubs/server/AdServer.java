// Stand-in for the ad server (not the real one): answers every GET with the session XML file it was given.
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Run with {@code java stubs/server/AdServer.java PORT FILE}, or from code with {@link #start}
 * (port 0 picks a free one).
 */
public class AdServer {
    private final HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();
    private volatile String lastQuery;

    private AdServer(int port, final Path sessionFile) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            lastQuery = exchange.getRequestURI().getRawQuery();
            requests.incrementAndGet();
            boolean get = "GET".equals(exchange.getRequestMethod());
            byte[] body = get ? Files.readAllBytes(sessionFile) : new byte[0];
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(get ? 200 : 405, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public static AdServer start(int port, Path sessionFile) throws IOException {
        return new AdServer(port, sessionFile);
    }

    /** The URL to put in the system property fuse.server.url. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/session";
    }

    /** The query string of the last request, as sent. */
    public String lastQuery() {
        return lastQuery;
    }

    /** The number of requests answered so far. */
    public int requests() {
        return requests.get();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        AdServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Serving " + args[1] + " at " + server.url());
    }
}
