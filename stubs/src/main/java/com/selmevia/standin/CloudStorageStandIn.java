// Stand-in for the cloud storage service the editor sends source media to
// (Editor.addSourceMediaToCloud): a plain HTTP server keeping the files it is sent in a folder.
package com.selmevia.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * PUT /storage/&lt;path&gt; stores the request body as &lt;folder&gt;/&lt;path&gt; (201). Paths may not leave the
 * folder.
 */
public final class CloudStorageStandIn {

    private final HttpServer server;

    private CloudStorageStandIn(HttpServer server) {
        this.server = server;
    }

    /** Starts the stand-in; port 0 picks a free port. */
    public static CloudStorageStandIn start(int port, File folder) throws IOException {
        Path root = folder.getCanonicalFile().toPath();
        Files.createDirectories(root);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/storage/", exchange -> handle(exchange, root));
        server.start();
        return new CloudStorageStandIn(server);
    }

    private static void handle(HttpExchange exchange, Path root) throws IOException {
        try (exchange) {
            String path = URI.create(exchange.getRequestURI().getRawPath()).getPath().substring("/storage/".length());
            Path file = root.resolve(path).normalize();
            if (path.isEmpty() || !file.startsWith(root) || file.equals(root)) {
                exchange.sendResponseHeaders(400, -1);
            } else if ("PUT".equals(exchange.getRequestMethod())) {
                Files.createDirectories(file.getParent());
                try (InputStream in = exchange.getRequestBody()) {
                    Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
                }
                exchange.sendResponseHeaders(201, -1);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Args: port (default 8281), folder (default &lt;tmp&gt;/cloud-storage). */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8281;
        File folder = new File(args.length > 1 ? args[1] : System.getProperty("java.io.tmpdir") + "/cloud-storage");
        start(port, folder);
        System.out.println("Cloud storage stand-in at http://localhost:" + port + "/storage/ keeping files in " + folder);
    }
}
