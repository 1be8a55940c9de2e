/*
 * Stand-in for a Consul agent (no Consul server can be had here), only for building and trying the
 * route library. Serves what the library and its README use: the KV store (get, recursive get,
 * blocking queries on index and wait, put, delete, nsType=DEF_AND_GLOBAL: an empty list, not 404, when
 * neither namespace holds the key), service registration and
 * the health list of a service. Every answer carries X-Consul-Index, the store's change counter.
 * Run it with: --port 8500 [--global-namespace ID]
 */
package consul.standin;

import com.ecwid.consul.json.GsonFactory;
import com.ecwid.consul.v1.agent.model.NewService;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;

public class ConsulStandIn {

    private static final String KV = "/v1/kv/";
    private static final String HEALTH = "/v1/health/service/";

    private final Gson gson = GsonFactory.getGson();
    private final HttpServer server;
    private final String globalNamespace;
    private final Map<String, Map<String, Object>> kv = new TreeMap<>();
    private final Map<String, NewService> services = new LinkedHashMap<>();
    private long index = 1;

    public ConsulStandIn(int port, String globalNamespace) throws IOException {
        this.globalNamespace = globalNamespace;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "consul-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext(KV, this::handleKv);
        server.createContext("/v1/agent/service/", this::handleAgent);
        server.createContext(HEALTH, this::handleHealth);
    }

    public static void main(String[] args) throws IOException {
        int port = 8500;
        String globalNamespace = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if ("--port".equals(args[i])) {
                port = Integer.parseInt(args[i + 1]);
            } else if ("--global-namespace".equals(args[i])) {
                globalNamespace = args[i + 1];
            }
        }
        new ConsulStandIn(port, globalNamespace).start();
        System.out.println("Consul stand-in listening on 127.0.0.1:" + port);
    }

    public ConsulStandIn start() {
        server.start();
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handleKv(HttpExchange exchange) throws IOException {
        String key = exchange.getRequestURI().getPath().substring(KV.length());
        Map<String, String> query = query(exchange);
        String method = exchange.getRequestMethod();
        if ("PUT".equals(method)) {
            // The body is stored as given; query parameters such as flags, cas or acquire are
            // ignored, so Flags stays 0 and the answer is always true, while Consul answers false
            // when a cas check fails.
            String value = Base64.getEncoder().encodeToString(read(exchange.getRequestBody()));
            long answerIndex;
            synchronized (this) {
                Map<String, Object> old = kv.get(key);
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("Key", key);
                entry.put("Value", value);
                entry.put("Flags", 0);
                entry.put("CreateIndex", old == null ? index + 1 : old.get("CreateIndex"));
                entry.put("ModifyIndex", index + 1);
                entry.put("LockIndex", 0);
                kv.put(key, entry);
                answerIndex = changed();
            }
            send(exchange, 200, "true", answerIndex);
        } else if ("DELETE".equals(method)) {
            long answerIndex;
            synchronized (this) {
                answerIndex = kv.remove(key) != null ? changed() : index;
            }
            send(exchange, 200, "true", answerIndex);
        } else {
            List<Map<String, Object>> found = new ArrayList<>();
            long answerIndex;
            synchronized (this) {
                answerIndex = awaitChange(query);
                Set<String> keys = new LinkedHashSet<>(Collections.singleton(key));
                String[] segments = key.split("/", 3);
                if ("DEF_AND_GLOBAL".equals(query.get("nsType")) && globalNamespace != null && segments.length == 3) {
                    segments[1] = globalNamespace;
                    keys.add(String.join("/", segments));
                }
                for (Map.Entry<String, Map<String, Object>> entry : kv.entrySet()) {
                    for (String wanted : keys) {
                        if (query.containsKey("recurse") ? entry.getKey().startsWith(wanted) : entry.getKey().equals(wanted)) {
                            found.add(entry.getValue());
                        }
                    }
                }
            }
            boolean missing = found.isEmpty() && !"DEF_AND_GLOBAL".equals(query.get("nsType"));
            send(exchange, missing ? 404 : 200, missing ? "" : gson.toJson(found), answerIndex);
        }
    }

    private void handleAgent(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        long answerIndex;
        synchronized (this) {
            if (path.endsWith("/register")) {
                NewService service = gson.fromJson(new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8), NewService.class);
                services.put(service.getId() != null ? service.getId() : service.getName(), service);
            } else {
                services.remove(path.substring(path.lastIndexOf('/') + 1));
            }
            answerIndex = changed();
        }
        send(exchange, 200, "", answerIndex);
    }

    private void handleHealth(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(HEALTH.length());
        List<Map<String, Object>> found = new ArrayList<>();
        long answerIndex;
        synchronized (this) {
            answerIndex = index;
            for (NewService service : services.values()) {
                if (name.equals(service.getName())) {
                    Map<String, Object> node = new LinkedHashMap<>();
                    node.put("Node", "consul-stand-in");
                    node.put("Address", "127.0.0.1");
                    Map<String, Object> instance = new LinkedHashMap<>();
                    instance.put("ID", service.getId());
                    instance.put("Service", service.getName());
                    instance.put("Tags", service.getTags());
                    instance.put("Address", service.getAddress());
                    instance.put("Port", service.getPort());
                    Map<String, Object> entry = new LinkedHashMap<>();
                    entry.put("Node", node);
                    entry.put("Service", instance);
                    entry.put("Checks", new ArrayList<>());
                    found.add(entry);
                }
            }
        }
        send(exchange, 200, gson.toJson(found), answerIndex);
    }

    private long changed() {
        notifyAll();
        return ++index;
    }

    /**
     * A blocking query: while the store is at the index the caller has seen, wait up to its wait time.
     * Answers the index the caller's answer is read at.
     */
    private long awaitChange(Map<String, String> query) {
        if (!query.containsKey("index")) {
            return index;
        }
        long seen = Long.parseLong(query.get("index"));
        String wait = query.getOrDefault("wait", "5m");
        long amount = Long.parseLong(wait.replaceAll("[^0-9]", ""));
        // Only ms, m and plain seconds are read; a wait of "1h" comes out as 1 second here, while
        // Consul takes Go durations with hour units.
        long waitMillis = wait.endsWith("ms") ? amount : wait.endsWith("m") ? amount * 60000 : amount * 1000;
        long deadline = System.currentTimeMillis() + waitMillis;
        try {
            for (long left = waitMillis; index == seen && left > 0; left = deadline - System.currentTimeMillis()) {
                wait(left);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return index;
    }

    private void send(HttpExchange exchange, int status, String body, long answerIndex) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("X-Consul-Index", String.valueOf(answerIndex));
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(HttpExchange exchange) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
            }
        }
        return query;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
