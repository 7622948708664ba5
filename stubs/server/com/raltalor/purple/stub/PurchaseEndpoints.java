package com.raltalor.purple.stub;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * STUB: the licence and sign-in servers. GET subscription (SubscriptionAPI) stands for the licence
 * server that checks store receipts, subscription codes and entitlement receipts: it refuses every
 * one (403). POST entitlement/login with the form fields username and password answers
 * {"token": ...} for any non-empty name and password, else 401; POST entitlement/logout answers an
 * empty 204. No entitlement is granted anywhere.
 */
public final class PurchaseEndpoints {

    private PurchaseEndpoints() {
    }

    static void register(StubServer stub) {
        stub.route("/subscription", exchange -> StubServer.send(exchange, 403, "application/json", new byte[0]));
        stub.route("/entitlement/login", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] nameValue = pair.split("=", 2);
                if (nameValue.length == 2) {
                    form.put(nameValue[0], URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
                }
            }
            if (!"POST".equals(exchange.getRequestMethod()) || form.getOrDefault("username", "").isEmpty()
                    || form.getOrDefault("password", "").isEmpty()) {
                StubServer.send(exchange, 401, "application/json", new byte[0]);
                return;
            }
            String token = "{\"token\":\"" + UUID.randomUUID() + "\"}";
            StubServer.send(exchange, 200, "application/json", token.getBytes(StandardCharsets.UTF_8));
        });
        stub.route("/entitlement/logout", exchange -> StubServer.send(exchange, 204, "application/json", new byte[0]));
    }
}
