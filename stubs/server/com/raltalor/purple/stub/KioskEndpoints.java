package com.raltalor.purple.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * STUB: the kiosk server. GET /kiosk answers with data/kiosk/kiosk.json, read on each request, so a
 * changed file is the next sync's kiosk; "{base}" in it stands for this server's address. Without
 * the file it answers 404.
 */
public final class KioskEndpoints {

    private KioskEndpoints() {
    }

    static void register(StubServer stub) {
        stub.route("/kiosk", exchange -> kiosk(stub, exchange));
    }

    private static void kiosk(StubServer stub, HttpExchange exchange) throws IOException {
        Path file = stub.dataDir().resolve("kiosk/kiosk.json");
        if (!Files.exists(file)) {
            StubServer.send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        String kiosk = Files.readString(file).replace("{base}", base);
        StubServer.send(exchange, 200, "application/json", kiosk.getBytes(StandardCharsets.UTF_8));
    }
}
