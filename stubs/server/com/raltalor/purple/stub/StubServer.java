package com.raltalor.purple.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * STUB SERVER: a small local stand-in for the app's backend (status, resources, push registration
 * and the other endpoints its areas register), answering from the data files in stubs/data. It
 * listens on 127.0.0.1 only; the app reaches it through its configured base URL.
 */
public final class StubServer {

    /** The port the app's configuration (purple_base_url) points at. */
    public static final int DEFAULT_PORT = 8089;

    private final HttpServer server;

    private final Path dataDir;

    private final List<String> requests = new CopyOnWriteArrayList<>();

    private StubServer(int port, Path dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    /** Starts the server with every area's endpoints, answering from the given data folder. */
    public static StubServer start(int port, Path dataDir) throws IOException {
        StubServer stub = new StubServer(port, dataDir);
        // Each area registers its endpoints here, one line each.
        stub.route("/dynamic-config", exchange -> send(exchange, 200, "application/json", stub.read("dynamic_config.json")));
        StatusEndpoints.register(stub);
        PushEndpoints.register(stub);
        WebEndpoints.register(stub);
        KioskEndpoints.register(stub);
        PackageEndpoints.register(stub);
        CoverEndpoints.register(stub);
        GraphQlEndpoints.register(stub);
        PurchaseEndpoints.register(stub);
        stub.server.start();
        return stub;
    }

    /** Starts it on the configured port with the data in stubs/data. */
    public static StubServer start() throws IOException {
        return start(DEFAULT_PORT, Paths.get("stubs", "data"));
    }

    public void stop() {
        server.stop(0);
    }

    public Path dataDir() {
        return dataDir;
    }

    /** Method and path with query of each request received, in order. */
    public List<String> requests() {
        return requests;
    }

    /** Registers a handler for a path prefix; each request is recorded before it is handled. */
    public void route(String path, HttpHandler handler) {
        server.createContext(path, exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            try {
                handler.handle(exchange);
            } catch (RuntimeException e) {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
    }

    public static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    public byte[] read(String name) throws IOException {
        return Files.readAllBytes(dataDir.resolve(name));
    }

    public static void main(String[] args) throws Exception {
        StubServer stub = start();
        System.out.println("Stub server on http://127.0.0.1:" + DEFAULT_PORT + "/");
        Thread.currentThread().join();
    }
}
