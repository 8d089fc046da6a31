/*
 * Stand-in for the station server (radio.example), which can't be reached here. A small HTTP
 * server on a free loopback port that answers each request with the file at its path under
 * stubs/radio.example/: the listing, the status XML and a short audio file. The app's URLs stay
 * as written; start() sets the JVM's http.proxyHost and http.proxyPort so they reach it.
 */
package example.radio;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Executors;

public final class StationServer {

    private static final Path ROOT = Paths.get("stubs", "radio.example").toAbsolutePath();

    private static HttpServer server;

    private StationServer() {
    }

    /** Starts the server once per Robolectric sandbox and points the JVM's HTTP proxy settings at it. */
    public static synchronized void start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                Path file = ROOT.resolve(exchange.getRequestURI().getPath().substring(1));
                if (Files.isRegularFile(file)) {
                    byte[] body = Files.readAllBytes(file);
                    exchange.sendResponseHeaders(200, body.length);
                    exchange.getResponseBody().write(body);
                } else {
                    exchange.sendResponseHeaders(404, -1);
                }
                exchange.close();
            });
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        System.setProperty("http.proxyHost", server.getAddress().getHostString());
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }
}
