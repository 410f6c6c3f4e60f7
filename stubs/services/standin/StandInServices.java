// Stand-in for the two outside services the app calls, which can't be had here: the podcast
// search service (GET /search?entity=podcast&term=..., answering JSON results for the podcasts of
// a small catalog held here whose artist or collection holds the term) and the url-sharing
// service (POST /mp3_unique_urls with fields mp3_url_1, mp3_url_2, ...: it keeps every url posted
// and answers with all the unique urls it holds, comma-separated, as an HTML body).
// Run: java stubs/services/standin/StandInServices.java [port]   (loopback only, default 8089)
// Point the app at it with the mode_prefs keys search_api_base_uri
// (http://127.0.0.1:<port>/search?entity=podcast&term=) and unique_mp3_urls_uri
// (http://127.0.0.1:<port>/mp3_unique_urls).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class StandInServices {

    /** The catalog: feed url, artist, collection. */
    private static final String[][] CATALOG = {
            {"http://feeds.example.org/morning-news.xml", "Public Radio", "Morning News"},
            {"http://feeds.example.org/weekend-edition.xml", "Public Radio", "Weekend Edition"},
            {"http://feeds.example.org/science-hour.xml", "Lab Notes", "The Science Hour"},
            {"http://feeds.example.org/history-podcast.xml", "Old Maps", "History Podcast"},
            {"http://feeds.example.org/jazz-sessions.xml", "Blue Room", "Jazz Sessions"},
    };

    private final HttpServer server;
    private final Set<String> sharedUrls = new LinkedHashSet<>();

    public StandInServices(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/search", this::search);
        server.createContext("/mp3_unique_urls", this::shareUrls);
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

    private void search(HttpExchange exchange) throws IOException {
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String term = query.getOrDefault("term", "").toLowerCase(Locale.ROOT);
        StringBuilder json = new StringBuilder("{\"resultCount\":");
        List<String> results = new ArrayList<>();
        for (String[] podcast : CATALOG) {
            if (term.length() > 0 && (podcast[1].toLowerCase(Locale.ROOT).contains(term)
                    || podcast[2].toLowerCase(Locale.ROOT).contains(term))) {
                results.add("{\"feedUrl\":" + quote(podcast[0]) + ",\"artistName\":" + quote(podcast[1])
                        + ",\"collectionName\":" + quote(podcast[2]) + "}");
            }
        }
        json.append(results.size()).append(",\"results\":[").append(String.join(",", results)).append("]}");
        answer(exchange, "application/json", json.toString());
    }

    private void shareUrls(HttpExchange exchange) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String all;
        synchronized (sharedUrls) {
            for (Map.Entry<String, String> field : form(body).entrySet()) {
                if (field.getKey().startsWith("mp3_url_") && field.getValue().length() > 0) {
                    sharedUrls.add(field.getValue());
                }
            }
            all = String.join(",", sharedUrls);
        }
        answer(exchange, "text/html; charset=UTF-8", "<html><body>" + escape(all) + "</body></html>");
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return fields;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void answer(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        StandInServices services = new StandInServices(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        services.start();
        System.out.println("Stand-in search and url-sharing services on http://127.0.0.1:" + services.port());
    }
}
