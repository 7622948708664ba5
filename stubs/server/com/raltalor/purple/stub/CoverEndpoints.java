package com.raltalor.purple.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * STUB: the kiosk's cover images. GET /thumbnails/&lt;name&gt; answers with
 * data/kiosk-screens/thumbnails/&lt;name&gt; (the thumbnail URLs of data/kiosk/kiosk.json), or 404.
 */
public final class CoverEndpoints {

    private CoverEndpoints() {
    }

    static void register(StubServer stub) {
        stub.route("/thumbnails/", exchange -> cover(stub, exchange));
    }

    private static void cover(StubServer stub, HttpExchange exchange) throws IOException {
        String name = Path.of(exchange.getRequestURI().getPath()).getFileName().toString();
        Path file = stub.dataDir().resolve("kiosk-screens/thumbnails").resolve(name);
        if (!Files.isRegularFile(file)) {
            StubServer.send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        StubServer.send(exchange, 200, "image/jpeg", Files.readAllBytes(file));
    }
}
