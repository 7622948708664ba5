package com.raltalor.purple.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.DeflaterOutputStream;

/**
 * STUB: the content package server.
 * <ul>
 * <li>GET (or HEAD) /packages/&lt;appId&gt;/&lt;bundleId&gt;/&lt;version&gt; and /promo/... answer
 * with the bundle's xar archive, built on each request from the sample issue folder
 * data/packages/&lt;bundleId&gt;/ (every file zlib-compressed in the heap, SHA-1 checksums). A
 * "Range: bytes=a-b" request gets 206 with that part.</li>
 * <li>A bundle listed in data/packages/paid.txt belongs to a paid issue (one with a product id in
 * the kiosk): the stub stands for the licence server, which refuses every receipt, so it answers
 * 402 whatever receipt the request carries.</li>
 * <li>An unknown bundle gets 404.</li>
 * </ul>
 */
public final class PackageEndpoints {

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private PackageEndpoints() {
    }

    static void register(StubServer stub) {
        HttpHandler handler = exchange -> {
            String[] segments = exchange.getRequestURI().getPath().split("/");
            // "", "packages" or "promo", appId, bundleId, version
            Path folder = segments.length == 5 ? stub.dataDir().resolve("packages").resolve(segments[3]) : null;
            if (folder != null && paidBundles(stub).contains(segments[3])) {
                StubServer.send(exchange, 402, "text/plain", "Payment required".getBytes(StandardCharsets.UTF_8));
            } else if (folder == null || segments[3].startsWith(".") || !Files.isDirectory(folder)) {
                StubServer.send(exchange, 404, "text/plain", new byte[0]);
            } else {
                sendRange(exchange, buildArchive(folder));
            }
        };
        stub.route("/packages/", handler);
        stub.route("/promo/", handler);
    }

    private static List<String> paidBundles(StubServer stub) throws IOException {
        Path paid = stub.dataDir().resolve("packages/paid.txt");
        return Files.exists(paid) ? Files.readAllLines(paid).stream().map(String::trim).collect(Collectors.toList()) : List.of();
    }

    /** Answers with [body], or the part a Range header asks for (206), or only the headers for HEAD. */
    public static void sendRange(HttpExchange exchange, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/x-xar");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher matcher = range == null ? null : RANGE.matcher(range);
        int code = 200;
        int start = 0;
        int end = body.length - 1;
        if (matcher != null && matcher.matches()) {
            start = Integer.parseInt(matcher.group(1));
            if (!matcher.group(2).isEmpty()) end = Math.min(end, Integer.parseInt(matcher.group(2)));
            if (start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            code = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
        }
        exchange.sendResponseHeaders(code, end - start + 1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body, start, end - start + 1);
        }
    }

    /**
     * A xar archive of the folder's files: the 28-byte big-endian header ("xar!", header size,
     * version 1, compressed and uncompressed TOC lengths, checksum algorithm 1 = SHA-1), the
     * zlib-compressed XML table of contents, then the heap: the TOC's SHA-1 at offset 0, then each
     * file's zlib-compressed data.
     */
    public static byte[] buildArchive(Path folder) throws IOException {
        ByteArrayOutputStream heap = new ByteArrayOutputStream();
        heap.write(new byte[20]); // the TOC checksum, filled in below
        StringBuilder toc = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<xar>\n<toc>\n")
                .append("<checksum style=\"sha1\"><offset>0</offset><size>20</size></checksum>\n");
        int[] nextId = {1};
        appendFiles(folder, toc, heap, nextId);
        toc.append("</toc>\n</xar>\n");

        byte[] tocBytes = toc.toString().getBytes(StandardCharsets.UTF_8);
        byte[] compressedToc = deflate(tocBytes);
        byte[] heapBytes = heap.toByteArray();
        System.arraycopy(sha1(compressedToc), 0, heapBytes, 0, 20);

        ByteArrayOutputStream archive = new ByteArrayOutputStream();
        DataOutputStream header = new DataOutputStream(archive);
        header.writeInt(0x78617221); // "xar!"
        header.writeShort(28);
        header.writeShort(1);
        header.writeLong(compressedToc.length);
        header.writeLong(tocBytes.length);
        header.writeInt(1);
        archive.write(compressedToc);
        archive.write(heapBytes);
        return archive.toByteArray();
    }

    private static void appendFiles(Path folder, StringBuilder toc, ByteArrayOutputStream heap, int[] nextId) throws IOException {
        List<Path> children;
        try (Stream<Path> list = Files.list(folder)) {
            children = list.sorted().collect(Collectors.toList());
        }
        for (Path child : children) {
            toc.append("<file id=\"").append(nextId[0]++).append("\"><name>").append(child.getFileName()).append("</name>");
            if (Files.isDirectory(child)) {
                toc.append("<type>directory</type>\n");
                appendFiles(child, toc, heap, nextId);
            } else {
                byte[] data = Files.readAllBytes(child);
                byte[] compressed = deflate(data);
                toc.append("<type>file</type><data>")
                        .append("<length>").append(compressed.length).append("</length>")
                        .append("<offset>").append(heap.size()).append("</offset>")
                        .append("<size>").append(data.length).append("</size>")
                        .append("<encoding style=\"application/x-gzip\"/>")
                        .append("<archived-checksum style=\"sha1\">").append(hex(sha1(compressed))).append("</archived-checksum>")
                        .append("<extracted-checksum style=\"sha1\">").append(hex(sha1(data))).append("</extracted-checksum>")
                        .append("</data>");
                heap.write(compressed);
            }
            toc.append("</file>\n");
        }
    }

    private static byte[] deflate(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(out)) {
            deflater.write(data);
        }
        return out.toByteArray();
    }

    private static byte[] sha1(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
