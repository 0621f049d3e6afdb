/*
 * Rereads the file on each request, so list edits need no restart; port 0 lets the system choose a
 * free port.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for the vendor's update server, not part of the app: serves the version list file it
 * is given as /version.json on 127.0.0.1. The app reads the list from the address in the system
 * property "version.url" (VersionUtil), which {@link #url()} gives.
 */
public class UpdateServerStandIn implements AutoCloseable {
    private final HttpServer server;

    public UpdateServerStandIn(Path versionList) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/version.json", exchange -> {
            byte[] body = Files.readAllBytes(versionList);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/version.json";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
