/*
 * Stand-in for the Nacos server: the subset of its v1 HTTP API that nacos-client 1.4.6 (HTTP, no gRPC) uses,
 * with all data kept in memory. Naming: instance register/deregister/beat/list, service list/query/update, and a
 * UDP push of the instance list to the clients that poll it. Config: get, publish and the long-polling listener.
 * Also the login and metrics endpoints that the client may call (no authentication is done).
 */
package stubs.nacos;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class NacosServer {

    private static final String SPLITER = "@@";
    private static final String DEFAULT_GROUP = "DEFAULT_GROUP";
    private static final String WORD_SEPARATOR = "\u0002";
    private static final String LINE_SEPARATOR = "\u0001";
    private static final long BEAT_INTERVAL = 5000L;
    private static final long REMOVE_AFTER = 30000L;
    private static final long SUBSCRIBER_TTL = 90000L;

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final ScheduledExecutorService sweeper = Executors.newSingleThreadScheduledExecutor();
    private final DatagramSocket udp;

    /** namespaceId + "|" + group@@name -> service */
    private final Map<String, Service> services = new LinkedHashMap<>();
    /** tenant, group, dataId -> config */
    private final Map<String, Config> configs = new HashMap<>();

    private NacosServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.setExecutor(pool);
        http.createContext("/nacos/", this::handle);
        udp = new DatagramSocket();
        http.start();
        sweeper.scheduleWithFixedDelay(this::sweep, 1, 1, TimeUnit.SECONDS);
    }

    public static NacosServer start(int port) {
        try {
            return new NacosServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the Nacos stand-in on port " + port, e);
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        sweeper.shutdownNow();
        pool.shutdownNow();
        udp.close();
    }

    public static void main(String[] args) throws InterruptedException {
        NacosServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8848);
        System.out.println("Nacos stand-in listening on port " + server.getPort());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> p = params(ex);
            String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
            String route = ex.getRequestMethod() + " " + path.substring("/nacos".length());
            switch (route) {
                case "POST /v1/auth/users/login" -> send(ex, 200, new JSONObject()
                        .fluentPut("accessToken", UUID.randomUUID().toString()).fluentPut("tokenTtl", 18000));
                case "GET /v1/ns/operator/metrics" -> send(ex, 200, new JSONObject().fluentPut("status", "UP"));
                case "POST /v1/ns/instance" -> send(ex, 200, register(p));
                case "DELETE /v1/ns/instance" -> send(ex, 200, deregister(p));
                case "PUT /v1/ns/instance/beat" -> send(ex, 200, beat(p));
                case "GET /v1/ns/instance/list" -> send(ex, 200, list(p, ex));
                case "GET /v1/ns/service/list" -> send(ex, 200, serviceList(p));
                case "GET /v1/ns/service" -> send(ex, 200, queryService(p));
                case "PUT /v1/ns/service" -> send(ex, 200, updateService(p));
                case "GET /v1/cs/configs" -> getConfig(ex, p);
                case "POST /v1/cs/configs" -> send(ex, 200, publishConfig(p));
                case "POST /v1/cs/configs/listener" -> send(ex, 200, listen(ex, p));
                default -> send(ex, 404, "no such API: " + route);
            }
        } catch (IllegalArgumentException e) {
            send(ex, 400, "caused: " + e.getMessage());
        } catch (InterruptedException e) {
            ex.close();
        } catch (RuntimeException e) {
            send(ex, 500, "caused: " + e);
        }
    }

    // ---------------------------------------------------------------- naming

    private String register(Map<String, String> p) {
        synchronized (services) {
            Service service = services.computeIfAbsent(serviceKey(p), Service::new);
            Instance instance = new Instance();
            instance.ip = required(p, "ip");
            instance.port = Integer.parseInt(required(p, "port"));
            instance.cluster = p.getOrDefault("clusterName", "DEFAULT");
            instance.weight = Double.parseDouble(p.getOrDefault("weight", "1"));
            instance.enabled = Boolean.parseBoolean(p.getOrDefault("enabled", p.getOrDefault("enable", "true")));
            instance.healthy = Boolean.parseBoolean(p.getOrDefault("healthy", "true"));
            instance.ephemeral = Boolean.parseBoolean(p.getOrDefault("ephemeral", "true"));
            instance.metadata = metadata(p.get("metadata"));
            instance.lastBeat = System.currentTimeMillis();
            service.instances.put(instance.key(), instance);
            changed(service);
        }
        return "ok";
    }

    private String deregister(Map<String, String> p) {
        synchronized (services) {
            Service service = services.get(serviceKey(p));
            if (service != null && service.instances.remove(instanceKey(p)) != null) {
                changed(service);
            }
        }
        return "ok";
    }

    private JSONObject beat(Map<String, String> p) {
        JSONObject result = new JSONObject().fluentPut("clientBeatInterval", BEAT_INTERVAL);
        synchronized (services) {
            Service service = services.get(serviceKey(p));
            Instance instance = service == null ? null : service.instances.get(instanceKey(p));
            if (instance == null) {
                // 20404: the client registers the instance again
                return result.fluentPut("code", 20404);
            }
            instance.lastBeat = System.currentTimeMillis();
        }
        return result.fluentPut("code", 10200);
    }

    private JSONObject list(Map<String, String> p, HttpExchange ex) {
        String key = serviceKey(p);
        String clusters = p.getOrDefault("clusters", "");
        int udpPort = Integer.parseInt(p.getOrDefault("udpPort", "0"));
        synchronized (services) {
            Service service = services.get(key);
            if (service == null) {
                service = new Service(key);
            }
            if (udpPort > 0) {
                InetSocketAddress address = new InetSocketAddress(ex.getRemoteAddress().getAddress(), udpPort);
                services.computeIfAbsent(key, Service::new).subscribers
                        .put(new Subscriber(address, clusters), System.currentTimeMillis());
            }
            return service.toServiceInfo(clusters);
        }
    }

    private JSONObject serviceList(Map<String, String> p) {
        String prefix = namespace(p) + "|" + group(p) + SPLITER;
        int pageNo = Integer.parseInt(p.getOrDefault("pageNo", "1"));
        int pageSize = Integer.parseInt(p.getOrDefault("pageSize", "10"));
        List<String> names = new ArrayList<>();
        synchronized (services) {
            services.forEach((key, service) -> {
                if (key.startsWith(prefix) && service.created) {
                    names.add(service.name);
                }
            });
        }
        names.sort(null);
        int from = Math.min(names.size(), Math.max(0, (pageNo - 1) * pageSize));
        List<String> page = names.subList(from, Math.min(names.size(), from + pageSize));
        return new JSONObject().fluentPut("count", names.size()).fluentPut("doms", new JSONArray(page));
    }

    private JSONObject queryService(Map<String, String> p) {
        synchronized (services) {
            Service service = existing(p);
            return new JSONObject().fluentPut("namespaceId", service.namespace)
                    .fluentPut("groupName", service.group).fluentPut("name", service.name)
                    .fluentPut("protectThreshold", service.protectThreshold)
                    .fluentPut("metadata", new JSONObject(service.metadata));
        }
    }

    private String updateService(Map<String, String> p) {
        synchronized (services) {
            Service service = existing(p);
            service.protectThreshold = Float.parseFloat(p.getOrDefault("protectThreshold", "0"));
            service.metadata = metadata(p.get("metadata"));
            service.created = true;
        }
        return "ok";
    }

    private Service existing(Map<String, String> p) {
        Service service = services.get(serviceKey(p));
        if (service == null || !service.created) {
            throw new IllegalArgumentException("service " + required(p, "serviceName") + " is not found!");
        }
        return service;
    }

    /** Removes the ephemeral instances that stopped beating; forgets silent subscribers. */
    private void sweep() {
        long now = System.currentTimeMillis();
        synchronized (services) {
            for (Service service : services.values()) {
                service.subscribers.values().removeIf(seen -> now - seen > SUBSCRIBER_TTL);
                if (service.instances.values().removeIf(i -> i.ephemeral && now - i.lastBeat > REMOVE_AFTER)) {
                    changed(service);
                }
            }
        }
    }

    /** Pushes the new instance list to the clients that poll this service (they also keep polling). */
    private void changed(Service service) {
        service.created = true;
        for (Subscriber subscriber : service.subscribers.keySet()) {
            JSONObject packet = new JSONObject().fluentPut("type", "dom")
                    .fluentPut("lastRefTime", System.nanoTime())
                    .fluentPut("data", service.toServiceInfo(subscriber.clusters).toJSONString());
            byte[] bytes = packet.toJSONString().getBytes(StandardCharsets.UTF_8);
            try {
                udp.send(new DatagramPacket(bytes, bytes.length, subscriber.address));
            } catch (IOException ignored) {
                // the client polls again anyway
            }
        }
    }

    private static String serviceKey(Map<String, String> p) {
        String name = required(p, "serviceName");
        return namespace(p) + "|" + (name.contains(SPLITER) ? name : group(p) + SPLITER + name);
    }

    private static String instanceKey(Map<String, String> p) {
        return required(p, "ip") + ":" + required(p, "port") + ":" + p.getOrDefault("clusterName", "DEFAULT");
    }

    private static String namespace(Map<String, String> p) {
        return p.getOrDefault("namespaceId", "public");
    }

    private static String group(Map<String, String> p) {
        return p.getOrDefault("groupName", DEFAULT_GROUP);
    }

    private static Map<String, String> metadata(String json) {
        Map<String, String> metadata = new HashMap<>();
        if (json != null && !json.isBlank()) {
            JSON.parseObject(json).forEach((k, v) -> metadata.put(k, String.valueOf(v)));
        }
        return metadata;
    }

    // ---------------------------------------------------------------- config

    private void getConfig(HttpExchange ex, Map<String, String> p) throws IOException {
        Config config;
        synchronized (configs) {
            config = configs.get(configKey(p.getOrDefault("tenant", ""), p.getOrDefault("group", DEFAULT_GROUP),
                    required(p, "dataId")));
        }
        if (config == null) {
            send(ex, 404, "config data not exist");
            return;
        }
        ex.getResponseHeaders().set("Config-Type", config.type());
        send(ex, 200, config.content());
    }

    private String publishConfig(Map<String, String> p) {
        String content = required(p, "content");
        Config config = new Config(content, p.getOrDefault("type", "text"), md5(content));
        synchronized (configs) {
            configs.put(configKey(p.getOrDefault("tenant", ""), required(p, "group"), required(p, "dataId")), config);
            configs.notifyAll();
        }
        return "true";
    }

    /** Long polling: answers the changed "dataId^2group[^2tenant]^1" lines at once, or when a publish changes one. */
    private String listen(HttpExchange ex, Map<String, String> p) throws InterruptedException {
        String probe = required(p, "Listening-Configs");
        String timeoutHeader = ex.getRequestHeaders().getFirst("Long-Pulling-Timeout");
        long timeout = Math.max(10000L, (timeoutHeader == null ? 30000L : Long.parseLong(timeoutHeader)) - 500L);
        boolean hangUp = !"true".equals(ex.getRequestHeaders().getFirst("Long-Pulling-Timeout-No-Hangup"));
        long deadline = System.currentTimeMillis() + timeout;
        synchronized (configs) {
            String changed = changedConfigs(probe);
            long left;
            while (changed.isEmpty() && hangUp && (left = deadline - System.currentTimeMillis()) > 0) {
                configs.wait(left);
                changed = changedConfigs(probe);
            }
            return URLEncoder.encode(changed, StandardCharsets.UTF_8);
        }
    }

    private String changedConfigs(String probe) {
        StringBuilder changed = new StringBuilder();
        for (String line : probe.split(LINE_SEPARATOR)) {
            String[] words = line.split(WORD_SEPARATOR, -1);
            if (words.length < 3) {
                continue;
            }
            String tenant = words.length > 3 ? words[3] : "";
            Config config = configs.get(configKey(tenant, words[1], words[0]));
            if (!words[2].equals(config == null ? "" : config.md5())) {
                changed.append(words[0]).append(WORD_SEPARATOR).append(words[1]);
                changed.append(tenant.isEmpty() ? "" : WORD_SEPARATOR + tenant).append(LINE_SEPARATOR);
            }
        }
        return changed.toString();
    }

    private static String configKey(String tenant, String group, String dataId) {
        return tenant + WORD_SEPARATOR + group + WORD_SEPARATOR + dataId;
    }

    private static String md5(String content) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5")
                    .digest(content.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- HTTP

    /** Query string and form body together, as the client sends its parameters in either. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        parse(ex.getRequestURI().getRawQuery(), p);
        parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
        return p;
    }

    private static void parse(String form, Map<String, String> p) {
        if (form == null) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    private static String required(Map<String, String> p, String name) {
        String value = p.get(name);
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Param '" + name + "' is required");
        }
        return value;
    }

    private static void send(HttpExchange ex, int code, Object body) throws IOException {
        byte[] bytes = String.valueOf(body).getBytes(StandardCharsets.UTF_8);
        boolean json = body instanceof JSONObject;
        ex.getResponseHeaders().set("Content-Type", (json ? "application/json" : "text/plain") + ";charset=UTF-8");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            ex.getResponseBody().write(bytes);
        }
        ex.close();
    }

    // ---------------------------------------------------------------- data

    private static final class Service {
        final String namespace;
        final String group;
        final String name;
        /** false while the entry only holds subscribers */
        boolean created;
        float protectThreshold;
        Map<String, String> metadata = new HashMap<>();
        final Map<String, Instance> instances = new LinkedHashMap<>();
        final Map<Subscriber, Long> subscribers = new HashMap<>();

        Service(String key) {
            int bar = key.indexOf('|');
            int split = key.indexOf(SPLITER, bar);
            namespace = key.substring(0, bar);
            group = key.substring(bar + 1, split);
            name = key.substring(split + SPLITER.length());
        }

        JSONObject toServiceInfo(String clusters) {
            List<String> wanted = clusters.isEmpty() ? List.of() : List.of(clusters.split(","));
            JSONArray hosts = new JSONArray();
            for (Instance instance : instances.values()) {
                if (wanted.isEmpty() || wanted.contains(instance.cluster)) {
                    hosts.add(instance.toJson(group + SPLITER + name));
                }
            }
            return new JSONObject().fluentPut("name", group + SPLITER + name).fluentPut("groupName", group)
                    .fluentPut("clusters", clusters).fluentPut("cacheMillis", 3000L).fluentPut("hosts", hosts)
                    .fluentPut("lastRefTime", System.currentTimeMillis());
        }
    }

    private static final class Instance {
        String ip;
        int port;
        String cluster;
        double weight;
        boolean enabled;
        boolean healthy;
        boolean ephemeral;
        Map<String, String> metadata;
        long lastBeat;

        String key() {
            return ip + ":" + port + ":" + cluster;
        }

        JSONObject toJson(String groupedName) {
            return new JSONObject().fluentPut("instanceId", ip + "#" + port + "#" + cluster + "#" + groupedName)
                    .fluentPut("ip", ip).fluentPut("port", port).fluentPut("weight", weight)
                    .fluentPut("healthy", healthy).fluentPut("enabled", enabled).fluentPut("ephemeral", ephemeral)
                    .fluentPut("clusterName", cluster).fluentPut("serviceName", groupedName)
                    .fluentPut("metadata", new JSONObject(metadata));
        }
    }

    private record Subscriber(InetSocketAddress address, String clusters) {
    }

    private record Config(String content, String type, String md5) {
    }
}
