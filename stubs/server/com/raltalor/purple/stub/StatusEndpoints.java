package com.raltalor.purple.stub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * STUB: the backend's app status check and the app resources download.
 * <ul>
 * <li>GET /app/status answers as data/status/status.json says, read on each request: its "code"
 * decides the answer (200 with "config" as the app config, 426 with "updateUrl" as the body, any
 * other code with an empty body). "{base}" in the config stands for this server's address.</li>
 * <li>GET /app/resources answers with a zip of the folder data/resources, made on each request.</li>
 * </ul>
 */
public final class StatusEndpoints {

    private StatusEndpoints() {
    }

    static void register(StubServer stub) {
        stub.route("/app/status", exchange -> status(stub, exchange));
        stub.route("/app/resources", exchange -> StubServer.send(exchange, 200, "application/zip", zip(stub.dataDir().resolve("resources"))));
    }

    private static void status(StubServer stub, HttpExchange exchange) throws IOException {
        JsonObject status = JsonParser.parseString(new String(stub.read("status/status.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        int code = status.get("code").getAsInt();
        if (code == 200) {
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
            String config = status.get("config").toString().replace("{base}", base);
            StubServer.send(exchange, 200, "application/json", config.getBytes(StandardCharsets.UTF_8));
        } else if (code == 426) {
            StubServer.send(exchange, 426, "text/plain", status.get("updateUrl").getAsString().getBytes(StandardCharsets.UTF_8));
        } else {
            StubServer.send(exchange, code, "text/plain", new byte[0]);
        }
    }

    /** Zips the files under the folder, by their paths relative to it. */
    static byte[] zip(Path folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> walk = Files.walk(folder)) {
            List<Path> paths = walk.filter(path -> !path.equals(folder)).sorted().collect(Collectors.toList());
            for (Path path : paths) {
                String name = folder.relativize(path).toString().replace('\\', '/');
                if (Files.isDirectory(path)) {
                    zip.putNextEntry(new ZipEntry(name + "/"));
                } else {
                    zip.putNextEntry(new ZipEntry(name));
                    Files.copy(path, zip);
                }
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
