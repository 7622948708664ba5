package com.raltalor.purple.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import graphql.ExecutionInput;
import graphql.ExecutionResult;
import graphql.GraphQL;
import graphql.schema.DataFetchingEnvironment;
import graphql.schema.GraphQLSchema;
import graphql.schema.idl.RuntimeWiring;
import graphql.schema.idl.SchemaGenerator;
import graphql.schema.idl.SchemaParser;

/**
 * STUB: the catalog API of the GraphQL catalog kiosk, POST /graphql. graphql-java runs each
 * request against the schema in data/graphql/schema.graphqls over the catalog in
 * data/graphql/catalog.json (read on each request; "{base}" in it becomes the server's address).
 * The stub stands for the licence server too, which takes no receipt: validateReceipts refuses
 * every one, so the user holds no issue (isEntitled is false, a paid issue is locked) and no
 * purchase option.
 */
public final class GraphQlEndpoints {

    private static final String[] LISTS = {"purchaseOptions", "packages", "assets", "properties", "thumbnails", "categories"};

    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private GraphQlEndpoints() {
    }

    static void register(StubServer stub) {
        stub.route("/graphql", exchange -> {
            Map<String, Object> request = GSON.fromJson(
                new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8),
                new TypeToken<Map<String, Object>>() { }.getType());
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
            List<Map<String, Object>> issues = readIssues(stub, base);
            GraphQL graphQL = GraphQL.newGraphQL(schema(stub, issues)).build();
            ExecutionInput.Builder input = ExecutionInput.newExecutionInput().query((String) request.get("query"));
            if (request.get("variables") instanceof Map) {
                input.variables(cast(request.get("variables")));
            }
            if (request.get("operationName") instanceof String) {
                input.operationName((String) request.get("operationName"));
            }
            ExecutionResult result = graphQL.execute(input.build());
            StubServer.send(exchange, 200, "application/json", GSON.toJson(result.toSpecification()).getBytes(StandardCharsets.UTF_8));
        });
    }

    private static GraphQLSchema schema(StubServer stub, List<Map<String, Object>> issues) throws IOException {
        String sdl = new String(stub.read("graphql/schema.graphqls"), StandardCharsets.UTF_8);
        RuntimeWiring wiring = RuntimeWiring.newRuntimeWiring()
            .type("Query", type -> type
                .dataFetcher("issues", env -> issues.stream().filter(issue -> matches(env, issue)).collect(Collectors.toList()))
                .dataFetcher("previewIssues", env -> previewIssues(issues).stream()
                    .filter(preview -> env.<List<String>>getArgument("ids").contains(preview.get("id")))
                    .collect(Collectors.toList()))
                .dataFetcher("purchaseOptions", env -> List.of()))
            .type("Mutation", type -> type.dataFetcher("validateReceipts", GraphQlEndpoints::refuseReceipts))
            .type("Issue", type -> type
                .dataFetcher("isEntitled", env -> false)
                .dataFetcher("isLocked", env -> !Boolean.TRUE.equals(env.<Map<String, Object>>getSource().get("isFree"))))
            .build();
        return new SchemaGenerator().makeExecutableSchema(new SchemaParser().parse(sdl), wiring);
    }

    /** An issue matches when no alias or external id is asked for, or one of them is its own. */
    private static boolean matches(DataFetchingEnvironment env, Map<String, Object> issue) {
        List<String> aliases = env.getArgument("aliases");
        List<String> externalIds = env.getArgument("externalIds");
        if (aliases == null && externalIds == null) {
            return true;
        }
        return aliases != null && aliases.contains(issue.get("alias"))
            || externalIds != null && externalIds.contains(issue.get("externalId"));
    }

    private static List<Map<String, Object>> previewIssues(List<Map<String, Object>> issues) {
        List<Map<String, Object>> previews = new ArrayList<>();
        for (Map<String, Object> issue : issues) {
            if (issue.get("previewIssue") instanceof Map) {
                previews.add(cast(issue.get("previewIssue")));
            }
        }
        return previews;
    }

    /** Each receipt is recorded under its SHA-256 and refused. */
    private static Map<String, Object> refuseReceipts(DataFetchingEnvironment env) throws NoSuchAlgorithmException {
        List<Map<String, Object>> receipts = new ArrayList<>();
        List<Map<String, Object>> errors = new ArrayList<>();
        for (Map<String, Object> receipt : env.<List<Map<String, Object>>>getArgument("receipts")) {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(((String) receipt.get("receipt")).getBytes(StandardCharsets.UTF_8));
            receipts.add(Map.of("id", HexFormat.of().formatHex(hash), "isValid", false));
            errors.add(Map.of("message", "Receipt for " + receipt.get("productId") + " refused"));
        }
        return Map.of("receipts", receipts, "errors", errors);
    }

    /** The catalog's issues, each preview issue with its issue's id, absent lists as empty ones. */
    private static List<Map<String, Object>> readIssues(StubServer stub, String base) throws IOException {
        String json = new String(stub.read("graphql/catalog.json"), StandardCharsets.UTF_8).replace("{base}", base);
        Map<String, Object> catalog = GSON.fromJson(json, new TypeToken<Map<String, Object>>() { }.getType());
        List<Map<String, Object>> issues = cast(catalog.get("issues"));
        for (Map<String, Object> issue : issues) {
            withLists(issue);
            if (issue.get("previewIssue") instanceof Map) {
                Map<String, Object> preview = withLists(cast(issue.get("previewIssue")));
                preview.put("issueId", issue.get("id"));
            }
        }
        return issues;
    }

    private static Map<String, Object> withLists(Map<String, Object> item) {
        for (String list : LISTS) {
            item.putIfAbsent(list, new ArrayList<>());
        }
        return item;
    }

    @SuppressWarnings("unchecked")
    private static <T> T cast(Object value) {
        return (T) value;
    }
}
