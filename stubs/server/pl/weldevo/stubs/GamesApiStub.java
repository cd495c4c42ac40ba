// Stand-in for the games API, an ad service that can't be reached here: it serves the files under
// stubs/games on 127.0.0.1 and points the app's weldevo.games.server setting at itself.
package pl.weldevo.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class GamesApiStub {
    private static final Path ROOT = Paths.get("stubs", "games");
    private final HttpServer server;

    public GamesApiStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Path file = ROOT.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            boolean found = file.startsWith(ROOT) && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : new byte[0];
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("weldevo.games.server", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    public void stop() {
        System.clearProperty("weldevo.games.server");
        server.stop(0);
    }
}
