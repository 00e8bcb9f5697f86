/*
 * Stand-in for the radio station's servers, which can't be had here: the posts API
 * (http://radio-station.example/wp-json/posts/, Config.BASE_URL), the station list
 * (https://radio-station.example/appmovil/stations.xml, read by RadioService) and the audio and
 * images their data name. HTTP on 127.0.0.1:80, HTTPS on 127.0.0.1:443; every answer is computed
 * from the data files in stubs/data. The name radio-station.example reaches this machine through
 * the hosts file stubs/hosts and the truststore stubs/data/truststore.p12 (surefire's argLine).
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StationServer {

    private static final Path DATA = Paths.get("stubs", "data");
    private static final String API = "/wp-json/posts/";
    private static HttpServer http;
    private static HttpsServer https;

    private StationServer() {
    }

    public static synchronized void start() throws Exception {
        if (http != null) {
            return;
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", StationServer::handle);
        http.start();
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", StationServer::handle);
        https.start();
    }

    public static synchronized void stop() {
        if (http != null) {
            http.stop(0);
            https.stop(0);
            http = null;
            https = null;
        }
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(DATA.resolve("server.p12").toFile())) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        try {
            if (path.startsWith(API)) {
                answerApi(exchange, path.substring(API.length()), query);
            } else if (path.equals("/appmovil/stations.xml")) {
                send(exchange, 200, "application/xml", Files.readAllBytes(DATA.resolve("stations.xml")));
            } else if (path.startsWith("/audio/") || path.startsWith("/img/")) {
                Path file = DATA.resolve(path.substring(1)).normalize();
                if (file.startsWith(DATA) && Files.isRegularFile(file)) {
                    send(exchange, 200, path.endsWith(".wav") ? "audio/wav" : "image/png", Files.readAllBytes(file));
                } else {
                    notFound(exchange);
                }
            } else {
                notFound(exchange);
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void answerApi(HttpExchange exchange, String call, Map<String, String> query) throws IOException {
        JsonArray answer;
        switch (call.replaceAll("/$", "")) {
            case "obtenerPosts": {
                JsonArray posts = read("posts.json", JsonArray.class);
                int from = Integer.parseInt(query.getOrDefault("pagina", "0"));
                int count = Integer.parseInt(query.getOrDefault("cantidad", "10"));
                answer = new JsonArray();
                for (int i = Math.max(from, 0); i < Math.min(from + count, posts.size()); i++) {
                    answer.add(posts.get(i));
                }
                break;
            }
            case "obtenerFinalistas":
                answer = read("finalists.json", JsonArray.class);
                break;
            case "obtenerLoMasNuevoDelVallenato":
                answer = read("hot.json", JsonArray.class);
                break;
            case "obtenerConcursos": {
                JsonObject byCity = read("contests.json", JsonObject.class);
                String city = query.get("categoria");
                answer = city != null && byCity.has(city) ? byCity.getAsJsonArray(city) : new JsonArray();
                break;
            }
            default:
                notFound(exchange);
                return;
        }
        send(exchange, 200, "application/json; charset=UTF-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static <T> T read(String name, Class<T> type) throws IOException {
        try (Reader reader = Files.newBufferedReader(DATA.resolve(name), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, type);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    private static void notFound(HttpExchange exchange) throws IOException {
        send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
