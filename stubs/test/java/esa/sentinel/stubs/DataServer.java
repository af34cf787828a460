package esa.sentinel.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Stands for the outside hosts the data service calls (the data server, the download API, the
 * Sentinel and Copernicus news feeds). It listens on loopback; with the system property
 * sentinel.dataServer set to its base URL, HttpFetcher sends every request here, with the original
 * host as the first path segment. A GET serves the file at that path under the data folder, or a
 * folder's file names one per line (the acquisition-plan listings). The two POST endpoints of the
 * download API keep their tokens in memory: tokens answers 204 for a new token and 409 for one it
 * holds; downloads answers 201 for a request whose token it holds and 400 otherwise.
 */
public class DataServer {

    private final File root;
    private final Set<String> tokens = new HashSet<>();
    private final HttpServer server;

    public DataServer(File root, int port) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The value for the sentinel.dataServer property. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("POST".equals(exchange.getRequestMethod())) {
            JsonObject body = JsonParser.parseReader(
                    new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
            String token = body.has("token") ? body.get("token").getAsString() : null;
            int code = 404;
            synchronized (tokens) {
                if (path.endsWith("/download/api/v1/tokens")) {
                    code = token != null && tokens.add(token) ? 204 : 409;
                } else if (path.endsWith("/download/api/v1/downloads")) {
                    code = tokens.contains(token) ? 201 : 400;
                }
            }
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
            return;
        }

        File file = new File(root, path);
        byte[] body;
        if (path.contains("..") || !file.exists()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        } else if (file.isDirectory()) {
            String[] names = file.list();
            Arrays.sort(names);
            body = String.join("\n", names).getBytes(StandardCharsets.UTF_8);
        } else {
            body = Files.readAllBytes(file.toPath());
        }
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Runs the server for the start: DataServer [data folder] [port]. */
    public static void main(String[] args) throws IOException {
        DataServer server = new DataServer(new File(args.length > 0 ? args[0] : "stubs/data"),
                args.length > 1 ? Integer.parseInt(args[1]) : 8089);
        System.out.println("-Dsentinel.dataServer=" + server.baseUrl());
    }
}
