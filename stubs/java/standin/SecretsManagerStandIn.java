// Stand-in for AWS Secrets Manager, which cannot be reached from here: a loopback HTTP server speaking the
// AWS JSON protocol for the two calls the plug-in makes, ListSecrets and GetSecretValue. Every answer is
// computed from a JSON file of secrets, read again on each request.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The secrets file is a JSON array of secrets, each with a {@code Name}, and optionally a {@code Description},
 * {@code Tags} (an object of tag keys and values), a {@code DeletedDate} (epoch seconds) and a
 * {@code SecretString} (a string, or a JSON object that is answered as its text). A secret without a
 * {@code SecretString} has no value, and GetSecretValue answers ResourceNotFoundException for it.
 */
public final class SecretsManagerStandIn {

    private final Path secretsFile;
    private final HttpServer server;

    public SecretsManagerStandIn(Path secretsFile, int port) throws IOException {
        this.secretsFile = secretsFile;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    /** Usage: SecretsManagerStandIn SECRETS_FILE [PORT] (default 4566). */
    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 4566;
        SecretsManagerStandIn standIn = new SecretsManagerStandIn(Path.of(args[0]), port);
        standIn.start();
        log("listening on http://127.0.0.1:" + standIn.port() + " with secrets from " + args[0]);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String target = String.valueOf(exchange.getRequestHeaders().getFirst("X-Amz-Target"));
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject request = body.isBlank() ? new JSONObject() : new JSONObject(body);
        JSONArray secrets = new JSONArray(Files.readString(secretsFile));
        switch (target) {
            case "secretsmanager.ListSecrets":
                answer(exchange, 200, listSecrets(secrets, request), target);
                break;
            case "secretsmanager.GetSecretValue":
                getSecretValue(exchange, secrets, request.optString("SecretId"), target);
                break;
            default:
                answer(exchange, 400, error("UnknownOperationException", "Unsupported operation " + target), target);
        }
    }

    private static JSONObject listSecrets(JSONArray secrets, JSONObject request) {
        int from = Integer.parseInt(request.optString("NextToken", "0"));
        int to = Math.min(secrets.length(), from + request.optInt("MaxResults", 100));
        JSONArray list = new JSONArray();
        for (int i = from; i < to; i++) {
            JSONObject secret = secrets.getJSONObject(i);
            JSONObject entry = new JSONObject().put("Name", secret.getString("Name"));
            entry.putOpt("Description", secret.opt("Description"));
            // Deleted secrets are listed here with their DeletedDate. Secrets Manager leaves out
            // secrets scheduled for deletion unless IncludePlannedDeletion is true.
            entry.putOpt("DeletedDate", secret.opt("DeletedDate"));
            JSONObject tags = secret.optJSONObject("Tags", new JSONObject());
            JSONArray tagList = new JSONArray();
            tags.keySet().forEach(key -> tagList.put(new JSONObject().put("Key", key).put("Value", tags.getString(key))));
            list.put(entry.put("Tags", tagList));
        }
        JSONObject response = new JSONObject().put("SecretList", list);
        return to < secrets.length() ? response.put("NextToken", String.valueOf(to)) : response;
    }

    private static void getSecretValue(HttpExchange exchange, JSONArray secrets, String name, String target) throws IOException {
        for (int i = 0; i < secrets.length(); i++) {
            JSONObject secret = secrets.getJSONObject(i);
            // Here only an exact name matches, and a deleted secret still gives its value. Secrets
            // Manager also accepts an ARN and refuses a deleted secret.
            if (secret.getString("Name").equals(name) && secret.has("SecretString")) {
                answer(exchange, 200, new JSONObject().put("Name", name)
                        .put("SecretString", secret.get("SecretString").toString()), target + " " + name);
                return;
            }
        }
        answer(exchange, 400, error("ResourceNotFoundException", "Secrets Manager can't find the specified secret value: " + name),
                target + " " + name);
    }

    private static JSONObject error(String type, String message) {
        return new JSONObject().put("__type", type).put("message", message);
    }

    private static void answer(HttpExchange exchange, int status, JSONObject response, String request) throws IOException {
        byte[] bytes = response.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.1");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        log(request + " -> " + status);
    }

    private static void log(String line) {
        System.out.println("[secrets-manager-stand-in] " + line);
    }
}
