package com.raltalor.purple.stub;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * STUB: the web pages the app's web screens load.
 * <ul>
 * <li>GET /web/{name} answers with the file data/web/{name} (HTML), 404 when there is none.</li>
 * <li>GET /onboarding answers with data/web/onboarding.html, the onboarding page.</li>
 * </ul>
 */
public final class WebEndpoints {

    private WebEndpoints() {
    }

    static void register(StubServer stub) {
        stub.route("/web/", exchange -> {
            Path dir = stub.dataDir().resolve("web");
            Path file = dir.resolve(exchange.getRequestURI().getPath().substring("/web/".length())).normalize();
            if (file.startsWith(dir) && Files.isRegularFile(file)) {
                StubServer.send(exchange, 200, "text/html; charset=utf-8", Files.readAllBytes(file));
            } else {
                StubServer.send(exchange, 404, "text/plain", new byte[0]);
            }
        });
        stub.route("/onboarding", exchange -> StubServer.send(exchange, 200, "text/html; charset=utf-8", stub.read("web/onboarding.html")));
    }
}
