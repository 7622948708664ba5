package com.raltalor.purple.stub;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The backend's push registration (PushRegistrationAPI): POST push/register with the form fields
 * token and tags. Registered tokens are kept in memory, in order; the answer is an empty 200.
 */
public final class PushEndpoints {

    /** Tokens registered since the class was loaded, in order. */
    public static final List<String> REGISTERED_TOKENS = new CopyOnWriteArrayList<>();

    private PushEndpoints() {
    }

    static void register(StubServer stub) {
        stub.route("/push/register", exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())) {
                StubServer.send(exchange, 405, "text/plain", new byte[0]);
                return;
            }
            String token = null;
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : form.split("&")) {
                String[] nameValue = pair.split("=", 2);
                if (nameValue.length == 2 && "token".equals(nameValue[0])) {
                    token = URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8);
                }
            }
            if (token == null || token.isEmpty()) {
                StubServer.send(exchange, 400, "text/plain", "token missing".getBytes(StandardCharsets.UTF_8));
                return;
            }
            REGISTERED_TOKENS.add(token);
            StubServer.send(exchange, 200, "application/json", new byte[0]);
        });
    }
}
